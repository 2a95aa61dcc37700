/*
 * Reports a faction's shield region and shield state by resolving the faction ID to its shield
 * data. An ID with no data gives false from both methods.
 */
package com.fenvalin.kore.integration.shield;

import com.massivecraft.factions.Factions;
import com.massivecraft.massivecore.ps.PS;

import org.bukkit.Location;
import org.jdgames.factionshields.entity.FactionData;
import org.jdgames.factionshields.entity.FactionShieldData;

public class FactionShieldsIntegration implements ShieldIntegration {

	/**
	 * Membership is tested per chunk: block X and Z are shifted right by 4, so block X 35 gives
	 * chunk 2 and block X -1 gives chunk -1.
	 */
	@Override
	public boolean isShieldRegionAt(String id, Location location) {
		// Get base region data for faction.
		FactionData factionData = FactionShieldData.get().getFactionDataForFaction(Factions.getInstance().getFactionById(id));
		if (factionData == null) {
			return false;
		}

		// Determine if location is contained within the base region.
		return factionData.getBaseRegionPs().contains(PS.valueOf(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4));
	}

	@Override
	public boolean isShieldActive(String id) {
		// Check for shield state.
		FactionData factionData = FactionShieldData.get().getFactionDataForFaction(Factions.getInstance().getFactionById(id));
		if (factionData == null) {
			return false;
		}
		return factionData.isShielded();
	}

}
