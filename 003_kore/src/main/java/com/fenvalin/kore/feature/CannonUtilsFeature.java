/*
 * Gives factions servers two cannon helpers: an on-demand way to put water in front of nearby
 * dispensers, and an optional explosion filter for primed TNT. attemptWaterCannon is called
 * directly with a player and radius. onBlow reacts to explosion events and depends on the
 * antiCannonBlow setting, which is filled from config through the ConfigValue annotation.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;

import net.minecraft.server.v1_8_R3.BlockDispenser;
import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.Blocks;
import net.minecraft.server.v1_8_R3.EntityTNTPrimed;
import net.minecraft.server.v1_8_R3.Material;
import net.minecraft.server.v1_8_R3.SourceBlock;
import net.minecraft.server.v1_8_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Dispenser;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftTNTPrimed;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.Plugin;

public class CannonUtilsFeature extends Feature {
	/**
	 * When false, onBlow returns straight away and leaves every explosion unchanged.
	 */
	@ConfigValue(name = "anti-cannon-blow") private boolean antiCannonBlow;
	/**
	 * Instantiate a feature.
	 *
	 * @param plugin           The plugin instance that the feature is for.
	 * @param name             The name of the feature.
	 * @param description      The description of the feature.
	 * @param basePermDesc     The description of the base permission.
	 * @param adminPermDesc    The description of the admin permission.
	 */
	public CannonUtilsFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
	}

	@Override
	public void onDisable() {

	}

	@Override
	public void onEnable() {

	}

	/**
	 * Scans a cube of (2*radius+1)^3 blocks centred on the player's block position, so radius 2
	 * checks 125 blocks. For each dispenser it writes water into the neighbouring block only if
	 * that block is air, then reports the count and elapsed milliseconds. A negative radius skips
	 * the loops and reports 0.
	 */
	public void attemptWaterCannon(Player player, int radius) {
		Location toStart = player.getLocation();
		int done = 0;
		long timeNow = System.currentTimeMillis();
		for (int x = toStart.getBlockX() - radius; x <= toStart.getBlockX() + radius; x++) {
			for (int y = toStart.getBlockY() - radius; y <= toStart.getBlockY() + radius; y++) {
				for (int z = toStart.getBlockZ() - radius; z <= toStart.getBlockZ() + radius; z++) {
					Block block = toStart.getWorld().getBlockAt(x, y, z);
					if (!(block.getState() instanceof Dispenser))
						continue;
					WorldServer handle = ((CraftWorld)player.getWorld()).getHandle();
					SourceBlock sourceBlock = new SourceBlock(handle, new BlockPosition(x, y, z));
					// Moves one block from the dispenser in the direction BlockDispenser.b returns
					// for the source block.
					BlockPosition blockPosition = sourceBlock.getBlockPosition().shift(BlockDispenser.b(sourceBlock.f()));
					if (handle.getType(blockPosition).getBlock().getMaterial() == Material.AIR) {
						handle.setTypeAndData(blockPosition, Blocks.FLOWING_WATER.getBlockData(), 3);
						done++;
					}
				}
			}
		}
		long timeThen = System.currentTimeMillis();
		player.sendMessage(FactionsKore.c("&aSuccessfully placed water at &e" + done + " &adispensers in &e" + (timeThen - timeNow) + "ms&a."));
	}

	@EventHandler (ignoreCancelled = true, priority = EventPriority.HIGHEST)
	public void onBlow(EntityExplodeEvent e) {
		if (!antiCannonBlow)
			return;
		// TNT sitting in liquid is left alone.
		if (e.getEntity().getLocation().getBlock().isLiquid())
			return;
		if (e.getEntityType() != EntityType.PRIMED_TNT)
			return;
		EntityTNTPrimed entity = ((CraftTNTPrimed)e.getEntity()).getHandle();
		// Without a recorded source location there is no claim to compare against.
		if (entity.sourceLoc == null) {
			return;
		}
		if (FactionsKore.getIntegration().isWildernessAt(entity.sourceLoc))
			return;
		String at = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
		String began = FactionsKore.getIntegration().getFactionsIdAt(entity.sourceLoc);
		if (!at.equals(began))
			return;
		e.setCancelled(true);
        // Clearing blockList as well means no blocks break even if a later listener uncancels the
        // event.
        e.blockList().clear();
	}

}
