/*
 * Player event describing one harvest with a harvester hoe: the block, the amount harvested, the
 * count stored on the hoe, the multiplier already in effect and the hoe's mode. Lombok adds
 * getters but no setters, so listeners can only read these values, and the event cannot be
 * cancelled.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.HarvesterHoeMode;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

@Getter
public class HarvesterHoeUseEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private int harvested;
    private int amountOnHoe;
    private double existingMultiplier;
    private HarvesterHoeMode harvesterHoeMode;
    private Block block;

    public HarvesterHoeUseEvent(Player who, Block block, int amountHarvested, int amountOnHoe, double existingMultiplier, HarvesterHoeMode harvesterHoeMode) {
        super(who);
        // The amountHarvested argument is exposed as getHarvested().
        this.harvested = amountHarvested;
        this.block = block;
        this.amountOnHoe = amountOnHoe;
        this.existingMultiplier = existingMultiplier;
        this.harvesterHoeMode = harvesterHoeMode;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
