/*
 * A Bukkit player event that announces a consume cooldown for a material and lets listeners veto
 * it through the cancelled flag.
 */
package com.fenvalin.kore.event.consume;

import com.fenvalin.kore.util.XMaterial;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a consume cooldown is about to start.
 */
public class ConsumeCooldownStartEvent extends PlayerEvent implements Cancellable {
    /**
     * One static list is shared by every instance, and both handler accessors return it, as
     * Bukkit's event registration expects.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final XMaterial material;
    private final int cooldownLength;
    /**
     * Starts false, so the cooldown goes ahead unless a listener calls setCancelled(true).
     */
    private boolean cancelled;

    public ConsumeCooldownStartEvent(Player who, XMaterial material, int cooldownLength) {
        super(who);
        this.material = material;
        this.cooldownLength = cooldownLength;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * Gets the material that this cooldown start is occurring for
     *
     * @return the material
     */
    public XMaterial getMaterial() {
        return material;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
