/*
 * Moves players into a locked-down spectator mode over a raided faction's claims after a
 * countdown, then returns them to a configured spawn in survival when they leave. A task that
 * repeats once per second counts down the entries in warmingUp and passes finished ones to
 * enterSpectate. enterSpectate records the player in spectators only after both the game-mode
 * change and the teleport succeed. Event handlers then cancel interactions, inventory use,
 * commands, spectator targeting and game-mode changes for anyone in spectators. They also pull
 * players back to the raid's last location if they leave the raided faction's chunks or the
 * allowed height band. A per-player data file marks an active spectate, so a player who rejoins
 * with one is sent back out through exitSpectate.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.RaidEndEvent;
import com.fenvalin.kore.event.RaidingOutpostExpelPlayersEvent;
import com.fenvalin.kore.feature.RaidClaimFeature.Pair;
import com.fenvalin.kore.object.Raid;
import com.fenvalin.kore.routpost.RaidOutpost;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.nms.event.PlayerSpectateEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class RaidSpectateFeature extends Feature {
	/**
	 * Maps each active spectator to the faction id whose raid they watch; entries are added only
	 * by enterSpectate when it succeeds and removed by exitSpectate.
	 */
	private Map<UUID, String> spectators;
	private RaidClaimFeature raidClaimFeature;
	/**
	 * Maps each player counting down to the seconds left and the faction id to watch; the warmup
	 * task changes the Pair's count in place.
	 */
	private Map<UUID, Pair<Integer, String>> warmingUp;
	private BukkitTask warmupTask;

	public RaidSpectateFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);

		setDataFolder();
	}

	@Override
	public void onDisable() {
		// Spectators are sent out only when cancelTask reports true. The key set is copied because
		// exitSpectate removes entries from spectators during the loop.
		if (!cancelTask(warmupTask))
			return;

		for (UUID uuid : new HashSet<>(spectators.keySet()))
			exitSpectate(Bukkit.getPlayer(uuid));
	}

	@Override
	public void onEnable() {
		// Both maps are rebuilt on each enable, so any state from an earlier enable is dropped.
		spectators = new HashMap<>();
		warmingUp = new HashMap<>();
		raidClaimFeature = FactionsKore.get().getFeature(RaidClaimFeature.class);

		runWarmup();
	}

	@ConfigValue(name = "warmup-message", isDefault = true)
	private String warmupMessage = "&aSending you to the raid in &e{TIME} &aseconds...";
	@ConfigValue(name = "only-allow-in-regions")
	private List<String> regions;
	private void runWarmup() {
		// Runs at once and then every 20 ticks, which is one second at the normal tick rate, so
		// each run takes one second off every warmup.
		warmupTask = new BukkitRunnable() {
			@Override
			public void run() {
				// Finished entries are collected and handled after the loop, because removing from
				// warmingUp while iterating it would break the iteration.
				Set<Entry<UUID, Pair<Integer, String>>> toRemove = new HashSet<>();
				for (Entry<UUID, Pair<Integer, String>> entry : warmingUp.entrySet()) {
					Pair<Integer, String> integerStringPair = entry.getValue();
					int timeLeft = integerStringPair.getA();
					timeLeft--;
					// Example: a player added with 10 is shown 9, 8 and so on down to 1 on
					// successive runs. On the tenth run the count reaches 0, and the player is
					// moved without a message for zero.
					if (timeLeft <= 0) {
						toRemove.add(entry);
						continue;
					}

					integerStringPair.setA(timeLeft);
					msg(Bukkit.getPlayer(entry.getKey()), warmupMessage, "TIME", timeLeft);
				}

				toRemove.forEach(entry -> {
					warmingUp.remove(entry.getKey());
					enterSpectate(Bukkit.getPlayer(entry.getKey()), entry.getValue().getB());
				});
			}
		}.runTaskTimer(getPlugin(), 0L, 20L);
	}

	public RaidClaimFeature getRaidClaimFeature() {
		return raidClaimFeature;
	}

	/**
	 * True when any region the NMS hook reports at the player's location is in the configured
	 * only-allow-in-regions list; a location with no regions gives false.
	 */
	public boolean isInCorrectRegion(Player player) {
		for (String region : NMS.getTheNMS().getWGHook().getRegions(player.getLocation()))
			if (regions.contains(region))
				return true;

		return false;
	}

	/**
	 * Also counts a player who is still warming up, unlike isActivelySpectating, so onCommand
	 * blocks commands during the countdown as well.
	 */
	public boolean isSpectating(Player player) {
		return warmingUp.containsKey(player.getUniqueId()) || spectators.containsKey(player.getUniqueId());
	}

	/**
	 * This handler and the next four cancel entity, block and inventory interaction only for
	 * players in spectators; players still warming up are not affected.
	 */
	@EventHandler
	public void onInteract(PlayerInteractAtEntityEvent e) {
		if (!spectators.containsKey(e.getPlayer().getUniqueId()))
			return;
		e.setCancelled(true);
	}

	@EventHandler
	public void onInteract(PlayerInteractEntityEvent e) {
		if (!spectators.containsKey(e.getPlayer().getUniqueId()))
			return;
		e.setCancelled(true);
	}

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e) {
		if (!spectators.containsKey(e.getPlayer().getUniqueId()))
			return;
		e.setCancelled(true);
	}

	@EventHandler
	public void onClick(InventoryClickEvent e) {
		if (!spectators.containsKey(e.getWhoClicked().getUniqueId()))
			return;
		e.setCancelled(true);
	}

	@EventHandler
	public void onOpen(InventoryOpenEvent e) {
		if (!spectators.containsKey(e.getPlayer().getUniqueId()))
			return;
		// Only the player-type inventory may open; every other inventory type is cancelled.
		if (!e.getInventory().getType().equals(InventoryType.PLAYER))
			e.setCancelled(true);
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		// Quitting during warmup just drops the countdown. An active spectator is sent out before
		// leaving, so their data file is cleared and they are set to survival at spawn.
		warmingUp.remove(event.getPlayer().getUniqueId());

		if (spectators.containsKey(event.getPlayer().getUniqueId())) {
			exitSpectate(event.getPlayer());
		}
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		// A data file for the joining player marks a spectate that is still recorded, so they are
		// moved to spawn in survival and the file is removed.
		if (hasDataOn(event.getPlayer().getUniqueId().toString()))
			exitSpectate(event.getPlayer());
	}

	@EventHandler
	public void onRaidEnd(RaidEndEvent event) {
		// Keys are copied because exitSpectate removes entries; only spectators watching the
		// faction that was raided are released.
		for (UUID uuid : new HashSet<>(spectators.keySet())) {
			if (spectators.get(uuid).equals(event.getFactionRaided()))
				exitSpectate(Bukkit.getPlayer(uuid));
		}
	}

	@EventHandler
	public void onRaidingOutpostExpel(RaidingOutpostExpelPlayersEvent event) {
		RaidingOutpostFeature feature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
		if (!feature.isOn())
			return;

		RaidOutpost raidOutpost = feature.getOutpost();

		// The iterator removes the entry first, so the later spectators.remove inside exitSpectate
		// finds nothing and the map is not changed while it is being walked.
		Iterator<Entry<UUID, String>> iter = spectators.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<UUID, String> next = iter.next();
			Player player = Bukkit.getPlayer(next.getKey());
			if (player != null)
				if (player.getLocation().getWorld() == raidOutpost.getWorld()) {
					iter.remove();
					exitSpectate(player);
				}
		}
	}

	@ConfigValue(isDefault = true, name = "forced-out-message")
	private String forcedOutMessage = "&cYou were forced out of spectate due to you taking damage!";
	@EventHandler
	public void onDamage(EntityDamageEvent event) {
		if (!(event.getEntity() instanceof Player))
			return;

		// Any damage to an active spectator ends the spectate; the damage event itself is not
		// cancelled.
		if (spectators.containsKey(event.getEntity().getUniqueId())) {
			msg((Player) event.getEntity(), forcedOutMessage);
			exitSpectate((Player) event.getEntity());
		}
	}

	@ConfigValue(isDefault = true, name = "warmup-cancelled-message")
	private String warmupCancelledMessage = "&cYou were forced out of spectate due to you taking damage!";
	@ConfigValue(isDefault = true, name = "cant-leave-message")
	private String cantLeaveMessage = "&cYou can't leave the claims of whom you're spectating!";
	@EventHandler
	public void onMove(PlayerMoveEvent event) {
		// Only a change of position cancels a warmup; turning the head alone does not.
		if (event.getFrom().getX() != event.getTo().getX() || event.getFrom().getY() != event.getTo().getY() || event.getFrom().getZ() != event.getTo().getZ()) {
			if (warmingUp.containsKey(event.getPlayer().getUniqueId())) {
				msg(event.getPlayer(), warmupCancelledMessage);
				warmingUp.remove(event.getPlayer().getUniqueId());
				return;
			}
		}

		// Shifting a block coordinate right by 4 gives its chunk index, e.g. block x 37 gives
		// chunk 2 and block x -1 gives chunk -1.
		int fcx = event.getFrom().getBlockX() >> 4;
		int fcz = event.getFrom().getBlockZ() >> 4;

		int tcx = event.getTo().getBlockX() >> 4;
		int tcz = event.getTo().getBlockZ() >> 4;

		// Going below -10 or above 280 in height sends a spectator back to the raid's last
		// location and reapplies spectator mode.
		if (event.getTo().getY() < -10 || event.getTo().getY() > 280) {
			if (!spectators.containsKey(event.getPlayer().getUniqueId()))
				return;

			msg(event.getPlayer(), cantLeaveMessage);
			Raid raid = raidClaimFeature.getRaid(spectators.get(event.getPlayer().getUniqueId()));
			event.getPlayer().teleport(raid.getLastLocation());
			event.getPlayer().setGameMode(GameMode.SPECTATOR);
			return;
		}

		// Claims are checked only when a chunk boundary is crossed. The faction id at the
		// destination must match the watched id, ignoring case, or the player is sent back.
		if (fcx != tcx || fcz != tcz) {
			if (!spectators.containsKey(event.getPlayer().getUniqueId()))
				return;

			String spectating = spectators.get(event.getPlayer().getUniqueId());

			String to = FactionsKore.getIntegration().getFactionsIdAt(event.getTo());

			if (!spectating.equalsIgnoreCase(to)) {
				msg(event.getPlayer(), cantLeaveMessage);
				Raid raid = raidClaimFeature.getRaid(spectating);
				event.getPlayer().teleport(raid.getLastLocation());
				event.getPlayer().setGameMode(GameMode.SPECTATOR);
				return;
			}
		}
	}

	@EventHandler
	public void onGamemodeChange(PlayerGameModeChangeEvent event) {
		if (!spectators.containsKey(event.getPlayer().getUniqueId()))
			return;

		// Any switch away from spectator is cancelled and spectator mode is set again.
		if (event.getNewGameMode() != GameMode.SPECTATOR) {
			event.getPlayer().setGameMode(GameMode.SPECTATOR);
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onSpectate(PlayerSpectateEvent event) {
		// Events with no target, or with the player as their own target, pass unchanged; choosing
		// another entity as a target is cancelled for spectators.
		if (event.getPlayer() == event.getSpectating() || event.getSpectating() == null)
			return;

		if (spectators.containsKey(event.getPlayer().getUniqueId())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onTeleport(PlayerTeleportEvent event) {
		if (!spectators.containsKey(event.getPlayer().getUniqueId()))
			return;

		// Teleports caused by spectating are cancelled and the target is cleared, so spectators
		// can move only by flying.
		if (event.getCause() == TeleportCause.SPECTATE) {
			event.getPlayer().setSpectatorTarget(null);
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onFly(PlayerToggleFlightEvent event) {
		// The toggle to stop flying is not cancelled, so flight is turned back on one tick later,
		// after the toggle has taken effect.
		if (!event.isFlying() && spectators.containsKey(event.getPlayer().getUniqueId())) {
			new BukkitRunnable() {
				@Override
				public void run() {
					event.getPlayer().setAllowFlight(true);
					event.getPlayer().setFlying(true);
				}
			}.runTaskLater(getPlugin(),1);
		}
	}

	public boolean isActivelySpectating(Player player) {
		return spectators.containsKey(player.getUniqueId());
	}

	@ConfigValue(isDefault = true, name = "cant-use-commands-message")
	private String cantUseCommands = "&cYou can't use commands while warming up or spectating!";
	@EventHandler
	public void onCommand(PlayerCommandPreprocessEvent event) {
		if (isSpectating(event.getPlayer())) {
			String cmd = event.getMessage().toLowerCase();

			// Only these command prefixes pass during warmup or spectating; matching ignores case
			// because the message is lowercased first.
			if (cmd.startsWith("/f spectate") || cmd.startsWith("/f raidspectate") || cmd.startsWith("/raidspectate") || cmd.startsWith("/spectate"))
				return;

			event.setCancelled(true);
			msg(event.getPlayer(), cantUseCommands);
		}
	}

	/**
	 * Clears the data file and the spectators entry before setting survival, so onGamemodeChange
	 * no longer forces spectator back. The teleport to feature.spawn-location goes through the NMS
	 * hook without firing a teleport event.
	 */
	public void exitSpectate(Player player) {
		removeDataConfig(player.getUniqueId().toString());
		spectators.remove(player.getUniqueId());

		NMS.getTheNMS().teleportPlayerNoEvent(player, LocationUtil.parseToLocation(getConfig().getString("feature.spawn-location")));
		player.setGameMode(GameMode.SURVIVAL);
	}

	@ConfigValue(name = "start-warmup-message", isDefault = true)
	private String startSpectateMessage = "&aSpectating the raid in &610 &aseconds.";
	public void startWarmup(Player player, String id) {
		// The countdown always starts at ten seconds, matching the default start message; a second
		// call replaces any running countdown for that player.
		warmingUp.put(player.getUniqueId(), new Pair<>(10, id));
		msg(player, startSpectateMessage);
	}

	@ConfigValue(name = "cant-spectate-them-message", isDefault = true)
	private String cantSpectateThemMessage = "&cYou can't spectate them!";

	public String getCantSpectateThemMessage() {
		return cantSpectateThemMessage;
	}

	@ConfigValue(name = "already-spectating-message", isDefault = true)
	private String alreadySpectatingMessage = "&cYou are already spectating someone!";

	public String getAlreadySpectatingMessage() {
		return alreadySpectatingMessage;
	}

	@ConfigValue(name = "cant-spectate-there-message", isDefault = true)
	private String cantSpectateThereMessage = "&cYou can't spectate from there!";

	public String getCantSpectateThereMessage() {
		return cantSpectateThereMessage;
	}

	@ConfigValue(name = "failed-to-enter-message", isDefault = true)
	private String failedToEnter = "&cFailed to enter spectate mode! Please try again!";
	/**
	 * The data file is saved before the mode change so a rejoin can restore the player, and the
	 * player is added to spectators only at the end. Each failure path sets survival and deletes
	 * the file.
	 */
	public void enterSpectate(Player player, String whoToSpectate) {
		if (!isInCorrectRegion(player)) {
			msg(player, cantSpectateThereMessage);
			return;
		}

		Config config = createDataConfig(player.getUniqueId().toString());
		config.saveConfig();

		Raid raid = getRaidClaimFeature().getRaid(whoToSpectate);
		Location lastLocation = raid.getLastLocation();
		// Clones the raid's location so that setting Y to 1 does not change the raid's stored last
		// location.
		lastLocation = lastLocation.clone();
		lastLocation.setY(1);

		player.setGameMode(GameMode.SPECTATOR);
		// Checks the mode again because setGameMode can be refused, for example when the game-mode
		// change event is cancelled.
		if (player.getGameMode() != GameMode.SPECTATOR) {
			msg(player, failedToEnter);
			getPlugin().getLogger().warning(String.format("Failed to set player %s's gamemode to spectator.", player.getName()));
			player.setGameMode(GameMode.SURVIVAL);
			removeDataConfig(player.getUniqueId().toString());
			return;
		}

		// teleport returns false when the teleport is cancelled; the player is not yet in
		// spectators, so onTeleport lets it through.
		boolean result = player.teleport(lastLocation);

		if (!result) {
			msg(player, failedToEnter);
			player.setGameMode(GameMode.SURVIVAL);
			removeDataConfig(player.getUniqueId().toString());
			return;
		}

		spectators.put(player.getUniqueId(), whoToSpectate);
	}
}
