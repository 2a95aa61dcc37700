/*
 * Fills or empties every dispenser within a radius of the calling player, under two command names.
 * The radius is capped by the feature's configured maximum. Matching blocks are found around the
 * player, and each dispenser's inventory is cleared and then given a TNT count. The sender gets a
 * feature message with placeholders for the dispenser count and the elapsed time in milliseconds.
 * Only players with admin permission can run it.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.TnTFillFeature;
import com.fenvalin.kore.util.InvUtil;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Dispenser;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class TnTFillCommand extends FactionsKoreCommand<TnTFillFeature> {
    public TnTFillCommand(Plugin main, String name, TnTFillFeature feature) {
        super(main, name, feature);

        addAdminCommand("(radius) (amount)", "Fills dispensers within a certain radius");
        // The alias selects unfill mode later on, so this one class serves both commands through
        // currentAlias.
        setAliases(new String[]{"tntunfill"});
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        //If the sender is not a player, return.
        if (!isPlayer(sender, true))
            return;

        //If the sender doesn't have permission to access this command, return.
        if (!hasAdminPermission(sender, true))
            return;

        //Show help message.
        if (args.length < 2) {
            sendHelpMessage(sender, 0);
            return;
        }

        //Parse the specified radius.
        int radius = parseInt(args[0]);
        //If the radius is greater than what is allowed, return.
        if (radius > getFeature().getRadius()) {
            // Only the upper bound is checked. With a configured maximum of 8, a radius of 10 gets
            // this message with {RADIUS} set to 8.
            sender.sendMessage(FactionsKore.c(getFeature().maxRadiusMessage.replace("{RADIUS}", getFeature().getRadius() + "")));
            return;
        }

        //Get the current time
        long timeNow = System.currentTimeMillis();
        // Timing starts before this search, so the reported {TIME} includes scanning the area as
        // well as filling.
        List<Block> blocks = InvUtil.getBlocksInRadius((Player) sender, Material.DISPENSER, radius);
        if (blocks.isEmpty()) {
            // The placeholder uses the radius text exactly as typed, not the parsed number.
            sender.sendMessage(FactionsKore.c(getFeature().noDispensersMessage.replace("{RADIUS}", args[0])));
            return;
        }

        //Unfill mode: empty every dispenser.
        if (currentAlias.equalsIgnoreCase("tntunfill")) {
            // Unfill mode reuses the fill loop with a count of zero, so each dispenser ends up
            // cleared.
            int toFill = 0;

            blocks.stream().filter(z -> z.getType().equals(Material.DISPENSER)).forEach(block -> {
                Dispenser dispenser = (Dispenser) block.getState();
                dispenser.getInventory().clear();
                InvUtil.giveTotalItemsToInventory(dispenser.getInventory(), Material.TNT, toFill);
            });

            long timeThen = System.currentTimeMillis();
            sender.sendMessage(FactionsKore.c(getFeature().unfillMessage.replace("{DISPENSERS}", blocks.size() + "").replace("{TIME}", (timeThen - timeNow) + "")));
        } else {
            // The second argument is only read in fill mode. In unfill mode it must still be
            // present to pass the help check, but it is ignored.
            int toFill = parseInt(args[1], 0);

            blocks.stream().filter(z -> z.getType().equals(Material.DISPENSER)).forEach(block -> {
                Dispenser dispenser = (Dispenser) block.getState();
                dispenser.getInventory().clear();
                InvUtil.giveTotalItemsToInventory(dispenser.getInventory(), Material.TNT, toFill);
            });

            long timeThen = System.currentTimeMillis();
            // The dispenser count comes from the list's size, which includes every block the
            // radius search returned.
            sender.sendMessage(FactionsKore.c(getFeature().fillMessage.replace("{TNT}", toFill + "").replace("{DISPENSERS}", blocks.size() + "").replace("{TIME}", (timeThen - timeNow) + "")).replace("{RADIUS}", radius + ""));
        }
    }
}
