package com.fenvalin.kore.event.sandbot;

import com.fenvalin.kore.object.SandBot;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player breaks a sand bot.
 */
public class SandBotBreakEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList HANDLER_LIST = new HandlerList();
	
	private final SandBot sandBot;
	private final boolean fromGUI;
	private boolean cancelled;

	public SandBotBreakEvent(Player who, SandBot sandBot, boolean fromGUI) {
		super(who);
		this.sandBot = sandBot;
		this.fromGUI = fromGUI;
	}
	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}

	/**
	 * Get the SandBot that was broken.
	 * 
	 * @return the SandBot broken.
	 */
	public SandBot getSandBot() {
		return sandBot;
	}

	/**
	 * Returns whether or not this was fired from the SandBot GUI.
	 * 
	 * @return whether or not this came from the GUI.
	 */
	public boolean isFromGUI() {
		return fromGUI;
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
