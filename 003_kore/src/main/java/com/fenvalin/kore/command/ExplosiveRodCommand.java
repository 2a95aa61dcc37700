/*
 * Admin-only command that gives a player explosive fishing rods: the second argument names the
 * player, then an optional amount, default 1, and an optional number of uses, default -1. Both the
 * sender and the player who gets the rods are sent a message with the amount.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.ExplosiveRodFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * /explosive-rod give (player) [amount] [uses]: gives explosive fishing rods.
 */
public class ExplosiveRodCommand extends FactionsKoreCommand<ExplosiveRodFeature> {
    public ExplosiveRodCommand(Plugin main, String name, ExplosiveRodFeature feature) {
        super(main, name, feature);

        addAdminCommand("give (player) [amount=1] [uses=-1]", "Give a player explosive rods, -1 uses is infinite");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasAdminPermission(sender, true))
            return;

        // Fewer than two arguments, or a first word other than give, shows the help; arguments
        // past the fourth are ignored.
        if (args.length < 2 || !args[0].equalsIgnoreCase("give")) {
            sendHelpMessage(sender, 0);
            return;
        }

        Player toGive = getPlayerFromArg(args[1]);
        int amount = args.length > 2 ? parseInt(args[2]) : 1;
        int uses = args.length > 3 ? parseInt(args[3]) : -1;

        getFeature().giveRod(toGive, amount, uses);
        msg(sender, getFeature().getGaveRodMessage(), "AMOUNT", amount, "PLAYER", toGive.getName());
        msg(toGive, getFeature().getGivenRodMessage(), "AMOUNT", amount);
    }
}
