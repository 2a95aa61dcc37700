package com.fenvalin.kore.event;

import com.fenvalin.kore.object.Tool;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Event called after a TrenchTool is used.
 */
public class TrenchToolPostUseEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    //The tool used.
    private final Tool tool;
    //The block used to activate the tool.
    private final Block block;
    //The locations affected by the tool.
    private final Set<Location> locationsAffected;
    //Whether the event is cancelled.
    private boolean cancelled = false;

    public TrenchToolPostUseEvent(Player who, Tool tool, Block block, Set<Location> locationsAffected) {
        super(who);

        this.tool = tool;
        this.block = block;
        this.locationsAffected = locationsAffected;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    /**
     * The tool used by the player.
     *
     * @return The tool.
     */
    public Tool getTool() {
        return tool;
    }

    /**
     * The block used by the player to activate the tool.
     *
     * @return The activating block.
     */
    public Block getBlock() {
        return block;
    }

    /**
     * Gets all the locations affected by the tool.
     *
     * @return The affected locations.
     */
    public Set<Location> getLocationsAffected() {
        return locationsAffected;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
