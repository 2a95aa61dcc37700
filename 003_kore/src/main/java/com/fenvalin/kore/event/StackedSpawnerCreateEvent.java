package com.fenvalin.kore.event;

import lombok.AllArgsConstructor;

import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

@AllArgsConstructor
public class StackedSpawnerCreateEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();
    private Block block;
    private EntityType entityType;
    private Player player;

    public Block getBlock() {
        return block;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Player getPlayer() {
        return player;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }
}
