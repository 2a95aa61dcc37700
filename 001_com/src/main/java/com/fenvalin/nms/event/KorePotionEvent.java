package com.fenvalin.nms.event;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.NotNull;

/**
 * Event which is called when a potion effect changes on an entity.
 */
public class KorePotionEvent extends EntityEvent implements Cancellable {
	private static final HandlerList HANDLER_LIST = new HandlerList();
	
	private boolean cancelled;
	private final PotionEffect oldEffect, newEffect;
	private final Action action;
	
	public KorePotionEvent(@NotNull LivingEntity what, PotionEffect oldEffect, PotionEffect newEffect, Action action) {
		super(what);
		
		this.oldEffect = oldEffect;
		this.newEffect = newEffect;
		this.action = action;
	}
	
	@NotNull
	@Override
	public LivingEntity getEntity() {
		return (LivingEntity) super.getEntity();
	}
	
	@NotNull
	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}
	
	/**
	 * The handler list.
	 *
	 * @return the handlers.
	 */
	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}
	
	@Override
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Get the old effect, if available.
	 *
	 * @return the old effect.
	 */
	public PotionEffect getOldEffect() {
		return oldEffect;
	}
	
	/**
	 * Get the new effect, if available.
	 *
	 * @return the new effect.
	 */
	public PotionEffect getNewEffect() {
		return newEffect;
	}
	
	/**
	 * Get the action taken for this event.
	 *
	 * @return the action.
	 */
	public Action getAction() {
		return action;
	}
	
	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public enum Action {
		ADDED, CHANGED, REMOVED,
	}
}
