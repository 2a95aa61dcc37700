/*
 * Runs a random-teleport search for each player. onEnable reads each configured world's bounds
 * into WorldData and loads world aliases. startSearcher checks the player's world, cooldown and
 * any running search before creating a FindLocationTask; finish is the callback that drops that
 * task and, for non-admins, starts a cooldown. Three maps keyed by player UUID are shared:
 * playerDataMap follows join and quit, currentTasks holds one search per player, and cooldownMap
 * holds players still cooling down. The maps stay null until onEnable runs, so it must come before
 * every other method.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.FindLocationTask;
import com.fenvalin.kore.object.PlayerData;
import com.fenvalin.kore.object.WorldData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

public class WildFeature extends Feature {

  /**
   * Keywords that a destination's block material may not contain; checkBlacklist uppercases each
   * one before matching.
   */
  @ConfigValue(name="dont-tp-over-types")
  private List<String> tpOverTypes;

  private Map<UUID, PlayerData> playerDataMap;
  /**
   * Holds the same PlayerData objects as playerDataMap, but quitting does not remove entries here,
   * so a cooldown survives a relog.
   */
  private Map<UUID, PlayerData> cooldownMap;
  private int cooldown;
  private int maxIterations;
  private int warmup;
  private Map<String, WorldData> worldDataMap;
  /**
   * An entry is added by startSearcher and removed only by finish or by onDisable.
   */
  private Map<UUID, FindLocationTask> currentTasks;
  /**
   * Maps an alias world name to a configured world name; startSearcher follows it one step only.
   */
  private Map<String, String> worldDataMappings;
  private BukkitTask cdTask;

  public WildFeature(Plugin plugin, String name, String description, String basePermDesc,
      String adminPermDesc) {
    super(plugin, name, description, basePermDesc, adminPermDesc);
  }

  @Override
  public void onDisable() {
    // The tasks and maps are cleared only when cancelTask returns true for the cooldown timer;
    // otherwise everything is left in place.
    if (!cancelTask(cdTask)) {
      return;
    }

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
    currentTasks = new HashMap<>();
    worldDataMappings = new HashMap<>();
    playerDataMap = new HashMap<>();
    cooldownMap = new HashMap<>();
    worldDataMap = new HashMap<>();
    maxIterations = getConfig().getInt("feature.max-iterations");
    cooldown = getConfig().getInt("feature.cooldown");
    warmup = getConfig().getInt("feature.warmup");
    int minDist = getConfig().getInt("feature.minimum-distance-from-claims");
    // Each key under feature.worlds is passed straight to Bukkit.getWorld, so it must match a
    // loaded world's name exactly.
    for (String worldKey : getConfig().getConfigurationSection("feature.worlds").getKeys(false)) {
      try {
        World world = Bukkit.getWorld(worldKey);
        // Without a per-world max-y-height, the world's own maximum height is the limit.
        int maxYHeight =
            getConfig().contains("feature.worlds." + worldKey + ".max-y-height") ?
                getConfig().getInt("feature.worlds." + worldKey + ".max-y-height"):
                world.getMaxHeight();
        WorldData worldData =
            new WorldData(world,
                getConfig().getInt("feature.worlds." + worldKey + ".max"),
                getConfig().getInt("feature.worlds." + worldKey + ".min"),
                maxYHeight,
                minDist);
        worldDataMap.put(world.getName(), worldData);
      } catch (NullPointerException ignored) {
        Bukkit.getLogger().severe(String.format("[%s] - Couldn't load data for world \"" + worldKey + "\" because it doesn't exist! (Check case!)", getName()));
      }
    }

    if (getConfig().contains("feature.world-mappings")) {
      for (String from : getConfig().getConfigurationSection("feature.world-mappings").getKeys(false)) {
        worldDataMappings.put(from, getConfig().getString("feature.world-mappings." + from));
      }
    }

    // Players already online, for example after a reload, never fire PlayerJoinEvent, so they get
    // their data here.
    for (Player player : Bukkit.getOnlinePlayers()) {
      addPlayerData(player.getUniqueId());
    }
    Messages.setup(this);
    // Started last, so the timer only ever sees maps that already exist.
    runCooldowns();
  }

  public WorldData getWorldData(String world) {
    return worldDataMap.get(world);
  }

  /**
   * Returns true as soon as any keyword occurs inside the material's enum name, e.g. keyword
   * "lava" becomes LAVA and matches Material.LAVA; an empty list gives false.
   */
  public boolean checkBlacklist(Material material) {
    for (String keyword : tpOverTypes) {
      if (material.toString().contains(keyword.toUpperCase())) {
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

  public static class Messages {
    public static String INVALID_WORLD;
    public static String COOLDOWN;
    public static String ALREADY_SEARCHING;

    public static void setup(WildFeature wildFeature) {
      INVALID_WORLD = FactionsKore.c(wildFeature.getConfig().getString("feature.messages.invalid-world"));
      COOLDOWN = FactionsKore.c(wildFeature.getConfig().getString("feature.messages.cooldown"));
      ALREADY_SEARCHING = FactionsKore.c(wildFeature.getConfig().getString("feature.messages.already-searching"));
      FindTask.ATTEMPT_TO_FIND = FactionsKore.c(wildFeature.getConfig().getString("feature.messages.find-task.attempt-to-find"));
      FindTask.WARMUP = FactionsKore.c(wildFeature.getConfig().getString("feature.messages.find-task.warmup"));
      FindTask.FOUND_LOCATION = FactionsKore.c(wildFeature.getConfig().getString("feature.messages.find-task.found-location"));
      FindTask.NO_LOCATIONS = FactionsKore.c(wildFeature.getConfig().getString("feature.messages.find-task.no-locations"));
      FindTask.WARMUP_CANCELED = FactionsKore.c(wildFeature.getConfig().getString("feature.messages.find-task.warmup-canceled"));
    }

    public static class FindTask {
      public static String ATTEMPT_TO_FIND;
      public static String WARMUP;
      public static String FOUND_LOCATION;
      public static String NO_LOCATIONS;
      public static String WARMUP_CANCELED;
    }
  }

  /**
   * Runs its checks in order: world, then cooldown, then a search already running. Each failure
   * messages the player and returns before any task is created.
   */
  public void startSearcher(Player player, World world) {
    PlayerData playerData = getPlayerData(player.getUniqueId());

    String worldName = world.getName();
    if (!worldDataMap.containsKey(worldName)) {
      // A world without its own WorldData can use another's through worldDataMappings, e.g. a
      // mapping world_nether to world makes the search use world's bounds; the target must itself
      // be configured.
      if (!worldDataMappings.containsKey(worldName)) {
        msg(player, Messages.INVALID_WORLD);
        return;
      }
      worldName = worldDataMappings.get(worldName);
      if (!worldDataMap.containsKey(worldName)) {
        msg(player, Messages.INVALID_WORLD);
        return;
      }
    }

    if (cooldownMap.containsKey(player.getUniqueId())) {
      msg(player,
          Messages.COOLDOWN,
          "SECONDS",
          playerData.getCooldown());
      return;
    }

    if (currentTasks.containsKey(player.getUniqueId())) {
      msg(player, Messages.ALREADY_SEARCHING);
      return;
    }

    FindLocationTask findLocationTask =
        new FindLocationTask(this, worldDataMap.get(worldName), maxIterations, player, warmup);
    // Once registered, any further call gets ALREADY_SEARCHING until finish removes this entry.
    currentTasks.put(player.getUniqueId(), findLocationTask);
  }

  /**
   * Admin searches skip the cooldown. Others call use on the player's PlayerData and put it into
   * cooldownMap, where the timer counts it down.
   */
  public void finish(UUID uuid, boolean admin) {
    currentTasks.remove(uuid);
    PlayerData playerData = playerDataMap.get(uuid);
    if (!admin) {
      playerData.use();
      cooldownMap.put(uuid, playerData);
    }
  }

  public void addPlayerData(UUID uuid) {
    // Each join replaces any earlier PlayerData with a fresh one built from the configured
    // cooldown.
    PlayerData playerData = new PlayerData(uuid, cooldown);
    playerDataMap.put(uuid, playerData);
  }

  public PlayerData getPlayerData(UUID uuid) {
    // Returns null for a player with no entry, such as one who has quit.
    return playerDataMap.getOrDefault(uuid, null);
  }

  public void removePlayerData(UUID uuid) {
    playerDataMap.remove(uuid);
  }

  private void runCooldowns() {
    cdTask = new BukkitRunnable() {
      @Override
      public void run() {
        // Runs every 20 ticks with no initial delay. An entry leaves cooldownMap once tickCd
        // returns false, which is what lets startSearcher accept that player again.
        cooldownMap.entrySet().removeIf(entry -> !entry.getValue().tickCd());
      }
    }.runTaskTimer(getPlugin(), 0, 20);
  }
}
