/*
 * Cancellable player event fired when a trench tool is used on a block, carrying the Tool and that
 * block. The cancel flag is declared below the handler methods but works like the others: it stays
 * false until a listener sets it.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Tool;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class TrenchToolUseEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlerList = new HandlerList();
    private final Tool tool;
    private final Block block;

    public TrenchToolUseEvent(Player who, Tool tool, Block block) {
        super(who);
        this.tool = tool;
        this.block = block;
    }

    public Tool getTool() {
        return tool;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    /**
     * Starts false, and only isCancelled and setCancelled below read or write it.
     */
    private boolean cancelled = false;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        this.cancelled = b;
    }
}
