/*
 * Implements the admin command "give (player) (tool) [amount] [uses]". It looks up a named tool
 * from the feature and builds one item from it. That same item is then given to the player once
 * per requested amount. Both the sender and the recipient are told the result.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.TrenchToolFeature;
import com.fenvalin.kore.object.Tool;
import com.fenvalin.kore.util.PlayerUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class TrenchToolCommand extends FactionsKoreCommand<TrenchToolFeature> {
	public TrenchToolCommand(Plugin main, String name, TrenchToolFeature feature) {
		super(main, name, feature);

		addAdminCommand("give (player) (tool) [amount=1] [uses=infinite]", "Give a player a tool");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		//If the sender doesn't have permission to access this command, return.
		if (!hasAdminPermission(sender, true))
			return;

		//Show help message.
		if (args.length < 3) {
			sendHelpMessage(sender, 0);
			return;
		}

		//Get 'give' arg
		if (!args[0].equalsIgnoreCase("give")) {
			sendHelpMessage(sender, 0);
			return;
		}

		TrenchToolFeature trenchToolFeature = getFeature();
		// Tool names are lowercased before lookup, so "Pick" and "pick" find the same tool.
		Tool tool = trenchToolFeature.getTool(args[2].toLowerCase());
		if (tool == null) {
			sender.sendMessage(FactionsKore.c("&cThat tool doesn't exist!"));
			return;
		}

		Player toGive = getPlayerFromArg(args[1]);
		if (toGive == null)
			return;
		// For example, "give Steve pick 3" gives amount 3. The uses value is -1 because there is
		// no fifth argument, and -1 matches the help text's "infinite".
		int amount = args.length > 3 ? parseInt(args[3]) : 1;
		int uses = args.length > 4 ? parseInt(args[4], -1) : -1;

		// One item is built and the same stack is given each time, so every copy has the same uses
		// value.
		ItemStack itemStack = tool.getNewItem(uses);
		for (int z = 1; z <= amount; z++)
			PlayerUtil.givePlayerItemSafe(toGive, itemStack);
		sender.sendMessage(FactionsKore.c("&aSuccessfully gave &e" + toGive.getName() + " " + amount + " " + tool.getName() + " &atools."));
		toGive.sendMessage(FactionsKore.c("&aYou received &e" + amount + " " + tool.getName() + " &atools."));
	}
}
