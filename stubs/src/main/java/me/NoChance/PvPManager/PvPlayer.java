// Stand-in for the PvPManager API (me.NoChance.PvPManager.PvPlayer): only the members FactionsKore calls.
package me.NoChance.PvPManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class PvPlayer {
    private static final Map<UUID, PvPlayer> players = new ConcurrentHashMap<>();
    /**
     * Never set true here; PvPManager tags players who fight.
     */
    private boolean inCombat;

    public static PvPlayer get(Player player) {
        return players.computeIfAbsent(player.getUniqueId(), id -> new PvPlayer());
    }

    public boolean isInCombat() {
        return inCombat;
    }

    public void unTag() {
        inCombat = false;
    }
}
