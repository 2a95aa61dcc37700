package com.fenvalin.kore.integration.shield;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.ShieldFeature;

import org.bukkit.Location;

public interface ShieldIntegration {

	/**
	 * @param id       The id of the faction.
	 * @param location The location to check the shield at.
	 * @return True if the location is within the shield.
	 */
	boolean isShieldRegionAt(String id, Location location);

	/**
	 * @param id The id of the faction.
	 * @return If the faction's shield is currently active.
	 */
	boolean isShieldActive(String id);

	static boolean isInBaseRegion(String id, Location location) {
		ShieldFeature shieldFeature = FactionsKore.get().getFeature(ShieldFeature.class);
		if (!shieldFeature.isOn() && FactionsKore.getIntegration() instanceof ShieldIntegration) {
			return ((ShieldIntegration) FactionsKore.getIntegration()).isShieldRegionAt(id, location);
		} else if (shieldFeature.isOn()) {
			return shieldFeature.isInShieldArea(location.getChunk().getX() + ":" + location.getChunk().getZ(), location.getWorld(), id);
		}
		return false;
	}

}
