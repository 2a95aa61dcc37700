// Stand-in for the UltimateFactions plugin (de.ultimate.factions.UltimateFactions): only the members FactionsKore calls.
package de.ultimate.factions;

import de.ultimate.factions.faction.FactionManager;
import de.ultimate.factions.faction.FactionModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class UltimateFactions extends JavaPlugin {
    private static UltimateFactions plugin;
    private static final FactionManager factionManager = new FactionManager();
    // The plugin's parts, by class
    private final Map<Class<?>, Object> modules = new ConcurrentHashMap<>(Map.of(FactionModule.class, new FactionModule()));

    public UltimateFactions() {
        plugin = this;
    }

    public static UltimateFactions getPlugin() {
        return plugin;
    }

    public static FactionManager getFactionManager() {
        return factionManager;
    }

    public <T> T getModule(Class<T> type) {
        return type.cast(modules.get(type));
    }
}
