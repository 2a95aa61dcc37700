/*
 * Turns money into a money note. Ordinary players withdraw an amount within configured bounds and
 * are charged through the economy. Admins can take notes without being charged, or give a note to
 * another player. The checks run in order: permission, then player or admin, then arguments, then
 * amount limits. These checks decide whether the self-withdraw or gift branch runs.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.WithdrawFeature;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class WithdrawCommand extends FactionsKoreCommand<WithdrawFeature> {
	public WithdrawCommand(Plugin main, String name, WithdrawFeature feature) {
		super(main, name, feature);

		addCommand("(amount)", "Withdraw a certain amount from your money");
		addAdminCommand("(amount) (player)", "Give a player a money note to a certain player");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		/* Do error checking */
		if (!getFeature().hasPermission(sender)) {
			sender.sendMessage(ChatColor.RED + "You don't have permission to use this!");
			return;
		}

		// The console may continue only with admin permission. Even then, it needs two arguments,
		// because the single-argument branch requires a Player.
		if (!(sender instanceof Player) && !getFeature().hasAdminPermission(sender)) {
			sender.sendMessage(ChatColor.RED + "You must be a player or have admin permission to use this command!");
			return;
		}

		if (args.length == 0) {
			sendHelpMessage(sender, 0);
			return;
		}
		/* End error checking */

		int amount = parseInt(args[0]);
		/* Permission based amount error checking */
		if (!getFeature().hasAdminPermission(sender)) {
			// Admins skip both limits. For example, with a minimum of 100, a non-admin asking for
			// 50 is refused.
			if (amount < getFeature().getConfig().getInt("feature.min-amount")) {
				sender.sendMessage(ChatColor.RED + "You must withdraw a minimum of " + getFeature().getConfig().getInt("feature.min-amount") + "!");
				return;
			} else if (getFeature().getConfig().getInt("feature.max-amount") != -1
					&& amount > getFeature().getConfig().getInt("feature.max-amount")) {
				sender.sendMessage(ChatColor.RED + "You can't withdraw more than " + getFeature().getConfig().getInt("feature.max-amount") + "!");
				return;
			}
		}

		//Withdraw for players
		if (args.length == 1 && sender instanceof Player) {
			// Admins are not charged, so their note is created without any money leaving their
			// balance.
			if (!getFeature().hasAdminPermission(sender)) {
				if (!FactionsKore.getEconomy().has((Player) sender, amount)) {
					sender.sendMessage(ChatColor.RED + "You don't have enough money to withdraw that much!");
					return;
				} else
					FactionsKore.getEconomy().withdrawPlayer((Player) sender, amount);
			}

			sender.sendMessage(FactionsKore.c(getFeature().getConfig().getString("feature.withdraw-message").replace("%PLAYER%", sender.getName()).replace("%AMOUNT%", amount + "")));
			getFeature().givePlayerMoneyNote((Player) sender, amount, sender.getName());
			//Admin money note gift
		} else if (args.length >= 2 && hasAdminPermission(sender, true)) {
			Player toBeGiven = getPlayerFromArg(args[1]);

			// The console has no player name, so the configured console name is stamped on the
			// note and placed in the message.
			String name = (sender instanceof Player ? sender.getName() : getFeature().getConfig().getString("feature.console-name"));
			sender.sendMessage(FactionsKore.c(getFeature().getConfig().getString("feature.withdraw-message").replace("%PLAYER%", name).replace("%AMOUNT%", amount + "")));
			getFeature().givePlayerMoneyNote(toBeGiven, amount, name);
		} else {
			sendHelpMessage(sender, 0);
		}
	}
}
