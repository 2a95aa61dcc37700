// Stand-in for the ModeratorPlus plugin (me.dreewww.moderatorplus.ModeratorPlus): only the members FactionsKore calls.
package me.dreewww.moderatorplus;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ModeratorPlus extends JavaPlugin {
    private final Set<UUID> vanishList = ConcurrentHashMap.newKeySet();

    /** @return the ids of the vanished players */
    public Set<UUID> getVanishList() {
        return vanishList;
    }

    public void vanishPlayer(Player player) {
        vanishList.add(player.getUniqueId());
    }

    public void unVanishPlayer(Player player) {
        vanishList.remove(player.getUniqueId());
    }
}
