// Stand-in for the HolographicDisplays API (com.gmail.filoghost.holographicdisplays.api.HologramsAPI): only the members FactionsKore calls.
package com.gmail.filoghost.holographicdisplays.api;

import com.gmail.filoghost.holographicdisplays.HolographicDisplays;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class HologramsAPI {
    private HologramsAPI() {
    }

    /** Makes an empty hologram of the plugin at the location. */
    public static Hologram createHologram(Plugin plugin, Location location) {
        return ((HolographicDisplays) Bukkit.getPluginManager().getPlugin("HolographicDisplays")).createHologram(plugin, location);
    }
}
