/*
 * Runs a raid-spectating mode: a player put into warmup counts down ten seconds on one repeating
 * task, then is checked against a WorldGuard region list, teleported to the raid's last location
 * and switched to spectator mode, with the watched faction id stored per player. Two maps hold the
 * state: warmingUp for the countdown and spectators for active watchers, and isSpectating covers
 * both. Event listeners block interaction, inventories and most commands, pull spectators back
 * when they leave the raided faction's claims or a height band, and call exitSpectate on damage,
 * quit or raid end. A per-player data file written on entry and deleted on exit lets onJoin send
 * anyone who still has one to spawn.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.RaidEndEvent;
import com.fenvalin.kore.object.Raid;
import com.fenvalin.kore.util.LocationUtil;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class RaidSpectateFeature extends Feature {
    /**
     * Player UUID to the id of the faction being watched; an entry exists only between
     * enterSpectate and exitSpectate, and most listeners key on it.
     */
    private Map<UUID, String> spectators;
    @Getter
    private RaidClaimFeature raidClaimFeature;
    /**
     * Player UUID to a pair of seconds left (A) and target faction id (B) while the countdown
     * runs; moving, quitting or reaching zero removes the entry.
     */
    private Map<UUID, RaidClaimFeature.Pair<Integer, String>> warmingUp;
    public RaidSpectateFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setDataFolder();
    }

    @Override
    public void onDisable() {
        // Spectators are only moved out when cancelTask returns true for the warmup task.
        if (!cancelTask(warmupTask)) return;

        // Iterates a copy of the keys because exitSpectate removes from spectators, which would
        // break iteration over the live key set.
        for (UUID uuid : new HashSet<>(spectators.keySet())) {
            exitSpectate(Bukkit.getPlayer(uuid));
        }
    }

    @Override
    public void onEnable() {
        spectators = new HashMap<>();
        warmingUp = new HashMap<>();

        // Supplies the Raid objects whose last location is both the entry point and the return
        // point for spectators.
        raidClaimFeature = FactionsKore.get().getFeature(RaidClaimFeature.class);
        worldGuardPlugin = (WorldGuardPlugin) Bukkit.getPluginManager().getPlugin("WorldGuard");

        // One repeating task serves every warming-up player; startWarmup only adds a map entry for
        // it to pick up.
        runWarmup();
    }

    @ConfigValue(name = "warmup-message", isDefault = true)
    private String warmupMessage = "&aSending you to the raid in &e{TIME} &aseconds...";
    @ConfigValue(name = "start-warmup-message", isDefault = true)
    private String startSpectateMessage = "&aSpectating the raid in &610 &aseconds.";
    @ConfigValue(name = "forced-out-message", isDefault = true)
    private String forcedOutMessage = "&cYou were forced out of spectate due to you taking damage!";
    @ConfigValue(name = "warmup-cancelled-message", isDefault = true)
    private String warmupCancelledMessage = "&cYou were forced out of spectate due to you taking damage!";
    @ConfigValue(name = "cant-leave-message", isDefault = true)
    private String cantLeaveMessage = "&cYou can't leave the claims of whom you're spectating!";
    @Getter
    @ConfigValue(name = "cant-spectate-there-message", isDefault = true)
    private String cantSpectateThereMessage = "&cYou can't spectate from there!";
    @Getter
    @ConfigValue(name = "cant-spectate-them-message", isDefault = true)
    private String cantSpectateThemMessage = "&cYou can't spectate them!";
    @Getter
    @ConfigValue(name = "already-spectating-message", isDefault = true)
    private String alreadySpectatingMessage = "&cYou are already spectating someone!";

    private BukkitTask warmupTask;
    private void runWarmup() {
        warmupTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Finished entries are collected and handled after the loop, since removing from
                // warmingUp while iterating its entry set would throw
                // ConcurrentModificationException.
                Set<Map.Entry<UUID, RaidClaimFeature.Pair<Integer, String>>> toRemove = new HashSet<>();

                for (Map.Entry<UUID, RaidClaimFeature.Pair<Integer, String>> entry : warmingUp.entrySet()) {
                    RaidClaimFeature.Pair<Integer, String> integerStringPair = entry.getValue();
                    int timeLeft = integerStringPair.getA();

                    // The task runs every 20 ticks, about once a second. A pair starting at 10
                    // becomes 9 on the first pass and sends 9, then counts 8 down to 1, and the
                    // pass that reaches 0 removes it without a message, so the player enters after
                    // ten passes.
                    timeLeft--;
                    if (timeLeft <= 0) {
                        toRemove.add(entry);
                        continue;
                    }
                    integerStringPair.setA(timeLeft);

                    Bukkit.getPlayer(entry.getKey())
                            .sendMessage(FactionsKore.c(warmupMessage.replace("{TIME}", timeLeft + "")));
                }

                // enterSpectate runs after the map entry is gone, so a player refused by the
                // region check is no longer warming up either.
                toRemove.forEach(z -> {
                    warmingUp.remove(z.getKey());
                    enterSpectate(Bukkit.getPlayer(z.getKey()), z.getValue().getB());
                });
            }
        }.runTaskTimer(getPlugin(), 0L, 20L);
    }

    public void startWarmup(Player player, String id) {
        // put replaces any earlier warmup for the same player, restarting the count at 10 with the
        // new target.
        warmingUp.put(player.getUniqueId(), new RaidClaimFeature.Pair<>(10, id));
        player.sendMessage(FactionsKore.c(startSpectateMessage));
    }

    @ConfigValue(name = "only-allow-in-regions")
    private List<String> regions;

    private WorldGuardPlugin worldGuardPlugin;
    /**
     * True when any WorldGuard region at the player's location has an id found exactly in the
     * configured list; with no such region, or an empty list, the answer is false.
     */
    public boolean isInCorrectRegion(Player player) {
        ApplicableRegionSet applicableRegions = worldGuardPlugin.getRegionManager(player.getWorld()).getApplicableRegions(player.getLocation());

        for (ProtectedRegion region : applicableRegions) {
            if (regions.contains(region.getId())) {
                return true;
            }
        }

        return false;
    }

    public void enterSpectate(Player player, String whoToSpectate) {
        if (!isInCorrectRegion(player)) {
            player.sendMessage(FactionsKore.c(cantSpectateThereMessage));
            return;
        }

        // The saved per-player file marks the player as spectating on disk; onJoin treats its
        // presence as a spectate that was never closed.
        Config config = createDataConfig(player.getUniqueId().toString());
        config.saveConfig();

        Raid raid = getRaidClaimFeature().getRaid(whoToSpectate);
        player.teleport(raid.getLastLocation());
        player.setGameMode(GameMode.SPECTATOR);

        // Recording the target last makes the player count as a spectator for the listeners from
        // here on.
        spectators.put(player.getUniqueId(), whoToSpectate);
    }

    public void exitSpectate(Player player) {
        // Deleting the data file clears the marker that onJoin looks for.
        removeDataConfig(player.getUniqueId().toString());
        // Removed before the switch to survival, because onGamemodeChange cancels any change away
        // from spectator while the player is still in spectators.
        spectators.remove(player.getUniqueId());

        // Spawn is read from the feature.spawn-location config string on each exit and parsed by
        // LocationUtil.
        player.teleport(LocationUtil.parseToLocation(getConfig().getString("feature.spawn-location")));
        player.setGameMode(GameMode.SURVIVAL);
    }

    /**
     * Unlike isSpectating, ignores players who are still in warmup.
     */
    public boolean isActivelySpectating(Player player) {
        return spectators.containsKey(player.getUniqueId());
    }

    public boolean isSpectating(Player player) {
        if (warmingUp.containsKey(player.getUniqueId()) || spectators.containsKey(player.getUniqueId())) return true;
        return false;
    }

    @EventHandler
    public void onInteract(PlayerInteractAtEntityEvent e) {
        if (!spectators.containsKey(e.getPlayer().getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        if (!spectators.containsKey(e.getPlayer().getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!spectators.containsKey(e.getWhoClicked().getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onOpen(InventoryOpenEvent e) {
        if (!spectators.containsKey(e.getPlayer().getUniqueId())) return;
        // The player's own inventory may open; any other inventory type is cancelled.
        if (!e.getInventory().getType().equals(InventoryType.PLAYER)) e.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the warmup stops the timer from handling a player who is offline.
        warmingUp.remove(event.getPlayer().getUniqueId());
        if (spectators.containsKey(event.getPlayer().getUniqueId())) exitSpectate(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A leftover data file means this player was not taken out of spectate before leaving, so
        // they are sent to spawn in survival now; the map removal in exitSpectate is then a no-op.
        if (hasDataOn(event.getPlayer().getUniqueId().toString())) exitSpectate(event.getPlayer());
    }

    @EventHandler
    public void onRaidEnd(RaidEndEvent event) {
        // Copy of the keys for the same reason as in onDisable; only spectators whose stored id
        // equals the raided faction are released.
        for (UUID uuid : new HashSet<>(spectators.keySet())) {
            if (!spectators.get(uuid).equals(event.getFactionRaided())) continue;
            exitSpectate(Bukkit.getPlayer(uuid));
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // Any damage cause ends spectating; the damage event itself is not cancelled.
        if (spectators.containsKey(event.getEntity().getUniqueId())) {
            event.getEntity().sendMessage(FactionsKore.c(forcedOutMessage));
            exitSpectate((Player) event.getEntity());
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Only a change of position counts, so turning the head does not cancel a warmup; the
        // early return skips the bounds checks for that event.
        if ((event.getFrom().getX() != event.getTo().getX() || event.getFrom().getY() != event.getTo().getY() || event.getFrom().getZ() != event.getTo().getZ()) && warmingUp.containsKey(event.getPlayer().getUniqueId())) {
            event.getPlayer().sendMessage(FactionsKore.c(warmupCancelledMessage));
            warmingUp.remove(event.getPlayer().getUniqueId());
            return;
        }

        // Chunk coordinates
        int fcx = event.getFrom().getBlockX() >> 4;
        // Shifting a block coordinate right by 4 divides by the 16-block chunk width and rounds
        // down: block 35 gives chunk 2 and block -1 gives chunk -1.
        int fcz = event.getFrom().getBlockZ() >> 4;

        int tcx = event.getTo().getBlockX() >> 4;
        int tcz = event.getTo().getBlockZ() >> 4;

        // Going below Y -10 or above 280 sends a spectator back to the raid's last location in
        // spectator mode.
        if (event.getTo().getY() < -10 || event.getTo().getY() > 280) {
            if (!spectators.containsKey(event.getPlayer().getUniqueId())) return;
            event.getPlayer().sendMessage(FactionsKore.c(cantLeaveMessage));

            Raid raid = raidClaimFeature.getRaid(spectators.get(event.getPlayer().getUniqueId()));
            event.getPlayer().teleport(raid.getLastLocation());
            event.getPlayer().setGameMode(GameMode.SPECTATOR);
            return;
        }

        // The claim owner is looked up only when the move crosses into another chunk.
        if (fcx != tcx || fcz != tcz) {
            if (!spectators.containsKey(event.getPlayer().getUniqueId())) return;

            String spectating = spectators.get(event.getPlayer().getUniqueId());
            String to = FactionsKore.getIntegration().getFactionsIdAt(event.getTo());

            // Case-insensitive comparison of the destination's faction id with the watched one;
            // any other result sends the player back.
            if (!spectating.equalsIgnoreCase(to)) {
                event.getPlayer().sendMessage(FactionsKore.c(cantLeaveMessage));

                Raid raid = raidClaimFeature.getRaid(spectating);
                event.getPlayer().teleport(raid.getLastLocation());
                event.getPlayer().setGameMode(GameMode.SPECTATOR);
            }
        }
    }

    @EventHandler
    public void onGamemodeChange(PlayerGameModeChangeEvent event) {
        if (!spectators.containsKey(event.getPlayer().getUniqueId())) return;
        // Switching to spectator passes; any other new mode is cancelled and spectator is set
        // again.
        if (event.getNewGameMode() != GameMode.SPECTATOR) {
            event.getPlayer().setGameMode(GameMode.SPECTATOR);
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        if (!spectators.containsKey(event.getPlayer().getUniqueId())) return;

        // Teleports from the spectator menu are cancelled, and every teleport clears the spectator
        // target so the player stops viewing through another entity.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.SPECTATE) event.setCancelled(true);
        event.getPlayer().setSpectatorTarget(null);
    }

    @EventHandler
    public void onFly(PlayerToggleFlightEvent event) {
        // Only the moment flight is turned off matters here.
        if (event.isFlying()) return;
        if (!spectators.containsKey(event.getPlayer().getUniqueId())) return;

        // Flight is restored one tick later, after this toggle event has been processed.
        new BukkitRunnable() {
            @Override
            public void run() {
                event.getPlayer().setAllowFlight(true);
                event.getPlayer().setFlying(true);
            }
        }.runTaskLater(getPlugin(), 1L);
    }

    @ConfigValue(name = "cant-use-commands-message", isDefault = true)
    private String cantUseCommands = "&cYou can't use commands while warming up or spectating!";
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Covers warmup too, so a player counting down is also limited to the spectate commands.
        if (isSpectating(event.getPlayer())) {
            String cmd = event.getMessage().toLowerCase();

            // Lowercased prefix match, so "/F Spectate x" passes; any other command is cancelled
            // with a message.
            if (cmd.startsWith("/f spectate") || cmd.startsWith("/f raidspectate") || cmd.startsWith("/raidspectate") || cmd.startsWith("/spectate")) return;

            event.setCancelled(true);
            event.getPlayer().sendMessage(FactionsKore.c(cantUseCommands));
        }
    }
}
