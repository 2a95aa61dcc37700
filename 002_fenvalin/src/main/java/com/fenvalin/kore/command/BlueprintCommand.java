/*
 * Runs an admin-only blueprint command with two subcommands: "list" prints each blueprint the
 * feature knows, or a none message if there are none, and "give" builds a blueprint item, sets its
 * stack size and hands it to a named player, messaging both sender and receiver. A missing or
 * unknown subcommand falls back to help page 0. Messages are filled by passing placeholder names
 * and values in pairs to msg.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.BlueprintFeature;
import com.fenvalin.kore.featureobjs.blueprint.Blueprint;
import com.fenvalin.kore.util.PlayerUtil;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class BlueprintCommand extends FactionsKoreCommand<BlueprintFeature> {

	/**
	 * Registers usage text for the two subcommands shown by the help message.
	 */
	public BlueprintCommand(Plugin main, String name, BlueprintFeature feature) {
		super(main, name, feature);

		addAdminCommand("list", "Lists all available blueprints on the server");
		addAdminCommand("give (player) (blueprint) [amount=1]", "Gives a player a blueprint");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		// The permission check comes before any argument handling, so non-admins get no further
		// output.
		if (!hasAdminPermission(sender, true))
			return;

		if (args.length < 1) {
			sendHelpMessage(sender, 0);
			return;
		}
		
		if (args[0].equalsIgnoreCase("list")) {
			Collection<Blueprint> all = getFeature().getAllBlueprints();
			if (all.isEmpty()) {
				msg(sender, getFeature().getListBlueprintsNoneMessage());
				return;
			}
			for (Blueprint blueprint : getFeature().getAllBlueprints())
				msg(sender, getFeature().getListBlueprintsFormat(), "SCHEMATIC_NAME", blueprint.getDisplayName(), "SCHEMATIC_ID", blueprint.getId());
		} else if (args[0].equalsIgnoreCase("give")) {
			// Player and blueprint id are required; "give Steve castle" gives one item.
			if (args.length < 3) {
				sendHelpMessage(sender, 0);
				return;
			}
			
			Player player = getPlayerFromArg(args[1]);
			Blueprint blueprint = getFeature().getBlueprint(args[2]);
			
			// An unknown blueprint id stops the command before any item is built.
			if (blueprint == null) {
				msg(sender, getFeature().getBlueprintDoesntExistMsg());
				return;
			}
			
			int amount = 1;
			if (args.length > 3) {
				amount = parseInt(args[3], 1);
			}

			ItemStack built = getFeature().buildBlueprintItem(blueprint);
			built.setAmount(amount);

			PlayerUtil.givePlayerItemSafe(player, built);

			msg(sender, getFeature().getGaveBlueprintMessage(), "PLAYER", player.getName(), "AMOUNT", amount, "SCHEMATIC",
					blueprint.getDisplayName());
			msg(player, getFeature().getGivenBlueprintMessage(), "SCHEMATIC", blueprint.getDisplayName(), "AMOUNT", amount);
		} else {
			sendHelpMessage(sender, 0);
		}
	}

}
