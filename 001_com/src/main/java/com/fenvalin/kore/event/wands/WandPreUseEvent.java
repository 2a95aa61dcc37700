package com.fenvalin.kore.event.wands;

import com.fenvalin.kore.featureobjs.wands.WandData;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * An event for when a player is about to use a wand on a block.
 */
public class WandPreUseEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final WandData wandData;
    private final Block block;
    private boolean cancelled;

    /**
     * Construct a new pre-use event for a wand.
     *
     * @param player the player
     * @param wandData the wand used
     * @param block the block targeted
     */
    public WandPreUseEvent(Player player, WandData wandData, Block block) {
        super(player);
        this.wandData = wandData;
        this.block = block;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * Get the wand data that is making this event happen.
     *
     * @return the wand data.
     */
    public WandData getWandData() {
        return wandData;
    }

    /**
     * Get the block.
     *
     * @return the block the wand is about to be used on.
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
