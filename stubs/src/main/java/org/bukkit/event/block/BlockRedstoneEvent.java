// Stand-in for the Bukkit API (org.bukkit.event.block.BlockRedstoneEvent): only the members FactionsKore calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockRedstoneEvent extends BlockEvent {
    private static final HandlerList handlers = new HandlerList();

    /** The currents are not kept: no listener reads them. */
    public BlockRedstoneEvent(Block block, int oldCurrent, int newCurrent) {
        // Bukkit keeps both currents.
        super(block);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
