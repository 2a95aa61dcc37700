package com.fenvalin.kore.event.classes;

import com.fenvalin.kore.classes.Ability;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a bard uses an effect
 */
public class BardUseEffectEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList HANDLER_LIST = new HandlerList();

	private boolean cancelled;
	
	private final Ability usedAbility;
	private final List<Player> affectedPlayers;
	private final ItemStack usedItem;

	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}

	public BardUseEffectEvent(Player who, Ability usedAbility, List<Player> reportAffected, ItemStack usedItem) {
		super(who);
		
		this.usedAbility = usedAbility;
		this.affectedPlayers = reportAffected;
		this.usedItem = usedItem;
	}
	
	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	/**
	 * Get the ability that the player used
	 *
	 * @return the ability used
	 */
	public Ability getUsedAbility() {
		return usedAbility;
	}

	/**
	 * Get the affected players
	 *
	 * @return the "affected" players
	 */
	public List<Player> getAffectedPlayers() {
		return affectedPlayers;
	}

	/**
	 * Gets the item that was used
	 *
	 * @return the item that was used
	 */
	public ItemStack getUsedItem() {
		return usedItem;
	}
}
