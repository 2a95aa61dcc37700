package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.classes.Bard;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.nms.event.ArmorEquipEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

/**
 * PvP classes given by the armour a player wears. The bard (a full set of the bard armour) gives effects to
 * allies around while holding items, and uses energy for stronger effects by clicking items.
 */
public class ClassesFeature extends Feature {
    private Bard bard;
    private BukkitTask tickTask;

    @ConfigValue(name = "blacklisted-regions", isDefault = true)
    private List<String> blacklistedRegions = new ArrayList<>();

    @ConfigValue(name = "action-bar-message")
    private String actionBarMessage;

    @ConfigValue(name = "not-enough-energy-message")
    private String notEnoughEnergyMessage;

    public ClassesFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
        cancelTask(tickTask);
        if (bard != null)
            bard.shutdown();
        bard = null;
    }

    @Override
    public void onEnable() {
        Set<PotionEffect> baseEffects = new HashSet<>();
        for (String effect : getConfig().getStringList("feature.bard.base-effects"))
            baseEffects.add(EnchantUtils.deserializePotion(effect));

        bard = new Bard(this, getConfig().getInt("feature.bard.max-power"), getConfig().getInt("feature.bard.power-per-second"),
                baseEffects, getConfig().getInt("feature.bard.ability-radius"),
                getConfig().getString("feature.bard.enable-message"), getConfig().getString("feature.bard.disable-message"),
                getConfig().getString("feature.bard.use-message"), getConfig().getString("feature.bard.cooldown-message"),
                getConfig().getInt("feature.bard.cooldown-length"), getConfig().getBoolean("feature.bard.requires-permission"));

        // Every second: energy, held items and base effects of the bards, and who wears the set now
        tickTask = Bukkit.getScheduler().runTaskTimer(getPlugin(), () -> {
            bard.tick();
            Bukkit.getOnlinePlayers().forEach(this::checkBard);
        }, 20L, 20L);
    }

    /**
     * Puts the player in the bard class when wearing the full bard set, and out of it when no longer.
     */
    private void checkBard(Player player) {
        boolean wearsSet = hasPermission(player) && bard.playerHasPermission(player) && !inBlacklistedRegion(player);
        for (ItemStack piece : player.getInventory().getArmorContents())
            wearsSet &= piece != null && ArmorTier.fromType(piece.getType()) == getBardArmorType();

        if (wearsSet && !bard.isInBard(player))
            bard.addToBard(player);
        else if (!wearsSet && bard.isInBard(player))
            bard.removeFromBard(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onArmorChange(ArmorEquipEvent event) {
        // The armour changes after the event
        Bukkit.getScheduler().runTask(getPlugin(), () -> {
            if (bard != null && event.getPlayer().isOnline())
                checkBard(event.getPlayer());
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        if (event.getHand() != EquipmentSlot.HAND || event.getItem() == null || !bard.isInBard(event.getPlayer()))
            return;

        bard.attemptUse(event.getPlayer(), event.getItem());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (bard.isInBard(event.getPlayer()))
            bard.removeFromBard(event.getPlayer());
    }

    /**
     * If the player is in a WorldGuard region where the classes don't work.
     */
    public boolean inBlacklistedRegion(Player player) {
        for (String region : NMS.getTheNMS().getWGHook().getRegions(player.getLocation()))
            if (blacklistedRegions.contains(region))
                return true;
        return false;
    }

    /**
     * If a bard's effect on enemies reaches the target: not in a safe zone, and not in creative, spectator,
     * vanish or staff mode.
     */
    public static boolean canWorkThere(Player bard, Player target) {
        return FactionsKore.isPlayerTargetable(target) && !FactionsKore.getIntegration().isSafezoneAt(target.getLocation());
    }

    public ArmorTier getBardArmorType() {
        return ArmorTier.valueOf(getConfig().getString("feature.bard.armor-type").toUpperCase());
    }

    /**
     * The action bar shown to bards; {POWER} is their energy. Empty for none.
     */
    public String getActionBarMessage() {
        return actionBarMessage;
    }

    public String getNotEnoughEnergyMessage() {
        return notEnoughEnergyMessage;
    }

    /**
     * The kinds of armour.
     */
    public enum ArmorTier {
        LEATHER, CHAIN, GOLD, IRON, DIAMOND, NETHERITE;

        /**
         * Gets the kind of an armour piece.
         *
         * @return the kind, or null if the material is no armour piece
         */
        public static ArmorTier fromType(Material material) {
            String name = material.name();
            if (!name.endsWith("_HELMET") && !name.endsWith("_CHESTPLATE") && !name.endsWith("_LEGGINGS") && !name.endsWith("_BOOTS"))
                return null;

            String tier = name.substring(0, name.indexOf('_'));
            switch (tier) {
                case "CHAINMAIL":
                    return CHAIN;
                case "GOLDEN":
                    return GOLD;
                default:
                    for (ArmorTier armorTier : values())
                        if (armorTier.name().equals(tier))
                            return armorTier;
                    return null;
            }
        }
    }
}
