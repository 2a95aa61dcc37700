// Stand-in for the HexaVanish plugin (dev.vertcode.hexavanish.HexaVanishPlugin): only the members FactionsKore calls.
package dev.vertcode.hexavanish;

import org.bukkit.plugin.java.JavaPlugin;

public class HexaVanishPlugin extends JavaPlugin {
    private static HexaVanishPlugin instance;
    private final VanishManager vanishManager = new VanishManager();

    public HexaVanishPlugin() {
        instance = this;
    }

    public static HexaVanishPlugin getInstance() {
        return instance;
    }

    public VanishManager getVanishManager() {
        return vanishManager;
    }
}
