/*
 * Runs a random-teleport search for each player, limited to the worlds listed in the config and
 * guarded by a per-player cooldown. onEnable reads the limits and world bounds, registers players
 * already online, fills the Messages strings and starts a timer that runs once per second. Join
 * and quit events keep playerDataMap current. startSearcher checks the world, the cooldown and any
 * running search before it creates a FindLocationTask. finish is then called back to drop that
 * task and, for non-admins, to start the cooldown by putting the player's data into cooldownMap,
 * which the timer ticks down and empties.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.FindLocationTask;
import com.fenvalin.kore.object.PlayerData;
import com.fenvalin.kore.object.WorldData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class WildFeature extends Feature{
    /* Configured variables */
    @ConfigValue(name = "dont-tp-over-types")
    private List<String> tpOverTypes;

    /* Local private vars */
    private volatile Map<UUID, PlayerData> playerDataMap, cooldownMap;
    private int cooldown;
    private int maxIterations;
    private int warmup;
    private Map<String, WorldData> worldDataMap;
    /**
     * Holds at most one search per player; startSearcher adds the entry and finish removes it.
     */
    private Map<UUID, FindLocationTask> currentTasks;
    private BukkitTask cdTask;

    public WildFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
        // Cleanup runs only when cancelTask reports true for the cooldown timer; otherwise the
        // maps and running searches are left as they are.
        if (!cancelTask(cdTask))
            return;

        for (FindLocationTask findLocationTask : currentTasks.values()) {
            findLocationTask.cancel();
        }
        currentTasks.clear();
        cooldownMap.clear();
        playerDataMap.clear();
        worldDataMap.clear();
    }

    @Override
    public void onEnable() {
        this.currentTasks = new HashMap<>();
        this.playerDataMap = new HashMap<>();
        this.cooldownMap = new HashMap<>();
        this.worldDataMap = new HashMap<>();

        this.maxIterations = getConfig().getInt("feature.max-iterations");
        this.cooldown = getConfig().getInt("feature.cooldown");
        this.warmup = getConfig().getInt("feature.warmup");
        int minimumDistance = getConfig().getInt("feature.minimum-distance-from-claims");

        // Each key under feature.worlds names a world. Bukkit.getWorld returns null for an unknown
        // name, so worldInst.getName() throws, and the catch logs the name and moves on to the
        // next key.
        for (String world : getConfig().getConfigurationSection("feature.worlds").getKeys(false)) {
            try {
                World worldInst = Bukkit.getWorld(world);
                WorldData worldData = new WorldData(worldInst,
                        getConfig().getInt("feature.worlds." + world + ".max"),
                        getConfig().getInt("feature.worlds." + world + ".min"),
                        minimumDistance);
                this.worldDataMap.put(worldInst.getName(), worldData);
            } catch (NullPointerException npe) {
                Bukkit.getLogger().severe(String.format("[%s] - Couldn't load data for world \"" + world + "\" because it doesn't exist! (Check case!)", getName()));
            }
        }

        // Players already online when the feature starts never fire a join event, so they are
        // registered here.
        for (Player pl: Bukkit.getOnlinePlayers()) {
            addPlayerData(pl.getUniqueId());
        }

        // Must run before any search starts, because the static message fields stay null until it
        // is called.
        Messages.setup(this);

        runCooldowns();
    }

    /**
     * Matches by substring after upper-casing the config entry, so an entry "lava" blacklists
     * every material whose name contains LAVA; an empty list blacklists nothing.
     */
    public boolean checkBlacklist(Material mat) {
        for (String type : tpOverTypes) {
            if (mat.toString().contains(type.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        addPlayerData(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        removePlayerData(e.getPlayer().getUniqueId());
    }

    /**
     * Static message strings shared by every instance and colour-translated once in setup;
     * FindTask holds the texts used while a search is running.
     */
    public static class Messages {
        public static String INVALID_WORLD;
        public static String COOLDOWN;
        public static String ALREADY_SEARCHING;

        public static void setup(WildFeature feature) {
            INVALID_WORLD = FactionsKore.c(feature.getConfig().getString("feature.messages.invalid-world"));
            COOLDOWN = FactionsKore.c(feature.getConfig().getString("feature.messages.cooldown"));
            ALREADY_SEARCHING = FactionsKore.c(feature.getConfig().getString("feature.messages.already-searching"));

            FindTask.ATTEMPT_TO_FIND = FactionsKore.c(feature.getConfig().getString("feature.messages.find-task.attempt-to-find"));
            FindTask.WARMUP = FactionsKore.c(feature.getConfig().getString("feature.messages.find-task.warmup"));
            FindTask.FOUND_LOCATION = FactionsKore.c(feature.getConfig().getString("feature.messages.find-task.found-location"));
            FindTask.NO_LOCATIONS = FactionsKore.c(feature.getConfig().getString("feature.messages.find-task.no-locations"));
            FindTask.WARMUP_CANCELED = FactionsKore.c(feature.getConfig().getString("feature.messages.find-task.warmup-canceled"));
        }

        public static class FindTask {
            public static String ATTEMPT_TO_FIND;
            public static String WARMUP;
            public static String FOUND_LOCATION;
            public static String NO_LOCATIONS;
            public static String WARMUP_CANCELED;
        }
    }

    public void startSearcher(Player pl, World world) {
        PlayerData pd = getPlayerData(pl.getUniqueId());

        // The checks run in this order, so an unconfigured world is reported before a cooldown,
        // and a cooldown before an already running search.
        if (!worldDataMap.containsKey(world.getName())) {
            pl.sendMessage(Messages.INVALID_WORLD);
            return;
        }

        if (!pd.ableToUse()) {
            pl.sendMessage(Messages.COOLDOWN.replace("{SECONDS}", pd.getCooldown() + ""));
            return;
        }

        if (currentTasks.containsKey(pl.getUniqueId())) {
            pl.sendMessage(Messages.ALREADY_SEARCHING);
            return;
        }

        FindLocationTask flt = new FindLocationTask(this, this.worldDataMap.get(world.getName()), maxIterations, pl, warmup);
        currentTasks.put(pl.getUniqueId(), flt);
    }

    /**
     * Admin finishes skip both use() and the cooldown map, so no cooldown starts for them.
     */
    public void finish(UUID id, boolean admin) {
        currentTasks.remove(id);
        PlayerData data = playerDataMap.get(id);
        if (!admin) {
            data.use();
            cooldownMap.put(id, data);
        }
    }

    /**
     * A player who left during a cooldown is still in the map with removeOnExit set; rejoining
     * clears the flag so the timer keeps their data.
     */
    public void addPlayerData(UUID uuid) {
        if (playerDataMap.containsKey(uuid)) {
            playerDataMap.get(uuid).setRemoveOnExit(false);
            return;
        }

        PlayerData pd = new PlayerData(uuid, cooldown);
        playerDataMap.put(uuid, pd);
    }

    public PlayerData getPlayerData(UUID uuid) {
        return playerDataMap.getOrDefault(uuid, null);
    }

    /**
     * A player with no running cooldown is dropped at once; otherwise removal waits for the
     * cooldown timer, which drops the entry when tickCd reports the end.
     */
    public void removePlayerData(UUID uuid) {
        PlayerData pd = getPlayerData(uuid);
        if (pd.ableToUse()) {
            playerDataMap.remove(uuid);
        } else {
            pd.setRemoveOnExit(true);
        }
    }

    private void runCooldowns() {
        // With a delay of 0 and a period of 20 ticks, the first run is immediate and each later
        // run comes about one second apart.
        this.cdTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Removals are collected first and applied after the loop, because removing from a
                // HashMap while iterating its values throws ConcurrentModificationException.
                Set<PlayerData> toRemove = new HashSet<>();
                Set<PlayerData> remove = new HashSet<>();
                for (PlayerData dat : cooldownMap.values()) {
                    // tickCd returning true means the cooldown is still running. False means it
                    // has ended, so the player leaves cooldownMap, and also leaves playerDataMap
                    // if they quit meanwhile.
                    if (dat.tickCd()) continue;

                    toRemove.add(dat);
                    if (dat.isRemoveOnExit()) {
                        remove.add(dat);
                    }
                }

                toRemove.forEach(playerData -> cooldownMap.remove(playerData.getUuid()));
                remove.forEach(playerData -> {
                    playerDataMap.remove(playerData.getUuid());
                    cooldownMap.remove(playerData.getUuid());
                });
            }
        }.runTaskTimer(getPlugin(), 0, 20 /* 20 ticks in a second */);
    }

}
