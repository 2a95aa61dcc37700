/*
 * Runs the raiding outpost command. With no arguments, a player gets the GUI if it is enabled and
 * the console gets help. An admin can set the owner, reset the outpost world, or reset ownership.
 * "claim" and "info" are open to any player and are also reached by an admin whose subcommand
 * matches no admin branch. All outpost state, such as owner, relations and world, is read and
 * changed through the feature's outpost object.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.RaidingOutpostFeature;
import com.fenvalin.kore.object.TranslatedRole;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RaidingOutpostCommand extends FactionsKoreCommand<RaidingOutpostFeature> {

	public RaidingOutpostCommand(Plugin main, String name, RaidingOutpostFeature feature) {
		super(main, name, feature);

		setAliases(new String[]{"routpost", "raidingoutpost", "raidoutpost"});
		addAdminCommand("reset", "Resets the raiding outpost's world");
		addAdminCommand("resetownership", "Resets the raiding outpost's ownership");
		addAdminCommand("info", "Opens an info GUI for the raiding outpost");
		addAdminCommand("claim", "Claims all available rewards");
		addAdminCommand("setowner (faction)", "Sets the owner of the raiding outpost");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if (args.length <= 0) {
			if (isPlayer(sender)) {
				if (!getFeature().isGuiEnabled()) {
					sender.sendMessage(FactionsKore.c("&cThe GUI is disabled!"));
					return;
				}

				getFeature().openInventory((Player) sender);
				return;
			}

			sendHelpMessage(sender, 0);
			return;
		}

		if (hasAdminPermission(sender)) {
			// setowner needs exactly two arguments. With any other count it falls through to the
			// shared branches below and ends at the help page.
			if (args.length == 2 && args[0].equalsIgnoreCase("setowner")) {
				String id = getFactionId(args[1]);
				// Relations are reset while the old owner is still recorded. The new owner is then
				// saved, and only after that are relations set up again for it.
				getFeature().getOutpost().resetRelations();
				getFeature().getOutpost().setOwner(id);
				getFeature().getOutpost().invokeSave();
				getFeature().getOutpost().setRelations();

				sender.sendMessage(FactionsKore.c("&aSet the owner to &e" + args[1] + "&a!"));
				return;
			}else if (args[0].equalsIgnoreCase("reset")) {
				// A reset that is already running blocks a second one.
				if (getFeature().getOutpost().isResetting()) {
					sender.sendMessage(FactionsKore.c("&cThe raiding outpost is already resetting!"));
					return;
				}

				sender.sendMessage(FactionsKore.c("&eResetting world..."));
				// Claims are reset and players expelled before the world is cleared, and the
				// success message runs as the callback passed to clearWorld.
				getFeature().getOutpost().resetClaims();
				getFeature().getOutpost().expelPlayers(true);
				getFeature().getOutpost().clearWorld(() -> sender.sendMessage(FactionsKore.c("&eSuccessfully reset world!")));
				return;
			}else if (args[0].equalsIgnoreCase("resetownership")) {
				getFeature().getOutpost().resetOwnership();
				sender.sendMessage(FactionsKore.c("&cSuccessfully reset ownership!"));
				return;
			}
		}

		if (args[0].equalsIgnoreCase("claim")) {
			if (!isPlayer(sender, true)) {
				return;
			}

			Player player = (Player) sender;
			if (!FactionsKore.getIntegration().hasFaction(player)) {
				player.sendMessage(FactionsKore.c("&cYou don't have a faction!"));
				return;
			}

			String id = FactionsKore.getIntegration().getPlayerFactionId(player);
			// The outpost owner is the argument of equals, so an outpost with no owner fails this
			// check instead of throwing.
			if (!id.equals(getFeature().getOutpost().getOwner())) {
				player.sendMessage(FactionsKore.c("&cYou don't own the raiding outpost!"));
				return;
			}

			// Only a player whose role value equals TranslatedRole.ADMIN may claim, so other
			// members of the owning faction are refused.
			if (FactionsKore.getIntegration().getRole(player).getValue() != TranslatedRole.ADMIN.getValue()) {
				player.sendMessage(FactionsKore.c("&cYou must be the owner of the faction to claim the rewards!"));
				return;
			}

			// Rewards are given by the feature's executeCommands for this player.
			getFeature().executeCommands(player);
		}else if (args[0].equalsIgnoreCase("info")) {
			if (!isPlayer(sender, true)) {
				return;
			}

			// Unlike the no-argument path, info opens the GUI without checking isGuiEnabled.
			getFeature().openInventory((Player) sender);
		}else{
			sendHelpMessage(sender, 0);
		}
	}
}
