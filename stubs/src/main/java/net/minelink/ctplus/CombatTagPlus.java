// Stand-in for the CombatTagPlus plugin (net.minelink.ctplus.CombatTagPlus): only the members FactionsKore calls.
package net.minelink.ctplus;

import org.bukkit.plugin.java.JavaPlugin;

public class CombatTagPlus extends JavaPlugin {
    private final TagManager tagManager = new TagManager();

    public TagManager getTagManager() {
        return tagManager;
    }
}
