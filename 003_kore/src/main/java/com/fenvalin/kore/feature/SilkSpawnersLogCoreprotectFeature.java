/*
 * Logs a spawner broken with a silk-touch tool to CoreProtect as a block removal. The log user is
 * built from a configurable format with the player's name and the spawner's mob type. It listens
 * at MONITOR and skips cancelled breaks, so it only logs breaks that the other listeners allowed,
 * and it declares CoreProtect as a dependency.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.XMaterial;

import net.coreprotect.CoreProtect;

import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Logs spawners broken with silk touch to CoreProtect.
 */
public class SilkSpawnersLogCoreprotectFeature extends Feature {
    /**
     * PLAYER and TYPE are filled in by parseSingleString; the result is the name CoreProtect
     * stores for the removal.
     */
    @ConfigValue(name = "log-user-format", isDefault = true)
    private String logUserFormat = "{PLAYER} silked ({TYPE})";

    public SilkSpawnersLogCoreprotectFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDependencies("CoreProtect");
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {

    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawnerBreak(BlockBreakEvent event) {
        final Block block = event.getBlock();
        if (block.getType() != XMaterial.SPAWNER.parseMaterial()) return;

        final Player player = event.getPlayer();
        // An empty hand or a tool without silk touch is not logged.
        final ItemStack tool = player.getItemInHand();
        if (ItemUtils.isAirOrNull(tool) || !tool.containsEnchantment(Enchantment.SILK_TOUCH)) return;

        // The cast relies on the spawner check above; the mob type's enum name is passed through
        // CapitalUtil.capitalize before it goes into the format.
        final String type = CapitalUtil.capitalize(((CreatureSpawner) block.getState()).getSpawnedType().toString());
        final String user = parseSingleString(logUserFormat, "PLAYER", player.getName(), "TYPE", type);

        // Logged under the formatted user instead of the player's own name, with the spawner's
        // material and data value at its location.
        CoreProtect.getInstance().getAPI().logRemoval(user, block.getLocation(), block.getType(), block.getData());
    }
}
