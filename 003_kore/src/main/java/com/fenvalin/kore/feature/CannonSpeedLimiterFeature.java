/*
 * Limits how fast TNT cannons can break through sand, gravel or anvil blocks on land owned by
 * another faction. For each chunk, the handler records the first explosion column and the tick it
 * happened. Until timeFrame ticks have passed, it cancels any explosion in that chunk at a
 * different column. Explosions in one column in a single tick reuse the last decision through the
 * shared x, z, lastTick and cancelled fields.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.WorldLongPair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_8_R3.MinecraftServer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.Plugin;

public class CannonSpeedLimiterFeature extends Feature {
    @ConfigValue(name = "wall-break-speed-limit") private double wallBreakSpeedLimit;
    @ConfigValue(name = "ignore-under-y") private int ignoreUnderY;
    /**
     * Keyed by chunk and world plus the exact block column; the value is the tick that column was
     * recorded.
     */
    private Map<WorldLongPair, Integer> currentExplosionMap;

    public CannonSpeedLimiterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {
        currentExplosionMap = new ConcurrentHashMap<>();
        // Converts the configured limit into a tick window; for example, 1.5 gives (150) / 5 = 30
        // ticks.
        timeFrame = (int)((wallBreakSpeedLimit * 100) / 5);
    }
    private volatile int x;
    private volatile int z;
    private volatile int lastTick;
    private volatile boolean cancelled;
    private int timeFrame;

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        if (event.getEntityType() != EntityType.PRIMED_TNT || event.blockList().isEmpty())
            return;
        Location source = event.getLocation();
        if (source.getBlockY() < ignoreUnderY)
            return;
        TNTPrimed tntPrimed = (TNTPrimed) event.getEntity();
        Material type = source.getBlock().getType();
        if (type != Material.SAND && type != Material.GRAVEL && type != Material.ANVIL)
            return;
        String idAt = FactionsKore.getIntegration().getFactionsIdAt(tntPrimed.getSourceLoc());
        String idThen = FactionsKore.getIntegration().getFactionsIdAt(source);
        // Explosions inside the same faction territory the TNT started in are never limited.
        if (idAt.equals(idThen))
            return;
        // A second explosion in the same column and tick repeats the previous outcome without
        // touching the map. The world is not compared here.
        if (source.getBlockX() == x && source.getBlockZ() == z && MinecraftServer.currentTick == lastTick) {
            if (cancelled)
                event.setCancelled(true);
            return;
        }
        this.x = source.getBlockX();
        this.z = source.getBlockZ();
        this.lastTick = MinecraftServer.currentTick;
        Map.Entry<WorldLongPair, Integer> worldLongPair = searchForNearest(source);
        if (worldLongPair == null) {
            currentExplosionMap.put(new WorldLongPair(source.getWorld(), source.getBlockX() >> 4, source.getBlockZ() >> 4, source.getBlockX(), source.getBlockZ()), MinecraftServer.currentTick);
        } else {
            int current = worldLongPair.getValue();
            // Once the window has passed, the chunk is taken over by this explosion's column and
            // tick.
            if (MinecraftServer.currentTick - current >= timeFrame) {
                currentExplosionMap.remove(worldLongPair.getKey());
                currentExplosionMap.put(new WorldLongPair(source.getWorld(), source.getBlockX() >> 4, source.getBlockZ() >> 4, source.getBlockX(), source.getBlockZ()), MinecraftServer.currentTick);
            } else {
                // Within the window, explosions in the recorded column are still allowed; any
                // other column in the chunk is cancelled.
                if (worldLongPair.getKey().getRealX() != source.getBlockX() || worldLongPair.getKey().getRealZ() != source.getBlockZ()) {
                    event.setCancelled(true);
                    this.cancelled = true;
                    return;
                }
            }
        }
        // Reached on every path that allows the explosion, so the shortcut above lets same-tick
        // repeats through.
        this.cancelled = false;
    }

    private Map.Entry<WorldLongPair, Integer> searchForNearest(Location location) {
        // A shift by 4 gives the chunk coordinate; for example, block 37 becomes 2 and block -1
        // becomes -1.
        int x = location.getBlockX() >> 4;
        int z = location.getBlockZ() >> 4;
        // This is a linear scan that returns the first entry in the same chunk and world, and null
        // when there is none.
        for (Map.Entry<WorldLongPair, Integer> entry : currentExplosionMap.entrySet()) {
            if (entry.getKey().getX() == x && entry.getKey().getZ() == z && location.getWorld().equals(entry.getKey().getWorld()))
                return entry;
        }
        return null;
    }

}
