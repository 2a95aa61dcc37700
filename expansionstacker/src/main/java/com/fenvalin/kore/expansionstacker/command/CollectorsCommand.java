/*
 * Handles the admin command that gives collection beacons to a player, passing the giving to
 * CollectionBeaconFeature and messaging both sides.
 */
package com.fenvalin.kore.expansionstacker.command;

import com.fenvalin.kore.command.FactionsKoreCommand;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.expansionstacker.features.CollectionBeaconFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CollectorsCommand extends FactionsKoreCommand<CollectionBeaconFeature> {

    public CollectorsCommand(Plugin plugin, String name, CollectionBeaconFeature feature) {
        super(plugin, name, feature);

        addAdminCommand("give (player) [amount=1]", "Give a player collection beacons");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasAdminPermission(sender, true))
            return;

        // The first word must be give, in any case, followed by a player; give alone or any other
        // first word shows the help instead.
        if (args.length < 2 || !args[0].equalsIgnoreCase("give")) {
            sendHelpMessage(sender, 0);
            return;
        }

        Player player = getPlayerFromArg(args[1]);
        // "give ann 5" gives 5 beacons; "give ann" gives 1.
        int amount = args.length >= 3 ? parseInt(args[2]) : 1;

        getFeature().givePlayerBeacon(player, amount);
        // The receiver's message fills AMOUNT; the sender's fills PLAYER and AMOUNT.
        msg(player, getFeature().getGivenMessage(), "AMOUNT", amount);
        msg(sender, getFeature().getGaveMessage(), "PLAYER", player.getName(), "AMOUNT", amount);
    }
}
