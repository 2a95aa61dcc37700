package com.fenvalin.nms.event;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/**
 * Called when a spawner tries to spawn an entity, but before the entity actually
 * spawns.
 */
public class PreSpawnSpawnerEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final Location location;
    private final EntityType type;
    private final boolean duplicateEvent;
    
    private boolean cancelled = false;
    
    public PreSpawnSpawnerEvent(Block theBlock, EntityType type, boolean duplicateEvent) {
        super(theBlock);
        
        this.location = theBlock.getLocation();
        this.type = type;
        this.duplicateEvent = duplicateEvent;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public void setCancelled(boolean b) {
        this.cancelled = b;
    }
    
    /**
     * Get the location of the spawner block.
     *
     * @return the location.
     */
    public Location getLocation() {
        return location;
    }
    
    /**
     * Get the type of entity that will be spawned.
     *
     * @return the entity type.
     */
    public EntityType getType() {
        return type;
    }
    
    /**
     * Whether or not this is a duplicate event.
     *
     * @return whether the event is duplicate.
     */
    public boolean isDuplicateEvent() {
        return duplicateEvent;
    }
}
