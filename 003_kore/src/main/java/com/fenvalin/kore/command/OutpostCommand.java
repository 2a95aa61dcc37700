/*
 * Handles the outpost command for players. With no arguments, or for anyone without admin
 * permission, it opens the feature's built outpost inventory if the GUI is enabled. Admins can
 * instead run "setcap (outpost) (amount)" to set an outpost's capture percent directly.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.OutpostFeature;
import com.fenvalin.kore.object.Outpost;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class OutpostCommand extends FactionsKoreCommand<OutpostFeature> {
	public OutpostCommand(Plugin main, String name, OutpostFeature module) {
		super(main, name, module);

		addAdminCommand("setcap (outpost) (amount)", "Sets an outpost's capture percent");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if(!hasPermission(sender, true))
			return;

		OutpostFeature feature = getFeature();
		if(!isPlayer(sender, true))
			return;

		// Non-admins always take this GUI path, whatever arguments they pass. The admin branch
		// below is therefore reached only with at least one argument and admin permission.
		if (args.length == 0 || !hasAdminPermission(sender)) {
			if (getFeature().isGuiEnabled()) {
				((Player) sender).openInventory(feature.getBuilder().getBuiltInventory());
			} else
				sender.sendMessage(FactionsKore.c("&cThe GUI is disabled!"));

			return;
		}

		if (args.length >= 3 && hasAdminPermission(sender)) {
			if(args.length == 3 && args[0].equalsIgnoreCase("setcap")) {
				String outpost = args[1];
				double percent = parseDouble(args[2], 0.0);
				// Only values above 100 are refused, so "100" is accepted and "100.5" is rejected.
				if(percent > 100){
					sender.sendMessage(FactionsKore.c("&cYou can't set a value higher than 100!"));
					return;
				}

				Outpost realOut = feature.getOutpost(outpost);
				if(realOut == null){
					sender.sendMessage(FactionsKore.c("&cThat outpost doesn't exist!"));
					return;
				}

				realOut.setCapPercent(percent);
				sender.sendMessage(FactionsKore.c("&aSuccessfully set &e" + outpost + "'s &acap to &e" + percent + "%&a!"));
			}else sendHelpMessage(sender, 0);
		} else {
			sendHelpMessage(sender, 0);
		}
	}
}
