package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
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
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class PlayerStatsFeature extends Feature {
	/**
	 * Players with a stats GUI open; their clicks are cancelled until they close it or quit.
	 */
	private List<Player> viewingStats;
	/**
	 * UUIDs whose stats are waiting to be written by the sync task.
	 */
	private List<UUID> toSync;
	/**
	 * In-memory stats of online players; event handlers change these objects in place.
	 */
	private Map<UUID, PlayerStat> loadedData;
	/**
	 * Top values per stat, rebuilt by the sync task from the data configs.
	 */
	private Map<StatType, Map<UUID, Integer>> topInStats;

	public PlayerStatsFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
		setDataFolder();

		addPlaceholder(new Placeholder(this, "died", "Returns your die stat"));
		addPlaceholder(new Placeholder(this, "killed", "Returns your killed stat"));
		addPlaceholder(new Placeholder(this, "spawners-placed", "Returns your spawners placed stat"));
		addPlaceholder(new Placeholder(this, "spawners-broken", "Returns your die stat"));
		addPlaceholder(new Placeholder(this, "gens", "Returns your gens stat"));
		addPlaceholder(new Placeholder(this, "cane", "Returns your cane stat"));
		addPlaceholder(new Placeholder(this, "time", "Returns your time stat"));
		addPlaceholder(new Placeholder(this, "mobkills_(mob)", "Returns the amount killed of a certain mob"));
		addPlaceholder(new Placeholder(this, "mobkills_all", "Returns the amount killed of all non-player mobs"));
	}
	@ConfigValue(name = "showing-stats-message", isDefault = true)
	public String showingStatsMessage = "&aShowing stats of &e{PLAYER}&a...";
	//Deaths in these worlds are not counted, neither for the victim nor for the killer.
	@ConfigValue(name = "ignore-death-stats-in-worlds", isDefault = true)
	private List<String> ignoreDeathStatInWorlds = Lists.newArrayList("duels");
	//Whether play time is counted while a player is vanished or in staff mode.
	@ConfigValue(name = "count-playtime-while-vanished", isDefault = true)
	private boolean countPlaytimeWhileVanished = false;

	@Override
	public void onDisable() {
		if (!cancelTask(bukkitTask)) {
			return;
		}

		cancelTask(syncTask);

		for (UUID uuid : toSync) {
			savePlayerData(uuid);
		}
	}

	@Override
	public void onEnable() {
		// Both are written from asynchronous tasks (loadData, the sync task) and from main-thread
		// listeners, hence the thread-safe collections. They are created before loadData and the
		// timers start, since those use them at once.
		toSync = Collections.synchronizedList(new ArrayList<>());
		loadedData = new ConcurrentHashMap<>();
		viewingStats = new ArrayList<>();
		topInStats = new ConcurrentHashMap<>();

		for (Player player : Bukkit.getOnlinePlayers()) {
			loadData(player.getUniqueId());
		}


		runSync();
		runTimeTick();
	}

	//Saves a player's stats into their data config.
	private void savePlayerData(UUID uuid) {
		if (uuid == null)
			return;

		// A missing data config is created first so the values below have a file to go into.
		if (!hasDataOn(uuid.toString()))
			registerPlayer(uuid);

		//gets a player's data config
		Config config = getDataConfig(uuid.toString());
		//gets a player's current stats inside the plugin as a PlayerStat object
		PlayerStat playerStat = getPlayerData(uuid);


		//Sets their stats based on the PlayerStat object. Replaces the values in the config.
		config.set("died", playerStat.getDied());
		config.set("killed", playerStat.getKilled());
		config.set("kill-streak", playerStat.getKillStreak());
		config.set("highest-kill-streak", playerStat.getHighestKillStreak());
		config.set("cane", playerStat.getCaneHarvested());
		config.set("seconds", playerStat.getTotalSecondsPlayed());
		config.set("spawners-placed", playerStat.getSpawnersPlaced());
		config.set("spawners-broken", playerStat.getSpawnersBroken());
		config.set("gens", playerStat.getGens());

		// Only types in the map are written; keys already in the config for other types keep their
		// old values.
		for (Map.Entry<EntityType, Integer> entry : playerStat.getEntitiesKilled().entrySet()) {
			config.set("entities-killed." + entry.getKey().name(), entry.getValue());
		}

		config.saveConfig();
	}




	/**
	 * @param statType The type of stat to be looking for.
	 * @return A header line followed by up to the top 10 entries of that stat
	 */
	public List<String> getTopInStat(StatType statType) {
		// this looks at the map filled by the sync task.
		Map<UUID, Integer> sorted = FactionsKore.sortByValues(topInStats.get(statType));

		//Making sure it's not empty.
		if (sorted.isEmpty()) {
			return Collections.singletonList("&cThere is no valid data to display!");
		}

		//used to count their place. 1, 2, 3, etc.
		int z = 1;

		//the return statement when this is called.
		List<String> toReturn = new ArrayList<>();
		toReturn.add("&7&m-----&r " + "&c&l" + statType.name() + " TOP" + "&r " + "&7&m-----");

		//This sets the format of the output.
		for (UUID uuid : sorted.keySet()) {
			//only the top 10 are shown
			if (z >= 11) {
				break;
			}
			// This is the stat value, not a rank; TIME values are seconds.
			int place = sorted.get(uuid);
			OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
			String name = offlinePlayer.getName();
			if (offlinePlayer.isOnline()) {
				name = Bukkit.getPlayer(uuid).getDisplayName();
			}
			toReturn.add("&a" + z + ". " + name + " &7- &e" +
					(statType == StatType.TIME ? StringUtil.timeFormatted(place, true) : StringUtil.parseCommas(place)));
			z++;
		}

		return toReturn;
	}

	@ConfigValue(name = "couldnt-find-stats-message", isDefault = true)
	private String couldntFindStats = "&aCouldn't find stats on {PLAYER}!";

	@ConfigValue(name = "players-afk-after-minutes")
	private int minsAfk;

	private BukkitTask bukkitTask;
	private BukkitTask syncTask;

	public void openInventory(Player player, OfflinePlayer checkStats) {

		//Builds the stats inventory of the checked player.
		Inventory inventory = getPlayerStatsGUI(checkStats);
		if (inventory == null) {
			msg(player, couldntFindStats, "PLAYER", checkStats.getName());
			return;
		}

		// Opening an inventory closes the current one first, and that close event clears the
		// viewer entry; adding after opening keeps the player listed.
		Wait.wait(() -> {
			//opens their inventory
			player.openInventory(inventory);
			//adds them to a list of players viewing PlayerStats, so their clicks in it are cancelled
			viewingStats.add(player);
		});
	}

	public Inventory getPlayerStatsGUI(OfflinePlayer player) {
		//no stored data on this player
		if (!hasDataOn(player.getUniqueId().toString()))
			return null;

		Map<String, String> placeholdersInit = new HashMap<>();
		//sets {PLAYER} in placeholder to the player's name
		placeholdersInit.put("PLAYER", player.getName());

		//Makes builder from the "feature.gui" section of the feature config
		GuiBuilder guiBuilder = new GuiBuilder("feature.gui", getConfig(),
				true, placeholdersInit, player);
		//replaces {PLAYER} in the inventory name
		guiBuilder.setName(guiBuilder.getName().replace("{PLAYER}", player.getName()));

		//gets their player stats
		PlayerStat playerStat = getPlayerData(player.getUniqueId());

		//Placeholders for the items, numbers are formatted with commas
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("PLAYER", player.getName());
		placeholders.put("KILLS", StringUtil.parseCommas(playerStat.getKilled()));
		placeholders.put("KILL_STREAK", StringUtil.parseCommas(playerStat.getKillStreak()));
		placeholders.put("HIGHEST_KILL_STREAK", StringUtil.parseCommas(playerStat.getHighestKillStreak()));
		placeholders.put("DEATHS", StringUtil.parseCommas(playerStat.getDied()));
		placeholders.put("CANE_HARVESTED", StringUtil.parseCommas(playerStat.getCaneHarvested()));
		placeholders.put("GEN_BLOCKS", StringUtil.parseCommas(playerStat.getGens()));
		placeholders.put("SPAWNERS_BROKEN", StringUtil.parseCommas(playerStat.getSpawnersBroken()));
		placeholders.put("SPAWNERS_PLACED", StringUtil.parseCommas(playerStat.getSpawnersPlaced()));

		for (EntityType type : EntityType.values()) {
			if (type.isAlive()) {
				placeholders.put("KILLS_" + type.name(), StringUtil.parseCommas(playerStat.getEntityKills(type)));
			}
		}
		placeholders.put("KILLS_ALL", StringUtil.parseCommas(playerStat.getSumEntitiesKilled()));

		// Zero parts are left out. Example: 1 day, 0 hours, 5 minutes and 0 seconds give "1d 5m ";
		// all zero gives an empty string.
		String days = playerStat.getDaysPlayed() > 0 ? (playerStat.getDaysPlayed() + "d ") : "";
		String hours = playerStat.getHoursPlayed() > 0 ? (playerStat.getHoursPlayed() + "h ") : "";
		String minutes = playerStat.getMinutesPlayed() > 0 ? (playerStat.getMinutesPlayed() + "m ") : "";
		String seconds = playerStat.getSecondsPlayed() > 0 ? (playerStat.getSecondsPlayed() + "s") : "";

		placeholders.put("PLAY_TIME", days + hours + minutes + seconds);

		//throws our placeholders in to replace the {PLAYER} etc. in the items.
		for (ItemBuilder itemBuilder : guiBuilder.getItemBuilders()) {
			itemBuilder.placeholderMap(placeholders);
		}
		guiBuilder.updateInventory();

		return guiBuilder.getBuiltInventory();
	}

	/**
	 * @param player A player to grab {@link PlayerStat} from
	 * @return A stored {@link PlayerStat}
	 */
	public PlayerStat getPlayerData(Player player) {
		return getPlayerData(player.getUniqueId());
	}

	/**
	 * @param uuid The {@link UUID} of a player to grab stats from
	 * @return null if the player data is not available, and {@link PlayerStat} otherwise.
	 */
	public PlayerStat getPlayerData(UUID uuid) {
		//makes sure they exists
		if (!hasDataOn(uuid.toString()))
			return null;

		// returns the loaded data if we have it
		if (loadedData.containsKey(uuid))
			return loadedData.get(uuid);

		//not loaded, so the stats are read from their data config
		Config lookup = getDataConfig(uuid.toString());


		//how much they died
		int died = lookup.getInt("died");
		//how many players they've killed
		int killed = lookup.getInt("killed");
		//how many times they killed before dying
		int killStreak = lookup.getInt("kill-streak");
		//how many times they killed without dying for the highest ever
		int highestKillStreak = lookup.getInt("highest-kill-streak");
		//how much cane they've harvested
		int cane = lookup.getInt("cane");
		//how much total time they've played
		int seconds = lookup.getInt("seconds");
		int spawnersPlaced = lookup.getInt("spawners-placed");
		int spawnersBroken = lookup.getInt("spawners-broken");
		int gens = lookup.getInt("gens");

		Map<EntityType, Integer> entitiesKilled = Maps.newHashMap();
		if (lookup.contains("entities-killed")) {
			for (String key : lookup.getConfigurationSection("entities-killed").getKeys(false)) {
				// Each key must be an EntityType name; casing is ignored, and Locale.ROOT keeps
				// the upper-casing independent of the server locale. An unknown name throws.
				entitiesKilled.put(EntityType.valueOf(key.toUpperCase(Locale.ROOT)), lookup.getInt("entities-killed." + key));
			}
		}

		//older data stores play time as days, hours and minutes
		if (lookup.contains("days")) {
			seconds += lookup.getInt("days") * 86400;
		}
		if (lookup.contains("hours")) {
			seconds += lookup.getInt("hours") * 3600;
		}
		if (lookup.contains("minutes")) {
			seconds += lookup.getInt("minutes") * 60;
		}



		// minsAfk is handed to every PlayerStat, along with the stats read above.
		return new PlayerStat(minsAfk, uuid, gens, killed, died, killStreak, highestKillStreak, cane, spawnersPlaced, spawnersBroken, seconds, entitiesKilled);
	}

	private PlayerStat registerPlayer(Player player) {
		return registerPlayer(player.getUniqueId());
	}

	/**
	 * The new data config holds all stats at zero, and the stats are loaded at once, even for a
	 * UUID whose player isn't online.
	 */
	private PlayerStat registerPlayer(UUID uuid) {
		Config config = createDataConfig(uuid.toString());

		config.set("died", 0);
		config.set("killed", 0);
		config.set("kill-streak", 0);
		config.set("highest-kill-streak", 0);
		config.set("cane", 0);
		config.set("seconds", 0);
		config.set("spawners-placed", 0);
		config.set("spawners-broken", 0);
		config.set("gens", 0);

		config.saveConfigAsync();

		PlayerStat playerStat = new PlayerStat(minsAfk, uuid, 0, 0, 0, 0, 0, 0, 0, 0, 0, Maps.newHashMap());

		loadedData.put(uuid, playerStat);
		return playerStat;
	}

	private void loadData(Player player) {
		loadData(player.getUniqueId());
	}

	private void loadData(UUID uuid) {
		new BukkitRunnable() {
			@Override
			public void run() {
				if (hasDataOn(uuid.toString())) {
					Config lookup = getDataConfig(uuid.toString());
					int died = lookup.getInt("died");
					int killed = lookup.getInt("killed");
					int killStreak = lookup.getInt("kill-streak");
					int highestKillStreak = lookup.getInt("highest-kill-streak");
					int cane = lookup.getInt("cane");
					int seconds = lookup.getInt("seconds");
					if (lookup.contains("days"))
						seconds += lookup.getInt("days") * 86400;

					if (lookup.contains("hours"))
						seconds += lookup.getInt("hours") * 3600;

					if (lookup.contains("minutes"))
						seconds += lookup.getInt("minutes") * 60;

					int spawnersPlaced = lookup.getInt("spawners-placed");
					int spawnersBroken = lookup.getInt("spawners-broken");
					int gens = lookup.getInt("gens");

					Map<EntityType, Integer> entitiesKilled = Maps.newHashMap();
					if (lookup.contains("entities-killed")) {
						for (String key : lookup.getConfigurationSection("entities-killed").getKeys(false)) {
							entitiesKilled.put(EntityType.valueOf(key.toUpperCase(Locale.ROOT)), lookup.getInt("entities-killed." + key));
						}
					}

					PlayerStat playerStat = new PlayerStat(minsAfk, uuid, gens, killed, died, killStreak, highestKillStreak, cane, spawnersPlaced, spawnersBroken, seconds, entitiesKilled);
					loadedData.put(uuid, playerStat);
					// the player may have left while their data was loading
					if (Bukkit.getPlayer(uuid) == null)
						loadedData.remove(uuid);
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

	private void unloadData(UUID uuid) {
		// Saved before the removals below, because savePlayerData reads through getPlayerData,
		// which prefers the loaded entry; removing it first would write the older on-disk values
		// back.
		savePlayerData(uuid);

		viewingStats.remove(Bukkit.getPlayer(uuid));
		toSync.remove(uuid);
		loadedData.remove(uuid);
	}

	private void queueSync(Player player) {
		queueSync(player.getUniqueId());
	}

	private void queueSync(UUID uuid) {
		// Keeps each UUID in the queue at most once.
		if (!toSync.contains(uuid))
			toSync.add(uuid);
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onGenBlock(GenBlockUseEvent e) {
		//ignore gen blocks without an owner
		if (e.getOwner() == null)
			return;

		//skip cancelled events
		if (e.isCancelled())
			return;

		Player player = e.getOwner();

		//if they are not in survival mode
		if (!player.getGameMode().equals(GameMode.SURVIVAL))
			return;

		UUID uuid = player.getUniqueId();
		if (!hasDataOn(uuid.toString()))
			registerPlayer(player);

		PlayerStat playerData = getPlayerData(uuid);
		playerData.setLastActiveMillis(System.currentTimeMillis());

		playerData.addGens();
		queueSync(e.getOwner());
	}

	@EventHandler
	public void onClose(InventoryCloseEvent e) {
		viewingStats.remove(e.getPlayer());
	}

	@EventHandler
	public void onClick(InventoryClickEvent e) {
		if (viewingStats.contains(e.getWhoClicked())) {
			e.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void harvest(BlockBreakEvent e) {
		//skip cancelled events
		if (e.isCancelled())
			return;

		//not cane or spawners
		if (!e.getBlock().getType().equals(XMaterial.SUGAR_CANE.parseMaterial()) && !e.getBlock().getType().equals(XMaterial.SPAWNER.parseMaterial()))
			return;

		//if they can't build there
		if (!PlayerUtil.canPlayerBuildThere(e.getPlayer(), e.getBlock().getLocation())) {
			return;
		}

		Player player = e.getPlayer();
		//if they are not in survival mode
		if (!player.getGameMode().equals(GameMode.SURVIVAL))
			return;

		UUID uuid = e.getPlayer().getUniqueId();

		if (!hasDataOn(uuid.toString()))
			registerPlayer(player);

		PlayerStat playerData = getPlayerData(uuid);
		playerData.setLastActiveMillis(System.currentTimeMillis());
		if (e.getBlock().getType().equals(XMaterial.SUGAR_CANE.parseMaterial()))
			playerData.addCaneHarvested();
		else {
			//broken stacked spawners are counted through the spawner stacking events
			if (FactionsKore.get().featureExists("spawner-stacking") &&
					FactionsKore.get().getFeature("spawner-stacking").isOn())
				return;
			playerData.addSpawnersBroken();
		}
		queueSync(player);
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onBlockPlace(BlockPlaceEvent e) {
		//placed stacked spawners are counted through the spawner stacking events
		if (FactionsKore.get().featureExists("spawner-stacking") &&
				FactionsKore.get().getFeature("spawner-stacking").isOn())
			return;

		if (e.isCancelled())
			return;

		//only spawners
		if (!e.getBlock().getType().equals(XMaterial.SPAWNER.parseMaterial()))
			return;

		if (!PlayerUtil.canPlayerBuildThere(e.getPlayer(), e.getBlock().getLocation())) {
			return;
		}

		Player player = e.getPlayer();
		//if they are not in survival mode
		if (!player.getGameMode().equals(GameMode.SURVIVAL))
			return;

		UUID uuid = e.getPlayer().getUniqueId();
		if (!hasDataOn(uuid.toString()))
			registerPlayer(player);

		PlayerStat playerData = getPlayerData(uuid);
		playerData.setLastActiveMillis(System.currentTimeMillis());

		playerData.addSpawnersPlaced();
		queueSync(player);
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onSpawn(StackedSpawnerAddEvent e) {
		if (e.isCancelled())
			return;

		Player player = e.getPlayer();

		//if they are not in survival mode
		if (!player.getGameMode().equals(GameMode.SURVIVAL))
			return;
		UUID uuid = e.getPlayer().getUniqueId();
		if (!hasDataOn(uuid.toString()))
			registerPlayer(player);

		PlayerStat playerData = getPlayerData(uuid);
		playerData.setLastActiveMillis(System.currentTimeMillis());

		playerData.setSpawnersPlaced(playerData.getSpawnersPlaced() + e.getAmountToAdd());
		queueSync(player);
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onSpawn(StackedSpawnerRemoveEvent e) {
		if (e.isCancelled())
			return;

		Player player = e.getPlayer();
		// The event may carry no player; then there is no one to credit.
		if (player == null)
			return;

		//if they are not in survival mode
		if (!player.getGameMode().equals(GameMode.SURVIVAL))
			return;
		UUID uuid = e.getPlayer().getUniqueId();
		if (!hasDataOn(uuid.toString()))
			registerPlayer(player);

		PlayerStat playerData = getPlayerData(uuid);
		playerData.setLastActiveMillis(System.currentTimeMillis());

		playerData.setSpawnersBroken(playerData.getSpawnersBroken() + e.getAmountToRemove());
		queueSync(player);
	}

	//a stacked spawner was created, counted as a placed spawner
	@EventHandler(priority = EventPriority.LOWEST)
	public void onCreate(StackedSpawnerCreateEvent e) {
		Player player = e.getPlayer();

		//if they are not in survival mode
		if (!player.getGameMode().equals(GameMode.SURVIVAL))
			return;

		UUID uuid = e.getPlayer().getUniqueId();
		if (!hasDataOn(uuid.toString()))
			registerPlayer(player);

		PlayerStat playerData = getPlayerData(uuid);
		playerData.setLastActiveMillis(System.currentTimeMillis());

		playerData.addSpawnersPlaced();
		queueSync(player);
	}

	//counts the player as active when they move to another block
	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		// Activity counts only when the block position changes, so turning the head alone is not
		// activity.
		if (e.getFrom().getBlockX() != e.getTo().getBlockX() || e.getFrom().getBlockY() != e.getTo().getBlockY() || e.getFrom().getBlockZ() != e.getTo().getBlockZ()) {
			if (!hasDataOn(e.getPlayer().getUniqueId().toString()))
				registerPlayer(e.getPlayer());

			getPlayerData(e.getPlayer().getUniqueId()).setLastActiveMillis(System.currentTimeMillis());
		}

	}

	//counts the player as active when they damage an entity
	@EventHandler
	public void onMove(EntityDamageByEntityEvent e) {
		if (!(e.getDamager() instanceof Player))
			return;

		Player player = (Player) e.getDamager();
		if (!hasDataOn(player.getUniqueId().toString()))
			registerPlayer(player);

		getPlayerData(player.getUniqueId()).setLastActiveMillis(System.currentTimeMillis());
	}

	//if they use a Harvester Hoe
	//Keeps track of how much cane they've harvested
	@EventHandler(priority = EventPriority.LOW)
	public void onHarvest(HarvesterHoeUseEvent e) {
		// One block of each use is left out of the count, so a use that harvests a single block
		// adds nothing. Example: 5 harvested adds 4.
		if (e.getHarvested() - 1 == 0)
			return;

		Player player = e.getPlayer();
		//if they are not in survival mode
		if (!player.getGameMode().equals(GameMode.SURVIVAL))
			return;
		UUID uuid = e.getPlayer().getUniqueId();
		if (!hasDataOn(uuid.toString()))
			registerPlayer(player);

		PlayerStat playerData = getPlayerData(uuid);
		playerData.setLastActiveMillis(System.currentTimeMillis());
		playerData.setCaneHarvested(playerData.getCaneHarvested() + e.getHarvested() - 1);
		queueSync(e.getPlayer());
	}

	//If they die
	@EventHandler
	public void onDie(PlayerDeathEvent e) {
		Player player = e.getEntity();
		UUID uuid = e.getEntity().getUniqueId();

		if (player == null)
			return;

		if (uuid == null)
			return;

		// Returning here also skips the killer's kill, so neither side is counted in these worlds.
		if (ignoreDeathStatInWorlds.contains(player.getWorld().getName()))
			return;

		if (!hasDataOn(uuid.toString()))
			registerPlayer(player);

		PlayerStat playerData = getPlayerData(uuid);
		playerData.setLastActiveMillis(System.currentTimeMillis());

		playerData.addDied();
		if (e.getEntity().getKiller() != null) {
			Player killer = e.getEntity().getKiller();
			if (!hasDataOn(killer.getUniqueId().toString()))
				registerPlayer(killer);

			getPlayerData(killer.getUniqueId()).addKilled();
			queueSync(killer);
		}
		queueSync(e.getEntity());
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		// New players get a data config and loaded stats right away; existing ones load
		// asynchronously, and until that ends getPlayerData reads their data config.
		if (!hasDataOn(e.getPlayer().getUniqueId().toString())) {
			registerPlayer(e.getPlayer().getUniqueId());
		} else {
			loadData(e.getPlayer().getUniqueId());
		}
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Only players whose stats were loaded get saved and unloaded.
		if (loadedData.containsKey(e.getPlayer().getUniqueId()))
			unloadData(e.getPlayer());
	}

	@EventHandler
	public void onEntityDeath(EntityDeathEvent event) {
		if (event.getEntity() == null)
			return;
		// Players are left out here; a player killed by a player counts as "killed" in onDie, not
		// as an entity kill.
		if (event.getEntity() instanceof HumanEntity)
			return;

		if (event.getEntity().getKiller() == null)
			return;

		Player killer = event.getEntity().getKiller();
		if (!hasDataOn(killer.getUniqueId().toString()))
			registerPlayer(killer);

		PlayerStat data = getPlayerData(killer);
		data.addEntityKill(event.getEntityType());
	}

	@Override
	public String onPlaceholderRequest(Player player, String params) {
		//If it's not a player
		if (player == null)
			return "";
		PlayerStat playerStat = getPlayerData(player.getUniqueId());
		switch (params) {
			case "died":
				return StringUtil.parseCommas(playerStat.getDied() + "");
			case "killed":
				return StringUtil.parseCommas(playerStat.getKilled() + "");
			case "killstreak":
				return StringUtil.parseCommas(playerStat.getKillStreak() + "");
			case "highestkillstreak":
				return StringUtil.parseCommas(playerStat.getHighestKillStreak() + "");
			case "spawners-placed":
				return StringUtil.parseCommas(playerStat.getSpawnersPlaced() + "");
			case "spawners-broken":
				return StringUtil.parseCommas(playerStat.getSpawnersBroken() + "");
			case "gens":
				return StringUtil.parseCommas(playerStat.getGens() + "");
			case "cane":
				return StringUtil.parseCommas(playerStat.getCaneHarvested() + "");
			case "time":
				return StringUtil.timeFormatted(playerStat.getTimeInSeconds(), true);
		}
		if (params.startsWith("mobkills_")) {
			// Checked before valueOf, since "ALL" is not an EntityType name.
			if (params.equals("mobkills_all")) {
				return StringUtil.parseCommas(playerStat.getSumEntitiesKilled());
			}
			// Any other suffix must be an EntityType name in any case; an unknown one throws.
			EntityType type = EntityType.valueOf(params.replace("mobkills_", "").toUpperCase(Locale.ROOT));
			return StringUtil.parseCommas(playerStat.getEntityKills(type));
		}
		return "";
	}

	//Ticks the play time of every loaded player once a second
	private void runTimeTick() {
		BukkitRunnable bukkitRunnable = new BukkitRunnable() {
			@Override
			public void run() {
				for (UUID uuid : new ArrayList<>(loadedData.keySet())) {
					Player player = Bukkit.getPlayer(uuid);

					// you dont accumulate play time on vanish unless this config is set.
					if (countPlaytimeWhileVanished || player == null || !player.isOnline() || !FactionsKore.isPlayerVanishedOrInStaff(player)) {
						loadedData.get(uuid).tickTime();
						// Every ticked player is queued each second, so each sync run saves all of
						// them.
						queueSync(uuid);
					}
				}
			}
		};

		// A period of 2 * 10 = 20 ticks, one second at the normal 20 ticks per second.
		bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 2 * 10);
	}


	private void runSync() {
		BukkitRunnable bukkitRunnable = new BukkitRunnable() {
			@Override
			public void run() {
				//saves every player queued for a sync
				for (UUID uuid : new LinkedList<>(toSync)) {
					toSync.remove(uuid);
					savePlayerData(uuid);
				}

				Map<StatType, Map<UUID, Integer>> best = new HashMap<>();

				best.put(StatType.KILLS, new HashMap<>());
				best.put(StatType.CANE, new HashMap<>());
				best.put(StatType.TIME, new HashMap<>());

				// rebuilds the top stats from all saved data configs
				for (Config config : getDataConfigs().values()) {
					// Every data config must be named by a player UUID; any other file name throws
					// here and ends this run.
					UUID uuid = UUID.fromString(config.getFileName());

					int kills = config.getInt("killed");
					// Zero values are left out so players without the stat are not listed; if no
					// one has it, getTopInStat shows the no-data line.
					if (kills != 0) {
						best.get(StatType.KILLS).put(uuid, kills);
					}

					int cane = config.getInt("cane");
					if (cane != 0) {
						best.get(StatType.CANE).put(uuid, cane);
					}

					int seconds = config.getInt("seconds");
					if (config.contains("days"))
						seconds += config.getInt("days") * 86400;

					if (config.contains("hours"))
						seconds += config.getInt("hours") * 3600;

					if (config.contains("minutes"))
						seconds += config.getInt("minutes") * 60;

					if (seconds != 0) {
						best.get(StatType.TIME).put(uuid, seconds);
					}
				}

				// Each stat's map is replaced whole, so a reader sees either the old or the new
				// ranking, never a half-built one.
				topInStats.putAll(best);
			}
		};

		//runs asynchronously every "sync-time-minutes" minutes
		syncTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0, Long.valueOf(getConfig().getInt("feature.sync-time-minutes") * 60 * 20));
	}
}
