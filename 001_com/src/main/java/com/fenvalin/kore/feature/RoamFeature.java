/*
 * Lets a player leave a villager in their place and fly around as a spectator for a limited time,
 * then returns them to where they started. roamWarmup runs optional area checks and a delayed
 * task, roamEnable spawns the villager and records the player in several maps, and roamDisable
 * undoes all of it and starts a cooldown. A one-second timer counts down each player's remaining
 * time and calls roamDisable when it runs out. Event handlers block interaction, commands,
 * teleports and damage while roaming, and keep the player within a box around the villager.
 */
package com.fenvalin.kore.feature;

import com.comphenix.protocol.events.PacketAdapter;
import com.earth2me.essentials.PlayerTarget;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.command.RoamCommand;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.dependencies.CombatDependency;
import com.fenvalin.kore.event.RaidingOutpostExpelPlayersEvent;
import com.fenvalin.kore.event.roam.PlayerRoamEnterEvent;
import com.fenvalin.kore.event.roam.PlayerRoamExitEvent;
import com.fenvalin.kore.event.roam.PlayerRoamWarmupEvent;
import com.fenvalin.kore.object.map.CooldownMap;
import com.fenvalin.kore.routpost.RaidOutpost;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.nms.event.PlayerSpectateEvent;
import com.fenvalin.nms.reflection.FieldHandle;
import com.fenvalin.nms.reflection.FieldHandles;

import de.tr7zw.kore.nbtapi.NBT;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ess3.api.events.teleport.PreTeleportEvent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Feature that lets you roam on your server.
 *
 */
public class RoamFeature extends Feature {
	//Whether or not the player's inventory must be empty for them to enter roam.
	@ConfigValue(name = "force-empty-inventory-to-enable", isDefault = true)
	private boolean forceEmptyInventory = false;
	@ConfigValue(path = "feature.messages", name = "inv-must-be-empty", isDefault = true)
	private String inventoryMustBeEmptyMessage = "&cYour inventory must be empty!";

	/**
	 * Per-player re-entry cooldown; roamDisable sets it in milliseconds (cooldown seconds times
	 * 1000).
	 */
	private CooldownMap<UUID> roamCooldownMap;
	/**
	 * Player UUID to roam seconds left; a key being present is what inRoam checks, and runCooldown
	 * decrements the value once per run.
	 */
	private Map<UUID, Integer> inRoamMap;
	/** Chunks kept loaded because a roam stand entity is in them */
	private Set<Chunk> standChunks;
	/**
	 * Where each player stood when roam began; roamDisable sends them back here, or to the
	 * fallback location when no entry exists.
	 */
	private Map<UUID, Location> savedLocations;
	/**
	 * Player UUID to the villager spawned in their place; onMove measures the allowed box from
	 * this villager's current location.
	 */
	private Map<UUID, StandWrapper> playerStand;
	/**
	 * Every live villager, so interaction handlers can cancel clicks on them by any player.
	 */
	private Set<Entity> stands;
	/**
	 * Cooldown length in seconds, read in onEnable; roamDisable's parameter of the same name
	 * shadows it, so this.cooldown is used there.
	 */
	private int cooldown;
	private int allowedTime;
	/**
	 * Half-width in blocks of the box around the villager; with 50 and a villager at block x 100,
	 * allowed block x is 50 to 150.
	 */
	private int maxRadius;
	private String enterMessage, exitMessage;
	private String cooldownMessage, maxDistanceMessage;
	/**
	 * Fallback destination built from config in onEnable; if the configured world is not loaded,
	 * Bukkit.getWorld yields null here.
	 */
	private Location location;
	private boolean freeYMovement, denyInWarzone;
	//Players who have just left roam cannot take fall damage.
	private Set<UUID> fallDeny;

	//Whether or not to allow roam in wilderness or just in claims
	@ConfigValue(name = "only-allow-roam-in-claimed-land", isDefault = true)
	private boolean onlyAllowRoamInClaimedLand = false;

	private PacketAdapter newSetCameraAdapter;


	/**
	 * Highest Y a roaming player may reach before being pushed back, compared against the exact
	 * (non-block) Y.
	 */
	@ConfigValue(name = "max-y-level")
	private double maxYLevel = 280;
	@ConfigValue(name = "cant-go-above-or-below-message", isDefault = true)
	private String cantGoAboveOrBelow = "&7You can't go beneath the .world or above build limit while in roam!";
	@ConfigValue(name = "cant-use-commands-warming-up-message", isDefault = true)
	private String cantUseCommands = "&cYou may not enter commands while warming up roam!";
	@ConfigValue(name = "cant-use-command-while-in-message", isDefault = true)
	private String cantUseCommandWhileInMessage = "&cYou can't use that command while in roam!";

	/**
	 * Pending warmup tasks keyed by player; movement to another block, damage or a successful run
	 * removes the entry.
	 */
	private Map<UUID, BukkitTask> warmingUp;
	/**
	 * Holds a player only while roamEnable switches them to spectator mode.
	 */
	private Set<UUID> currentlyAdding;

	@ConfigValue(name = "warmup-message", isDefault = true)
	private String warmupMessage = "&aEnabling roam in &e{SECONDS} &aseconds.";
	@ConfigValue(name = "warmup-cancel-message", isDefault = true)
	private String warmupCancelMessage = "&cYour roam warmup has been cancelled!";
	/**
	 * Warmup in seconds; roamWarmup turns it into ticks by multiplying by 20, so 6 gives 120
	 * ticks.
	 */
	@ConfigValue(name = "warmup-time", isDefault = true)
	private int warmupTime = 6;

	@ConfigValue(name = "cant-use-in-warzone-message", isDefault = true)
	private String cantUseInWarzone = "&7You can't use roam in &4WarZone&7!";
	@ConfigValue(name = "cant-use-in-wilderness-message", isDefault = true)
	private String cantUseInWilderness = "&7You can only use roam in claimed land!";
	@ConfigValue(name = "cant-spawn-npc-message", isDefault = true)
	private String cantSpawnNPC = "&7Your NPC couldn't be spawned, so /roam was cancelled!";

	/**
	 * Handle of the one-second countdown timer started by runCooldown; onDisable cancels it.
	 */
	private BukkitTask bukkitTask;

	public RoamFeature(Plugin loader, String name, String description, String basePermDesc, String adminPermDesc) {
		super(loader, name, description, basePermDesc, adminPermDesc);

		// Combat tagging is optional: roamDisable calls untag only when the combat dependency is
		// active.
		setSoftDependencies("CombatTagPlus");
		setDataFolder();
	}

	public Map<UUID, Integer> getUsersInRoam() {
		// Read-only view over the live concurrent map, so callers see later changes but cannot
		// alter roam state.
		return Collections.unmodifiableMap(inRoamMap);
	}

	/**
	 * Used when leaving roam because the player is still in inRoamMap at that point, and a plain
	 * Player.teleport would reach onTeleport and be cancelled.
	 */
	private void nmsTp(Player player, Location location) {
		NMS.getTheNMS().teleportPlayerNoEvent(player, location);
	}

	@Override
	public void onDisable() {
		// When cancelTask returns false, the method exits here and roaming players are not
		// restored.
		if (!cancelTask(bukkitTask))
			return;

		// Iterates over a copy because roamDisable removes entries from inRoamMap; no cooldown and
		// no fallback, so each online player returns to their saved spot.
		for (UUID player : new HashSet<>(inRoamMap.keySet()))
			roamDisable(Bukkit.getPlayer(player), false, false);
	}

	@Override
	public void onEnable() {
		// All state is rebuilt on every enable; maps written by timers and handlers use
		// ConcurrentHashMap, the rest plain collections.
		fallDeny = new HashSet<>();
		standChunks = new HashSet<>();
		roamCooldownMap = new CooldownMap<>();
		inRoamMap = new ConcurrentHashMap<>();
		savedLocations = new ConcurrentHashMap<>();
		currentlyAdding = new HashSet<>();

		playerStand = new ConcurrentHashMap<>();
		warmingUp = new HashMap<>();
		stands = new HashSet<>();
		denyInWarzone = getConfig().getBoolean("feature.dont-allow-in-warzone");
		freeYMovement = getConfig().getBoolean("feature.allow-free-Y-movement");
		cooldown = getConfig().getInt("feature.roam-cooldown-seconds");
		allowedTime = getConfig().getInt("feature.allowed-roam-time-seconds");
		maxRadius = getConfig().getInt("feature.max-distance");
		enterMessage = getConfig().getString("feature.roam-enter-message");
		exitMessage = getConfig().getString("feature.roam-exit-message");
		cooldownMessage = getConfig().getString("feature.roam-cooldown-message");
		maxDistanceMessage = getConfig().getString("feature.roam-max-distance-message");
		// Fallback location has no yaw or pitch, so players sent here face the default direction.
		location = new Location(
				Bukkit.getWorld(getConfig().getString("feature.fallback-location.world")),
				getConfig().getDouble("feature.fallback-location.x"),
				getConfig().getDouble("feature.fallback-location.y"),
				getConfig().getDouble("feature.fallback-location.z"));

		// Starts the countdown before the Essentials hook so roam time is tracked even if the hook
		// fails.
		runCooldown();
		if (Bukkit.getServer().getPluginManager().isPluginEnabled("Essentials")) {
			try {
				// Reads the private uuid field of Essentials' PlayerTarget through a reflective
				// handle, since the target player is only available that way here.
				FieldHandle<UUID> uuidHandle = (FieldHandle<UUID>) FieldHandles.getHandle("uuid", PlayerTarget.class);
				// Registered with ignoreCancelled true at HIGH priority, so teleports already
				// cancelled by other listeners are skipped.
				Bukkit.getServer().getPluginManager().registerEvent(PreTeleportEvent.class, this, EventPriority.HIGH, (listener, event) -> {
					if (!(event instanceof PreTeleportEvent))
						return;
					PreTeleportEvent teleportEvent = (PreTeleportEvent) event;
					Player teleporter = Bukkit.getPlayer(teleportEvent.getTeleporter().getUUID());
					// Admins may teleport anyone, including roaming players or to them.
					if (hasAdminPermission(teleporter))
						return;
					teleportEvent.getTeleportee();
					Player target = null;
					if (teleportEvent.getTarget() instanceof PlayerTarget)
						target = Bukkit.getPlayer(uuidHandle.get(teleportEvent.getTarget()));
					Player teleportee1 = Bukkit.getPlayer(teleportEvent.getTeleportee().getUUID());
					// Cancels when either the destination player or the player being moved is
					// roaming.
					if (target != null && inRoam(target))
						teleportEvent.setCancelled(true);
					if (teleportee1 != null && inRoam(teleportee1))
						teleportEvent.setCancelled(true);

				}, getPlugin(), true);
			} catch (Exception exc) {
				Bukkit.getLogger().info("Failed to hook essentials for teleport event.");
				exc.printStackTrace();
			}
		}
	}

	public boolean inRoam(Player player) {
		return inRoamMap.containsKey(player.getUniqueId());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Quitting ends roam with a cooldown and sends the player back to their saved spot before
		// they go offline.
		if (inRoam(e.getPlayer()))
			roamDisable(e.getPlayer(), true, false);
	}

	@EventHandler
	public void onInteractAtEntity(PlayerInteractAtEntityEvent e) {
		// Cancels when the clicker is roaming, or when anyone clicks a roam villager.
		if (!inRoam(e.getPlayer()) && !stands.contains(e.getRightClicked()))
			return;
		e.setCancelled(true);
	}

	@EventHandler
	public void onInteractEntity(PlayerInteractEntityEvent e) {
		if (!inRoam(e.getPlayer()) && !stands.contains(e.getRightClicked()))
			return;
		e.setCancelled(true);
	}

	/** Cancels the spectate event if the player is in roam */
	@EventHandler
	public void onSpectate(PlayerSpectateEvent event) {
		if (inRoam(event.getPlayer()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e) {
		if (!inRoam(e.getPlayer()))
			return;
		e.setCancelled(true);
	}

	@EventHandler
	public void onClick(InventoryClickEvent e) {
		if (!inRoam((Player) e.getWhoClicked()))
			return;
		e.setCancelled(true);
	}

	@EventHandler
	public void onOpen(InventoryOpenEvent e) {
		if (!inRoam((Player) e.getPlayer()))
			return;
		// The player's own inventory may still be opened; chests and other containers are blocked.
		if (!e.getInventory().getType().equals(InventoryType.PLAYER)) {
			e.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onTeleport(PlayerTeleportEvent e) {
		// HIGHEST priority so this cancel is applied after lower-priority listeners have run.
		if (inRoam(e.getPlayer()))
			e.setCancelled(true);
		// Spectators with a saved location are held in place and lose any spectator target, which
		// covers teleports that happen while leaving roam.
		if (savedLocations.containsKey(e.getPlayer().getUniqueId()) && e.getPlayer().getGameMode() == GameMode.SPECTATOR) {
			e.setCancelled(true);
			e.getPlayer().setSpectatorTarget(null);
		}
	}


	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		// A data entry is written on enter and deleted on exit, so one found at join means roam
		// was never closed for this player.
		if (hasDataOn(e.getPlayer().getUniqueId().toString())) {
			new BukkitRunnable() {
				// Runs 20 ticks after join and sends the player to the fallback location, not the
				// saved one, and sets no cooldown.
				public void run() {
					roamDisable(e.getPlayer(), false, true);
				}
			}.runTaskLater(getPlugin(), 20);
		}
	}

	@EventHandler
	public void onDamageByPlayerInRoam(EntityDamageByEntityEvent event) {
		if (!(event.getDamager() instanceof Player))
			return;
		if (inRoam((Player) event.getDamager()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onRaidingOutpostExpel(RaidingOutpostExpelPlayersEvent event) {
		// Ends roam without a cooldown for every online roaming player in the outpost's world.
		RaidingOutpostFeature feature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
		if (!feature.isOn()) return;
		RaidOutpost raidOutpost = feature.getOutpost();

		Iterator<Map.Entry<UUID, Integer>> iter = inRoamMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<UUID, Integer> next = iter.next();

			Player player = Bukkit.getPlayer(next.getKey());
			if (player == null)
				continue;
			if (player.getLocation().getWorld() != raidOutpost.getWorld())
				continue;

			// Removes through the iterator first; roamDisable then removes the same key again,
			// which has no further effect.
			iter.remove();
			roamDisable(player, true, false);
		}
	}

	@EventHandler
	public void onDamage(EntityDamageEvent e) {
		if (!(e.getEntity() instanceof LivingEntity)) {
			return;
		}
		// Explosion damage is ignored completely, so it neither ends roam nor spares the villager.
		if (e.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION || e.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION)
			return;
		LivingEntity livingEntity = (LivingEntity) e.getEntity();
		Player toRemove = null;

		// Any non-void damage to a roaming player is cancelled and ends their roam with a
		// cooldown; void damage passes through unchanged.
		if (inRoamMap.containsKey(e.getEntity().getUniqueId()) && e.getCause() != EntityDamageEvent.DamageCause.VOID) {
			e.setCancelled(true);
			roamDisable((Player) e.getEntity(), true, false);
			return;
		}
		// Players who left roam within the last 100 ticks take no fall damage.
		if (e.getEntity() instanceof Player && fallDeny.contains(e.getEntity().getUniqueId()) && e.getCause() == EntityDamageEvent.DamageCause.FALL) {
			e.setCancelled(true);
			return;
		}
		// Finds the owner of the damaged villager by comparing entity ids across all stands.
		for (UUID player : playerStand.keySet()) {
			if (playerStand.get(player).getPlayerStand().getEntityId() == livingEntity.getEntityId()) {
				toRemove = Bukkit.getPlayer(player);
			}
		}
		// Hitting a villager ends its owner's roam and cancels the hit; damage to any other entity
		// passes through.
		if (toRemove != null)
			roamDisable(toRemove, true, false);
		else
			return;
		e.setCancelled(true);
	}

	@EventHandler
	public void onDeath(EntityDeathEvent e) {
		if (inRoamMap.containsKey(e.getEntity().getUniqueId()))
			roamDisable((Player) e.getEntity(), true, true);
	}

	@EventHandler
	public void onChunkUnload(ChunkUnloadEvent event) {
		if (standChunks.contains(event.getChunk())) {
			// At 1.8 and below the unload event can be cancelled, while newer versions reload the
			// chunk right after instead.
			if (FactionsKore.get().getNmsVersion().isAtOrBefore(NMSVersion.v1_8))
				event.setCancelled(true);
			else
				event.getChunk().load();
		}
	}

	@EventHandler
	public void onCommand(PlayerCommandPreprocessEvent event) {
		// During warmup every command is blocked, including /roam itself.
		if (warmingUp.containsKey(event.getPlayer().getUniqueId())) {
			msg(event.getPlayer(), cantUseCommands);
			event.setCancelled(true);
		}
	}

	/*
	 * Handles cancelling warming up when the player takes damage.
	 */
	@EventHandler
	public void onPlayerDamage(EntityDamageEvent event) {
		if (!(event.getEntity() instanceof Player))
			return;
		if (warmingUp.containsKey(event.getEntity().getUniqueId())) {
			Player player = (Player) event.getEntity();
			// Any damage at all, even if another listener cancels it, stops a pending warmup.
			warmingUp.remove(event.getEntity().getUniqueId()).cancel();
			msg(player, warmupCancelMessage);
		}
	}

	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		if (!inRoam(e.getPlayer())) {
			// Changes of look direction or movement within one block do not cancel a warmup.
			if (e.getTo().getBlockX() == e.getFrom().getBlockX() && e.getTo().getBlockY() == e.getFrom().getBlockY() && e.getTo().getBlockZ() == e.getFrom().getBlockZ())
				return;
			if (!warmingUp.containsKey(e.getPlayer().getUniqueId()))
				return;
			warmingUp.remove(e.getPlayer().getUniqueId()).cancel();
			msg(e.getPlayer(), warmupCancelMessage);
			return;
		}
		// Flight is forced back on every move so the roaming player cannot fall or walk.
		if (!e.getPlayer().isFlying() || !e.getPlayer().getAllowFlight()) {
			e.getPlayer().setAllowFlight(true);
			e.getPlayer().setFlying(true);
		}

		Location to = e.getTo();
		Location startedAt = playerStand.get(e.getPlayer().getUniqueId()).getPlayerStand().getLocation();

		int minX = startedAt.getBlockX() - maxRadius;
		int maxX = startedAt.getBlockX() + maxRadius;
		int minY = startedAt.getBlockY() - maxRadius;
		int maxY = startedAt.getBlockY() + maxRadius;
		int minZ = startedAt.getBlockZ() - maxRadius;
		int maxZ = startedAt.getBlockZ() + maxRadius;
		Vector toVector;
		double x, y, z;
		double diffX, diffY, diffZ;
		Player player = e.getPlayer();
		// With free Y movement only X and Z are held to the box; Y is limited only by maxYLevel
		// and the world's minimum height.
		if (freeYMovement) {
			if (to.getBlockX() <= maxX && to.getBlockX() >= minX && to.getBlockZ() <= maxZ && to.getBlockZ() >= minZ) {
				if (to.getY() > maxYLevel || to.getY() < NMS.getTheNMS().getWorld(e.getTo().getWorld()).getMinHeight()) {
					toVector = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
					x = toVector.getX() - player.getLocation().getX();
					// The ternary covers the whole product, so each part is -1 when the offset
					// toward the villager is negative and 1 otherwise; an offset of 0 also gives
					// 1.
					diffX = Math.min(1.5, Math.abs(x)) * x < 0 ? -1 : 1;
					y = toVector.getY() - player.getLocation().getY();
					diffY = Math.min(1.5, Math.abs(y)) * y < 0 ? -1 : 1;
					z = toVector.getZ() - player.getLocation().getZ();
					diffZ = Math.min(1.5, Math.abs(z)) * z < 0 ? -1 : 1;
					player.setVelocity(new Vector(diffX, diffY, diffZ));
					msg(player, cantGoAboveOrBelow);
				}
			} else {
				toVector = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
				x = toVector.getX() - player.getLocation().getX();
				diffX = Math.min(1.5, Math.abs(x)) * x < 0 ? -1 : 1;
				z = toVector.getZ() - player.getLocation().getZ();
				diffZ = Math.min(1.5, Math.abs(z)) * z < 0 ? -1 : 1;
				player.setVelocity(new Vector(diffX, 0, diffZ));
				msg(player, maxDistanceMessage, "RADIUS", maxRadius);
			}
		} else {
			// Without free Y movement Y must also stay within maxRadius of the villager's block Y.
			if (to.getBlockX() <= maxX && to.getBlockX() >= minX && to.getBlockY() <= maxY && to.getBlockY() >= minY && to.getBlockZ() <= maxZ && to.getBlockZ() >= minZ) {
				if (to.getY() > maxYLevel || to.getY() < NMS.getTheNMS().getWorld(e.getTo().getWorld()).getMinHeight()) {
					toVector = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
					x = toVector.getX() - player.getLocation().getX();
					diffX = Math.min(1.5, Math.abs(x)) * x < 0 ? -1 : 1;
					y = toVector.getY() - player.getLocation().getY();
					diffY = Math.min(1.5, Math.abs(y)) * y < 0 ? -1 : 1;
					z = toVector.getZ() - player.getLocation().getZ();
					diffZ = Math.min(1.5, Math.abs(z)) * z < 0 ? -1 : 1;
					player.setVelocity(new Vector(diffX, diffY, diffZ));
					msg(player, cantGoAboveOrBelow);
				}
			} else {
				toVector = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
				x = toVector.getX() - player.getLocation().getX();
				diffX = Math.min(1.5, Math.abs(x)) * x < 0 ? -1 : 1;

				y = toVector.getY() - player.getLocation().getY();
				diffY = Math.min(1.5, Math.abs(y)) * y < 0 ? -1 : 1;

				z = toVector.getZ() - player.getLocation().getZ();
				diffZ = Math.min(1.5, Math.abs(z)) * z < 0 ? -1 : 1;
				player.setVelocity(new Vector(diffX, diffY, diffZ));
				msg(player, maxDistanceMessage, "RADIUS", maxRadius);
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPrinterCommand(PlayerCommandPreprocessEvent e) {
		if (!inRoam(e.getPlayer()))
			return;

		Player player = e.getPlayer();
		RoamCommand roamCommand = (RoamCommand) FactionsKore.get().getKoreCommand("roam");
		// Strips the slash and compares the whole lowercased message, so only a bare /roam or bare
		// alias passes; /roam with arguments goes through the lists below.
		String commandName = e.getMessage().toLowerCase().substring(1);

		if (roamCommand.getName().equals(commandName) || roamCommand.getAliases().contains(commandName)) //Allow the roam command itself to still function
			return;

		String message = e.getMessage().toLowerCase();
		// Blacklist mode: an entry "*" blocks everything, "home*" blocks anything starting with
		// /home, and "home *" also blocks a bare /home.
		if (!getConfig().getBoolean("feature.commands.block-all-commands-except-whitelisted")) {
			for (String string : getConfig().getStringList("feature.commands.blacklisted-commands")) {
				if (string.equals("*")) {
					msg(player, cantUseCommandWhileInMessage);
					e.setCancelled(true);
					break;
				} else if (string.endsWith("*") && (message.startsWith("/" + string.split("\\*")[0]) || message.equalsIgnoreCase("/" + string.split(" \\*")[0]))) {
					msg(player, cantUseCommandWhileInMessage);
					e.setCancelled(true);
					break;
				} else if (message.equalsIgnoreCase("/" + string)) {
					msg(player, cantUseCommandWhileInMessage);
					e.setCancelled(true);
					break;
				}
			}
			// In blacklist mode any command not matched above runs normally.
			return;
		}
		// Whitelist mode uses the same entry rules but allows on a match and blocks everything
		// else.
		for (String string : getConfig().getStringList("feature.commands.whitelisted-commands")) {
			if (string.equals("*")) {
				return;
			} else if (string.endsWith("*") && (message.startsWith("/" + string.split("\\*")[0]) || message.equalsIgnoreCase("/" + string.split(" \\*")[0]))) {
				return;
			} else if (message.equalsIgnoreCase("/" + string)) {
				return;
			}
		}
		msg(player, cantUseCommandWhileInMessage);
		e.setCancelled(true);
	}


	public int getCooldown(Player player) {
		// Remaining cooldown divided by 1000 with integer truncation, so 4500 becomes 4.
		return (int) (roamCooldownMap.getCooldownRemaining(player.getUniqueId()) / 1000);
	}

	public boolean onCooldown(Player player) {
		return roamCooldownMap.isOnCooldown(player.getUniqueId());
	}

	public void roamDisable(Player player, boolean cooldown, boolean useFallback) {
		// Offline or null players are skipped entirely, so their villager, maps and data entry are
		// left as they are.
		if (player == null || !player.isOnline())
			return;

		// Admins leave roam without any cooldown.
		if (cooldown && !hasAdminPermission(player)) {
			roamCooldownMap.setCooldown(player.getUniqueId(), (long) this.cooldown * 1000);
		}

		if (isCombatDependencyActive()) {
			CombatDependency combatDependency = getCombatDependency();
			combatDependency.untag(player);
		}

		// The saved location is read before being removed; if it is missing, the fallback location
		// is used.
		Location tp = savedLocations.get(player.getUniqueId());
		if (tp == null) {
			tp = location;
		}
		player.setGameMode(GameMode.SURVIVAL);
		player.setFlying(false);
		savedLocations.remove(player.getUniqueId());

		// Releases the chunk held loaded by onChunkUnload, using the saved location whose chunk
		// roamEnable added.
		standChunks.remove(tp.getChunk());
		if (useFallback)
			nmsTp(player, location);
		else
			nmsTp(player, tp);
		// Clears the push velocity that onMove may have applied.
		player.setVelocity(new Vector(0, 0, 0));

		msg(player, exitMessage, "SECONDS", this.cooldown);
		// Removes the villager from the world and from stands before the player's map entries are
		// dropped.
		if (playerStand.containsKey(player.getUniqueId())) {
			StandWrapper standWrapper = playerStand.get(player.getUniqueId());
			if (standWrapper.getPlayerStand() != null) {
				standWrapper.getPlayerStand().remove();
				stands.remove(standWrapper.getPlayerStand());
			}
		}
		playerStand.remove(player.getUniqueId());
		inRoamMap.remove(player.getUniqueId());

		//Protect players who just left roam from fall damage for a short time
		fallDeny.add(player.getUniqueId());

		//Do not run task if disabling
		if (FactionsKore.get().isEnabled()) {
			new BukkitRunnable() {
				public void run() {
					fallDeny.remove(player.getUniqueId());
				}
			}.runTaskLater(getPlugin(), 100);
		}
		// Deleting the data entry stops onJoin from running roamDisable again on the player's next
		// join.
		if (hasDataOn(player.getUniqueId().toString())) {
			removeDataConfig(player.getUniqueId().toString());
		}

		PlayerRoamExitEvent event = new PlayerRoamExitEvent(player);
		Bukkit.getPluginManager().callEvent(event);
	}

	public void roamWarmup(Player player) {
		// Admins skip the area checks and the warmup and go straight to roamEnable.
		if (this.hasAdminPermission(player)) {
			roamEnable(player);
			return;
		}
		if (FactionsKore.getIntegration().isWarzoneAt(player.getLocation()) && this.denyInWarzone) {
			msg(player, cantUseInWarzone);
			return;
		}

		if (FactionsKore.getIntegration().isWildernessAt(player.getLocation()) && this.onlyAllowRoamInClaimedLand) {
			msg(player, cantUseInWilderness);
			return;
		}

		// The event carries the warmup in ticks, and the task below uses whatever value listeners
		// leave in it.
		PlayerRoamWarmupEvent warmupEvent = new PlayerRoamWarmupEvent(player, warmupTime * 20);
		Bukkit.getPluginManager().callEvent(warmupEvent);

		if (warmupEvent.isCancelled())
			return;

		warmingUp.put(player.getUniqueId(), new BukkitRunnable() {
			@Override
			public void run() {
				// Re-checks the map, since move or damage handlers may have removed the entry
				// before this runs.
				if (!warmingUp.containsKey(player.getUniqueId()))
					return;
				if (!player.isOnline())
					return;

				warmingUp.remove(player.getUniqueId());
				roamEnable(player);
			}
		}.runTaskLater(getPlugin(), warmupEvent.getWarmupTicks()));
		msg(player, warmupMessage, "SECONDS", warmupTime);
	}

	public void roamEnable(Player player) {
		if (player == null || !player.isOnline())
			return;

		// The area checks repeat here because the player may have moved between warmup and enable,
		// and admins reach this directly.
		if (FactionsKore.getIntegration().isWarzoneAt(player.getLocation()) && this.denyInWarzone) {
			msg(player, cantUseInWarzone);
			return;
		}

		if (FactionsKore.getIntegration().isWildernessAt(player.getLocation()) && this.onlyAllowRoamInClaimedLand) {
			msg(player, cantUseInWilderness);
			return;
		}

		// Checks every inventory slot and then armor; the first non-air item stops the enable.
		if (this.forceEmptyInventory && !hasAdminPermission(player)) {
			for (int i = 0; i < player.getInventory().getSize(); i++) {
				ItemStack itemStack = player.getInventory().getItem(i);
				if (!ItemUtils.isAirOrNull(itemStack)) {
					msg(player, inventoryMustBeEmptyMessage);
					return;
				}
			}

			for (ItemStack itemStack : player.getInventory().getArmorContents()) {
				if (!ItemUtils.isAirOrNull(itemStack)) {
					msg(player, inventoryMustBeEmptyMessage);
					return;
				}
			}
		}

		// The villager is spawned at the player's position to stand in for their body while they
		// roam.
		LivingEntity spawned = (LivingEntity) player.getWorld().spawnEntity(player.getLocation(), EntityType.VILLAGER);

		if (spawned == null || spawned.isDead() || !spawned.isValid()) {
			msg(player, cantSpawnNPC);
			return;
		}
		PlayerRoamEnterEvent event = new PlayerRoamEnterEvent(player);
		Bukkit.getPluginManager().callEvent(event);

		// A cancelled enter event stops here before any roam state is recorded.
		if (event.isCancelled()) {
			return;
		}


		NMS.getTheNMS().getMagicEntities().setLoadChunks(spawned, true);
		// Starts the countdown at allowedTime seconds; runCooldown first decrements, then removes
		// the player on the run after it reaches 0.
		inRoamMap.put(player.getUniqueId(), allowedTime);

		// A clone is stored so later changes to the player's location object do not move the saved
		// spot.
		Location clone = player.getLocation().clone();
		savedLocations.put(player.getUniqueId(), clone);

		standChunks.add(clone.getChunk());

		playerStand.put(player.getUniqueId(), new StandWrapper(spawned));

		currentlyAdding.add(player.getUniqueId());
		player.setGameMode(GameMode.SPECTATOR);
		currentlyAdding.remove(player.getUniqueId());
		msg(player, enterMessage, "SECONDS", allowedTime);
		// Written asynchronously so a player still in roam after a restart is found by onJoin.
		Config config = createDataConfig(player.getUniqueId().toString());
		config.set("inRoam", true);
		config.saveConfigAsync();
		// NoAI and NoGravity keep the villager from wandering or falling away from the saved spot.
		NBT.modify(spawned, entity -> {
			entity.setBoolean("NoAI", true);
			entity.setBoolean("NoGravity", true);
		});

		stands.add(spawned);
	}

	private void runCooldown() {
		BukkitRunnable bukkitRunnable = new BukkitRunnable() {
			@Override
			public void run() {
				// Expired players are collected first and disabled after the loop, which keeps
				// roamDisable's map removals out of the iteration.
				Set<UUID> toRemove = new HashSet<>();
				for (UUID player : inRoamMap.keySet()) {
					int timeLeft = inRoamMap.get(player);
					if (timeLeft > 0)
						inRoamMap.replace(player, timeLeft - 1);
					else
						toRemove.add(player);
				}
				for (UUID uuid : toRemove) {
					// Offline players get null from Bukkit.getPlayer, and roamDisable returns at
					// once for them, leaving their entry in place.
					roamDisable(Bukkit.getPlayer(uuid), true, false);
				}
			}
		};
		// Runs with no delay and then every 20 ticks, one second at the normal tick rate.
		bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 20);
	}

	public CooldownMap<UUID> getRoamCooldownMap() {
		return roamCooldownMap;
	}

	public String getCooldownMessage() {
		return cooldownMessage;
	}

	public Map<UUID, BukkitTask> getWarmingUp() {
		return warmingUp;
	}


	/**
	 * Holds the villager spawned for one roaming player; two wrappers are equal when their
	 * entities are equal.
	 */
	public static class StandWrapper {
		public final LivingEntity playerStand;

		public LivingEntity getPlayerStand() {
			return playerStand;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof StandWrapper)) return false;
			final StandWrapper other = (StandWrapper) o;
			if (!other.canEqual(this)) return false;
			final Object this$playerStand = this.getPlayerStand();
			final Object other$playerStand = other.getPlayerStand();
			if (this$playerStand == null ? other$playerStand != null : !this$playerStand.equals(other$playerStand))
				return false;
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof StandWrapper;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $playerStand = this.getPlayerStand();
			// The hash is 59 plus the entity's hash, or 59 plus 43 when the entity is null, so it
			// agrees with equals.
			result = result * PRIME + ($playerStand == null ? 43 : $playerStand.hashCode());
			return result;
		}

		public StandWrapper(final LivingEntity playerStand) {
			this.playerStand = playerStand;
		}
	}
}
