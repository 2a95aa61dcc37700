/*
 * Cancellable player event raised when a player breaks a schematic spawner, carrying that spawner.
 * Listeners can set the cancel flag, which the firing code can check to stop the break.
 */
package com.fenvalin.kore.event.blueprint;

import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Event called if a schematic spawner was broken by a player.
 */
public class SchematicSpawnerBreakEvent extends PlayerEvent implements Cancellable {
    /**
     * Shared by all instances; getHandlerList and getHandlers must return the same list for
     * registration to match dispatch.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final SchematicSpawner spawner;
    /**
     * Defaults to false until a listener calls setCancelled.
     */
    private boolean cancelled;

    public SchematicSpawnerBreakEvent(Player who, SchematicSpawner spawner) {
        super(who);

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
     * @return The spawner being broken.
     */
    public SchematicSpawner getSpawner() { return this.spawner; }

    @Override
    public boolean isCancelled() { return this.cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
