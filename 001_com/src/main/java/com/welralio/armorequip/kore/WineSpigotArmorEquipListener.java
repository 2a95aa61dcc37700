/*
 * Turns the server's armor-equip event into the plugin's own armor event with the DELEGATED equip
 * method. Whatever pieces the plugin's listeners leave on that event are written back to the
 * server event.
 */
package com.welralio.armorequip.kore;

import com.fenvalin.nms.event.ArmorType;
import com.fenvalin.nms.event.DelegatedArmorListener;
import com.fenvalin.winespigot.armorequip.ArmorEquipEvent;

import org.bukkit.event.EventHandler;

public class WineSpigotArmorEquipListener implements DelegatedArmorListener
{

	/**
	 * ArmorType.valueOf looks the type up by name, so the server's armor-type names must match
	 * ArmorType's constants; an unmatched name throws IllegalArgumentException.
	 */
	@EventHandler
	public void onArmorEquip(ArmorEquipEvent event) 
	{
		// Re-fire as KORE's own armor event and copy the resulting pieces back.
		com.fenvalin.nms.event.ArmorEquipEvent realEvent = new com.fenvalin.nms.event.ArmorEquipEvent(
			event.getPlayer(),
			com.fenvalin.nms.event.ArmorEquipEvent.EquipMethod.DELEGATED,
			ArmorType.valueOf(event.getType().name()),
			event.getOldArmorPiece(),
			event.getNewArmorPiece()
		);
		realEvent.callEvent();
		
		// Both pieces are copied back after the plugin event has run, so replacements made by its
		// listeners take effect on the server event.
		event.setNewArmorPiece(realEvent.getNewArmorPiece());
		event.setOldArmorPiece(realEvent.getOldArmorPiece());
	}

}
