// Stand-in for the EconomyShopGUI plugin: item prices kept in memory; /editshop sets them, /sell sells the item in hand.
package me.gypopo.economyshopgui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.gypopo.economyshopgui.api.EconomyShopGUIHook;
import me.gypopo.economyshopgui.api.events.PreTransactionEvent;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /editshop &lt;MATERIAL&gt; &lt;buy&gt; &lt;sell&gt; and /sell; a sale fires {@link PreTransactionEvent} and pays its price through Vault.
 */
public class EconomyShopGUI extends JavaPlugin {
    /** Buy and sell price of one item, by material. */
    private final Map<Material, double[]> prices = new ConcurrentHashMap<>();

    /** @return the buy and sell price of one of the item, or null if the shop does not trade it */
    public double[] getPrices(Material material) {
        return prices.get(material);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equals("editshop")) {
            if (!sender.hasPermission("economyshopgui.editshop")) {
                sender.sendMessage("You may not edit the shop.");
                return true;
            }
            Material material = args.length == 3 ? Material.matchMaterial(args[0]) : null;
            if (material == null) {
                sender.sendMessage("Usage: /editshop <MATERIAL> <buy> <sell>");
                return true;
            }
            prices.put(material, new double[]{Double.parseDouble(args[1]), Double.parseDouble(args[2])});
            sender.sendMessage(material + " now costs " + args[1] + " and sells for " + args[2] + ".");
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can sell.");
            return true;
        }
        Player player = (Player) sender;
        ItemStack hand = player.getInventory().getItemInMainHand();
        Double price = EconomyShopGUIHook.getItemSellPrice(hand);
        if (price == null) {
            sender.sendMessage(hand.getType() + " cannot be sold here.");
            return true;
        }
        PreTransactionEvent event = new PreTransactionEvent(player, hand.clone(), price, PreTransactionEvent.TransactionType.SELL);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            sender.sendMessage("The sale was cancelled.");
            return true;
        }
        player.getInventory().setItemInMainHand(null);
        Bukkit.getServicesManager().load(Economy.class).depositPlayer(player, event.getPrice());
        sender.sendMessage("Sold " + hand.getAmount() + " " + hand.getType() + " for " + event.getPrice() + ".");
        return true;
    }
}
