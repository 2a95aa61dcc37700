/*
 * Runs the raiding outpost feature: builds a RaidOutpost from the main config and the "routpost"
 * data config, then drives timed rewards, claim clearing, owner perks and a teleport warmup around
 * whichever faction id RaidOutpost reports as owner. onEnable does all setup inside Wait.wait,
 * creating the outpost, parsing the passive and claimable reward lists, restoring saved pending
 * times and starting four repeating tasks; onDisable cancels them and writes each claimable
 * reward's remaining minutes back to the data config. The minute tasks count rewards down,
 * dispatching passive commands at once and storing claimable ones under
 * unclaimed-commands.<faction id> until executeCommands runs them. Event handlers apply spawner,
 * drop and xp boosts inside the owner's land, cancel warmups on movement or damage, and reset
 * boosted max health when members quit or leave.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.RaidingOutpostAddClaimEvent;
import com.fenvalin.kore.event.RaidingOutpostClaimRewardEvent;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.integration.event.KPlayerLeaveEvent;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.routpost.RaidOutpost;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.Pair;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.nms.event.PreSpawnSpawnerEvent;
import com.fenvalin.nms.struct.Position;
import com.fenvalin.nms.tileentities.NMSMobSpawner;
import com.fenvalin.nms.tileentities.NMSTileEntity;
import com.fenvalin.nms.world.NMSWorld;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * A feature handling the raiding outpost of the plugin.
 */
public class RaidingOutpostFeature extends Feature {
	/**
	 * Created in onEnable's deferred setup; while it is null, onPlaceholderRequest returns an
	 * empty string.
	 */
	private RaidOutpost raidOutpost;
	/**
	 * Static isStackedEntity(LivingEntity) looked up by reflection from the mob stacking feature
	 * class; stays null when that class or method is absent, which makes onEntityDeath skip the
	 * stacked check.
	 */
	private Method isStackedEntity;
	/**
	 * Built from the feature.info-gui section; openInventory refills its item placeholders before
	 * every open.
	 */
	private GuiBuilder guiBuilder;


	/**
	 * Role names that getCanClaimRewards converts into TranslatedRole values.
	 */
	@ConfigValue(name = "roles-can-claim-rewards", isDefault = true)
	private List<String> rolesCanClaimRewards = Lists.newArrayList("ADMIN");

	@ConfigValue(name = "reset-x-chunks-per-tick", isDefault = true)
	private int resetXChunksPerTick = 20;

	@ConfigValue(name = "world-clears-after-seconds")
	private int worldClearsAfterSeconds;

	@ConfigValue(name = "enabled", path = "feature.info-gui")
	private boolean guiEnabled;

	@ConfigValue(name = "fix-schematic-offset", isDefault = true)
	public boolean fixSchematicOffset = true;

	@ConfigValue(name = "floor-y", isDefault = true)
	private int raidingOutpostFloorY = 64;

	@ConfigValue(name = "floor-material", isDefault = true)
	private String floorMaterial = "SANDSTONE";

	//Worlds where potion effects are disabled.
	private List<String> potDisabledWorlds;

	@ConfigValue(name = "clear-claim-rewards-on-capture", isDefault = true)
	private boolean clearClaimRewardsOnCapture = true;

	//Whether a raid is prevented from starting while the raiding outpost has no owner.
	@ConfigValue(name = "dont-start-raid-if-no-owner", isDefault = true)
	private boolean dontStartRaidIfNoOwner = true;

	@ConfigValue(name = "tp-not-owner", isDefault = true)
	private String tpNotOwner = "&cYou cannot use this as you do not own the raiding outpost!";

	@ConfigValue(name = "tp-start-warmup", isDefault = true)
	private String tpStartWarmup = "&eBeginning teleport warmup. Teleporting in &a{TIME} &eseconds! &cDon't move!";

	@ConfigValue(name = "cancel-moved-message", isDefault = true)
	private String cancelMovedMessage = "&cYou moved so the teleport was cancelled!";

	/**
	 * Players in a teleport warmup. Removal by move, damage or quit is what cancels a pending
	 * teleport, since the scheduled task only teleports players still in this set.
	 */
	private Set<Player> toTeleport;

	/**
	 * Latest warmup task id per player; a task whose id no longer matches does nothing, so
	 * restarting the warmup leaves only the newest task able to teleport.
	 */
	private final Map<Player, Integer> teleportTaskIds = new HashMap<>();

	/**
	 * 100 ticks; the warmup message divides by 20 and shows 5 seconds.
	 */
	@ConfigValue(name = "tp-warmup-ticks", isDefault = true)
	private int tpWarmupTicks = 20 * 5;

	@ConfigValue(name = "clear-after-capture")
	private boolean clearOnCapture;

	/**
	 * Potion type to amplifier, stored one below the configured level because amplifiers count
	 * from zero, so a configured 2 is stored as 1.
	 */
	private Map<PotionEffectType, Integer> effects;

	private BukkitTask bukkitPotionTask;

	@ConfigValue(path = "feature.placeholder", name = "grace-timeleft-no-grace", isDefault = true)
	private String placeholderNoGrace = "No Grace";

	@ConfigValue(path = "feature.placeholder", name = "minutes-addition", isDefault = true)
	private String placeholderMinutes = " minutes";

	@ConfigValue(path = "feature.placeholder", name = "none", isDefault = true)
	private String placeholderNone = "None";

	@ConfigValue(path = "feature.placeholder", name = "no-raid", isDefault = true)
	private String placeholderNoRaid = "No Raid";

	@ConfigValue(path = "feature.placeholder", name = "no-raid", isDefault = true)
	private String placeholderMomentarily = "Momentarily";

	private BukkitTask bukkitTask;
	private BukkitTask claimTask;
	private BukkitTask clearTask;

	/**
	 * Passive rewards whose commands are dispatched directly for the owner.
	 */
	private List<RewardWrapper> rewardWrappers;

	/**
	 * Rewards whose commands are stored per faction until claimed through executeCommands.
	 */
	private List<ClaimableReward> claimRewardWrappers;

	@ConfigValue(name = "no-rewards", path = "feature.messages", isDefault = true)
	private String noRewardsMessage = "&cThere are no rewards waiting for you!";

	@ConfigValue(name = "successfully-claimed-rewards", path = "feature.messages", isDefault = true)
	private String successfullyClaimedRewards = "&aSuccessfully claimed your rewards!";

	@ConfigValue(name = "set-owner", path = "feature.messages", isDefault = true)
	public String setOwnerMessage = "&aSet the owner of the raiding outpost to &c{FACTION}&a!";

	@ConfigValue(name = "currently-resetting", path = "feature.messages", isDefault = true)
	public String currentlyResettingMessage = "&cThe raiding outpost world is currently resetting!";

	@ConfigValue(name = "on-grace-message", path = "feature.messages", isDefault = true)
	private String onGraceMessage = "&cThe raid outpost is currently on grace for another {TIME} minutes!";

	@ConfigValue(name = "cant-claim-owner-message", path = "feature.messages", isDefault = true)
	private String cantClaimOwner = "&cYou can't claim here because you own the raiding outpost!";

	@ConfigValue(name = "cant-claim-max-claims-message", path = "feature.messages", isDefault = true)
	private String cantClaimMaxClaims = "&cYou are only allowed {MAX_CLAIMS} in the raid world!";

	@ConfigValue(name = "start-resetting", path = "feature.messages", isDefault = true)
	public String startResettingMessage = "&aResetting the raiding outpost world...";

	@ConfigValue(name = "finish-resetting", path = "feature.messages", isDefault = true)
	public String finishResettingMessage = "&aDone resetting!";

	@ConfigValue(name = "reset-ownership", path = "feature.messages", isDefault = true)
	public String resetOwnershipMessage = "&aSuccessfully reset raiding outpost ownership!";

	@ConfigValue(name = "claim-no-faction", path = "feature.messages", isDefault = true)
	public String claimNoFaction = "&cYou must have a faction to use this!";
	
	@ConfigValue(name = "claim-not-owner", path = "feature.messages", isDefault = true)
	public String claimNotOwner = "&cYou must own the raiding outpost to use this command!";
	
	@ConfigValue(name = "claim-not-leader", path = "feature.messages", isDefault = true)
	public String claimNotLeader = "&cYou must be leader to claim the raiding outpost rewards!";

	@ConfigValue(name = "grace-set", path = "feature.messages", isDefault = true)
	private String graceSetMessage = "&aSet the raiding outpost's grace to {MINUTES} minutes!";


	/**
	 * Minutes until the soonest claimable reward, written by the claim task each minute; -1 until
	 * its first run, and 100000 when there are no claimable rewards.
	 */
	private int minTimeTilNextReward = -1;

	/**
	 * Hours between claim clears, turned into milliseconds by runClearer.
	 */
	@ConfigValue(name = "clear-every-x-hours", path = "feature.clear-claims-interval")
	private int clearHourInterval;

	/**
	 * Minutes a due clear is postponed while a raid is running.
	 */
	@ConfigValue(name = "push-back-time-minutes", path = "feature.clear-claims-interval")
	private int pushBackTime;

	@ConfigValue(name = "push-back-message", path = "feature.clear-claims-interval")
	private String pushBackMessage;

	@ConfigValue(name = "clear-claims-message", path = "feature.clear-claims-interval")
	private String clearClaimsMessage;

	/**
	 * Parsed by LocationUtil.parseToLocation into ownerTPLocation when the feature enables.
	 */
	@ConfigValue(name = "owner-tp-location", isDefault = true)
	private String ownerTPLoader = "0:256:0:raidworld";
	
	public Location ownerTPLocation;

	@ConfigValue(name = "allow-owning-faction-to-claim", isDefault = true)
	private boolean allowOwningFactionToClaim = true;

	@ConfigValue(name = "on-capture", path = "feature.reward")
	public List<String> rewardCmds;

	/**
	 * Divides spawner delays in the owner's land; onEnable turns zero or negative values into 1,
	 * and a value of exactly 1.0 makes onSpawn do nothing.
	 */
	@ConfigValue(name = "spawner-boost", path = "feature.reward")
	public double spawnerBoost;

	/**
	 * Multiplies drop amounts in the owner's land; when both this and xpBoost are exactly 1.0 the
	 * death handlers return early.
	 */
	@ConfigValue(name = "mob-drop-boost", path = "feature.reward")
	public double mobDropBoost;

	@ConfigValue(name = "xp-boost", path = "feature.reward")
	public double xpBoost;

	@ConfigValue(name = "rewards-waiting-message")
	private String rewardsMessage;

	/**
	 * Resolved lazily by onEntityDeath; holds this feature itself when no mob-stacking feature
	 * exists, so the lookup is not repeated on every death.
	 */
	private Feature mobStackingFeature;

	/**
	 * Construct a Feature object.
	 *
	 * @param plugin         The plugin.
	 * @param name           The name.
	 * @param description    The description.
	 * @param basePermDesc   The permission description.
	 * @param adminPermDesc  The admin permission description.
	 */
	public RaidingOutpostFeature(Plugin plugin, String name, String description, String basePermDesc,
								 String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
		setDataFolder();
		setDefaultState(false);

		// These seven placeholders are answered by onPlaceholderRequest.
		addPlaceholder(new Placeholder(this, "current_owner", "Gives the current owner of the raiding outpost"));
		addPlaceholder(new Placeholder(this, "grace_timeleft", "The time left on the raiding outpost's grace"));
		addPlaceholder(new Placeholder(this, "raiding_faction", "Returns the faction who is raiding the outpost"));
		addPlaceholder(new Placeholder(this, "raiding_timeleft", "Returns the current raid's time left"));
		addPlaceholder(new Placeholder(this, "next_reward", "Returns the minutes until the next reward to go to /routpost claim"));
		addPlaceholder(new Placeholder(this, "is_gui_active", "Returns whether or not the GUI is enabled"));
		addPlaceholder(new Placeholder(this, "held_length", "Time the current faction has held the outpost"));
	}
	
	/**
	 * Converts each configured role name through TranslatedRole.valueOf to its numeric value, in
	 * config order; the default [ADMIN] gives a one-element list holding ADMIN's value.
	 */
	public List<Integer> getCanClaimRewards() {
		List<Integer> toReturn = new ArrayList<>();
		rolesCanClaimRewards.forEach(str -> toReturn.add(TranslatedRole.valueOf(str).getValue()));
		return toReturn;
	}

	public boolean isGuiEnabled() {
		return guiEnabled;
	}



	@Override
	public void onDisable() {
		// The rest of shutdown runs only if cancelTask returns true for the passive reward task.
		if (!cancelTask(this.bukkitTask)) return;

		cancelTask(this.clearTask);
		cancelTask(this.claimTask);
		cancelTask(this.bukkitPotionTask);

		// Save the pending commands to restart later.
		List<String> pendingCommands = Lists.newArrayList();
		// Stores each claimable reward as "minutesLeft:id", for example "12:vip", under
		// pending-commands so onEnable can resume the countdown.
		for (ClaimableReward wrapper : claimRewardWrappers) {
			// Raw commands have no id, so their pending time can't be saved.
			if (wrapper.getId() == null) {
				continue;
			}

			pendingCommands.add(String.format("%s:%s", wrapper.getTimeLeft(), wrapper.id));
		}

		Config dataConfig = getDataConfig("routpost");

		dataConfig.set("pending-commands", pendingCommands);
		dataConfig.saveConfig();

		if (raidOutpost != null) {
			HandlerList.unregisterAll(raidOutpost);
			raidOutpost.shutdown();

			// Max health was raised only for owner members and only when HEALTH_BOOST is
			// configured, so those are the only cases where it is put back to 20.
			if (raidOutpost.getOwner() == null) return;
			if (this.effects.isEmpty()) return;

			if (!this.effects.containsKey(PotionEffectType.HEALTH_BOOST)) return;

			for (Player player : FactionsKore.getIntegration().getOnlineMembers(raidOutpost.getOwner())) {
				player.setMaxHealth(20);
			}
		}
	}

	@Override
	public void onEnable() {
		// A non-positive boost would make onSpawn divide delays by zero or a negative number, so
		// it becomes 1, which onSpawn treats as no boost.
		if (this.spawnerBoost <= 0) {
			this.spawnerBoost = 1;
		}

		// Setup is deferred through Wait.wait; until it runs, the reward lists, effects and
		// toTeleport are null and none of the tasks has started.
		Wait.wait(() -> {
			try {
				// Reuses the existing routpost data config or creates it first.
				raidOutpost = new RaidOutpost(getConfig(), hasDataOn("routpost") ? getDataConfig("routpost") : createDataConfig("routpost"), this);
			} catch (IllegalArgumentException exc) {
				exc.printStackTrace();
				Bukkit.getLogger().info("[FactionsKore] - There was an error setting up the raiding outpost! Make sure the raiding outpost world and all of the locations in raiding-outpost.yml are set properly!");

				// The constructor threw, so raidOutpost still holds whatever an earlier enable
				// left there; its listeners are unregistered before the feature disables itself.
				if (raidOutpost != null) {
					HandlerList.unregisterAll(raidOutpost);
				}

				this.disable();
				return;
			} catch (Throwable exc) {
				exc.printStackTrace();
				Bukkit.getLogger().info("[FactionsKore] - There was an error setting up the raiding outpost!");

				if (raidOutpost != null) {
					HandlerList.unregisterAll(raidOutpost);
				}

				this.disable();
				return;
			}

			this.toTeleport = new HashSet<>();
			this.ownerTPLocation = LocationUtil.parseToLocation(ownerTPLoader);
			guiBuilder = new GuiBuilder("feature.info-gui", getConfig(), true);

			this.rewardWrappers = new ArrayList<>();
			this.claimRewardWrappers = new ArrayList<>();

			// Each passive entry is "minutes:command"; only the first colon separates them, so the
			// command itself may contain colons, and "60:say {FACTION} holds it" gives time 60 and
			// command "say {FACTION} holds it".
			if (getConfig().contains("feature.reward.passive-commands"))
				for (String string : getConfig().getStringList("feature.reward.passive-commands")) {
					String[] split = string.split(":");
					if (split.length < 2) continue;

					// A non-numeric time makes Integer.parseInt throw NumberFormatException here,
					// outside the try block above.
					int time = Integer.parseInt(split[0]);
					int indexSubString = -1;

					for (int z = 0; z < string.length(); z++) {
						if (string.charAt(z) == ':') {
							indexSubString = z;
							break;
						}
					}

					// Entries with no colon, or with nothing after it, are skipped.
					if (indexSubString == -1) continue;
					if (indexSubString + 1 == string.length()) continue;

					String substring = string.substring(indexSubString + 1);

					rewardWrappers.add(new RewardWrapper(time, substring));
				}

			// Move the old claim-reward-commands list into the commands section
			if (!getConfig().contains("feature.reward.claim-reward-commands.commands")) {
				// Reads the list at the old claim-reward-commands path and writes it to the
				// commands key, so the parsing below works on both layouts.
				getConfig().set("feature.reward.claim-reward-commands.commands", getConfig().getStringList("feature.reward.claim-reward-commands"));
			}

			if (getConfig().contains("feature.reward.claim-reward-commands.commands")) {
				Map<String, Integer> savedTimes = Maps.newHashMap();
				Config dataConfig = getDataConfig("routpost");
				// Check for pending commands
				if (dataConfig.contains("pending-commands")) {
					// Each saved entry is "minutesLeft:id"; ids whose reward section no longer
					// exists are dropped, and the key is removed afterwards so the same times are
					// not restored twice.
					for (String str : dataConfig.getStringList("pending-commands")) {
						String[] split = str.split(":");
						int timeRemaining = Integer.parseInt(split[0]);
						String id = split[1];
						if (!getConfig().contains("feature.reward.claim-reward-commands.rewards." + id)) continue;
						savedTimes.put(id, timeRemaining);
					}

					dataConfig.removeKey("pending-commands");
					dataConfig.saveConfig();
				}

				// Same "minutes:rest" parsing as the passive list, but rest is first tried as a
				// key under claim-reward-commands.rewards: "30:vip" with a rewards.vip list
				// becomes a reward with id vip and that list, while "30:say hi" without such a key
				// becomes a single raw command with a null id.
				for (String string : getConfig().getStringList("feature.reward.claim-reward-commands.commands")) {
					String[] split = string.split(":");
					if (split.length < 2) continue;

					int time = Integer.parseInt(split[0]);
					int indexSubString = -1;

					for (int z = 0; z < string.length(); z++) {
						if (string.charAt(z) == ':') {
							indexSubString = z;
							break;
						}
					}

					if (indexSubString == -1) continue;
					if (indexSubString + 1 == string.length()) continue;

					String substring = string.substring(indexSubString + 1);
					String key = substring;

					List<String> commands;

					// If there's no key for commands, save as null (we can't save pending commands).
					if (!getConfig().contains("feature.reward.claim-reward-commands.rewards." + substring)) {
						key = null;
						commands = Lists.newArrayList(substring);

						Bukkit.getLogger().info(String.format("[%s] Using raw command %s for claim-reward in raiding-outpost, saving pending commands is disabled! (Save old config and reset to see new syntax!)", getPlugin().getName(), substring));
					} else {
						commands = getConfig().getStringList("feature.reward.claim-reward-commands.rewards." + substring);
					}

					ClaimableReward claimableReward = new ClaimableReward(time, key, commands);

					// If the command saved times, replace it.
					if (key != null && savedTimes.containsKey(key)) {
						claimableReward.setTimeLeft(savedTimes.get(key));
					}

					claimRewardWrappers.add(claimableReward);
				}
			}

			// Deferred; look up the mob stacking method used later to check if a mob is stacked.
			Wait.wait(() -> {
				try {
					// Class and method are resolved by name; a missing class or method is
					// swallowed and leaves isStackedEntity null.
					Class<?> mobStackingFeature = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");

					this.isStackedEntity = mobStackingFeature.getDeclaredMethod("isStackedEntity", LivingEntity.class);
				} catch (ClassNotFoundException | NoSuchMethodException e) {}
			});

			runRewards();
			runClaimRewards();
			runClearer();

			this.effects = new HashMap<>();
			this.potDisabledWorlds = new ArrayList<>();
			if (getConfig().contains("feature.reward.pot-effects")) {
				// Each key is a potion type name mapped to a level; unknown names are skipped, and
				// the level is stored minus one, so "SPEED: 2" becomes amplifier 1.
				for (String potion : getConfig().getConfigurationSection("feature.reward.pot-effects").getKeys(false)) {
					if (PotionEffectType.getByName(potion) == null) continue;
					this.effects.put(PotionEffectType.getByName(potion), getConfig().getInt("feature.reward.pot-effects." + potion) - 1);
				}

				// Disabled worlds are read only when pot-effects exists; otherwise the list stays
				// empty.
				if (getConfig().contains("feature.reward.pot-effects-disabled-worlds")) {
					this.potDisabledWorlds = getConfig().getStringList("feature.reward.pot-effects-disabled-worlds");
				}
			}
			// Started only after effects and potDisabledWorlds are set, because every run reads
			// both.
			runPotionGiver();
		});
	}

	/**
	 * Start teleport command for a player.
	 * @param player the player.
	 */
	public void startPlayerTP(Player player) {
		String id = FactionsKore.getIntegration().getPlayerFactionId(player);
		// Admin-permission holders teleport at once, with no warmup and no ownership check.
		if (hasAdminPermission(player)) {
			player.teleport(ownerTPLocation);
			return;
		}

		if (raidOutpost.getOwner() == null) {
			msg(player, tpNotOwner);
			return;
		}

		// Only players whose faction id equals the owner id get a warmup.
		if (!raidOutpost.getOwner().equals(id)) {
			msg(player, tpNotOwner);
			return;
		}

		toTeleport.add(player);

		msg(player, tpStartWarmup, "TIME", tpWarmupTicks / 20);

		// The task id is stored so the runnable can tell whether it is still the newest warmup for
		// this player.
		teleportTaskIds.put(player, new BukkitRunnable() {
			@Override
			public void run() {
				// A newer startPlayerTP call has replaced this player's id, so this older task
				// exits without touching the map or the set.
				if (!Integer.valueOf(getTaskId()).equals(teleportTaskIds.get(player))) return;
				teleportTaskIds.remove(player);
				// Movement, damage or quitting removed the player, which is how the warmup gets
				// cancelled.
				if (!toTeleport.contains(player)) return;

				toTeleport.remove(player);
				player.teleport(ownerTPLocation);
			}
		}.runTaskLater(this.getPlugin(), tpWarmupTicks).getTaskId());
	}


	/**
	 * Handle for players moving before teleporting.
	 *
	 * @param event the move event.
	 */
	@EventHandler
	public void onMove(PlayerMoveEvent event) {
		// Only a change of block coordinates counts, so turning the head or moving within one
		// block keeps the warmup.
		if (event.getTo().getBlockX() == event.getFrom().getBlockX() &&
				event.getTo().getBlockY() == event.getFrom().getBlockY() &&
				event.getTo().getBlockZ() == event.getFrom().getBlockZ())
			return;

		if (toTeleport.contains(event.getPlayer())) {
			msg(event.getPlayer(), cancelMovedMessage);
			toTeleport.remove(event.getPlayer());
		}
	}

	/**
	 * Handle for players taking damage before teleporting.
	 *
	 * @param event the damage event.
	 */
	@EventHandler
	public void onMove(EntityDamageByEntityEvent event) {
		// Only players hit by an entity lose their warmup; the message reused is
		// cancelMovedMessage.
		if (!(event.getEntity() instanceof Player)) return;

		Player player = (Player) event.getEntity();

		if (toTeleport.contains(player)) {
			msg(player, cancelMovedMessage);
			toTeleport.remove(player);
		}
	}

	/**
	 * Called when a player leaves a faction.
	 *
	 * @param event the leave event.
	 */
	@EventHandler
	public void onLeave(KPlayerLeaveEvent event) {
		// Returns unless the faction left is the current owner and HEALTH_BOOST is configured;
		// only then did runPotionGiver raise this player's max health.
		if (this.effects.isEmpty()) return;
		if (raidOutpost.getOwner() == null) return;

		if (!raidOutpost.getOwner().equals(event.getFaction())) return;

		if (!this.effects.containsKey(PotionEffectType.HEALTH_BOOST)) return;

		// The event gives the player as a UUID string; offline players are skipped.
		Player player = Bukkit.getPlayer(UUID.fromString(event.getPlayer()));
		if (player == null || !player.isOnline()) return;

		player.setMaxHealth(20);
	}

	/**
	 * @return whether or not the capture clears the outpost.
	 */
	public boolean isClearOnCapture() {
		return this.clearOnCapture;
	}



	/**
	 * Runs task for applying potion effects to players
	 */
	private void runPotionGiver() {
		// Runs every 40 ticks, giving 15-second (300 tick) effects so they overlap and stay active
		// while the faction owns the outpost.
		this.bukkitPotionTask = new BukkitRunnable() {
			@Override
			public void run() {
				if (raidOutpost.getOwner() == null) return;

				for (Player player : FactionsKore.getIntegration().getOnlineMembers(raidOutpost.getOwner())) {
					for (PotionEffectType t : effects.keySet()) {
						int amplif = effects.get(t);
						// HEALTH_BOOST is applied through max health rather than a potion: 20 plus
						// 4 per level, so configured 2 gives amplifier 1 and 20 + 2 * 4 = 28; in
						// disabled worlds it is set back to 20.
						if (t.equals(PotionEffectType.HEALTH_BOOST)) {
							if (potDisabledWorlds.contains(player.getWorld().getName())) {
								player.setMaxHealth(20);
							} else {
								player.setMaxHealth(20 + (((amplif + 1) * 4)));
							}
						} else {
							if (potDisabledWorlds.contains(player.getWorld().getName())) continue;
							// An existing effect of this type is refreshed, with the force flag,
							// only if its amplifier is not above the configured one; a stronger
							// effect the player already has is left alone.
							if (player.hasPotionEffect(t)) {
								for (PotionEffect p : player.getActivePotionEffects()) {
									if (p.getType().equals(t) && p.getAmplifier() <= amplif) {
										player.addPotionEffect(new PotionEffect(t, 20 * 15, Math.max(amplif, 0)), true);
										break;
									}
								}
								continue;
							}
							// Math.max keeps a configured level of 0, stored as -1, at amplifier
							// 0.
							player.addPotionEffect(new PotionEffect(t, 20 * 15, Math.max(amplif, 0)));
						}
					}
				}
			}
		}.runTaskTimer(this.getPlugin(), 0, 40);
	}

	/**
	 * Handles when a player quits, cancelling their teleport and resetting their max health.
	 *
	 * @param e the event.
	 */
	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Dropping the player ends any pending warmup task's chance to teleport them.
		toTeleport.remove(e.getPlayer());

		if (!FactionsKore.getIntegration().hasFaction(e.getPlayer())) return;

		String id = FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer());

		if (raidOutpost.getOwner() == null) return;
		if (this.effects.isEmpty()) return;

		if (!this.effects.containsKey(PotionEffectType.HEALTH_BOOST)) return;

		// Owner members leave with max health back at 20; runPotionGiver raises it again whenever
		// they are online and their faction still owns the outpost.
		if (id.equals(raidOutpost.getOwner())) {
			e.getPlayer().setMaxHealth(20);
		}
	}

	/**
	 * Opens the raiding outpost info inventory.
	 *
	 * @param player the player to open for.
	 */
	public void openInventory(Player player) {
		// Fills upper-case placeholder keys for every item builder, then rebuilds and opens the
		// shared inventory.
		Map<String, String> placeholders = new HashMap<>();

		placeholders.put("CURRENT_OWNER", FactionsKore.getIntegration().getTagFromId(raidOutpost.getOwner()));
		placeholders.put("GRACE_TIMELEFT", raidOutpost.getGraceTime() > 0 ? raidOutpost.getGraceTime() + " minutes" : "No Grace");
		placeholders.put("RAIDING_FACTION", raidOutpost.getRaid() == null || raidOutpost.getRaid().getTimeLeft() <= 0 ? "None" : FactionsKore.getIntegration().getTagFromId(raidOutpost.getRaid().getFaction()));
		placeholders.put("RAIDING_TIMELEFT", raidOutpost.getRaid() == null || raidOutpost.getRaid().getTimeLeft() <= 0 ? "No Raid" : raidOutpost.getRaid().getTimeLeft() + " minutes");
		placeholders.put("NEXT_REWARD", StringUtil.timeFormattedNoSeconds(minTimeTilNextReward, true));

		int secondsUntilClaimClear = getSecondsUntilClaimClear();
		placeholders.put("CLEAR_CLAIMS_TIMELEFT", secondsUntilClaimClear == 0 ? "Momentarily" : StringUtil.timeFormatted(secondsUntilClaimClear, true));

		if (raidOutpost.getOwner() != null) {
			// HELD_LENGTH is in seconds here, so a capture 90 seconds ago gives 90, while the
			// held_length placeholder below works in minutes.
			placeholders.put("HELD_LENGTH", StringUtil.timeFormattedOptionalSeconds((int) ((System.currentTimeMillis() - raidOutpost.getLastCapturedAt()) / 1000L)));
		} else {
			placeholders.put("HELD_LENGTH", "0s");
		}

		// updateInventory runs after the map is applied to all item builders, so the built
		// inventory reflects the current values.
		for (ItemBuilder itemBuilder : guiBuilder.getItemBuilders())
			itemBuilder.placeholderMap(placeholders);

		guiBuilder.updateInventory();
		player.openInventory(guiBuilder.getBuiltInventory());
	}

	/**
	 * @return the seconds until the raid world's claims get cleared
	 */
	public int getSecondsUntilClaimClear() {
		// Converts the saved deadline and the current time to whole seconds before subtracting:
		// now 10,000 ms and deadline 100,500 ms give 100 - 10 = 90. A passed deadline is clamped
		// to 0, which callers show as the momentarily text.
		long routpost = Long.parseLong(getDataConfig("routpost").getString("to-clear-at-millis")) / 1000 - (System.currentTimeMillis() / 1000);

		return (int) (routpost < 0 ? 0 : routpost);
	}

	/**
	 * Gets this feature's placeholder.
	 *
	 * @param player The player requesting
	 * @param params The parameters
	 */
	@Override
	public String onPlaceholderRequest(Player player, String params) {
		// Returns empty text until onEnable has created the outpost.
		if (this.raidOutpost == null) return "";

		// Parameter matching ignores case.
		switch (params.toLowerCase()) {
			case "is_gui_active":
				return StringUtil.capitalize(String.valueOf(isGuiEnabled()));
			case "current_owner":
				if (this.raidOutpost.getOwner() == null) return "None";
				return FactionsKore.getIntegration().getTagFromId(this.raidOutpost.getOwner());
			case "grace_timeleft":
				return raidOutpost.getGraceTime() > 0 ? raidOutpost.getGraceTime() + this.placeholderMinutes : this.placeholderNoGrace;
			case "raiding_faction":
				return raidOutpost.getRaid() != null ? FactionsKore.getIntegration().getTagFromId(raidOutpost.getRaid().getFaction()) : this.placeholderNone;
			case "raiding_timeleft":
				return raidOutpost.getRaid() != null ? raidOutpost.getRaid().getTimeLeft() + this.placeholderMinutes : this.placeholderNoRaid;
			case "clear_claims_timeleft":
				int secondsUntilClaimClear = getSecondsUntilClaimClear();

				return secondsUntilClaimClear == 0 ? this.placeholderMomentarily : StringUtil.timeFormatted(secondsUntilClaimClear, true);
			case "held_length":
				if (raidOutpost.getOwner() == null) return "0s";

				// Whole minutes since the last capture, so 5,400,000 ms gives 90.
				int time = (int) ((System.currentTimeMillis() - raidOutpost.getLastCapturedAt()) / 60000L);

				return StringUtil.timeFormattedNoSeconds(time, true);
			case "next_reward":
				return StringUtil.timeFormattedNoSeconds(minTimeTilNextReward, true);
			default:
				if (params.contains("top_control_time_")) {
					Integer.parseInt(params.replace("top_control_time_", ""));
				}
		}
		return "";
	}

	/**
	 * Runs and clears the stored claim rewards of the player's faction; a player with no faction
	 * id gets nothing.
	 */
	public void executeCommands(Player player) {
		String playerFactionID = FactionsKore.getIntegration().getPlayerFactionId(player);
		if (playerFactionID == null) return;

		Config routpost = getDataConfig("routpost");

		List<String> commandsForPlayer = routpost.getStringList("unclaimed-commands." + playerFactionID);
		if (commandsForPlayer.isEmpty()) {
			msg(player, this.noRewardsMessage);
			return;
		}

		// Listeners get a new list with the stored commands and may cancel; a cancelled claim
		// leaves the stored commands in place for a later claim.
		RaidingOutpostClaimRewardEvent rewardEvent = new RaidingOutpostClaimRewardEvent(player, new ArrayList<>(commandsForPlayer));
		Bukkit.getPluginManager().callEvent(rewardEvent);

		if (rewardEvent.isCancelled()) {
			return;
		}

		// {FACTION_LEADER} falls back to the claiming player's name when no leader is found.
		OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(playerFactionID);

		String ownerName = offlineLeader == null ? player.getName() : offlineLeader.getName();

		// Executes the event's command list, not the stored one, so listener changes apply; each
		// command is logged and run as console.
		for (String string : rewardEvent.getCommandsToExecute()) {
			Bukkit.getLogger().info(String.format("Player %s claimed command %s for faction %s for the raiding outpost.",
					player.getName(), string, FactionsKore.getIntegration().getTagFromId(playerFactionID)));
			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), string.
					replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(playerFactionID)).
					replace("{FACTION_LEADER}", ownerName).
					replace("{PLAYER}", player.getName()));
		}

		// The faction's whole entry is removed only after every command has been dispatched, then
		// saved.
		routpost.removeKey("unclaimed-commands." + playerFactionID);
		routpost.saveConfig();

		msg(player, this.successfullyClaimedRewards);
	}

	/**
	 * Runs every minute, counting down the passive rewards and dispatching their commands for the owning faction.
	 */
	private void runRewards() {
		this.bukkitTask = new BukkitRunnable() {
			@Override
			public void run() {
				// While nobody owns the outpost every passive countdown restarts from its full
				// time.
				if (raidOutpost.getOwner() == null) {
					for (RewardWrapper rewardWrapper : rewardWrappers) {
						rewardWrapper.resetTime();
					}

					return;
				}

				List<Pair<String, RewardWrapper>> tuples = new ArrayList<>();

				for (RewardWrapper wrapper : rewardWrappers) {
					int timeLeft = wrapper.getTimeLeft();

					// Post-decrement compares the old value: a reward with time 3 goes 3, 2, 1, 0
					// over three runs and fires on the fourth, when the old value is 0.
					if (timeLeft-- > 0) {
						wrapper.setTimeLeft(timeLeft);
						continue;
					}

					tuples.add(new Pair<>(wrapper.getCommand(), wrapper));
				}

				if (tuples.isEmpty()) return;

				// Due rewards fire only if the owner has a leader; otherwise they stay at 0 and
				// are due again next minute.
				OfflinePlayer offlinePlayer = FactionsKore.getIntegration().getOfflineLeader(raidOutpost.getOwner());

				if (offlinePlayer == null) return;

				for (Pair<String, RewardWrapper> tuple : tuples) {
					tuple.getB().resetTime();

					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), tuple.getA()
							.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(raidOutpost.getOwner()))
							.replace("{FACTION_LEADER}", offlinePlayer.getName()));
				}
			}
		}.runTaskTimer(this.getPlugin(), 0, 20 * 60);
	}

	/**
	 * Counts claimable rewards down once a minute (1200 ticks), publishing the soonest time in
	 * minTimeTilNextReward and appending due command lists to unclaimed-commands.<owner id> in the
	 * data config.
	 */
	private void runClaimRewards() {
		this.claimTask = new BukkitRunnable() {
			@Override
			public void run() {
				// No owner: every countdown resets, and the smallest full time is published.
				if (raidOutpost.getOwner() == null) {
					int minTimeLeft = 100000;
					for (ClaimableReward rewardWrapper : claimRewardWrappers) {
						rewardWrapper.resetTime();

						if (rewardWrapper.getTimeLeft() < minTimeLeft)
							minTimeLeft = rewardWrapper.getTimeLeft();
					}

					minTimeTilNextReward = minTimeLeft;

					return;
				}

				List<Pair<List<String>, ClaimableReward>> tuples = new ArrayList<>();

				int minTimeLeft = 100000;
				for (ClaimableReward wrapper : claimRewardWrappers) {
					int timeLeft = wrapper.getTimeLeft();

					// Pre-decrement: a reward with time 3 goes to 2, then 1, and fires on the
					// third run when the value would reach 0; a due reward adds its full time to
					// the minimum because it restarts.
					if (--timeLeft > 0) {
						wrapper.setTimeLeft(timeLeft);

						if (timeLeft < minTimeLeft)
							minTimeLeft = timeLeft;
						continue;
					}

					tuples.add(new Pair<>(wrapper.getCommands(), wrapper));

					if (wrapper.getMaxTimeLeft() < minTimeLeft)
						minTimeLeft = wrapper.getMaxTimeLeft();
				}

				minTimeTilNextReward = minTimeLeft;

				if (tuples.isEmpty()) return;

				// Appends to what the faction already has unclaimed, so rewards pile up until
				// executeCommands clears them.
				Config config = getDataConfig("routpost");

				List<String> unclaimed = config.getStringList("unclaimed-commands." + getOutpost().getOwner());

				for (Pair<List<String>, ClaimableReward> tuple : tuples) {
					tuple.getB().resetTime();

					List<String> toAdd = tuple.getA();
					// Listeners are told about each command list before it is appended.
					RaidingOutpostAddClaimEvent event = new RaidingOutpostAddClaimEvent(toAdd, RaidingOutpostFeature.this);
					Bukkit.getPluginManager().callEvent(event);

					unclaimed.addAll(toAdd);
				}

				config.set("unclaimed-commands." + getOutpost().getOwner(), unclaimed);
				config.saveConfig();
			}
		}.runTaskTimer(this.getPlugin(), 0, 20 * 60);
	}

	/**
	 * Checks every 200 ticks (10 seconds) whether the claim-clear deadline in to-clear-at-millis
	 * has passed.
	 */
	private void runClearer() {
		this.clearTask = new BukkitRunnable() {
			@Override
			public void run() {
				Config dataConfig = getDataConfig("routpost");

				// The first run only schedules the deadline: with clearHourInterval 24 that is now
				// plus 24 * 60 * 60 * 1000 = 86,400,000 ms. The long literals keep the product
				// from overflowing int.
				if (!dataConfig.contains("to-clear-at-millis")) {
					dataConfig.set("to-clear-at-millis", System.currentTimeMillis() + (clearHourInterval * 60L * 60 * 1000L));
					dataConfig.saveConfig();
					return;
				}

				long toClearAt = Long.parseLong(dataConfig.getString("to-clear-at-millis"));

				if (System.currentTimeMillis() > toClearAt) {
					// Delay clear till raid is over
					if (raidOutpost.getRaid() != null) {
						// Moves the deadline pushBackTime minutes past now, so 15 gives 900,000
						// ms, and the clear is tried again after that.
						dataConfig.set("to-clear-at-millis", System.currentTimeMillis() + (pushBackTime * 60L * 1000L));
						dataConfig.saveConfig();

						broadcast(pushBackMessage);
						return;
					}

					// Players are expelled before claims are reset, then the next deadline is
					// counted from now.
					raidOutpost.expelPlayers();
					raidOutpost.resetClaims();

					broadcast(clearClaimsMessage);

					dataConfig.set("to-clear-at-millis", System.currentTimeMillis() + (clearHourInterval * 60L * 60 * 1000L));
					dataConfig.saveConfig();
				}
			}
		}.runTaskTimer(getPlugin(), 0, 20 * 10);
	}

	/**
	 * @return whether or not the owning faction is allowed to claim.
	 */
	public boolean isAllowOwningFactionToClaim() {
		return allowOwningFactionToClaim;
	}

	/**
	 * Runs the on-capture commands for faction id id, then restarts every passive and claimable
	 * countdown so the new owner starts from full times.
	 */
	public void executeOnClaim(String id) {
		OfflinePlayer offlinePlayer = FactionsKore.getIntegration().getOfflineLeader(id);

		for (String string : this.rewardCmds) {
			// A missing leader is logged once per command and the leader placeholder becomes
			// $UNKNOWN; the commands still run.
			if (offlinePlayer == null) {
				Bukkit.getLogger().info(String.format("[%s] - Couldn't find a faction leader for faction %s!", FactionsKore.get().getName(), FactionsKore.getIntegration().getTagFromId(id)));
			}

			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), string.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id))
					.replace("{FACTION_LEADER}", offlinePlayer == null ? "$UNKNOWN" : offlinePlayer.getName()));
		}

		for (RewardWrapper wrapper : rewardWrappers) {
			wrapper.resetTime();
		}

		for (ClaimableReward wrapper : claimRewardWrappers) {
			wrapper.resetTime();
		}
	}

	public RaidOutpost getOutpost() {
		return raidOutpost;
	}

	/**
	 * Passive reward: one command and a countdown in minutes that resetTime restores to the value
	 * it was built with.
	 */
	private static class RewardWrapper {
		private int timeLeft;
		private final int maxTimeLeft;

		private final String command;

		public RewardWrapper(int timeLeft, String command) {
			this.timeLeft = timeLeft; this.maxTimeLeft = timeLeft;
			this.command = command;
		}

		public String getCommand() {
			return command;
		}

		public int getMaxTimeLeft() {
			return this.maxTimeLeft;
		}

		public int getTimeLeft() {
			return timeLeft;
		}

		public void setTimeLeft(int timeLeft) {
			this.timeLeft = timeLeft;
		}

		public void resetTime() {
			this.timeLeft = this.maxTimeLeft;
		}
	}

	/**
	 * Claimable reward: a list of commands with a minute countdown; id is the rewards key, or null
	 * for a raw command, and onDisable saves only rewards with an id.
	 */
	private static class ClaimableReward {
		private final int maxTimeLeft;

		private final String id;
		private final List<String> commands;

		private int timeLeft;

		public ClaimableReward(int maxTimeLeft, String id, List<String> commands) {
			this.maxTimeLeft = maxTimeLeft;

			this.id = id;
			this.commands = commands;

			this.timeLeft = maxTimeLeft;
		}

		public void resetTime() {
			this.timeLeft = maxTimeLeft;
		}

		public int getMaxTimeLeft() {
			return this.maxTimeLeft;
		}

		public String getId() {
			return id;
		}

		public List<String> getCommands() {
			return commands;
		}

		public int getTimeLeft() {
			return timeLeft;
		}

		public void setTimeLeft(int timeLeft) {
			this.timeLeft = timeLeft;
		}
	}

	/**
	 * Watches spawner spawns inside the owner's land and shortens that spawner's delay by
	 * spawnerBoost.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onSpawn(PreSpawnSpawnerEvent e) throws InvocationTargetException, IllegalAccessException {
		if (raidOutpost.getOwner() == null) return;
		if (spawnerBoost == 1.0) return;

		String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getLocation());

		// Only spawners standing in land whose faction id equals the owner id are boosted.
		if (!idAt.equals(raidOutpost.getOwner())) return;

		Block block = e.getLocation().getWorld().getBlockAt(e.getLocation());
		CreatureSpawner spawner = (CreatureSpawner) block.getState();
		NMSWorld world = NMS.getTheNMS().getWorld(spawner.getWorld());

		NMSTileEntity tileEntity = world.getTileEntity(new Position(spawner.getLocation()));
		// Without a tile entity at that position nothing is changed.
		if (tileEntity == null) return;

		NMSMobSpawner mobSpawner = (NMSMobSpawner) tileEntity;

		// The delay is divided and floored one tick later: 400 ticks with boost 2.0 becomes 200,
		// and with 3.0 becomes 133.
		double multiplier = this.spawnerBoost;
		new BukkitRunnable() {
			@Override
			public void run() {
				mobSpawner.setSpawnDelay((int) Math.floor((double) mobSpawner.getSpawnDelay() / multiplier));
			}
		}.runTaskLater(this.getPlugin(), 1);
	}

	/**
	 * Null until onEnable's deferred setup runs; amplifiers are one below the configured levels.
	 */
	public Map<PotionEffectType, Integer> getEffects() {
		return effects;
	}

	/**
	 * Scales stacked-entity xp and every drop amount by the boosts in the owner's land; int casts
	 * truncate, so 3 items at 1.5 give 4 and 7 xp at 1.5 gives 10.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onDeath(StackedEntityDeathEvent e) {
		if (raidOutpost.getOwner() == null) return;
		if (xpBoost == 1.0 && mobDropBoost == 1.0) return;

		String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getStackedEntity().getLocation());

		if (!idAt.equals(raidOutpost.getOwner())) return;

		e.getStackedDrops().setXp((int) (e.getStackedDrops().getXp() * xpBoost));

		for (ItemStack itemStack : e.getStackedDrops().getDrops()) {
			itemStack.setAmount((int) (itemStack.getAmount() * mobDropBoost));
		}
	}

	/**
	 * Same boosts for ordinary mob deaths; player deaths are never boosted.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onEntityDeath(EntityDeathEvent e) throws InvocationTargetException, IllegalAccessException {
		if (e.getEntity() instanceof Player) return;
		if (raidOutpost.getOwner() == null) return;
		if (xpBoost == 1.0 && mobDropBoost == 1.0) return;

		// The mob-stacking feature is looked up once; if absent, this feature stands in as a
		// marker so later deaths skip both the lookup and the stacked check.
		if (this.mobStackingFeature == null) {
			this.mobStackingFeature = FactionsKore.get().getFeature("mob-stacking");

			if (this.mobStackingFeature == null) {
				this.mobStackingFeature = this;
			}
		}

		if (this.mobStackingFeature != this && this.mobStackingFeature != null && this.mobStackingFeature.isOn() && this.isStackedEntity != null) {
			// The null receiver calls isStackedEntity as a static method; stacked mobs return
			// here, leaving their drops to the StackedEntityDeathEvent handler.
			Boolean result = (Boolean) this.isStackedEntity.invoke(null, e.getEntity());

			if (result != null && result) return;
		}

		String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());

		if (!idAt.equals(raidOutpost.getOwner())) return;

		// Same truncating multiplication as onDeath, applied to the event's xp and each dropped
		// stack.
		e.setDroppedExp((int) (e.getDroppedExp() * xpBoost));
		for (ItemStack itemStack : e.getDrops()) {
			itemStack.setAmount((int) (itemStack.getAmount() * mobDropBoost));
		}
	}

	/**
	 * Called when a player joins, telling faction leaders about rewards waiting to be claimed.
	 *
	 * @param e the event.
	 */
	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		// Players without a faction are ignored.
		if (!FactionsKore.getIntegration().hasFaction(e.getPlayer())) return;

		String id = FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer());
		Config routpost = getDataConfig("routpost");

		// Only players whose role value equals ADMIN's are told about waiting rewards, and only
		// when their faction has an unclaimed-commands entry.
		if (routpost.contains("unclaimed-commands." + id) &&
				FactionsKore.getIntegration().getRole(e.getPlayer()).getValue() == TranslatedRole.ADMIN.getValue()) {
			msg(e.getPlayer(), this.rewardsMessage);
		}
	}

	/**
	 * @return X chunks to reset per tick.
	 */
	public int getResetXChunksPerTick() {
		return resetXChunksPerTick;
	}

	/**
	 * @return the amount of seconds after which the world clears.
	 */
	public int getWorldClearsAfterSeconds() {
		return worldClearsAfterSeconds;
	}

	/**
	 * @return the floor y-value of the raiding outpost world.
	 */
	public int getRaidingOutpostFloorY() {
		return raidingOutpostFloorY;
	}

	/**
	 * @return the material that is used as the world floor.
	 */
	public String getFloorMaterial() {
		return floorMaterial;
	}

	/**
	 * @return whether or not claim rewards are cleared when a new faction captures.
	 */
	public boolean isClearClaimRewardsOnCapture() {
		return clearClaimRewardsOnCapture;
	}

	/**
	 * @return whether or not the raid is prevented from starting when no faction owns the raiding outpost.
	 */
	public boolean isDontStartRaidIfNoOwner() {
		return dontStartRaidIfNoOwner;
	}

	/**
	 * @return the message when the outpost is on grace
	 */
	public String getOnGraceMessage() {
		return onGraceMessage;
	}

	/**
	 * @return the message when the owning faction tries claiming in the raid world
	 */
	public String getCantClaimOwner() {
		return cantClaimOwner;
	}

	/**
	 * @return the message when a faction has reached the max claims in the raid world
	 */
	public String getCantClaimMaxClaims() {
		return cantClaimMaxClaims;
	}

	/**
	 * @return the message sent when setting the grace time
	 */
	public String getGraceSetMessage() {
		return graceSetMessage;
	}
}
