/*
 * Toggles printer mode. Without the feature's admin permission, a player can only toggle their own
 * printer, and is blocked during SOTW when the config's disable-if-sotw flag is set. Admins toggle
 * themselves with no arguments, or name an online player and optionally force it on or off.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.PrinterFeature;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PrinterCommand extends FactionsKoreCommand<PrinterFeature> {
	public PrinterCommand(Plugin main, String name, PrinterFeature module) {
		super(main, name, module);
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if(!hasPermission(sender, true))
			return;

		// Admin status is checked on the feature rather than the command, and admins skip the SOTW
		// check entirely.
		if(!getFeature().hasAdminPermission(sender)){
			if(sender instanceof Player){
				if(FactionsKore.getIntegration().isSOTW() && getFeature().getConfig().getBoolean("feature.disable-if-sotw")) {
					sender.sendMessage(ChatColor.RED + "You can't use printer while it is SOTW!");
					return;
				}

				getFeature().togglePrinter((Player) sender);
			}else sender.sendMessage(ChatColor.RED + "Only players may use this command!");
			return;
		}
		if(args.length == 0){
			if(sender instanceof Player)
				getFeature().togglePrinter((Player) sender);
			else sender.sendMessage(ChatColor.RED + "Only players may use this command!");
			return;
		}
		Player toBeToggled = getPlayerFromArg(args[0]);
		// A null lookup ends the command here without any further message from this method.
		if(toBeToggled == null)
			return;

		if(args.length >= 2) {
			// A second argument other than enable, on, disable or off matches no case, so nothing
			// changes and no message is sent.
			switch (args[1].toLowerCase()) {
				case "enable":
				case "on" : {
					// Enabling happens only if canUsePrinter allows the target, but the
					// confirmation below is sent regardless.
					if(getFeature().canUsePrinter(toBeToggled))
						getFeature().printerEnable(toBeToggled);

					sender.sendMessage(FactionsKore.c("&eSuccessfully toggled &6" + toBeToggled.getName() + "&e's printer &aON&e!"));
					break;
				}
				case "disable":
				case "off" : {
					getFeature().printerDisable(toBeToggled);
					sender.sendMessage(FactionsKore.c("&eSuccessfully toggled &6" + toBeToggled.getName() + "&e's printer &cOFF&e!"));
					break;
				}
			}
			return;
		}
		// The boolean returned by togglePrinter is reported as the new state: true is shown as ON,
		// false as OFF.
		if(getFeature().togglePrinter(toBeToggled)) {
			sender.sendMessage(FactionsKore.c("&eSuccessfully toggled &6" + toBeToggled.getName() + "&e's printer &aON&e!"));
		}else{
			sender.sendMessage(FactionsKore.c("&eSuccessfully toggled &6" + toBeToggled.getName() + "&e's printer &cOFF&e!"));
		}
	}
}
