/*
 * Blocks crafting of configured item types for players without admin permission. onEnable rebuilds
 * the blocked set from the children of "feature.blocked", and the HIGH-priority craft handler
 * cancels any craft whose recipe result is in that set.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.util.XMaterial;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class AntiItemCraftFeature extends Feature {
    /**
     * Replaced on each enable; onCraft reads it, so it must be filled first.
     */
    private Set<XMaterial> blockedTypes;

    public AntiItemCraftFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {
        this.blockedTypes = new HashSet<>();

        // Each child key is one entry with its own "type" and optional "damage".
        for (String section : getConfig().getConfigurationSection("feature.blocked").getKeys(false)) {
            final String typeStr = getConfig().getString("feature.blocked." + section + ".type");
            final Optional<XMaterial> optionalType = XMaterial.matchXMaterial(typeStr);

            if (!optionalType.isPresent()) {
                this.getLogger().warning("Material type " + typeStr + " does not exist");
                continue;
            }

            // An entry that has a damage key is dropped even when its type is valid, so WOOL with
            // damage 14 blocks nothing.
            if (getConfig().contains("feature.blocked." + section + ".damage")) {
                this.getLogger().warning("The 'damage' config value is deprecated and no longer used. Instead, use modern material types (Check Spigot Material wiki).");
                continue;
            }

            this.blockedTypes.add(optionalType.get());
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onCraft(CraftItemEvent e) {
        // Crafters that are not players are never cancelled.
        if (!(e.getWhoClicked() instanceof Player)) return;

        final Player player = (Player) e.getWhoClicked();
        if (this.hasAdminPermission(player)) return;

        final ItemStack result = e.getRecipe().getResult();
        // Matches the recipe's result type, not the stack count.
        final XMaterial craftResultType = XMaterial.matchXMaterial(result);

        if (this.blockedTypes.contains(craftResultType)) {
            e.setCancelled(true);
        }
    }
}
