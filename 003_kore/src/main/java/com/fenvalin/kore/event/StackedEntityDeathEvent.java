/*
 * Fired when entities in a stack die. It wraps the Bukkit EntityDeathEvent together with the
 * stacked entity, the drops for the stack, the looting level and the number killed. The event
 * cannot be cancelled. Listeners can instead change the looting level and the kill count through
 * their Lombok setters.
 */
package com.fenvalin.kore.event;

import com.fenvalin.kore.object.StackedDrops;
import com.fenvalin.kore.object.StackedEntity;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDeathEvent;

@Getter
public class StackedEntityDeathEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    private StackedEntity stackedEntity;
    @Setter
    private int lootingLevel;
    @Setter
    private int amountKilled;
    /**
     * Kept so that getKiller can read the killer from the dying entity of the original event.
     */
    private EntityDeathEvent entityDeathEvent;
    private StackedDrops stackedDrops;

    public StackedEntityDeathEvent(StackedEntity stackedEntity, int lootingLevel, int amountKilled, StackedDrops stackedDrops, EntityDeathEvent entityDeathEvent) {
        this.stackedEntity = stackedEntity;
        this.lootingLevel = lootingLevel;
        this.amountKilled = amountKilled;
        this.stackedDrops = stackedDrops;
        this.entityDeathEvent = entityDeathEvent;
    }

    /**
     * @return the player who killed the stacked entity, or null
     */
    public Player getKiller() {
        // Asks the entity of the wrapped death event rather than storing a killer of its own.
        return entityDeathEvent.getEntity().getKiller();
    }

    @Override
    public HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
