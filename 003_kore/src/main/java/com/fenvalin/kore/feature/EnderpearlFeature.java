/*
 * Applies ender pearl rules to players. Teleports caused by a pearl are cancelled if they land
 * outside the world border or where block checks leave no room, and are lowered when only the head
 * block is blocked. When cooldowns are on, a throw is refused while that player's earlier pearl is
 * still in the air or a cooldown remains. Landing starts a cooldown read from config. An async
 * timer started in onEnable lowers every cooldown, and the placeholder reads the same map.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Gate;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class EnderpearlFeature extends Feature {

    /**
     * Remaining cooldown per player UUID; the timer subtracts 0.1 per run and drops the entry once
     * it reaches zero or below.
     */
    private Map<UUID, Double> enderpearlCDMemory;
    /**
     * Handle of the repeating cooldown timer, kept so onDisable can cancel it.
     */
    private BukkitTask bukkitTask;
    /**
     * Pearl last thrown by each player, keyed by the Player object; an entry whose pearl is no
     * longer valid no longer blocks a new throw.
     */
    private Map<Player, EnderPearl> pearlInAir;

    public EnderpearlFeature(Plugin plugin, String name, String description, String bypassPermission, String adminPermission) {
        super(plugin, name, description, bypassPermission, adminPermission);

        addPlaceholder(new Placeholder(this, "time", "Get the time of a player's pearl cooldown"));
    }

    @Override
    public void onDisable() {
        // Stops the timer created in runEnderpearlCooldown.
        cancelTask(bukkitTask);
    }

    @Override
    public void onEnable() {
        // Both maps are built before the timer starts, because the timer iterates
        // enderpearlCDMemory from its first run.
        enderpearlCDMemory = new ConcurrentHashMap<UUID, Double>();
        pearlInAir = new ConcurrentHashMap<Player, EnderPearl>();

        runEnderpearlCooldown();
    }

    public boolean isCooldownOn() {
        return getConfig().getBoolean("feature.cooldown-enabled");
    }

    public boolean isStrict() {
        return getConfig().getBoolean("feature.strict");
    }

    // Checks where an ender pearl teleport would put the player
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        if(e.isCancelled()) return;
        if (!e.getCause().equals(PlayerTeleportEvent.TeleportCause.ENDER_PEARL)) return;
        // Works on a clone so the event's target stays unchanged until setTo is called at the end.
        Location location = e.getTo().clone();
        Location down = new Location(location.getWorld(), location.getX(), location.getY() - 1, location.getZ());
        Location up = new Location(location.getWorld(), location.getX(), location.getY() + 1, location.getZ());

        WorldBorder worldBorder = location.getWorld().getWorldBorder();
        // For a border of size 1000 centred on x 0, the allowed x range is -501 to 500, so a pearl
        // to x 500.5 is cancelled. The z range uses the same half-size.
        double xPlus = worldBorder.getSize() / 2;
        double xMinus = -xPlus;
        double xPlusCalc = worldBorder.getCenter().getX() + xPlus;
        double xMinusCalc = worldBorder.getCenter().getX() + xMinus - 1;
        double zPlus = worldBorder.getSize() / 2;
        double zMinus = -xPlus;
        double zPlusCalc = worldBorder.getCenter().getZ() + zPlus;
        double zMinusCalc = worldBorder.getCenter().getZ() + zMinus - 1;

        if (e.getTo().getX() > xPlusCalc || e.getTo().getX() < xMinusCalc || e.getTo().getZ() > zPlusCalc || e.getTo().getZ() < zMinusCalc) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(ChatColor.RED + "You can't pearl outside of the world border.");
            return;
        }

        // The destination block, the block below it and the block above it are each tested. Only
        // the head test follows the configured strict mode; the other two always use the strict
        // lists.
        boolean isGroundPassable = isPassable(location, location.getBlock(), true);
        boolean isHead = isPassable(location, up.getBlock(), isStrict());
        boolean isFeetBlockPassable = isPassable(location, down.getBlock(), true);

        // Reject landing spots that leave no safe room for the player
        if ((!isGroundPassable || !isHead) && (!isGroundPassable || (location.getBlock().isLiquid() && !isFeetBlockPassable) || (!isFeetBlockPassable && isStrict()))) {
            // Reached when the destination block is blocked. Also reached when the head is blocked
            // and the block below is blocked, if either the destination is liquid or strict mode
            // is on.
            e.setCancelled(true);
            e.getPlayer().sendMessage(ChatColor.RED + "You can't enderpearl there!");
            return;
        }

        // Head space is blocked: move the player down
        if (!isHead) {
            // Lowering by up to two blocks from y 2 or less would reach the range where isPassable
            // already returns false.
            if (location.getBlockY() <= 2) {
                e.setCancelled(true);
                e.getPlayer().sendMessage(ChatColor.RED + "You can't enderpearl there!");
                return;
            }
            // With the block above blocked, a destination at y 64 ends at 62 when the block below
            // is passable, otherwise at 63.
            if (isFeetBlockPassable) {
                location.subtract(0D, 1D, 0D);
            }
            location.subtract(0D, 1D, 0D);
        }

        e.setTo(location);
    }


    @EventHandler(priority = EventPriority.LOW)
    public void onEnderpearl(ProjectileLaunchEvent e) {
        // Runs at LOW priority and respects earlier cancellation, so a throw already refused
        // elsewhere starts no tracking.
        if (e.isCancelled()) return;
        if (!isCooldownOn()) return;
        if (!(e.getEntity() instanceof EnderPearl)) return;
        if (!(e.getEntity().getShooter() instanceof Player)) return;
        final Player player = (Player) e.getEntity().getShooter();
        // Players for whom hasAdminPermission is true skip both the in-air check and the cooldown
        // check.
        if (hasAdminPermission(player)) return;

        UUID uuid = player.getUniqueId();

        // A pearl that has landed or despawned is invalid, so a stale entry left in the map does
        // not block the next throw.
        if (pearlInAir.containsKey(player) && pearlInAir.get(player).isValid()) {
            player.sendMessage(FactionsKore.c("&cYou must wait until your first ender-pearl lands!"));
            e.setCancelled(true);
            return;
        }

        if (enderpearlCDMemory.containsKey(uuid)) {
            final double CDTime = enderpearlCDMemory.get(uuid);
            // ROOT symbols give a dot decimal separator, so parseDouble can read the text back.
            // For example, 7.36 becomes "7.4" and then 7.4.
            DecimalFormat decimalFormat = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
            String string = decimalFormat.format(CDTime);
            final double time = Double.parseDouble(string);

            player.sendMessage(FactionsKore.c("&cYou are still on pearl cooldown for another " + time + "."));
            e.setCancelled(true);
            return;
        }
        // Recorded only after both checks pass; onLand clears the entry.
        pearlInAir.put(player, (EnderPearl) e.getEntity());
    }

    @EventHandler
    public void onLand(ProjectileHitEvent e) {
        // Any pearl shot by a player starts a cooldown, including one thrown by a player who
        // skipped the launch checks. A new landing overwrites any time still left.
        if (!isCooldownOn()) return;
        if (!(e.getEntity() instanceof EnderPearl)) return;
        if (!(e.getEntity().getShooter() instanceof Player)) return;
        Player player = (Player) e.getEntity().getShooter();

        pearlInAir.remove(player);
        // Add pearl cooldown
        enderpearlCDMemory.put(player.getUniqueId(), getConfig().getDouble("feature.cool-down"));
    }


    /**
     * Matched by the material name, so every wood variant of fence gate counts.
     */
    private boolean isGate(Block playerBlock) {
        return playerBlock.getType().toString().contains("FENCE_GATE");
    }

    private boolean isPassable(Location location, Block block, boolean strict) {

        // The height limit is taken from the destination location, not from the block being
        // tested.
        if (location.getBlockY() <= 0 || location.getBlockY() >= 257) return false;
        Material m = block.getType();
        // The order of the checks matters. Trapdoors are handled before the "DOOR" match and gates
        // before the "FENCE" match, so those two follow their open state. The named redstone
        // blocks return false before the broader "REDSTONE" match.
        if(m.isAir() || block.isLiquid()) return true;
        if (m.toString().contains("GLASS_PANE")) return true;
        if (m.toString().contains("TRAPDOOR")) {
            Openable trapDoor = ((Openable) block.getBlockData());
            return trapDoor.isOpen();
        }
        if (m.equals(Material.REDSTONE_BLOCK) || m.toString().contains("REDSTONE_LAMP") || m.toString().contains("REDSTONE_ORE"))
            return false;
        if (isGate(block)) {
            Gate gate = ((Gate) block.getBlockData());
            return gate.isOpen();
        }
        // Slabs and fences count as passable only when the configured strict mode is off, whatever
        // value the strict argument has.
        if (m.toString().contains("SIGN") || m.toString().contains("BANNER") || m.toString().contains("STATIONARY") || m.toString().contains("DOOR") || m.toString().contains("REDSTONE") || m.toString().contains("RAIL") || (m.toString().contains("SLAB") && !isStrict()) || (m.toString().contains("FENCE") && !isStrict()))
            return true;
        // These extra materials count only for a non-strict call, which happens only for the head
        // block when strict mode is off.
        if (!strict) {
            switch (m) {
                case CHEST:
                case TRAPPED_CHEST:
                case LADDER:
                case VINE:
                case REPEATER:
                case CAKE:
                case DRAGON_EGG:
                case STONE_PRESSURE_PLATE:
                case OAK_PRESSURE_PLATE:
                case HOPPER:
                case BREWING_STAND:
                case OAK_WALL_SIGN:
                    return true;
            }
        }
        // These materials are passable in every mode; any other material is solid.
        switch (m) {
            case ENDER_CHEST:
            case JUKEBOX:
            case NOTE_BLOCK:
            case TORCH:
            case END_PORTAL_FRAME:
            case WHITE_WALL_BANNER:
            case LEVER:
            case COMPARATOR:
            case REDSTONE_TORCH:
            case REDSTONE_WALL_TORCH:
            case DETECTOR_RAIL:
            case ACTIVATOR_RAIL:
            case RAIL:
            case POWERED_RAIL:
            case OAK_PRESSURE_PLATE:
            case LIGHT_WEIGHTED_PRESSURE_PLATE:
            case STONE_PRESSURE_PLATE:
            case HEAVY_WEIGHTED_PRESSURE_PLATE:
                return true;
            default:
                return false;
        }
    }

    private void runEnderpearlCooldown() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // The map's iterator tolerates the removals made inside the loop. A value of 0.05
                // becomes -0.05 and is removed.
                Iterator<UUID> it = enderpearlCDMemory.keySet().iterator();
                while (it.hasNext()) {
                    UUID uuid = it.next();
                    double cooldown = enderpearlCDMemory.get(uuid) - 0.1;
                    if (cooldown > 0) { // store the reduced cooldown
                        enderpearlCDMemory.replace(uuid, cooldown);
                    } else { // cooldown over, remove from map
                        enderpearlCDMemory.remove(uuid);
                    }
                }
            }
        };
        // Runs every 2 ticks off the main thread. At 20 ticks per second that makes each 0.1 step
        // take 0.1 seconds, so a cooldown of 15 lasts 150 runs.
        bukkitTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0L, 2L);
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Returns an empty string for any other parameter or for a player with no cooldown;
        // otherwise it returns the time rounded to one decimal, such as "7.4".
        if(!params.equalsIgnoreCase("time")) return "";
        if(!enderpearlCDMemory.containsKey(player.getUniqueId())) return "";
        DecimalFormat decimalFormat = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String string = decimalFormat.format(enderpearlCDMemory.get(player.getUniqueId()));
        double time = Double.parseDouble(string);
        return time + "";
    }
}
