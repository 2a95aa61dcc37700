/*
 * Lets a player leave their body and fly around as a spectator for a limited time, while a
 * motionless villager stands where they were. roamEnable saves the player's location, spawns the
 * villager and switches the player to spectator mode. A one-second repeating task counts down both
 * roam time and cooldowns; when roam time runs out, or the player or villager is damaged,
 * roamDisable sends the player back through reflected server-internal teleport calls and removes
 * the villager. The event handlers share the UUID-keyed maps to block interaction, inventories,
 * commands and teleports while roaming. The reflection handles set in onEnable must exist before
 * any teleport or connection check.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.dependencies.CombatTagPlusDependency;
import com.fenvalin.kore.util.NMSUtil;

import de.tr7zw.kore.nbtapi.NBTEntity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Represents a feature that will allow players to go extremely spectator in game
 */
public class RoamFeature extends Feature {
    /**
     * Seconds left before a player may roam again; ticks down once per second in runCooldown, and
     * an entry is removed only on the tick after it reaches 0, so a cooldown of 3 goes 3, 2, 1, 0,
     * then is removed.
     */
    private Map<UUID, Integer> roamCooldownMap;
    /**
     * Roaming players mapped to seconds of roam left; having an entry here is what inRoam tests,
     * and a value of 0 makes the next timer tick end roam with a cooldown.
     */
    private Map<UUID, Integer> inRoamMap;
    /**
     * Chunks of saved locations; onChunkUnload cancels unloading any chunk in this set.
     */
    private Set<Chunk> standChunks;
    /**
     * Location each player stood at when entering roam; while a player has an entry, onTeleport
     * cancels all of their teleports.
     */
    private Map<UUID, Location> savedLocations;
    /**
     * Villager standing in for each roaming player; onMove measures the allowed box from its
     * current location and onDamage matches damaged entities against it.
     */
    private Map<UUID, StandWrapper> playerStand;
    /**
     * Every villager spawned by roamEnable, so right-clicks on them can be cancelled for everyone.
     */
    private Set<Entity> stands;
    /**
     * Cooldown and allowed roam time are in seconds; maxRadius is in blocks and applies separately
     * on each axis, giving a box around the villager.
     */
    private int cooldown, allowedTime, maxRadius;
    /**
     * Config messages; {SECONDS} and {RADIUS} placeholders are filled in before FactionsKore.c is
     * applied.
     */
    private String enterMessage, exitMessage, cooldownMessage, maxDistanceMessage;
    /**
     * Fallback location from config, used when a player has no saved location or when roamDisable
     * is asked to use it.
     */
    private Location location;
    /**
     * With freeYMovement on, the vertical radius is not enforced, leaving only the 0 to maxYLevel
     * height bounds.
     */
    private boolean freeYMovement, denyInWarzone;

    /**
     * Reflected CraftBukkit and NMS members, looked up once in setupReflection; if a lookup
     * throws, the fields after it stay null.
     */
    private Method getPlayerHandle;
    private Method getWorldHandle;
    private Method getServerHandle;
    private Method teleport;
    private Field playerConnection;
    private Field activeContainer;
    private Field defaultContainer;
    private Method closeInventory;
    private Method mount;
    private Field passenger;
    private Method isDisconnected;
    private Method moveToWorld;
    private Field dimension;

    /**
     * Registers CombatTagPlus as a soft dependency, which roamDisable checks before untagging a
     * player.
     */
    public RoamFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setSoftDependencies("CombatTagPlus");

        setDataFolder();
    }

    /**
     * Wraps a player's villager; equality and hash code both come from the wrapped entity alone.
     */
    private static class StandWrapper {
        private LivingEntity playerStand;

        public StandWrapper(LivingEntity playerStand) {
            this.playerStand = playerStand;
        }

        public LivingEntity getPlayerStand() {
            return playerStand;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StandWrapper that = (StandWrapper) o;
            return Objects.equals(playerStand, that.playerStand);
        }

        @Override
        public int hashCode() {
            return Objects.hash(playerStand);
        }
    }

    /**
     * Moves a player through server internals instead of the Bukkit teleport call. It does nothing
     * for a dead player, a missing or disconnected connection, or a player that has a passenger.
     * Otherwise it dismounts the player and closes any open container. A player in the same world
     * is moved with the connection's teleport, and a player in another world is moved with
     * moveToWorld and the target world's dimension. Reflection errors are printed and not
     * rethrown, so a failed teleport leaves the player where they were.
     */
    private void nmsTp(Player p, Location location) {
        try {

            if (p.getHealth() <= 0 || p.isDead())
                return;


            Object entityPlayer = getPlayerHandle.invoke(p);


            final Object pc = this.playerConnection.get(entityPlayer);


            if (pc == null || (boolean) isDisconnected.invoke(pc)) {
                return;
            }


            if (this.passenger.get(entityPlayer) != null) {
                return;
            }


            // Calling mount with null dismounts the player from whatever they ride before the
            // move.
            mount.invoke(entityPlayer, (Object) null);


            // Reference comparison: when the active container is not the player's own inventory
            // container, another window is open and gets closed.
            if (activeContainer.get(entityPlayer) != defaultContainer.get(entityPlayer)) {
                closeInventory.invoke(entityPlayer);
            }


            Object worldServer1 = getWorldHandle.invoke(p.getWorld());
            Object worldServer2 = getWorldHandle.invoke(location.getWorld());
            // The CraftServer handle is what moveToWorld is invoked on; setupReflection finds
            // moveToWorld on DedicatedPlayerList.
            Object handle = getServerHandle.invoke(Bukkit.getServer());
            Object dimension = this.dimension.get(worldServer2);


            // Same WorldServer object means same world, so the plain connection teleport is
            // enough.
            if (worldServer1 == worldServer2) {
                teleport.invoke(pc, location);
                return;
            }


            // Argument order matches the signature looked up in setupReflection: player, int
            // dimension, boolean, Location, boolean.
            moveToWorld.invoke(handle, entityPlayer, dimension, true, location, true);

        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the NMS and CraftBukkit classes for the running server version, building names such
     * as org.bukkit.craftbukkit. plus NMSUtil.version() plus .entity.CraftPlayer. onEnable calls
     * it first, before anything uses nmsTp or connectionOpen. Lookups run in order and stop at the
     * first exception, which is printed.
     */
    private void setupReflection() {
        try {
            Class<?> entityPlayerClass = NMSUtil.getNMSClass("EntityPlayer");
            Class<?> worldServerClass = NMSUtil.getNMSClass("WorldServer");
            Class<?> playerConnectionClass = NMSUtil.getNMSClass("PlayerConnection");

            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + NMSUtil.version() + ".entity.CraftPlayer");
            Class<?> craftWorldClass = Class.forName("org.bukkit.craftbukkit." + NMSUtil.version() + ".CraftWorld");
            Class<?> craftServerClass = Class.forName("org.bukkit.craftbukkit." + NMSUtil.version() + ".CraftServer");

            this.getWorldHandle = craftWorldClass.getMethod("getHandle");
            this.getPlayerHandle = craftPlayerClass.getMethod("getHandle");
            this.getServerHandle = craftServerClass.getMethod("getHandle");
            this.dimension = worldServerClass.getField("dimension");
            this.playerConnection = entityPlayerClass.getField("playerConnection");
            this.isDisconnected = playerConnectionClass.getMethod("isDisconnected");
            this.passenger = entityPlayerClass.getField("passenger");
            // mount takes an NMS Entity parameter, so that class must be resolved for the lookup.
            this.mount = entityPlayerClass.getMethod("mount", NMSUtil.getNMSClass("Entity"));

            this.activeContainer = entityPlayerClass.getField("activeContainer");
            this.defaultContainer = entityPlayerClass.getField("defaultContainer");
            this.closeInventory = entityPlayerClass.getMethod("closeInventory");
            this.teleport = playerConnectionClass.getMethod("teleport", Location.class);

            Class<?> playerListClass = NMSUtil.getNMSClass("DedicatedPlayerList");
            // The parameter types must match the server's method exactly or NoSuchMethodException
            // ends the lookup here.
            this.moveToWorld = playerListClass.getMethod("moveToWorld", entityPlayerClass, int.class, boolean.class, Location.class, boolean.class);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the timer, then returns every roaming player to their saved location without a
     * cooldown. If cancelTask reports false, it returns without releasing anyone. inRoamMap is a
     * ConcurrentHashMap, so roamDisable removing entries during this loop does not throw
     * ConcurrentModificationException; offline players come back as null and are skipped by
     * roamDisable.
     */
    @Override
    public void onDisable() {
        if (!cancelTask(bukkitTask))
            return;
        for (UUID player : inRoamMap.keySet()) {
            roamDisable(Bukkit.getPlayer(player), false, false);
        }
    }

    /**
     * Reflection first, then fresh collections, then config values, and the timer last, because
     * the timer reads the maps. Bukkit.getWorld returns null for an unknown world name, which
     * leaves the fallback location without a world.
     */
    @Override
    public void onEnable() {
        setupReflection();

        this.standChunks = new HashSet<>();
        this.roamCooldownMap = new ConcurrentHashMap<>();
        this.inRoamMap = new ConcurrentHashMap<>();
        this.savedLocations = new ConcurrentHashMap<>();
        this.currentlyAdding = new HashSet<>();
        this.playerStand = new ConcurrentHashMap<>();
        this.stands = new HashSet<>();

        this.denyInWarzone = getConfig().getBoolean("feature.dont-allow-in-warzone");
        this.freeYMovement = getConfig().getBoolean("feature.allow-free-Y-movement");
        this.cooldown = getConfig().getInt("feature.roam-cooldown-seconds");
        this.allowedTime = getConfig().getInt("feature.allowed-roam-time-seconds");
        this.maxRadius = getConfig().getInt("feature.max-distance");
        this.enterMessage = getConfig().getString("feature.roam-enter-message");
        this.exitMessage = getConfig().getString("feature.roam-exit-message");
        this.cooldownMessage = getConfig().getString("feature.roam-cooldown-message");
        this.maxDistanceMessage = getConfig().getString("feature.roam-max-distance-message");

        this.location = new Location(Bukkit.getWorld(getConfig().getString("feature.fallback-location.world")),
                getConfig().getDouble("feature.fallback-location.x"),
                getConfig().getDouble("feature.fallback-location.y"),
                getConfig().getDouble("feature.fallback-location.z"));
        // Starts the once-per-second countdown of roam time and cooldowns.
        runCooldown();
    }

    public boolean inRoam(Player player) {
        return inRoamMap.containsKey(player.getUniqueId());
    }

    /**
     * Ends roam with a cooldown when a roaming player quits. If the connection already reports
     * disconnected, nmsTp skips the teleport and roamDisable keeps the data file, which onJoin
     * acts on at the next login.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (inRoam(e.getPlayer()))
            roamDisable(e.getPlayer(), true, false);
    }

    /**
     * Cancels right-clicks at entities by roaming players, and right-clicks by anyone on a roam
     * villager.
     */
    @EventHandler
    public void onInteract(PlayerInteractAtEntityEvent e) {
        if (!inRoam(e.getPlayer()) && !stands.contains(e.getRightClicked()))
            return;
        e.setCancelled(true);
    }

    /**
     * Roaming players cannot interact with blocks or air at all.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        if (!inRoam(e.getPlayer()))
            return;
        e.setCancelled(true);
    }

    /**
     * Assumes the clicker is a Player; any click by a roaming player is cancelled.
     */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!inRoam((Player) e.getWhoClicked()))
            return;
        e.setCancelled(true);
    }

    /**
     * Only the player's own inventory may open during roam; every other inventory type is
     * cancelled.
     */
    @EventHandler
    public void onOpen(InventoryOpenEvent e) {
        if (!inRoam((Player) e.getPlayer()))
            return;
        if (!e.getInventory().getType().equals(InventoryType.PLAYER))
            e.setCancelled(true);
    }

    /**
     * A roaming player, found through savedLocations, cannot teleport and has their spectator
     * target cleared. Other players without admin permission are stopped from teleporting near a
     * roaming player.
     */
    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        if (savedLocations.containsKey(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
            e.getPlayer().setSpectatorTarget(null);
            return;
        }

        //Attempt to prevent people from tping to people in roam, where they
        //would teleport as spectator and what not.
        Player player = e.getPlayer();
        if (hasAdminPermission(player))
            return;

        // Half-extents of 1.5, 256 and 1.5 search a column 3 blocks wide and 512 tall centred on
        // the destination, so any height counts.
        for (Entity entity : e.getTo().getWorld().getNearbyEntities(e.getTo(), 1.5, 256, 1.5)) {
            if (!(entity instanceof Player))
                continue;

            Player teleporter = (Player) entity;
            if (!inRoam(teleporter) || teleporter.equals(player))
                continue;

            e.setCancelled(true);
            player.sendMessage(FactionsKore.c("&7You couldn't teleport because there was a player using &c/roam &7near where you were teleporting to!"));
        }
    }

    /**
     * A data file left for this player means they were still marked as roaming. Twenty ticks after
     * joining they are taken out of roam with no cooldown and sent to the fallback location, and
     * roamDisable then deletes the file if their connection is open.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (hasDataOn(e.getPlayer().getUniqueId().toString())) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    roamDisable(e.getPlayer(), false, true);
                }
            }.runTaskLater(getPlugin(), 20);
        }
    }

    /**
     * Damage to a roaming player is cancelled and ends their roam with a cooldown. Damage to a
     * villager that stands in for a player is also cancelled and ends that player's roam. Only
     * players are ever keys of inRoamMap, which makes the Player cast valid. Villagers are matched
     * by entity id against every playerStand entry.
     */
    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof LivingEntity))
            return;
        LivingEntity livingEntity = (LivingEntity) e.getEntity();

        Player toRemove = null;

        if (inRoamMap.containsKey(e.getEntity().getUniqueId())) {
            e.setCancelled(true);
            roamDisable((Player) e.getEntity(), true, false);
            return;
        }

        for (UUID player : playerStand.keySet()) {
            if (playerStand.get(player).getPlayerStand().getEntityId() == livingEntity.getEntityId())
                toRemove = Bukkit.getPlayer(player);
        }

        if (toRemove != null) {
            roamDisable(toRemove, true, false);
            e.setCancelled(true);
        }
    }

    /**
     * A roaming player who dies leaves roam with a cooldown and is sent to the fallback location
     * instead of the saved one.
     */
    @EventHandler
    public void onDeath(EntityDeathEvent e) {
        if (inRoamMap.containsKey(e.getEntity().getUniqueId())) {
            roamDisable((Player) e.getEntity(), true, true);
        }
    }

    /**
     * Keeps each saved location's chunk loaded while its player roams, using Chunk equality for
     * the lookup.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        if (standChunks.contains(event.getChunk()))
            event.setCancelled(true);
    }

    /**
     * Height ceiling in roam for both modes, filled from the max-y-level config value and
     * defaulting to 280; the floor is fixed at Y 0.
     */
    @ConfigValue(name = "max-y-level")
    private double maxYLevel = 280;

    /**
     * Forces flight on every move, then builds a box of maxRadius blocks around the villager's
     * current block position. For a villager at (100, 64, -20) with radius 30 the box is X 70 to
     * 130, Y 34 to 94 and Z -50 to 10. The move itself is never cancelled; a player outside the
     * bounds is only pushed and told why.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (!inRoam(e.getPlayer()))
            return;

        e.getPlayer().setAllowFlight(true);
        e.getPlayer().setFlying(true);

        Location to = e.getTo();
        Location startedAt = playerStand.get(e.getPlayer().getUniqueId()).getPlayerStand().getLocation();
        int minX = startedAt.getBlockX() - maxRadius;
        int maxX = startedAt.getBlockX() + maxRadius;
        int minY = startedAt.getBlockY() - maxRadius;
        int maxY = startedAt.getBlockY() + maxRadius;
        int minZ = startedAt.getBlockZ() - maxRadius;
        int maxZ = startedAt.getBlockZ() + maxRadius;

        Player player = e.getPlayer();

        // Push the player back towards their stand with a unit velocity on each axis
        if (freeYMovement) {
            // X is checked before Z, so only one push and message happen per move; these two
            // branches leave vertical velocity at 0.
            if (to.getBlockX() > maxX || to.getBlockX() < minX) {
                Vector diff = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
                double baseX = diff.getX() - player.getLocation().getX();
                // Only the sign of baseX matters: the villager at X 100 and the player at 131 give
                // baseX -31, a negative product and velocity -1; a baseX of exactly 0 yields +1.
                double velocityX = (Math.min(1.5, Math.abs(baseX)) * baseX < 0) ? -1 : 1;
                double baseZ = diff.getZ() - player.getLocation().getZ();
                double velocityZ = (Math.min(1.5, Math.abs(baseZ)) * baseZ < 0) ? -1 : 1;
                Vector adjusted = new Vector(velocityX, 0, velocityZ);
                player.setVelocity(adjusted);
                player.sendMessage(FactionsKore.c(maxDistanceMessage.replace("{RADIUS}", maxRadius + "")));
            } else if (to.getBlockZ() > maxZ || to.getBlockZ() < minZ) {
                Vector diff = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
                double baseX = diff.getX() - player.getLocation().getX();
                double velocityX = (Math.min(1.5, Math.abs(baseX)) * baseX < 0) ? -1 : 1;
                double baseZ = diff.getZ() - player.getLocation().getZ();
                double velocityZ = (Math.min(1.5, Math.abs(baseZ)) * baseZ < 0) ? -1 : 1;
                Vector adjusted = new Vector(velocityX, 0, velocityZ);
                player.setVelocity(adjusted);
                player.sendMessage(FactionsKore.c(maxDistanceMessage.replace("{RADIUS}", maxRadius + "")));
            } else if (to.getY() > maxYLevel || to.getY() < 0) {
                Vector diff = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
                double baseX = diff.getX() - player.getLocation().getX();
                double velocityX = (Math.min(1.5, Math.abs(baseX)) * baseX < 0) ? -1 : 1;
                double baseY = diff.getY() - player.getLocation().getY();
                double velocityY = (Math.min(1.5, Math.abs(baseY)) * baseY < 0) ? -1 : 1;
                double baseZ = diff.getZ() - player.getLocation().getZ();
                double velocityZ = (Math.min(1.5, Math.abs(baseZ)) * baseZ < 0) ? -1 : 1;
                Vector adjusted = new Vector(velocityX, velocityY, velocityZ);
                player.setVelocity(adjusted);
                player.sendMessage(FactionsKore.c("&7You can't go beneath the world or above build limit while in roam!"));
            }
        } else if (to.getBlockX() > maxX || to.getBlockX() < minX || to.getBlockY() > maxY || to.getBlockY() < minY || to.getBlockZ() > maxZ || to.getBlockZ() < minZ) {
            Vector diff = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
            double baseX = diff.getX() - player.getLocation().getX();
            double velocityX = (Math.min(1.5, Math.abs(baseX)) * baseX < 0) ? -1 : 1;
            double baseY = diff.getY() - player.getLocation().getY();
            double velocityY = (Math.min(1.5, Math.abs(baseY)) * baseY < 0) ? -1 : 1;
            double baseZ = diff.getZ() - player.getLocation().getZ();
            double velocityZ = (Math.min(1.5, Math.abs(baseZ)) * baseZ < 0) ? -1 : 1;
            Vector adjusted = new Vector(velocityX, velocityY, velocityZ);
            player.setVelocity(adjusted);
            player.sendMessage(FactionsKore.c(maxDistanceMessage.replace("{RADIUS}", maxRadius + "")));
        } else if (to.getY() > maxYLevel || to.getY() < 0) {
            Vector diff = new Vector(startedAt.getX(), startedAt.getY(), startedAt.getZ());
            double baseX = diff.getX() - player.getLocation().getX();
            double velocityX = (Math.min(1.5, Math.abs(baseX)) * baseX < 0) ? -1 : 1;
            double baseY = diff.getY() - player.getLocation().getY();
            double velocityY = (Math.min(1.5, Math.abs(baseY)) * baseY < 0) ? -1 : 1;
            double baseZ = diff.getZ() - player.getLocation().getZ();
            double velocityZ = (Math.min(1.5, Math.abs(baseZ)) * baseZ < 0) ? -1 : 1;
            Vector adjusted = new Vector(velocityX, velocityY, velocityZ);
            player.setVelocity(adjusted);
            player.sendMessage(FactionsKore.c("&7You can't go beneath the world or above build limit while in roam!"));
        }
    }

    /**
     * Holds a player's UUID only while roamEnable switches them to spectator mode.
     */
    private Set<UUID> currentlyAdding;

    /**
     * Runs at HIGHEST priority and rereads the command lists from config on every command. Any
     * message starting with /roam, case-insensitively, always passes. Blacklist mode blocks on the
     * first match and whitelist mode allows on the first match, blocking if nothing matches. A *
     * entry matches everything. An entry ending in * matches by prefix: "f *" blocks "/f home"
     * because it starts with "/f ", and also the bare "/f" through the second split. Any other
     * entry must equal the whole command, so "f home" matches "/f home" but not "/f home x".
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrinterCommand(PlayerCommandPreprocessEvent e) {
        if (!inRoam(e.getPlayer()))
            return;

        Player player = e.getPlayer();
        if (e.getMessage().toLowerCase().startsWith("/roam"))
            return;

        String message = e.getMessage().toLowerCase();
        if (!getConfig().getBoolean("feature.commands.block-all-commands-except-whitelisted")) {
            for (String string : getConfig().getStringList("feature.commands.blacklisted-commands")) {
                if (string.equals("*")) {
                    player.sendMessage(ChatColor.RED + "You can't use that command while in roam!");
                    e.setCancelled(true);
                    return;
                } else if (string.endsWith("*")) {
                    if (message.startsWith("/" + string.split("\\*")[0]) || message.equalsIgnoreCase("/" + string.split(" \\*")[0])) {
                        player.sendMessage(ChatColor.RED + "You can't use that command while in roam!");
                        e.setCancelled(true);
                        return;
                    }
                } else if (message.equalsIgnoreCase("/" + string)) {
                    player.sendMessage(ChatColor.RED + "You can't use that command while in roam!");
                    e.setCancelled(true);
                    return;
                }
            }
        } else {
            for (String string : getConfig().getStringList("feature.commands.whitelisted-commands")) {
                if (string.equals("*")) {
                    return;
                } else if (string.endsWith("*")) {
                    if (message.startsWith("/" + string.split("\\*")[0]) || message.equalsIgnoreCase("/" + string.split(" \\*")[0]))
                        return;
                } else if (message.equalsIgnoreCase("/" + string)) {
                    return;
                }
            }

            player.sendMessage(ChatColor.RED + "You can't use that command while in roam!");
            e.setCancelled(true);
        }
    }

    /**
     * Fills {SECONDS} with the player's remaining cooldown. It does not check onCooldown, so a
     * player without an entry gets the text null.
     */
    public String getCooldownMessage(Player player) {
        return FactionsKore.c(cooldownMessage.replace("{SECONDS}", roamCooldownMap.get(player.getUniqueId()) + ""));
    }

    /**
     * True while the player has any cooldown entry, including one already counted down to 0.
     */
    public boolean onCooldown(Player player) {
        return roamCooldownMap.containsKey(player.getUniqueId());
    }

    /**
     * Ends a player's roam. Null or offline players are ignored. A cooldown is applied only when
     * requested and the player lacks admin permission. A CombatTagPlus combat tag is cleared when
     * that plugin is active. The player is set to survival mode whatever their mode was before
     * roam, then teleported to the saved location, or to the fallback if useFallback is set or
     * nothing was saved. After that the villager is removed and the player's map entries are
     * cleared. The exit message always shows the configured cooldown, even when none was applied.
     */
    public void roamDisable(Player player, boolean cooldown, boolean useFallback) {
        if (player == null || !player.isOnline())
            return;
        if (cooldown && !hasAdminPermission(player)) {
            roamCooldownMap.put(player.getUniqueId(), this.cooldown);
        }
        if (isSoftDependencyActive("CombatTagPlus")) {
            CombatTagPlusDependency combatTagPlusDependency = (CombatTagPlusDependency) FactionsKore.get().getSoftDependency("CombatTagPlus");
            combatTagPlusDependency.getProvidingPlugin().getTagManager().untag(player.getUniqueId());
        }
        Location tp = savedLocations.get(player.getUniqueId());
        if (tp == null)
            tp = this.location;

        player.setGameMode(GameMode.SURVIVAL);
        player.setFlying(false);

        // The saved location is dropped before teleporting; while it is present, onTeleport
        // cancels this player's teleports.
        savedLocations.remove(player.getUniqueId());
        // Frees the chunk of the resolved location, which is the saved one if there was one, even
        // when useFallback sends the player elsewhere.
        standChunks.remove(tp.getChunk());

        if (useFallback)
            nmsTp(player, this.location);
        else
            nmsTp(player, tp);

        // Zeroes any push left over from onMove.
        player.setVelocity(new Vector(0, 0, 0));
        player.sendMessage(FactionsKore.c(exitMessage.replace("{SECONDS}", this.cooldown + "")));
        if (playerStand.containsKey(player.getUniqueId())) {
            StandWrapper standWrapper = playerStand.get(player.getUniqueId());
            if (standWrapper.getPlayerStand() != null) {
                standWrapper.getPlayerStand().remove();
                stands.remove(standWrapper.getPlayerStand());
            }
        }

        playerStand.remove(player.getUniqueId());
        inRoamMap.remove(player.getUniqueId());

        // The data file is deleted only while the connection is open; otherwise it stays for
        // onJoin to handle.
        if (hasDataOn(player.getUniqueId().toString()) && connectionOpen(player))
            removeDataConfig(player.getUniqueId().toString());
    }

    /**
     * Reads the player's connection through reflection; any reflection failure is printed and
     * counts as closed.
     */
    private boolean connectionOpen(Player p) {
        try {
            Object pc = this.playerConnection.get(getPlayerHandle.invoke(p));
            return pc != null && !(boolean) isDisconnected.invoke(pc);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Puts a player into roam. It makes no cooldown or in-roam check of its own. With
     * denyInWarzone set it refuses in a warzone. It spawns a villager at the player's spot and
     * aborts if that villager is missing, dead or invalid. It then records the roam time, the
     * saved location, the chunk and the villager, switches the player to spectator, and writes a
     * data file marking them as in roam. Finally NBT tags turn off the villager's AI and gravity.
     */
    public void roamEnable(Player player) {
        if (player == null || !player.isOnline())
            return;
        if (FactionsKore.getIntegration().isWarzoneAt(player.getLocation()) && denyInWarzone) {
            player.sendMessage(FactionsKore.c("&7You can't use roam in &4WarZone&7!"));
            return;
        }

        LivingEntity spawned = (LivingEntity) player.getWorld().spawnEntity(player.getLocation(), EntityType.VILLAGER);

        if (spawned == null || spawned.isDead() || !spawned.isValid()) {
            player.sendMessage(FactionsKore.c("&7Your NPC couldn't be spawned, so /roam was cancelled!"));
            return;
        }

        ((CraftLivingEntity) spawned).getHandle().loadChunks = true;

        inRoamMap.put(player.getUniqueId(), allowedTime);
        // A copy, so the stored location is its own Location object.
        Location clone = player.getLocation().clone();
        savedLocations.put(player.getUniqueId(), clone);
        standChunks.add(clone.getChunk());
        playerStand.put(player.getUniqueId(), new StandWrapper(spawned));
        currentlyAdding.add(player.getUniqueId());
        player.setGameMode(GameMode.SPECTATOR);
        currentlyAdding.remove(player.getUniqueId());
        player.sendMessage(FactionsKore.c(enterMessage.replace("{SECONDS}", allowedTime + "")));

        // Saved asynchronously; onJoin uses this file's existence to release players still marked
        // as roaming.
        Config config = createDataConfig(player.getUniqueId().toString());
        config.set("inRoam", true);
        config.saveConfigAsync();

        NBTEntity nbtEntity = new NBTEntity(spawned);

        stands.add(spawned);
        nbtEntity.setBoolean("NoAI", true);
        nbtEntity.setBoolean("NoGravity", true);
    }

    /**
     * Timer handle from runCooldown, cancelled in onDisable.
     */
    private BukkitTask bukkitTask;

    /**
     * Starts a task with no delay that repeats every 20 ticks, one second at the normal tick rate.
     * Each run lowers every roam time by one, then ends roam with a cooldown for anyone whose time
     * was already 0. It then does the same countdown for cooldowns, removing those that had
     * reached 0. With allowedTime 2, roam ends on the third run.
     */
    private void runCooldown() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                Set<UUID> toRemove = new HashSet<>();
                for (UUID player : inRoamMap.keySet()) {
                    int timeLeft = inRoamMap.get(player);
                    if (timeLeft > 0) {
                        inRoamMap.replace(player, timeLeft - 1);
                    } else {
                        // Expired players are collected first and released after the loop; the
                        // same set is reused for cooldowns once cleared.
                        toRemove.add(player);
                    }
                }

                for (UUID uuid : toRemove) {
                    roamDisable(Bukkit.getPlayer(uuid), true, false);
                }

                toRemove.clear();

                for (UUID player : roamCooldownMap.keySet()) {
                    int timeLeft = roamCooldownMap.get(player);
                    if (timeLeft > 0) {
                        roamCooldownMap.replace(player, timeLeft - 1);
                    } else {
                        toRemove.add(player);
                    }
                }

                for (UUID uuid : toRemove) {
                    roamCooldownMap.remove(uuid);
                }

            }
        };
        bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 20);
    }

}
