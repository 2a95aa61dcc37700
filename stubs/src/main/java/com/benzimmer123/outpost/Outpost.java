// Stand-in for the Outpost plugin by benzimmer123 (com.benzimmer123.outpost.Outpost): only the members FactionsKore calls.
package com.benzimmer123.outpost;

import com.benzimmer123.outpost.api.objects.OutpostArena;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class Outpost extends JavaPlugin {
    private final OutpostManager outpostManager = new OutpostManager();

    public OutpostManager getOutpostManager() {
        return outpostManager;
    }

    /** The outposts, by name. */
    public static class OutpostManager {
        private final Map<String, OutpostArena> outposts = new ConcurrentHashMap<>();

        /** @return the outpost of that name, or null */
        public OutpostArena getOutpostFromString(String name) {
            return outposts.get(name);
        }
    }
}
