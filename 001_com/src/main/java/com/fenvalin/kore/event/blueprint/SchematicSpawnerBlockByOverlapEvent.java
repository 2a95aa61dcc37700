package com.fenvalin.kore.event.blueprint;

import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;

import org.bukkit.event.HandlerList;

/**
 * Called when a schematic spawner is blocked by overlapping another one.
 */
public class SchematicSpawnerBlockByOverlapEvent extends SchematicSpawnerBlockEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final SchematicSpawner overlapping;

    public SchematicSpawnerBlockByOverlapEvent(SchematicSpawner spawner, SchematicSpawner overlapping) {
        super(spawner, SchematicSpawner.BlockedReason.OVERLAP);

        this.overlapping = overlapping;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    /**
     * The schematic spawner that the blocked one is overlapping with.
     *
     * @return The overlapping spawner.
     */
    public SchematicSpawner getOverlapping() {
        return overlapping;
    }
}
