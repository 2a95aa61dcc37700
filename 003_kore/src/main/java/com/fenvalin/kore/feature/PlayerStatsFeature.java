/*
 * Records per-player statistics (deaths, kills, sugar cane harvested, spawners placed and broken,
 * gen block uses and play time) from game and plugin events, and stores them in one data config
 * per player UUID. Stats of loaded players live in loadedData, and each handler marks the player's
 * UUID in toSync after changing a counter. A one-second async timer adds play time to every loaded
 * player and queues them. A second async timer writes the queued players to disk and then rebuilds
 * the kills, cane and time leaderboards from all data configs. onEnable must run before any
 * handler, because it creates every collection those handlers use.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.GenBlockUseEvent;
import com.fenvalin.kore.event.HarvesterHoeUseEvent;
import com.fenvalin.kore.event.StackedSpawnerAddEvent;
import com.fenvalin.kore.event.StackedSpawnerCreateEvent;
import com.fenvalin.kore.event.StackedSpawnerRemoveEvent;
import com.fenvalin.kore.object.PlayerStat;
import com.fenvalin.kore.object.StatType;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class PlayerStatsFeature extends Feature {

    /**
     * Players who have a stats GUI open from openInventory; onClick cancels their clicks, and
     * entries are removed on inventory close and when the player's data is unloaded.
     */
    private List<Player> viewingStats;
    /**
     * UUIDs whose stats changed since the last save; queueSync keeps each UUID in here at most
     * once, and runSync empties it.
     */
    private volatile List<UUID> toSync;
    /**
     * Stats of the players currently loaded, keyed by UUID; registerPlayer and loadData fill it
     * and unloadData empties it.
     */
    private volatile Map<UUID, PlayerStat> loadedData;
    /**
     * Per-stat maps of UUID to value for KILLS, CANE and TIME, replaced on each sync run and read
     * by getTopInStat.
     */
    private volatile Map<StatType, Map<UUID, Integer>> topInStats;
    /**
     * The minimum activity in minutes to certain a player is "out of activity".
     */
    @ConfigValue(name = "players-afk-after-minutes")
    private int minsAfk;
    /**
     * One-second play-time timer started by runTimeTick; syncTask is the save and leaderboard
     * timer started by runSync.
     */
    private BukkitTask bukkitTask;
    private BukkitTask syncTask;

    public PlayerStatsFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setDataFolder();
    }

    /**
     * If cancelTask reports false for the play-time task, the method returns at once, without
     * cancelling the sync task or saving the queued players.
     */
    @Override
    public void onDisable() {
        if(!cancelTask(bukkitTask))return;

        cancelTask(syncTask);

        for(UUID uuid : toSync) {
            savePlayerData(uuid);
        }
    }

    /**
     * Fresh collections are created before any data loads, so a re-enable starts from empty state;
     * online players are then loaded asynchronously, which covers players already on the server
     * when the feature starts.
     */
    @Override
    public void onEnable() {
        toSync = new CopyOnWriteArrayList<>();
        loadedData = new ConcurrentHashMap<>();
        viewingStats = new ArrayList<>();
        topInStats = new ConcurrentHashMap<>();

        for(Player player : Bukkit.getOnlinePlayers()) {
            loadData(player.getUniqueId());
        }

        runSync();
        runTimeTick();
    }

    /**
     * Gives the same empty string for every placeholder parameter.
     */
    @Override
    public String onPlaceholderRequest(Player p, String param) {
        return "";
    }

    /**
     * Writes all ten counters under the same keys that getPlayerData and loadData read back. A
     * player with no data file is registered first, so the file exists and a cached stat object is
     * present before the values are read.
     */
    private void savePlayerData(UUID uuid) {
        if(uuid == null) return;

        if(!hasDataOn(uuid.toString())) {
            registerPlayer(uuid);
        }

        Config config = getDataConfig(uuid.toString());

        PlayerStat playerStat = getPlayerData(uuid);
        config.set("died", playerStat.getDied());
        config.set("killed", playerStat.getKilled());
        config.set("cane", playerStat.getCaneHarvested());
        config.set("days", playerStat.getDaysPlayed());
        config.set("hours", playerStat.getHoursPlayed());
        config.set("minutes", playerStat.getMinutesPlayed());
        config.set("seconds", playerStat.getSecondsPlayed());
        config.set("spawners-placed", playerStat.getSpawnersPlaced());
        config.set("spawners-broken", playerStat.getSpawnersBroken());
        config.set("gens", playerStat.getGens());
        config.saveConfig();
    }

    /**
     * Lists at most ten entries, numbered from 1, under a heading line; the loop stops once place
     * reaches 11. TIME values are formatted with StringUtil.timeFormatted, and every other stat
     * goes through parseCommas.
     */
    public List<String> getTopInStat(StatType statType) {
        Map<UUID, Integer> sorted = FactionsKore.sortByValues(topInStats.get(statType));

        if(sorted.isEmpty()) {
            return Collections.singletonList("&cThere is no valid data to display!");
        }

        int place = 1;
        List<String> toReturn = new ArrayList<>();
        toReturn.add("&7&m-----&r &c&l" + statType.name() + " TOP&r &7&m-----");

        for(UUID uuid : sorted.keySet()) {
            if(place >= 11) {
                break;
            }

            int amount = sorted.get(uuid);

            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            String name = player.getName();

            // Online players are shown by their display name instead of their account name.
            if(player.isOnline()) name = Bukkit.getPlayer(uuid).getDisplayName();

            toReturn.add("&a" + place + ". " + name + " &7- &e" + (statType == StatType.TIME ? StringUtil.timeFormatted(amount, true) : parseCommas(amount)));

            ++place;
        }

        return toReturn;
    }

    /**
     * Inserts a comma every three digits by working on the reversed string. For example, 1234567
     * reverses to "7654321", commas go in before indices 3 and 6 to give "765,432,1", and
     * reversing again gives "1,234,567". Strings shorter than four characters are returned
     * unchanged.
     */
    private String parseCommas(int integer) {
        String number = String.valueOf(integer);
        String reversed = String.valueOf(new StringBuilder(number).reverse());
        StringBuilder toReturn = new StringBuilder();

        if(number.length() < 4) {
            return number;
        }

        for(int index = 0; index < number.length(); index++) {
            if(index % 3 == 0 && index != 0) {
                toReturn.append(",");
            }

            toReturn.append(reversed.charAt(index));
        }

        return String.valueOf(toReturn.reverse());
    }

    /**
     * Marks the viewer in viewingStats only after the GUI opens, so the clicks they make in it are
     * cancelled; a null GUI means the target has no data file, and the viewer gets a message
     * instead.
     */
    public void openInventory(Player pName, OfflinePlayer checkStats) {
        Inventory inventory = getPlayerStatsGUI(checkStats);
        if(inventory == null) {
            pName.sendMessage(FactionsKore.c("&cCouldn't find stats on " + checkStats.getName() +"!"));
            return;
        }

        pName.openInventory(inventory);
        viewingStats.add(pName);
    }

    /**
     * Builds the GUI from the "feature.gui" config section and returns null when the player has no
     * data file. The title's {PLAYER} is replaced, and each item builder receives the same
     * placeholder map before the inventory is updated and built.
     */
    public Inventory getPlayerStatsGUI(OfflinePlayer player) {
        if(!hasDataOn(player.getUniqueId().toString())) {
            return null;
        }

        GuiBuilder guiBuilder = new GuiBuilder("feature.gui", getConfig(), true);
        guiBuilder.setName(guiBuilder.getName().replace("{PLAYER}", player.getName()));
        PlayerStat playerStat = getPlayerData(player.getUniqueId());

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("PLAYER", player.getName());
        placeholders.put("KILLS", parseCommas(playerStat.getKilled()));
        placeholders.put("DEATHS", parseCommas(playerStat.getDied()));
        placeholders.put("CANE_HARVESTED", parseCommas(playerStat.getCaneHarvested()));
        placeholders.put("GEN_BLOCKS", parseCommas(playerStat.getGens()));
        placeholders.put("SPAWNERS_BROKEN", parseCommas(playerStat.getSpawnersBroken()));
        placeholders.put("SPAWNERS_PLACED", parseCommas(playerStat.getSpawnersPlaced()));
        // Play time joins only its non-zero parts, so 0 days, 2 hours, 0 minutes and 5 seconds
        // becomes "2h 5s", and all zeros give an empty string.
        String days = playerStat.getDaysPlayed() > 0 ? playerStat.getDaysPlayed() + "d " : "";
        String hours = playerStat.getHoursPlayed() > 0 ? playerStat.getHoursPlayed() + "h " : "";
        String minutes = playerStat.getMinutesPlayed() > 0 ? playerStat.getMinutesPlayed() + "m " : "";
        String seconds = playerStat.getSecondsPlayed() > 0 ? playerStat.getSecondsPlayed() + "s" : "";
        placeholders.put("PLAY_TIME", days + hours + minutes + seconds);

        for(ItemBuilder itemBuilder : guiBuilder.getItemBuilders()) {
            itemBuilder.placeholderMap(placeholders);
        }

        guiBuilder.updateInventory();

        return guiBuilder.getBuiltInventory();
    }

    public PlayerStat getPlayerData(Player player) {
        return getPlayerData(player.getUniqueId());
    }

    /**
     * Returns null when no data file exists and the cached object when the player is loaded.
     * Otherwise it builds a new PlayerStat from the file without storing it in loadedData, so each
     * such call returns a separate object.
     */
    public PlayerStat getPlayerData(UUID uuid) {
        if(!hasDataOn(uuid.toString())) {
            return null;
        }

        if(loadedData.containsKey(uuid)) {
            return loadedData.get(uuid);
        }

        Config lookup = getDataConfig(uuid.toString());
        int died = lookup.getInt("died");
        int killed = lookup.getInt("killed");
        int cane = lookup.getInt("cane");
        int days = lookup.getInt("days");
        int hours = lookup.getInt("hours");
        int minutes = lookup.getInt("minutes");
        int seconds = lookup.getInt("seconds");
        int spawnersPlaced = lookup.getInt("spawners-placed");
        int spawnersBroken = lookup.getInt("spawners-broken");
        int gens = lookup.getInt("gens");

        return new PlayerStat(minsAfk, uuid, gens, killed, died, cane, spawnersPlaced, spawnersBroken, seconds, minutes, hours, days);
    }

    private PlayerStat registerPlayer(Player player) {
        return registerPlayer(player.getUniqueId());
    }

    /**
     * Creates the data file with every counter at zero, saves it asynchronously, and caches a
     * zeroed PlayerStat in loadedData. Later getPlayerData calls therefore return this cached
     * object without rereading the file.
     */
    private PlayerStat registerPlayer(UUID uuid) {
        Config config = createDataConfig(uuid.toString());

        config.set("died", 0);
        config.set("killed", 0);
        config.set("cane", 0);
        config.set("days", 0);
        config.set("hours", 0);
        config.set("minutes", 0);
        config.set("seconds", 0);
        config.set("spawners-placed", 0);
        config.set("spawners-broken", 0);
        config.set("gens", 0);
        config.saveConfigAsync();

        PlayerStat playerStat = new PlayerStat(minsAfk, uuid, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        loadedData.put(uuid, playerStat);
        return playerStat;
    }

    private void loadData(Player player) {
        loadData(player.getUniqueId());
    }

    /**
     * Reads the file off the main thread. A player who is no longer online when the read finishes
     * is removed from loadedData again, so offline UUIDs are not kept cached; a UUID with no data
     * file is registered through the online player.
     */
    private void loadData(final UUID uuid) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if(hasDataOn(uuid.toString())) {
                    Config lookup = getDataConfig(uuid.toString());
                    int died = lookup.getInt("died");
                    int killed = lookup.getInt("killed");
                    int cane = lookup.getInt("cane");
                    int days = lookup.getInt("days");
                    int hours = lookup.getInt("hours");
                    int minutes = lookup.getInt("minutes");
                    int seconds = lookup.getInt("seconds");
                    int spawnersPlaced = lookup.getInt("spawners-placed");
                    int spawnersBroken = lookup.getInt("spawners-broken");
                    int gens = lookup.getInt("gens");

                    PlayerStat playerStat = new PlayerStat(minsAfk, uuid, gens, killed, died, cane, spawnersPlaced, spawnersBroken, seconds, minutes, hours, days);
                    loadedData.put(uuid, playerStat);
                    if(Bukkit.getPlayer(uuid) == null) loadedData.remove(uuid);
                } else {
                    PlayerStat playerStat = registerPlayer(Bukkit.getPlayer(uuid));
                    loadedData.put(uuid, playerStat);
                }
            }
        }.runTaskAsynchronously(getPlugin());
    }

    private void unloadData(Player player) {
        unloadData(player.getUniqueId());
    }

    /**
     * Saves before removing the player from toSync and loadedData, because savePlayerData reads
     * the cached stats; removing them first would make it rebuild the values from the file.
     */
    private void unloadData(final UUID uuid) {
        new BukkitRunnable() {
            @Override
            public void run() {
                savePlayerData(uuid);
                viewingStats.remove(Bukkit.getPlayer(uuid));
                toSync.remove(uuid);
                loadedData.remove(uuid);
            }
        }.runTaskAsynchronously(getPlugin());
    }

    private void queueSync(Player player) {
        queueSync(player.getUniqueId());
    }

    /**
     * The contains check keeps each UUID in the list at most once, however many events fire before
     * the next sync.
     */
    private void queueSync(UUID uuid) {
        if(!toSync.contains(uuid)) {
            toSync.add(uuid);
        }
    }

    /**
     * Counts one gen block use for the owner, only when the event is not cancelled and the owner
     * is in survival mode; the use also refreshes the owner's last-active time.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onGenBlock(GenBlockUseEvent e) {
        if(e.getOwner() == null) return;

        if(e.isCancelled()) return;

        Player player = e.getOwner();
        if(!player.getGameMode().equals(GameMode.SURVIVAL)) return;

        UUID uuid = player.getUniqueId();
        if(!hasDataOn(uuid.toString())) {
            registerPlayer(player);
        }

        PlayerStat playerStat = getPlayerData(uuid);
        playerStat.setLastActiveMillis(System.currentTimeMillis());
        playerStat.addGens();
        queueSync(e.getOwner());
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        viewingStats.remove(e.getPlayer());
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if(viewingStats.contains(e.getWhoClicked())) {
            e.setCancelled(true);
        }
    }

    /**
     * Handles only sugar cane and spawner breaks by survival players who may build at the block.
     * Cane always counts. A spawner break counts only when the spawner-stacking feature is absent
     * or off, which leaves spawner counts to the stacked-spawner handlers below; the last-active
     * time is refreshed either way.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void harvest(BlockBreakEvent e) {
        if(e.isCancelled()) return;

        if(!e.getBlock().getType().equals(Material.SUGAR_CANE_BLOCK) && !e.getBlock().getType().equals(Material.MOB_SPAWNER))return;

        if(!PlayerUtil.canPlayerBuildThere(e.getPlayer(), e.getBlock().getLocation()))return;

        Player player = e.getPlayer();
        if (!player.getGameMode().equals(GameMode.SURVIVAL)) return;

        UUID uuid = e.getPlayer().getUniqueId();
        if (!hasDataOn(uuid.toString())) {
            registerPlayer(player);
        }

        PlayerStat playerStat = getPlayerData(uuid);
        playerStat.setLastActiveMillis(System.currentTimeMillis());
        if (e.getBlock().getType().equals(Material.SUGAR_CANE_BLOCK)) {
            playerStat.addCaneHarvested();
        } else {
            if(FactionsKore.get().featureExists("spawner-stacking") && FactionsKore.get().getFeature("spawner-stacking").isOn()) return;

            playerStat.addSpawnersBroken();
        }

        queueSync(player);
    }

    /**
     * Mirrors the break handler. Placed spawners are counted here only while spawner-stacking is
     * absent or off, and that check runs before any other check.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent e) {
        if(FactionsKore.get().featureExists("spawner-stacking") && FactionsKore.get().getFeature("spawner-stacking").isOn()) return;

        if(e.isCancelled()) return;

        if(!e.getBlock().getType().equals(Material.MOB_SPAWNER)) return;

        if(!PlayerUtil.canPlayerBuildThere(e.getPlayer(), e.getBlock().getLocation())) return;

        Player player = e.getPlayer();
        if(!player.getGameMode().equals(GameMode.SURVIVAL)) return;

        UUID uuid = e.getPlayer().getUniqueId();
        if(!hasDataOn(uuid.toString())) {
            registerPlayer(player);
        }

        PlayerStat playerStat = getPlayerData(uuid);
        playerStat.setLastActiveMillis(System.currentTimeMillis());

        playerStat.addSpawnersPlaced();

        queueSync(player);
    }

    /**
     * Adds the whole amount from the stacked-spawner event, so adding 3 spawners to a stack raises
     * spawners placed by 3.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onSpawn(StackedSpawnerAddEvent e) {
        if(e.isCancelled()) return;

        Player player = e.getPlayer();
        if(!player.getGameMode().equals(GameMode.SURVIVAL)) return;

        UUID uuid = e.getPlayer().getUniqueId();
        if(!hasDataOn(uuid.toString())) {
            registerPlayer(player);
        }

        PlayerStat playerStat = getPlayerData(uuid);
        playerStat.setLastActiveMillis(System.currentTimeMillis());

        playerStat.setSpawnersPlaced(playerStat.getSpawnersPlaced() + e.getAmountToAdd());

        queueSync(player);
    }

    /**
     * The player can be null here, for example for a removal without a player, and then nothing is
     * recorded; otherwise the amount removed is added to spawners broken.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onSpawn(StackedSpawnerRemoveEvent e) {
        if(e.isCancelled()) return;

        Player player = e.getPlayer();
        if(player == null) return;

        if(!player.getGameMode().equals(GameMode.SURVIVAL)) return;

        UUID uuid = e.getPlayer().getUniqueId();
        if(!hasDataOn(uuid.toString())) {
            registerPlayer(player);
        }

        PlayerStat playerStat = getPlayerData(uuid);
        playerStat.setLastActiveMillis(System.currentTimeMillis());

        playerStat.setSpawnersBroken(playerStat.getSpawnersBroken() + e.getAmountToRemove());

        queueSync(player);
    }

    /**
     * Counts a newly created stack as one placed spawner.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCreate(StackedSpawnerCreateEvent e) {
        Player player = e.getPlayer();
        if(!player.getGameMode().equals(GameMode.SURVIVAL)) return;

        UUID uuid = e.getPlayer().getUniqueId();
        if(!hasDataOn(uuid.toString())) {
            registerPlayer(player);
        }

        PlayerStat playerStat = getPlayerData(uuid);
        playerStat.setLastActiveMillis(System.currentTimeMillis());

        playerStat.addSpawnersPlaced();

        queueSync(player);
    }

    /**
     * Movement within the same block is ignored. A block change only refreshes the last-active
     * time and does not queue a save.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if(e.getFrom().getBlockX() == e.getTo().getBlockX() && e.getFrom().getBlockY() == e.getTo().getBlockY() && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) return;

        if(!hasDataOn(e.getPlayer().getUniqueId().toString())) {
            registerPlayer(e.getPlayer());
        }

        getPlayerData(e.getPlayer().getUniqueId()).setLastActiveMillis(System.currentTimeMillis());
    }

    /**
     * A player who deals damage to an entity has their last-active time refreshed; the target's
     * type is not checked and nothing is queued.
     */
    @EventHandler
    public void onMove(EntityDamageByEntityEvent e) {
        if(!(e.getDamager() instanceof Player)) return;

        Player player = (Player) e.getDamager();
        if(!hasDataOn(player.getUniqueId().toString())) {
            registerPlayer(player);
        }

        getPlayerData(player.getUniqueId()).setLastActiveMillis(System.currentTimeMillis());
    }

    /**
     * Adds the harvested count minus one, so a use that harvests 5 adds 4; a use that harvests
     * exactly 1 returns early.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onHarvest(HarvesterHoeUseEvent e) {
        if(e.getHarvested() == 1)return;

        Player player = e.getPlayer();
        if(!player.getGameMode().equals(GameMode.SURVIVAL)) return;

        UUID uuid = e.getPlayer().getUniqueId();
        if(!hasDataOn(uuid.toString())) {
            registerPlayer(player);
        }

        PlayerStat playerStat = getPlayerData(uuid);
        playerStat.setLastActiveMillis(System.currentTimeMillis());
        playerStat.setCaneHarvested((playerStat.getCaneHarvested() + e.getHarvested() - 1));

        queueSync(e.getPlayer());
    }

    /**
     * Deaths in a world named "duels", in any letter case, are not recorded. Otherwise the dead
     * player gets a death and a refreshed last-active time, and any killer gets a kill without a
     * last-active update. Both are queued for saving.
     */
    @EventHandler
    public void onDie(PlayerDeathEvent e) {
        Player player = e.getEntity();
        UUID uuid = e.getEntity().getUniqueId();
        if(player == null) return;
        if(uuid == null) return;

        if(player.getLocation().getWorld().getName().equalsIgnoreCase("duels")) {
            return;
        }

        if(!hasDataOn(uuid.toString())) {
            registerPlayer(player);
        }

        PlayerStat playerStat = getPlayerData(uuid);
        playerStat.setLastActiveMillis(System.currentTimeMillis());
        playerStat.addDied();

        if(e.getEntity().getKiller() != null) {
            Player killer = e.getEntity().getKiller();

            if(!hasDataOn(killer.getUniqueId().toString())) {
                registerPlayer(killer);
            }

            getPlayerData(killer.getUniqueId()).addKilled();
            queueSync(killer);
        }

        queueSync(e.getEntity());
    }

    /**
     * A player with no data file is registered, which also caches zeroed stats; an existing file
     * is loaded asynchronously.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if(!hasDataOn(e.getPlayer().getUniqueId().toString())) {
            registerPlayer(e.getPlayer().getUniqueId());
        } else {
            loadData(e.getPlayer().getUniqueId());
        }
    }

    /**
     * Only players whose stats are cached are unloaded, so a quit before loadData finishes does
     * not save anything.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if(loadedData.containsKey(e.getPlayer().getUniqueId())) {
            unloadData(e.getPlayer());
        }
    }

    /**
     * The message is lowercased before it is split, so "/F Stats Bob" runs "stats bob"; with no
     * third word the sender's own name is used. The original command is cancelled so it does not
     * also run.
     */
    @EventHandler
    public void onCommandProcess(PlayerCommandPreprocessEvent e) {
        String message = e.getMessage().toLowerCase();
        String[] args = message.split(" ");
        if (args.length < 2) return;

        if (!args[0].equals("/f")) return;

        if (!args[1].equalsIgnoreCase("stats")) return;

        String request = e.getPlayer().getName();
        if (args.length >= 3) {
            request = args[2];
        }

        e.getPlayer().performCommand("stats " + request);

        e.setCancelled(true);
    }

    /**
     * Runs every 20 ticks (one second) from the first tick. Iterating over a copy of the key set
     * lets players be added or removed while it runs, and queueing every loaded player means each
     * one is saved on every sync run.
     */
    private void runTimeTick() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for(UUID uuid : new ArrayList<>(loadedData.keySet())) {
                    loadedData.get(uuid).tickTime();
                    queueSync(uuid);
                }
            }
        };

        bukkitTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0L, 20L);
    }

    /**
     * Saves first so that the leaderboard rebuild reads the newest values from the files. Each run
     * then scans every data config, leaves out zero values, and replaces the KILLS, CANE and TIME
     * maps in topInStats.
     */
    private void runSync() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for(UUID uuid : new LinkedList<>(toSync)) {
                    //Remove each entry before saving to allow it to be filled asynchronously again.
                    toSync.remove(uuid);
                    savePlayerData(uuid);
                }

                Map<StatType, Map<UUID, Integer>> best = new HashMap<>();
                best.put(StatType.KILLS, new HashMap<>());
                best.put(StatType.CANE, new HashMap<>());
                best.put(StatType.TIME, new HashMap<>());

                for(Config config : getDataConfigs().values()) {
                    // Each data config's file name is parsed as a UUID, which ties the
                    // leaderboards to configs named by player UUID.
                    UUID uuid = UUID.fromString(config.getFileName());

                    int kills = config.getInt("killed");
                    if(kills != 0) {
                        best.get(StatType.KILLS).put(uuid, kills);
                    }

                    int cane = config.getInt("cane");
                    if(cane != 0) {
                        best.get(StatType.CANE).put(uuid, cane);
                    }

                    int time = getTimeInSeconds(config.getInt("seconds"), config.getInt("minutes"), config.getInt("hours"),config.getInt("days"));
                    if(time != 0)
                        best.get(StatType.TIME).put(uuid, time);
                }

                topInStats.putAll(best);
            }
        };

        // The period is the configured minutes times 1200 ticks, so 5 minutes gives 6000 ticks;
        // the first run starts immediately.
        syncTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0L, getConfig().getInt("feature.sync-time-minutes") * 20 * 60);
    }

    /**
     * Converts the stored parts into total seconds, for example 30 s, 2 m, 1 h and 1 d give 30 +
     * 120 + 3600 + 86400 = 90150.
     */
    private int getTimeInSeconds(int secondsPlayed, int minutesPlayed, int hoursPlayed, int daysPlayed) {
        return secondsPlayed + minutesPlayed * 60 + hoursPlayed * 60 * 60 + daysPlayed * 60 * 60 * 24;
    }
}
