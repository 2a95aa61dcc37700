/*
 * Gives access to ViaVersion's connection data for a player.
 */
package com.fenvalin.kore.dependencies;

import org.bukkit.entity.Player;

import us.myles.ViaVersion.api.Via;
import us.myles.ViaVersion.api.data.UserConnection;

public class ViaVersionDependency extends SoftDependency {

	public ViaVersionDependency(String name) {
		super(name);
	}
	
	public UserConnection getPlayerUserConnection(Player player) {
		// Looks the player up by UUID among Via's ported players, returning null when there is no
		// entry.
		return (UserConnection) Via.getManager().getPortedPlayers().getOrDefault(player.getUniqueId(), null);
	}
	
}
