/*
 * Static helpers for player actions in the plugin. Build and damage checks ask the faction
 * integration and the hook from getWGHook(), both reached through shared singletons. Other methods
 * set potion effects and experience, give or drop items, and send action bars and titles through
 * the NMS layer.
 */
package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.nms.struct.Hand;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerUtil {

    public static List<String> getRegions(Player player){
        return NMS.getTheNMS().getWGHook().getRegions(player.getLocation());
    }

    public static boolean canPlayerTakeDamage(Player player){
        return NMS.getTheNMS().getWGHook().canBeDamaged(player);
    }

    /**
     * Building is allowed only when both the faction integration and the region hook agree; the
     * integration goes first, so the hook is never queried after a denial.
     */
    public static boolean canPlayerBuildThere(Player player, Location location){
        if(!FactionsKore.getIntegration().playerCanBuildThere(player, location))
            return false;

        return NMS.getTheNMS().getWGHook().canPlayerBuild(player, location);
    }

    /**
     * When light is true, only the faction integration decides and the region hook is skipped.
     */
    public static boolean canPlayerBuildThere(Player player, Location location, boolean light){
        if(!FactionsKore.getIntegration().playerCanBuildThere(player, location))
            return false;

        return light ? true : NMS.getTheNMS().getWGHook().canPlayerBuild(player, location);
    }

    public static void addPermPotionEffect(Player player, PotionEffectType potionEffectType, int amplifier){
        // Removing first lets the new amplifier replace any existing effect of this type.
        player.removePotionEffect(potionEffectType);
        // 700000000 ticks at 20 per second is 35,000,000 seconds, about 405 days.
        player.addPotionEffect(new PotionEffect(potionEffectType, 700000000, amplifier));
    }

    public static void takeTotalExperience(Player p, int amount) {
        // The new total is the current total minus amount, e.g. 120 - 20 = 100, written back
        // through SetExpFix.
        SetExpFix.setTotalExperience(p, SetExpFix.getTotalExperience(p) - amount);
    }

    public static void givePlayerItemSafe(Player player, ItemStack itemStack){
        givePlayerItemSafe(player, itemStack, false);
    }

    public static void givePlayerItemSafe(Player player, ItemStack itemStack, boolean silent){
        // addItem returns the stacks that did not fit, keyed by argument index; the map is empty
        // when everything fit.
        HashMap<Integer, ItemStack> leftOver = player.getInventory().addItem(itemStack);
        for(ItemStack itemNotAdded : leftOver.values()){
            // A clone of each leftover stack is dropped at the player's location, and unless
            // silent the warning is sent once per leftover stack.
            player.getWorld().dropItem(player.getLocation(), itemNotAdded.clone());
            if(!silent)
                player.sendMessage(FactionsKore.c("&cYour inventory was full. Check your feet!"));
        }
    }

    public static void dropAllItems(Player player) {
        // Only the 36 main storage slots; armor and offhand are dropped separately below
        for (int i = 0; i < Math.min(player.getInventory().getSize(), 36); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack != null && stack.getType() != XMaterial.AIR.parseMaterial()) {
                player.getWorld().dropItemNaturally(player.getLocation(), stack);
            }
        }
        // Only four armor slots are read; null or air entries are skipped.
        ItemStack[] armorContents = player.getInventory().getArmorContents();
        for (int i = 0; i < 4; i++) {
            ItemStack stack = armorContents[i];
            if (stack != null && stack.getType() != XMaterial.AIR.parseMaterial()) {
                player.getWorld().dropItemNaturally(player.getLocation(), stack);
            }
        }
        // The off-hand slot is read only on server versions at or after 1.9.
        if (FactionsKore.get().getNmsVersion().isAtOrAfter(NMSVersion.v1_9)) {
            ItemStack offHand = NMS.getTheNMS().getMagicItems().getItemInHand(player, Hand.OFF_HAND);
            if (offHand != null && offHand.getType() != XMaterial.AIR.parseMaterial()) {
                player.getWorld().dropItemNaturally(player.getLocation(), offHand);
            }
        }
    }
    public static void sendActionBar(String title, Player player){
        // The title is passed through FactionsKore.c first; sendActionBarUncolored sends it
        // unchanged.
        NMS.getTheNMS().sendActionBar(player, FactionsKore.c(title));
    }

    public static void sendActionBarUncolored(String title, Player player){
        NMS.getTheNMS().sendActionBar(player, title);
    }

    public static void sendTitleAndSubTitle(Player player, String title, String subtitle, int fadeInTime, int showTime, int fadeOutTime){
        NMS.getTheNMS().sendTitle(player, title, subtitle, fadeInTime, showTime, fadeOutTime);
    }
}
