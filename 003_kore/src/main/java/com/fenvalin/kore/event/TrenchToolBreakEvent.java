/*
 * Player event listing the blocks a trench tool broke, as a set of the tool's ThreadSafeBlock
 * values, along with the Tool itself. It cannot be cancelled.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Tool;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class TrenchToolBreakEvent extends PlayerEvent {
    private static final HandlerList handlerList = new HandlerList();
    private final Tool tool;
    private final Set<Tool.ThreadSafeBlock> blocksBroken;

    public TrenchToolBreakEvent(Player who, Tool tool, Set<Tool.ThreadSafeBlock> set) {
        super(who);
        this.tool = tool;
        // The set is stored as passed, not copied, so getBlocksBroken hands listeners that same
        // set.
        this.blocksBroken = set;
    }

    public Tool getTool() {
        return tool;
    }

    public Set<Tool.ThreadSafeBlock> getBlocksBroken() {
        return blocksBroken;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

}
