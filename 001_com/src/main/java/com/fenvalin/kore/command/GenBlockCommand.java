/*
 * Handles the gen block command through the GenBlockFeature given to the constructor. A one-word
 * call lets a player toggle the smart gen bucket direction. A three-word give call lets an admin
 * hand a configured gen item to a named player. Any other call from a player opens the feature's
 * gen block inventory, and every branch first passes the base permission check.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.GenBlockFeature;
import com.fenvalin.kore.util.PlayerUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class GenBlockCommand extends FactionsKoreCommand<GenBlockFeature> {

    public GenBlockCommand(Plugin main, String name, GenBlockFeature feature) {
        super(main, name, feature);
        addCommand("toggledirection", "Toggles direction of smart gen buckets");
        addAdminCommand("give (player) (type)", "Give a gen type to a player");
        setAliases("gb", "gen", "genbucket");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        GenBlockFeature feature = getFeature();
        if(!hasPermission(sender, true))
            return;

        // A one-word call never opens the inventory; any word other than toggledirection shows
        // help page 0.
        if(args.length == 1) {
            if(!isPlayer(sender, true)) return;

            if(args[0].equalsIgnoreCase("toggledirection")) {
                // The boolean returned by toggle picks the word placed in DIRECTION: true shows
                // Up, false shows Down.
                boolean up = getFeature().toggle(((Player) sender).getUniqueId());
                msg(sender, getFeature().getToggleDirectionMessage(), "DIRECTION", up ? "Up" : "Down");
            }else
                sendHelpMessage(sender, 0);
            return;
        }

        // If the sender lacks admin permission or the first word is not give, a three-word call
        // falls through to opening the inventory below.
        if(args.length == 3 && hasAdminPermission(sender)) {
            if(args[0].equalsIgnoreCase("give")) {
                Player player = getPlayerFromArg(args[1]);
                String gen = args[2];

                // The id must be a key under feature.gen-shop.items in the feature's config; 'give
                // <player> cobble' checks feature.gen-shop.items.cobble.
                if(!getFeature().getConfig().contains("feature.gen-shop.items." + gen)) {
                    sender.sendMessage(FactionsKore.c("&cThat gen block doesn't exist!"));
                    return;
                }

                ItemStack genItem = getFeature().generateGenItemFromID(gen);
                PlayerUtil.givePlayerItemSafe(player, genItem);
                sender.sendMessage(FactionsKore.c("&aGave &e" + player.getName() + " &aa &e" + gen + " &agen block!"));
                return;
            }
        }

        if(!isPlayer(sender, true)) return;

        ((Player) sender).openInventory(feature.getGenBlockInventory());
    }
}
