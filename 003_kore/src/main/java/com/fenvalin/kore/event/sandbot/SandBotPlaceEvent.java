package com.fenvalin.kore.event.sandbot;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player places a sand bot, before it is made.
 */
public class SandBotPlaceEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList HANDLER_LIST = new HandlerList();

	private final BlockPlaceEvent placeEvent;
	private boolean cancelled;

	public SandBotPlaceEvent(BlockPlaceEvent placeEvent) {
		super(placeEvent.getPlayer());
		this.placeEvent = placeEvent;
	}

	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}

	/**
	 * Get the placing of the sand bot's block.
	 *
	 * @return the block place event.
	 */
	public BlockPlaceEvent getPlaceEvent() {
		return placeEvent;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
