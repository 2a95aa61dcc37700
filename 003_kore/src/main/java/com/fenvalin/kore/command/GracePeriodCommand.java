/*
 * Lets any permitted sender see the remaining grace period time and lets admins switch the
 * feature's grace-period flag on or off. Enable and disable read the current flag first, so a
 * request for the state that is already set only sends an error and leaves the flag unchanged.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.GracePeriodFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class GracePeriodCommand extends FactionsKoreCommand<GracePeriodFeature> {
    public GracePeriodCommand(Plugin main, String name, GracePeriodFeature feature) {
        super(main, name, feature);
        addCommand("time", "Shows the remaining time of the grace period");
        addAdminCommand("enable/disable", "Disables or enables the grace period");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        GracePeriodFeature gracePeriodFeature = getFeature();

        if (!hasPermission(sender, true)) return;
        // With no arguments the sender gets help page 0.
        if (args.length == 0) sendHelpMessage(sender, 0);
        else if (args[0].equalsIgnoreCase("time")) {
            sender.sendMessage(FactionsKore.c(gracePeriodFeature.getGraceTimeFormat()));
        } else if (hasAdminPermission(sender)) {
            if (hasAdminPermission(sender, true)) {
                if (args[0].equalsIgnoreCase("enable")) {
                    // Enabling while already enabled is refused with a hint to use disable.
                    if (gracePeriodFeature.isGracePeriod()) {
                        sender.sendMessage(FactionsKore.c("&cThe grace period is already enabled! Try /grace disable instead."));
                    } else {
                        sender.sendMessage(FactionsKore.c("&aSuccessfully enabled the grace-period!"));
                        gracePeriodFeature.setGracePeriod(true);
                    }
                } else if (args[0].equalsIgnoreCase("disable")) {
                    // Disabling while already disabled is refused with a hint to use enable.
                    if (!gracePeriodFeature.isGracePeriod()) {
                        sender.sendMessage(FactionsKore.c("&cThe grace period is already disabled! Try /grace enable instead."));
                    } else {
                        sender.sendMessage(FactionsKore.c("&aSuccessfully disabled the grace-period!"));
                        gracePeriodFeature.setGracePeriod(false);
                    }
                } else sendHelpMessage(sender, 1);
            }
        } else {
            sendHelpMessage(sender, 1);
        }
    }

}
