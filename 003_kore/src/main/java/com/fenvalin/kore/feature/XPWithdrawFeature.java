/*
 * Turns experience into tagged items and redeems them again. givePlayerXpBottle builds an item
 * styled from config and stamps it with three NBT keys: a flag, the amount and the withdrawer's
 * name. It then gives the item or drops it at the player's feet. It only creates the item and
 * takes no experience from the player itself. onUseBottle handles clicks with an item carrying
 * that flag: it grants the stored amount, sends the redeem message and removes one item from the
 * held stack. disallowInCreative is read in onEnable, so that must run before events arrive.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class XPWithdrawFeature extends Feature {
    /**
     * Stays false until onEnable loads it, so creative players are not blocked before then.
     */
    private boolean disallowInCreative;

    public XPWithdrawFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {
        disallowInCreative = getConfig().getBoolean("feature.disallowed-in-creative");
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onUseBottle(PlayerInteractEvent e) {
        // Physical triggers such as pressure plates are ignored, so only clicks redeem.
        if(e.getAction().equals(Action.PHYSICAL))
            return;

        Player player = e.getPlayer();
        if(player.getItemInHand() == null)
            return;

        // Items without meta cannot carry the tag, so they are skipped before the NBT wrapper is
        // built.
        if(player.getItemInHand().getItemMeta() == null)
            return;

        if(disallowInCreative && player.getGameMode().equals(GameMode.CREATIVE))
            return;

        NBTItem nbtItem = new NBTItem(player.getItemInHand());

        // Only items stamped by givePlayerXpBottle carry this flag; all other items keep their
        // normal behaviour.
        if(!nbtItem.getBoolean("kore.xpwithdraw.is-xp-bottle"))
            return;

        // The event is cancelled before the permission check, so a tagged bottle is never used
        // normally even when the player is refused.
        e.setCancelled(true);

        if(!hasPermission(player)) {
            player.sendMessage("" + ChatColor.RED + "You don't have permission to use this!");
            return;
        }


        // These keys must match the ones written in givePlayerXpBottle.
        int amount = nbtItem.getInteger("kore.xpwithdraw.value");
        String withdrawName = nbtItem.getString("kore.xpwithdraw.withdrawer");

        player.giveExp(amount);
        player.sendMessage(FactionsKore.c(getConfig().getString("feature.redeem-message").replace("%PLAYER%", withdrawName).replace("%AMOUNT%", amount + "")));

        // Consumes exactly one item: a stack of 3 becomes 2, and a stack of 1 empties the hand.
        if(player.getItemInHand().getAmount() == 1) {
            player.setItemInHand(null);
        }else{
            player.getItemInHand().setAmount(player.getItemInHand().getAmount() - 1);
        }

        if(getConfig().getBoolean("feature.log-to-console")) {
            Bukkit.getLogger().info("[FactionsKore] - " + player.getName() + " just redeemed an xp bottle worth " + amount + " xp that was withdrawn by " + withdrawName + ".");
        }
    }

    public void givePlayerXpBottle(Player player, int amount, String withdrawnBy) {
        // The configured name must match a Material constant exactly, or valueOf throws
        // IllegalArgumentException.
        ItemStack is = new ItemStack(Material.valueOf(getConfig().getString("feature.format.item-type")));
        ItemMeta meta = is.getItemMeta();

        // The glow comes from a dummy enchantment whose listing is hidden by the item flag.
        if(getConfig().getBoolean("feature.format.is-glowing")) {
            meta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        meta.setDisplayName(FactionsKore.c(
                getConfig().getString("feature.format.display-name")
                .replace("%AMOUNT%", amount + "")
                .replace("%PLAYER%", withdrawnBy)
        ));

        meta.setLore(getConfig().getStringList("feature.format.lore").stream()
                .map(z -> FactionsKore.c(z.replace("%AMOUNT%", amount + "").replace("%PLAYER%", withdrawnBy)))
                .collect(Collectors.toList()));
        is.setItemMeta(meta);
        // Tagging happens after setItemMeta so the display changes are kept. The tagged stack is
        // then read back with getItem and given in place of the original.
        NBTItem nbtItem = new NBTItem(is);
        nbtItem.setBoolean("kore.xpwithdraw.is-xp-bottle", true);
        nbtItem.setInteger("kore.xpwithdraw.value", amount);
        nbtItem.setString("kore.xpwithdraw.withdrawer", withdrawnBy);

        is = nbtItem.getItem();

        // firstEmpty returns -1 when no slot is free; in that case the bottle is dropped at the
        // player's location instead of being added.
        if(player.getInventory().firstEmpty() != -1) {
            player.getInventory().addItem(is);
        }else{
            player.getWorld().dropItemNaturally(player.getLocation(), is);
            player.sendMessage(FactionsKore.c("&aYour inventory was full! Check your feet!"));
        }

        if(getConfig().getBoolean("feature.log-to-console")) {
            Bukkit.getLogger().info("[FactionsKore] - " + player.getName() + " just withdrew an xp bottle worth " + amount + " xp.");
        }
    }
}
