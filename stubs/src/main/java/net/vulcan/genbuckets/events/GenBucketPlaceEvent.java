// Stand-in for the GenBuckets API (net.vulcan.genbuckets.events.GenBucketPlaceEvent): fired before a player places a gen bucket.
package net.vulcan.genbuckets.events;

import net.vulcan.genbuckets.managers.BucketManager;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class GenBucketPlaceEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final Block block;
    private final BucketManager.Gen gen;
    private boolean cancelled;

    public GenBucketPlaceEvent(Player player, Block block, BucketManager.Gen gen) {
        this.player = player;
        this.block = block;
        this.gen = gen;
    }

    public Player getPlayer() {
        return player;
    }

    /** @return the block the gen starts at */
    public Block getBlock() {
        return block;
    }

    public BucketManager.Gen getGen() {
        return gen;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
