/*
 * Handles the admin-only "give" subcommand, which hands a named player throwable ceggs through the
 * feature and then messages both the sender and the recipient. With fewer than two arguments it
 * shows help. Any first argument other than "give" does nothing.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.ThrowableCeggFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ThrowableCeggCommand extends FactionsKoreCommand<ThrowableCeggFeature> {
	public ThrowableCeggCommand(Plugin main, String name, ThrowableCeggFeature feature) {
		super(main, name, feature);

		addAdminCommand("give (player) [amount=1]", "Give a player a throwable cegg");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		//If the sender doesn't have permission to access this command, return.
		if (!hasAdminPermission(sender, true))
			return;

		//Show help message.
		if (args.length < 2) {
			sendHelpMessage(sender, 0);
			return;
		}

		//Get 'give' arg
		if (args[0].equalsIgnoreCase("give")) {
			Player toGive = getPlayerFromArg(args[1]);
			// With only the player name given, the amount defaults to one. Otherwise the third
			// argument sets how many are given.
			if (args.length == 2) {
				getFeature().givePlayerTCegg(toGive, 1);
				sender.sendMessage(FactionsKore.c("&aSuccessfully gave &e" + args[1] + " 1 &athrowable cegg!"));
				toGive.sendMessage(FactionsKore.c("&aYou have been given &e1 &athrowable ceggs!"));
			} else {
				// Any fourth or later arguments are ignored. For example, "give Steve 5 extra"
				// gives 5.
				int amount = parseInt(args[2]);
				getFeature().givePlayerTCegg(toGive, amount);
				sender.sendMessage(FactionsKore.c("&aSuccessfully gave &e" + args[1] + " " + amount + " &athrowable ceggs!"));
				toGive.sendMessage(FactionsKore.c("&aYou have been given &e" + amount + " &athrowable ceggs!"));
			}
		}
	}
}
