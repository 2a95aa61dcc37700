package com.fenvalin.kore.event.wands;

import com.fenvalin.kore.featureobjs.wands.WandData;
import com.fenvalin.kore.featureobjs.wands.WrappedResult;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * An event fired when a player uses a wand
 */
public class WandUseEvent extends PlayerEvent {
	private static final HandlerList HANDLER_LIST = new HandlerList();

	private final WandData wandData;
	private final Block block;
	private final WrappedResult useResult;

	/**
	 * Construct a new wand use event.
	 * 
	 * @param player the player
	 * @param wandData the wand data that was used
	 * @param block the block that the player is targeting with the wand
	 * @param useResult the result of the use
	 */
	public WandUseEvent(Player player, WandData wandData, Block block, WrappedResult useResult) {
		super(player);
		
		this.wandData = wandData;
		this.block = block;
		this.useResult = useResult;
	}
	
	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}

	/**
	 * Gets the wand data that is making this event happen.
	 * 
	 * @return the wand data.
	 */
	public WandData getWandData() {
		return wandData;
	}
	
	/**
	 * Get the block targeted by the wand.
	 * 
	 * @return the block targeted.
	 */
	public Block getBlock() {
		return block;
	}

	/**
	 * Get the result of the use.
	 *
	 * @return the result of the use
	 */
	public WrappedResult getUseResult() {
		return useResult;
	}
}
