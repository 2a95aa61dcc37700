/*
 * Exposes ViaVersion's per-player connection lookup, keyed by UUID, through the static Via API.
 */
package com.fenvalin.kore.dependencies;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;

import org.bukkit.entity.Player;

public class ViaVersionDependency extends SoftDependency {
    public ViaVersionDependency(String pluginName) {
        super(pluginName);
    }

    /**
     * This does not check isOn; it calls the Via API directly whatever this dependency's state.
     */
    public UserConnection getPlayerUserConnection(Player player) {
        return Via.getAPI().getConnection(player.getUniqueId());
    }
}
