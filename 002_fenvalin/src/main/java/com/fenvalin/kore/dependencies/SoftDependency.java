/*
 * Wraps an optional Bukkit plugin found by name, so feature code can ask isOn before using it. The
 * constructor resolves the plugin once and logs a colored console line saying whether it was
 * found. Later, enable re-resolves the plugin and disable drops it. Subclasses reach the plugin
 * through getProvidingPlugin and cast it to their own API type.
 */
package com.fenvalin.kore.dependencies;

import com.fenvalin.kore.FactionsKore;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class SoftDependency {
    private String name;
    /**
     * Null when the plugin was missing at lookup, or after disable.
     */
    private Plugin plugin;

    public SoftDependency(String pluginName) {
        this.name = pluginName;

        if (attemptEnable())
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &aEnabled " + pluginName + " soft-dependency!"));
        else
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cMissing " + pluginName + " soft-dependency!"));
    }

    /**
     * Runs from the constructor, so an override executes before the subclass's own fields are
     * initialized.
     */
    protected boolean attemptEnable() {
        plugin = Bukkit.getPluginManager().getPlugin(name);

        return plugin != null;
    }

    public void enable() {
        plugin = Bukkit.getPluginManager().getPlugin(name);
        Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &aEnabled " + name + " soft-dependency!"));
    }

    public void disable() {
        this.plugin = null;
        Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cDisabled " + name + " soft-dependency!"));
    }

    /**
     * Before FactionsKore reports loaded, a found plugin counts as on even if it is not enabled
     * yet; once loaded, the plugin must also be enabled.
     */
    public boolean isOn() {
        if (FactionsKore.get().isLoaded())
            return this.plugin != null && this.plugin.isEnabled();
        else
            return this.plugin != null;
    }

    public String getName() {
        return name;
    }

    /**
     * Gets the providing plugin.
     *
     * @return plugin
     */
    protected Plugin getProvidingPlugin() {
        return plugin;
    }
}
