// Stand-in for the CombatLogX 10 API (its combat manager): only the members FactionsKore calls.
package com.SirBlobman.combatlogx;

import com.SirBlobman.combatlogx.api.event.PlayerUntagEvent;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class CombatManager {
    // The players in combat
    private final Set<UUID> tagged = ConcurrentHashMap.newKeySet();

    /**
     * Never true here; CombatLogX tags fighters.
     */
    public boolean isInCombat(Player player) {
        return tagged.contains(player.getUniqueId());
    }

    public void untag(Player player, PlayerUntagEvent.UntagReason reason) {
        tagged.remove(player.getUniqueId());
    }
}
