package com.fenvalin.kore.event.consume;

import com.fenvalin.kore.util.XMaterial;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a consume cooldown is finished ticking.
 */
public class ConsumeCooldownEndEvent extends PlayerEvent {
	private static final HandlerList HANDLER_LIST = new HandlerList();
	
	private final XMaterial material;

	public ConsumeCooldownEndEvent(Player player, XMaterial material) {
		super(player);
		
		this.material = material;
	}
	
	public static HandlerList getHandlerList() {
		return HANDLER_LIST;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLER_LIST;
	}

	/**
	 * Gets the material that this cooldown end is occurring for
	 * 
	 * @return the material
	 */
	public XMaterial getMaterial() {
		return material;
	}
}
