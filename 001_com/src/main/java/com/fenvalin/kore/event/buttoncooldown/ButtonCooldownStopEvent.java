/*
 * Event object naming the button block whose cooldown stops ticking, which listeners can cancel
 * through the Cancellable flag.
 */
package com.fenvalin.kore.event.buttoncooldown;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when a button's cooldown stops ticking.
 */
public class ButtonCooldownStopEvent extends Event implements Cancellable {
	/**
	 * Bukkit finds listeners through the static getHandlerList, so it and getHandlers must return
	 * this one shared list.
	 */
	private static final HandlerList HANDLER_LIST = new HandlerList();
	
	private final Block block;
	/**
	 * Starts false, so the event stays uncancelled until a listener calls setCancelled(true).
	 */
	private boolean cancelled;

	public ButtonCooldownStopEvent(Block button) {
		this.block = button;
	}
	
	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}

	/**
	 * Get the block regarding this cooldown event.
	 * 
	 * @return the block.
	 */
	public Block getBlock() {
		return block;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}
}
