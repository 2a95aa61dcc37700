/*
 * Limits how fast TNT launched from one chunk can break blocks in another faction's land, by
 * clearing the block lists of explosions that come too close together. Explosions must be primed
 * TNT with a non-empty block list, at or above a set height, at a falling block, with differing
 * faction ids at source and blast. Passing ones are tracked per source chunk with the blast column
 * and the tick last recorded. Within the time frame only blasts in that same column keep their
 * blocks. onEnable must run before events arrive, since it builds the maps and the tick limit.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.WorldLongPair;
import com.fenvalin.kore.util.LongHash;
import com.fenvalin.kore.util.Pair;
import com.fenvalin.kore.util.XMaterial;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.Plugin;

/**
 * Feature for limiting the rate that faction cannons can blow up.
 */
public class CannonSpeedLimiterFeature extends Feature {
    public CannonSpeedLimiterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        this.setDefaultState(false);
    }

    /**
     * Read in seconds and turned into ticks by onEnable.
     */
    @ConfigValue(name = "wall-break-speed-limit")
    private double timeFrameSeconds;

    /**
     * Source chunk hash to the blast column that opened the current window and the tick last
     * recorded for that chunk.
     */
    private Map<Long, Pair<WorldLongPair, Long>> currentExplosionMap;
    /**
     * x, z, lastTick and cancelled describe the last TNT that passed every filter, so later TNT in
     * the same column and tick can be blocked without repeating the faction lookups.
     */
    private int x;
    private int z;
    private long lastTick;
    private boolean cancelled;
    private long timeFrameTicks;
    /**
     * World name to its own limit; these values are compared directly with tick differences,
     * without the seconds-to-ticks conversion.
     */
    private Map<String, Long> worldToTimeFrameMap;

    /**
     * Blasts below this block Y are let through by the main checks; the same-column shortcut runs
     * before this test.
     */
    @ConfigValue(name = "ignore-under-y")
    private int ignoreUnderY;

    @Override
    public void onDisable() {
        this.currentExplosionMap = null;
        this.worldToTimeFrameMap = null;
    }

    @Override
    public void onEnable() {
        this.currentExplosionMap = new HashMap<>();
        this.worldToTimeFrameMap = new HashMap<>();

        if (this.getConfig().contains("feature.world-specific-limits")) {
            ConfigurationSection section = this.getConfig().getConfigurationSection("feature.world-specific-limits");
            for (String key : section.getKeys(false)) {
                this.worldToTimeFrameMap.put(key, section.getLong(key));
            }
        }

        // Minecraft runs 20 ticks per second, so 2.5 seconds becomes 50 ticks; the int cast
        // truncates, so 0.07 seconds becomes 1 tick.
        this.timeFrameTicks = (int) (this.timeFrameSeconds * 20);
    }

    /**
     * True for sand, gravel and anvil variants and any material whose name contains
     * CONCRETE_POWDER.
     */
    private boolean isTypeFalling(XMaterial material) {
        String materialName = material.name();

        return material == XMaterial.SAND
                || material == XMaterial.RED_SAND
                || material == XMaterial.SUSPICIOUS_SAND
                || material == XMaterial.GRAVEL
                || material == XMaterial.SUSPICIOUS_GRAVEL
                || material == XMaterial.ANVIL
                || material == XMaterial.CHIPPED_ANVIL
                || material == XMaterial.DAMAGED_ANVIL
                || materialName.contains("CONCRETE_POWDER")
                ;
    }

    @SuppressWarnings("deprecation")
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // We only care about tnt
        if (event.getEntityType() != EntityType.PRIMED_TNT) return;

        if (event.blockList().isEmpty()) return;
        TNTPrimed tntPrimed = (TNTPrimed) event.getEntity();
        Location tnt = event.getLocation();
        // The TNT's source location, not the blast spot, decides which chunk entry is checked.
        Location sourceLocation = tntPrimed.getSourceLoc();
        long currentTick = NMS.getTheNMS().getCurrentTick();

        // If the tnt is at the same location as the last processed tnt,
        // and it was cancelled, then we should remove the list anyway
        if (tnt.getBlockX() == this.x && tnt.getBlockZ() == this.z && currentTick == this.lastTick && this.cancelled) {
            // Clears the blocks and refreshes the source chunk's tick so its window stays open; a
            // missing entry is created with this blast as its column.
            event.blockList().clear();

            // Shifting right by 4 turns a block coordinate into its chunk coordinate, flooring
            // negatives: block 17 gives chunk 1, block -1 gives chunk -1.
            int scx = sourceLocation.getBlockX() >> 4;
            int scz = sourceLocation.getBlockZ() >> 4;
            long hash = LongHash.toLong(scx, scz);

            if (this.currentExplosionMap.containsKey(hash)) {
                Pair<WorldLongPair, Long> newPair = new Pair<>(this.currentExplosionMap.get(hash).getA(), currentTick);
                this.currentExplosionMap.put(hash, newPair);
            } else {
                this.currentExplosionMap.put(hash, new Pair<>(new WorldLongPair(tnt.getWorld(), tnt.getBlockX(), tnt.getBlockZ()), currentTick));
            }
            return;
        }

        if (tnt.getBlockY() < this.ignoreUnderY)
            return;
        // Only TNT whose own block position holds a falling block such as sand is limited.
        XMaterial type = XMaterial.matchXMaterial(tnt.getBlock().getType());
        if (!this.isTypeFalling(type))
            return;

        // Only care about explosions in a different claim than the one the tnt came from
        String sourceFactionId = FactionsKore.getIntegration().getFactionsIdAt(sourceLocation);
        String explosionFactionId = FactionsKore.getIntegration().getFactionsIdAt(tnt);
        if (Objects.equals(sourceFactionId, explosionFactionId))
            return;

        // Records this TNT as the last one processed before the window check, with cancelled reset
        // until that check blocks it.
        this.x = tnt.getBlockX();
        this.z = tnt.getBlockZ();
        int sourceChunkX = sourceLocation.getBlockX() >> 4;
        int sourceChunkZ = sourceLocation.getBlockZ() >> 4;
        this.lastTick = currentTick;
        this.cancelled = false;

        long chunkHash = LongHash.toLong(sourceChunkX, sourceChunkZ);

        Pair<WorldLongPair, Long> worldLongPair = this.currentExplosionMap.get(chunkHash);
        // The first explosion from this chunk opens a window and keeps its blocks.
        if (worldLongPair == null) {
            Pair<WorldLongPair, Long> value = new Pair<>(new WorldLongPair(tnt.getWorld(), tnt.getBlockX(), tnt.getBlockZ()), currentTick);
            this.currentExplosionMap.put(chunkHash, value);
            return;
        }

        long current = worldLongPair.getB();
        // With a 40-tick limit and a window last recorded at tick 100, a blast at tick 130 has
        // delta 30 and is checked against the stored column; one at tick 140 reaches the limit and
        // opens a fresh window at its own column.
        long tickDelta = currentTick - current;
        long worldTickLimit = this.worldToTimeFrameMap.getOrDefault(tntPrimed.getWorld().getName(), this.timeFrameTicks);

        WorldLongPair data = worldLongPair.getA();
        // If we're outside of the time-frame, then put in the value
        if (tickDelta >= worldTickLimit) {
            Pair<WorldLongPair, Long> value = new Pair<>(new WorldLongPair(tnt.getWorld(), tnt.getBlockX(), tnt.getBlockZ()), currentTick);
            this.currentExplosionMap.put(chunkHash, value);
            return;
        }

        // If the TNT is in a different location, then we cancel it
        if (data.getRealX() != tnt.getBlockX() || data.getRealZ() != tnt.getBlockZ()) {
            event.blockList().clear();
            // We only set the value when we BLOCK it.
            // This is because as long as there is another TNT in this chunk, then it will continue to block explosions
            // And propagates the idea of "Too many explosions in this chunk".
            Pair<WorldLongPair, Long> value = new Pair<>(data, currentTick);
            this.currentExplosionMap.put(chunkHash, value);

            // Lets further TNT in this column and tick take the shortcut at the top of the
            // handler.
            this.cancelled = true;
        }
    }
}
