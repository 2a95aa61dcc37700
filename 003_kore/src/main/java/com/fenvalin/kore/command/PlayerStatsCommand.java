/*
 * Shows player statistics. With no argument it opens the caller's own stats inventory. With one
 * argument it opens another player's stats, if that player has joined before. "top" plus a stat
 * type prints the feature's ranked lines as chat messages. The command is marked async in its
 * constructor.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.PlayerStatsFeature;
import com.fenvalin.kore.object.StatType;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PlayerStatsCommand extends FactionsKoreCommand<PlayerStatsFeature> {
	public PlayerStatsCommand(Plugin main, String name, PlayerStatsFeature module) {
		super(main, name, module);

		addCommand("(player)", "Show stats of a certain player");
		addCommand("top (cane/kills/time)", "Shows the top in statistics");

		setAsync();
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if(!hasPermission(sender, true))
			return;

		if(!isPlayer(sender, true))
			return;

		PlayerStatsFeature feature = getFeature();
		Player player = (Player) sender;
		if(args.length == 0){
			player.sendMessage(FactionsKore.c("&aShowing stats of &e" + player.getName() + "&a..."));
			feature.openInventory(player, player);

			return;
		}

		if(args.length == 1){
			OfflinePlayer toBeGiven = getOfflinePlayerFromArg(args[0]);
			// Names that never joined the server are refused before any inventory is opened.
			if(!toBeGiven.hasPlayedBefore()){
				sender.sendMessage(ChatColor.RED + args[0] + " has never logged on before!");
				return;
			}

			player.sendMessage(FactionsKore.c("&aShowing stats of &e" + toBeGiven.getName() + "&a..."));
			feature.openInventory(player, toBeGiven);

			return;
		}

		// With two or more arguments, only "top" is handled, and the match is case-sensitive. So
		// "TOP kills" falls through to the help message, while extra words after the stat type are
		// ignored.
		if(args[0].equals("top")){
			StatType statType;
			try {
				// The stat name is upper-cased to match enum constant naming, so "kills" looks up
				// KILLS. An unknown name makes valueOf throw IllegalArgumentException, which is
				// caught to list the valid choices.
				statType = StatType.valueOf(args[1].toUpperCase());
			} catch (IllegalArgumentException e){
				player.sendMessage(FactionsKore.c("&cPlease enter a valid stat type! cane/kills/time"));
				return;
			}

			List<String> putTogether = getFeature().getTopInStat(statType);
			for(String str : putTogether)
				sender.sendMessage(FactionsKore.c(str));

			return;
		}

		sendHelpMessage(sender, 0);
	}
}
