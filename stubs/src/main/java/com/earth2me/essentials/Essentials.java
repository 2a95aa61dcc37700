// Stand-in for Essentials (com.earth2me.essentials.Essentials): only the members FactionsKore calls.
package com.earth2me.essentials;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Essentials plugin, with its settings.
 */
public class Essentials extends JavaPlugin {
    private final ISettings settings = new Settings();

    public ISettings getSettings() {
        return settings;
    }
}
