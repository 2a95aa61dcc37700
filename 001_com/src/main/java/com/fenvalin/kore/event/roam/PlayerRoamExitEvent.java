package com.fenvalin.kore.event.roam;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fires when a player exits roam mode.
 */
public class PlayerRoamExitEvent extends PlayerEvent {
	private static final HandlerList HANDLER_LIST = new HandlerList();
	
	/**
	 * Construct a new player roam exit event
	 * 
	 * @param who the player who exited
	 */
	public PlayerRoamExitEvent(Player who) {
		super(who);
	}

	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}

}
