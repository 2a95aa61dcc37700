// Stand-in for the CombatLogX 11 API (com.github.sirblobman.combatlogx.CombatPlugin): only the members FactionsKore calls.
package com.github.sirblobman.combatlogx;

import com.github.sirblobman.combatlogx.api.object.UntagReason;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface CombatPlugin extends Plugin {
    CombatManager getCombatManager();

    /** Who is in combat. */
    interface CombatManager {
        boolean isInCombat(Player player);

        void untag(Player player, UntagReason reason);
    }
}
