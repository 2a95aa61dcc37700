// Stand-in for the CombatLogX 10 plugin (com.SirBlobman.combatlogx.CombatLogX): only the members FactionsKore calls.
package com.SirBlobman.combatlogx;

import org.bukkit.plugin.java.JavaPlugin;

public class CombatLogX extends JavaPlugin {
    private final CombatManager combatManager = new CombatManager();

    public CombatManager getCombatManager() {
        return combatManager;
    }
}
