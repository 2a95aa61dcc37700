// Stand-in for the Bukkit API (org.bukkit.event.entity.SpawnerSpawnEvent): only the members FactionsKore calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * A spawner is about to spawn an entity; cancelled, it does not.
 */
public class SpawnerSpawnEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final CreatureSpawner spawner;
    private boolean cancel;

    public SpawnerSpawnEvent(Entity spawnee, CreatureSpawner spawner) {
        super(spawnee);
        this.spawner = spawner;
    }

    public Location getLocation() {
        return entity.getLocation();
    }

    public CreatureSpawner getSpawner() {
        return spawner;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
