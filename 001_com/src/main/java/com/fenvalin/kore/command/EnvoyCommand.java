/*
 * Routes envoy subcommands by argument count and first word. Senders without admin permission only
 * ever get the time until the next meteor shower. For admins, "giveflare" is matched first because
 * it takes three to five arguments. One-argument commands ("now", "when") and two-argument
 * commands ("listitems", "edit") are then matched, and any other call with three or more arguments
 * is handled as "additem" or "removeitem". Every branch returns, so at most one action runs per
 * call.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.envoys.CrateInfo;
import com.fenvalin.kore.feature.EnvoyFeature;
import com.fenvalin.kore.util.PlayerUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Command for managing envoy crates and meteor showers.
 */
public class EnvoyCommand extends FactionsKoreCommand<EnvoyFeature> {
	
	public EnvoyCommand(Plugin main, String name, EnvoyFeature feature) {
		super(main, name, feature);

		addAdminCommand("additem (crate) (chance)", "Adds the item in your hand as a reward to the crate");
		addAdminCommand("removeitem (crate) (index)", "Remove a item from a crate");
		addAdminCommand("listitems (crate)", "Lists all items in a crate");
		addAdminCommand("edit (crate)", "Enter editor mode for a certain crate");
		addAdminCommand("now", "Starts a meteor shower now");
		addAdminCommand("giveflare (crate) (player) [amount=1] [toSpawn=3]", "Give a player a number of flares to spawn a number of meteors");
		addCommand("when", "Gives the time until the next meteor shower");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		// Non-admins fall back to the "when" reply whatever arguments they give, which is why
		// "when" is registered as a normal command.
		if (!hasAdminPermission(sender, false)) {
			getFeature().sendWhen(sender);
			return;
		}

		// This is checked before the length switch below, which would otherwise send any
		// three-argument call to the player-only additem/removeitem branch. With exactly two
		// arguments, "giveflare" reaches the length-2 switch and gets help page 2.
		if (args.length >= 3 && args[0].equalsIgnoreCase("giveflare")) {
			CrateInfo crateInfo = getFeature().getCrateInfo(args[1]);

			if (crateInfo == null) {
				sender.sendMessage(FactionsKore.c("&cThat crate type doesn't exist!"));
				return;
			}

			if (crateInfo.getItemBuilder() == null) {
				sender.sendMessage(FactionsKore.c("&cThat crate doesn't have a flare set up!"));
				return;
			}

			Player player = getPlayerFromArg(args[2]);
			// The optional arguments default when absent: "giveflare x Steve" gives 1 flare that
			// spawns 3 meteors, and "giveflare x Steve 4" gives 4 flares that spawn 3.
			int amount = args.length > 3 ? parseInt(args[3]) : 1;
			int toSpawn = args.length > 4 ? parseInt(args[4]) : 3;
			PlayerUtil.givePlayerItemSafe(player, getFeature().getFlare(crateInfo, amount, toSpawn));
			sender.sendMessage(FactionsKore.c("&aSuccessfully given &e" + player.getName() + " " + amount + " &ameteor flares!"));
			msg(player, getFeature().getGivenFlaresMessage(), "AMOUNT", amount);
			return;
		}

		if (args.length < 3) {
			if (args.length == 1) {
				switch (args[0].toLowerCase()) {
					case "now": {
						getFeature().meteorShowerNow(sender);
						return;
					}
					case "when": {
						getFeature().sendWhen(sender);
						return;
					}
					default: {
						sendHelpMessage(sender, 1);
						return;
					}
				}
			} else if (args.length == 2) {
				switch (args[0].toLowerCase()) {
					case "listitems": {
						// "listitems" and "edit" act on the sender as a Player, so a console
						// sender gets the "when" reply instead.
						if (!isPlayer(sender)) {
							getFeature().sendWhen(sender);
							return;
						}
						getFeature().getItems(args[1], (Player) sender);
						return;
					}
					case "edit": {
						if (!isPlayer(sender)) {
							getFeature().sendWhen(sender);
							return;
						}
						getFeature().toggleEditor((Player) sender, args[1]);
						return;
					}
					default: {
						sendHelpMessage(sender, 2);
						return;
					}
				}
			} else {
				// Reached only when no arguments are given.
				sendHelpMessage(sender, 0);
				return;
			}
		}

		// Everything below casts the sender to Player, so non-player admins are diverted here.
		if (!isPlayer(sender)) {
			getFeature().sendWhen(sender);
			return;
		}

		switch (args[0].toLowerCase()) {
			case "additem": {
				double chance = parseDouble(args[2]);
				getFeature().attemptAddItem(args[1], chance, (Player) sender);
				return;
			}
			case "removeitem": {
				int index = parseInt(args[2]);
				getFeature().attemptRemoveItem(args[1], index, (Player) sender);
				return;
			}
			default: {
				sendHelpMessage(sender, 0);
				return;
			}
		}
	}	
}
