package com.fenvalin.kore.event.roster;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Represents a player rotating a member out of the given faction's roster.
 */
public class RosterRotateEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList HANDLER_LIST = new HandlerList();
	
	private String factionID;
	private OfflinePlayer rotatingOut;
	private boolean cancelled;
	
	/**
	 * Construct a new roster rotate event
	 * 
	 * @param player the player doing the rotation
	 * @param factionID the ID of the faction
	 * @param rotatingOut the player being rotated out
	 */
	public RosterRotateEvent(Player player, String factionID, OfflinePlayer rotatingOut) {
		super(player);

		this.factionID = factionID;
		this.rotatingOut = rotatingOut;
	}
	
	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}

	public String getFactionID() {
		return factionID;
	}

	public OfflinePlayer getRotatingOut() {
		return rotatingOut;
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
