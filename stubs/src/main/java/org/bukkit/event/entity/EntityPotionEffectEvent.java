// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityPotionEffectEvent): only the members FactionsKore calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;

/**
 * A potion effect of an entity is added, changed or removed; cancelled, the effects stay as they were.
 */
public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final Action action;
    private boolean cancel;

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect, Action action) {
        super(entity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.action = action;
    }

    /** The effect before, null when one is added. */
    public PotionEffect getOldEffect() {
        return oldEffect;
    }

    /** The effect after, null when it is removed. */
    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public enum Action {
        ADDED, CHANGED, CLEARED, REMOVED
    }
}
