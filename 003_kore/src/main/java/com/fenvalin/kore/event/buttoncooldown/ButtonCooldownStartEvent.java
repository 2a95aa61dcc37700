package com.fenvalin.kore.event.buttoncooldown;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fires when a player presses a button and its cooldown is about to start.
 */
public class ButtonCooldownStartEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList HANDLER_LIST = new HandlerList();

	private final Block block;
	private boolean cancelled;

	public ButtonCooldownStartEvent(Player who, Block button) {
		super(who);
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
	 * Get the button that goes on cooldown.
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
