package com.fenvalin.kore.event.blueprint;

import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event called if a schematic spawner was pasted.
 */
public class SchematicSpawnerPasteEvent extends Event implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final SchematicSpawner spawner;
    private boolean cancelled;

    public SchematicSpawnerPasteEvent(SchematicSpawner spawner) {
        this.spawner = spawner;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * Gets the schematic spawner that got pasted.
     *
     * @return The schematic spawner to be pasted.
     */
    public SchematicSpawner getSpawner() { return this.spawner; }

    @Override
    public boolean isCancelled() { return this.cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
