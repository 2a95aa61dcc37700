/*
 * Keeps a point count per faction, stored as a "points" integer in one data config per id and
 * copied into an in-memory map that serves the fpoints placeholder. Enabling builds a fresh map
 * and fills it from every data config on an async task, so placeholder lookups can return "0"
 * until that task finishes. Reads go to the config, while writes update both the config and the
 * map. Any unknown id is first registered with zero points.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class FactionPointFeature
extends Feature {
    /**
     * Cache keyed by the same id as the data configs. Only onPlaceholderRequest reads it; the
     * loader, registerFaction and setFactionPoints write it.
     */
    private Map<String, Integer> mapPoints;
    @ConfigValue(name = "has-points-message", isDefault = true)
    public String hasPoints = "&e{FACTION} &ahas &e{POINTS} &amap points.";
    @ConfigValue(name = "set-points-message", isDefault = true)
    public String setPoints = "&aSet &e{FACTION}&a's map points to &e{POINTS}&a.";
    @ConfigValue(name = "give-points-message", isDefault = true)
    public String givePoints = "&aGave &e{FACTION} &e{POINTS} &amap points.";

    public FactionPointFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        this.setDataFolder();
        this.addPlaceholder(new Placeholder(this, "fpoints", "Returns the player's faction points"));
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
        // A new map on each enable drops counts cached by an earlier enable before reloading from
        // disk.
        this.mapPoints = new HashMap<String, Integer>();
        this.loadAllData();
    }

    private void loadAllData() {
        new BukkitRunnable(){

            public void run() {
                Iterator<String> iterator = FactionPointFeature.this.getDataConfigs().keySet().iterator();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    Config config = FactionPointFeature.this.getDataConfig(id);
                    FactionPointFeature.this.mapPoints.put(id, config.getInt("points"));
                }
            }
        }.runTaskAsynchronously(this.getPlugin());
    }

    private void registerFaction(String id) {
        // Writes zero to both the cache and a newly created config, saving it at once, unlike the
        // async save in setFactionPoints.
        this.mapPoints.put(id, 0);
        Config config = this.createDataConfig(id);
        config.set("points", 0);
        config.saveConfig();
    }

    public int getFactionPoints(String id) {
        // Reading an unknown id creates it with zero points as a side effect, so any queried id
        // leaves a data config behind.
        if (!this.hasDataOn(id)) {
            this.registerFaction(id);
            return 0;
        }
        // Reads the stored config rather than mapPoints, so the result holds even before the async
        // load completes.
        return this.getDataConfig(id).getInt("points");
    }

    public void setFactionPoints(String id, int points) {
        if (!this.hasDataOn(id)) {
            this.registerFaction(id);
        }
        Config config = this.getDataConfig(id);
        // The config is written and saved asynchronously first, then the cache is updated. For
        // example, setFactionPoints("x", 5) on a new id registers x at 0, then sets 5 in both
        // places.
        config.set("points", points);
        config.saveConfigAsync();
        this.mapPoints.put(id, points);
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Players without a faction get "0" without touching the map.
        if (!FactionsKore.getIntegration().hasFaction(player)) {
            return "0";
        }
        String factionTag = FactionsKore.getIntegration().getTagFromId(FactionsKore.getIntegration().getPlayerFactionId(player)).toLowerCase();
        // A faction never loaded or set also yields "0", as does one whose stored id differs in
        // case from the lowercased tag.
        if (!this.mapPoints.containsKey(factionTag)) {
            return "0";
        }
        return this.mapPoints.get(factionTag).toString();
    }
}
