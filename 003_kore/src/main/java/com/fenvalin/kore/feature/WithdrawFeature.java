/*
 * Turns an amount of money into an item carrying NBT tags and pays the amount back when a player
 * uses that item. givePlayerMoneyNote builds the item from the format section of the config and
 * writes the note flag, the value and the withdrawer name as tags. onUseNote reads the same three
 * tag keys, deposits the value through the economy and consumes one item from the held stack. Both
 * log to the console when feature.log-to-console is true.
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

public class WithdrawFeature extends Feature{
    /* Local private variables */
    private boolean disallowInCreative;

    public WithdrawFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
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
    public void onUseNote(PlayerInteractEvent e) {
        // Physical actions such as stepping on a pressure plate are ignored; clicks in the air or
        // on blocks go on.
        if (e.getAction().equals(Action.PHYSICAL)) return;

        Player pl = e.getPlayer();
        if (pl.getItemInHand() == null) return;
        if (pl.getItemInHand().getItemMeta() == null) return;
        // With disallowed-in-creative set, clicks by creative players pass through untouched, so
        // notes can't be redeemed in creative mode.
        if (disallowInCreative && pl.getGameMode().equals(GameMode.CREATIVE)) return;

        NBTItem item = new NBTItem(pl.getItemInHand());
        if (!item.getBoolean("kore.withdraw.is-money-note")) return;

        // Only cancel once the held item is known to be a money note.
        e.setCancelled(true);
        if (!hasPermission(pl)) {
            pl.sendMessage(ChatColor.RED + "You don't have permission to use this!");
            return;
        }

        // Reads the tags written by givePlayerMoneyNote; the withdrawer name is used only to fill
        // the message and the log line.
        int worth = item.getInteger("kore.withdraw.value");
        String user = item.getString("kore.withdraw.withdrawer");

        FactionsKore.getEconomy().depositPlayer(pl, worth);
        pl.sendMessage(FactionsKore.c(getConfig().getString("feature.redeem-message")
                .replace("%PLAYER%", user)
                .replace("%AMOUNT%", worth + "")));
        // One note is consumed per click: a stack of 3 leaves 2, and a single note empties the
        // hand.
        if (pl.getItemInHand().getAmount() == 1) {
            pl.setItemInHand(null);
        } else {
            pl.getItemInHand().setAmount(pl.getItemInHand().getAmount() - 1);
        }

        if (getConfig().getBoolean("feature.log-to-console")) {
            Bukkit.getLogger().info("[FactionsKore] - " + pl.getName() + " just redeemed a money note worth $" + worth + " that was withdrawn by " + user + ".");
        }
    }

    public void givePlayerMoneyNote(Player pl, int worth, String user) {
        // Material.valueOf throws IllegalArgumentException when the configured name is not a
        // Material constant.
        ItemStack is = new ItemStack(Material.valueOf(getConfig().getString("feature.format.item-type")));
        ItemMeta meta = is.getItemMeta();

        // The enchantment only makes the item glow; HIDE_ENCHANTS keeps it out of the tooltip.
        if (getConfig().getBoolean("feature.format.is-glowing")) {
            meta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        meta.setDisplayName(FactionsKore.c(getConfig().getString("feature.format.display-name").replace("%AMOUNT%", worth + "").replace("%PLAYER%", user)));
        meta.setLore(getConfig().getStringList("feature.format.lore").stream().map(s -> FactionsKore.c(
                s.replace("%AMOUNT%", worth + "")
                        .replace("%PLAYER%", user)
        )).collect(Collectors.toList()));

        is.setItemMeta(meta);
        // Tags are added after the display meta is set, and is is reassigned to nbt.getItem() so
        // the stack handed out is the one that carries them.
        NBTItem nbt = new NBTItem(is);
        nbt.setBoolean("kore.withdraw.is-money-note", true);
        nbt.setInteger("kore.withdraw.value", worth);
        nbt.setString("kore.withdraw.withdrawer", user);
        is = nbt.getItem();

        // firstEmpty returns -1 when no slot is empty, and in that case the note is dropped at the
        // player's location instead.
        if (pl.getInventory().firstEmpty() == -1) {
            pl.getWorld().dropItemNaturally(pl.getLocation(), is);
            pl.sendMessage(FactionsKore.c("&aYour inventory was full! Check your feet!"));
        } else
            pl.getInventory().addItem(is);

        if (getConfig().getBoolean("feature.log-to-console")) {
            Bukkit.getLogger().info("[FactionsKore] - " + pl.getName() + " just withdrew a money note worth $" + worth + ".");
        }
    }
}
