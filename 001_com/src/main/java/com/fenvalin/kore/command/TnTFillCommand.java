/*
 * Fills every dispenser near an admin player with TNT, or empties them when the command is run as
 * "tntunfill". Both modes share this class and choose their path from currentAlias. The radius is
 * capped by the feature's configured maximum. The reply reports how many dispensers were changed,
 * the radius, and the time taken in milliseconds.
 */
package com.fenvalin.kore.command;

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
    public TnTFillCommand(Plugin plugin, String name, TnTFillFeature feature) {
        super(plugin, name, feature);

        addAdminCommand("(radius) (amount)", "Fills dispensers within a certain radius");
        // The tntunfill alias shares this execute method, which chooses between filling and
        // emptying from currentAlias.
        setAliases("tntunfill");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!isPlayer(sender, true)) return;

        if (!hasAdminPermission(sender, true)) return;

        if (args.length < 2) {
            sendHelpMessage(sender, 0);
            return;
        }

        int radius = parseInt(args[0]);
        // The radius is capped by the feature; with a maximum of 10, a request for 15 is refused
        // with the maximum shown.
        if (radius > getFeature().getRadius()) {
            msg(sender, getFeature().maxRadiusMessage, "RADIUS", getFeature().getRadius());
            return;
        }

        long timeNow = System.currentTimeMillis();
        // Dispensers are gathered around the sender's position; an empty result stops with the
        // no-dispensers message.
        List<Block> blocks = InvUtil.getBlocksInRadius((Player) sender, Material.DISPENSER, radius);
        if (blocks.isEmpty()) {
            msg(sender, getFeature().noDispensersMessage, "RADIUS", radius);
            return;
        }

        // Unfill clears each dispenser and then gives it a total of zero TNT, so every dispenser
        // in range ends up empty.
        if (currentAlias.equalsIgnoreCase("tntunfill")) {
            int toFill = 0;

            blocks.forEach(block -> {
                Dispenser dispenser = (Dispenser) block.getState();
                dispenser.getInventory().clear();
                InvUtil.giveTotalItemsToInventory(dispenser.getInventory(), Material.TNT, toFill);
            });
            long timeThen = System.currentTimeMillis();

            msg(sender, getFeature().unfillMessage,
                    "DISPENSERS", blocks.size(),
                    "TIME", (timeThen - timeNow),
                    "RADIUS", radius);
            return;
        }

        // Fill first clears each dispenser and then adds toFill TNT, so the count replaces what
        // was there rather than adding to it; TIME is the elapsed milliseconds.
        int toFill = parseInt(args[1], 0);

        blocks.forEach(block -> {
            Dispenser dispenser = (Dispenser) block.getState();
            dispenser.getInventory().clear();
            InvUtil.giveTotalItemsToInventory(dispenser.getInventory(), Material.TNT, toFill);
        });
        long timeThen = System.currentTimeMillis();

        msg(sender, getFeature().fillMessage, "TNT", toFill,
                "DISPENSERS", blocks.size(),
                "TIME", (timeThen - timeNow),
                "RADIUS", radius);
    }
}
