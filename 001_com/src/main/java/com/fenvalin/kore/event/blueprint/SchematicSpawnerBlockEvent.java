package com.fenvalin.kore.event.blueprint;

import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Super-class for block events of spawners.
 */
public abstract class SchematicSpawnerBlockEvent extends Event implements Cancellable {
    private final SchematicSpawner.BlockedReason blockedReason;
    private final SchematicSpawner spawner;
    private boolean cancelled;

    public SchematicSpawnerBlockEvent(SchematicSpawner spawner, SchematicSpawner.BlockedReason blockedReason) {
        this.spawner = spawner;
        this.blockedReason = blockedReason;
    }

    /**
     * Gets the schematic spawner that got blocked.
     *
     * @return The schematic spawner blocked.
     */
    public SchematicSpawner getSpawner() {
        return spawner;
    }

    /**
     * The reason the schematic spawner was blocked.
     *
     * @return The blocked reason.
     */
    public SchematicSpawner.BlockedReason getBlockedReason() {
        return blockedReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
