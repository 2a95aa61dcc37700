package com.fenvalin.kore.event;

import com.fenvalin.kore.bosses.Boss;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

public class BossSpawnEvent extends Event implements Cancellable
{
    private static final HandlerList HANDLER_LIST = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
    public HandlerList getHandlers() { return HANDLER_LIST; }

    private final Boss spawnedBoss;
    @Nullable
    private final Player spawner;
    private boolean cancelled;

    public BossSpawnEvent(Boss spawnedBoss, @Nullable Player spawner) {
        this.spawnedBoss = spawnedBoss;
        this.spawner = spawner;
    }

    /**
     * @return The boss object that was spawned.
     */
    public Boss getSpawnedBoss() { return this.spawnedBoss; }

    /**
     * Gets the player that spawned this boss object.
     * This may be null if no player spawned it.
     *
     * @return The player who spawned this boss object.
     */
    @Nullable
    public Player getSpawner() { return this.spawner; }

    @Override
    public boolean isCancelled() { return this.cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
