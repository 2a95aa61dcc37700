/*
 * When a player with permission places a sponge, every water-type block in a cube of radius blocks
 * around it becomes air. Afterwards, any water flow is cancelled if its target block has a sponge
 * within the same cube. Both handlers use the configured radius: radius 2 gives a 5×5×5 cube of
 * 125 blocks, checked on every placement and on every flow event.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.util.XMaterial;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.Plugin;

/**
 * Simple sponge feature: a placed sponge absorbs the water around it and keeps it dry.
 */
public class SpongeFeature extends Feature {
    /**
     * With radius 0 only the block itself is checked; a negative radius makes both loops run zero
     * times.
     */
    @ConfigValue
    private int radius;

    public SpongeFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {

    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpongePlace(BlockPlaceEvent event) {
        final Block placed = event.getBlockPlaced();
        if (placed.getType() != XMaterial.SPONGE.parseMaterial()) return;
        // The permission only gates the clearing; blocking the flow works for every sponge,
        // whoever placed it.
        if (!hasPermission(event.getPlayer())) return;

        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++) {
                    final Block block = placed.getRelative(x, y, z);
                    if (isWater(block.getType()))
                        block.setType(Material.AIR);
                }
    }

    @EventHandler(ignoreCancelled = true)
    public void onWaterFlow(BlockFromToEvent event) {
        // The cube is centered on the target block, not on the flowing one.
        if (!isWater(event.getBlock().getType())) return;

        final Block to = event.getToBlock();
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++) {
                    if (to.getRelative(x, y, z).getType() == XMaterial.SPONGE.parseMaterial()) {
                        event.setCancelled(true);
                        return;
                    }
                }
    }

    private boolean isWater(Material material) {
        // Matches any material whose enum name contains WATER, not only water itself.
        return material.toString().contains("WATER");
    }
}
