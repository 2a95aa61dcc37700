package com.fenvalin.kore.event.roam;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fires when a player starts warming up into roam mode.
 */
public class PlayerRoamWarmupEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList HANDLER_LIST = new HandlerList();

	private final int warmupTicks;
	private boolean cancelled;

	/**
	 * Construct a new player roam warmup event
	 *
	 * @param who the player who warms up
	 * @param warmupTicks the ticks until he enters roam
	 */
	public PlayerRoamWarmupEvent(Player who, int warmupTicks) {
		super(who);
		this.warmupTicks = warmupTicks;
	}

	public int getWarmupTicks() {
		return warmupTicks;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}
}
