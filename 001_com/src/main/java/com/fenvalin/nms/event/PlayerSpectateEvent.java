/*
 * Cancellable Bukkit event carrying a player and the entity they are about to spectate, so
 * listeners can inspect the target or cancel it.
 */
package com.fenvalin.nms.event;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

public class PlayerSpectateEvent extends PlayerEvent implements Cancellable {
	/**
	 * One static list shared by every instance and returned by both accessors, as Bukkit's event
	 * dispatch expects.
	 */
	private static final HandlerList HANDLER_LIST = new HandlerList();
	
	private final Entity spectating;
	/**
	 * Starts false, so the spectate goes ahead unless a listener cancels it.
	 */
	private boolean cancelled = false;
	
	public PlayerSpectateEvent(@NotNull Player who, Entity spectating) {
		super(who);
		
		this.spectating = spectating;
	}
	
	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}
	
	@NotNull
	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}
	
	/**
	 * Get the entity that the player is spectating.
	 *
	 * @return the entity that will be spectated
	 */
	public Entity getSpectating() {
		return spectating;
	}
	
	@Override
	public boolean isCancelled() {
		return cancelled;
	}
	
	@Override
	public void setCancelled(boolean b) {
		this.cancelled = b;
	}
}
