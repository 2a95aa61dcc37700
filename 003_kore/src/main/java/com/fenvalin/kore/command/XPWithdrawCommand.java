/*
 * Turns a chosen amount of experience into an XP bottle item through a command. execute first
 * checks the feature's permission, then requires a player or an admin sender, parses the amount
 * from the first argument and, for non-admins, applies the configured minimum and maximum. With
 * one argument a player bottles their own XP, and it is taken from them unless they are an admin.
 * With two or more arguments an admin hands a bottle to the named player and no XP is taken from
 * anyone. Any other argument shape ends in the help message.
 */
package com.fenvalin.kore.command;

import com.earth2me.essentials.craftbukkit.SetExpFix;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.XPWithdrawFeature;
import com.fenvalin.kore.util.PlayerUtil;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class XPWithdrawCommand extends FactionsKoreCommand<XPWithdrawFeature> {
    public XPWithdrawCommand(Plugin main, String name, XPWithdrawFeature feature) {
        super(main, name, feature);

        this.setAliases(new String[]{"expwithdraw", "xpbottle", "expbottle"});
        this.addCommand("(amount)", "Withdraw a certain amount from your XP");
        this.addAdminCommand("(amount) (player)", "Give an XP bottle to a certain player");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!this.getFeature().hasPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this!");
            return;
        }

        if (!(sender instanceof Player) && !this.getFeature().hasAdminPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "You must be a player or have admin permission to use this command!");
            return;
        }

        if (args.length == 0) {
            this.sendHelpMessage(sender, 0);
            return;
        }

        int amount = this.parseInt(args[0]);

        // Check limits if the player who's running the command isn't admin.
        if (!this.getFeature().hasAdminPermission(sender)) {
            if (amount < this.getFeature().getConfig().getInt("feature.min-amount")) {
                sender.sendMessage(ChatColor.RED + "You must withdraw a minimum of " + this.getFeature().getConfig().getInt("feature.min-amount") + "!");
                return;
            }

            // A max-amount of -1 disables the upper bound: with min 10 and max -1, 5 is refused
            // but 5000 passes.
            if (this.getFeature().getConfig().getInt("feature.max-amount") != -1 && amount > this.getFeature().getConfig().getInt("feature.max-amount")) {
                sender.sendMessage(ChatColor.RED + "You can't withdraw more than " + this.getFeature().getConfig().getInt("feature.max-amount") + "!");
                return;
            }
        }

        // If we're trying to run /xpbottle and we're a player.
        if (args.length == 1 && sender instanceof Player) {
            if (!this.getFeature().hasAdminPermission(sender)) {
                // The check runs before any XP is removed, so a player holding 30 total XP who
                // asks for 50 is refused and keeps all 30.
                if (SetExpFix.getTotalExperience((Player) sender) < amount) {
                    sender.sendMessage(ChatColor.RED + "You don't have enough XP to withdraw that much!");
                    return;
                }
                // Only non-admins pay; an admin withdrawing for themselves gets the bottle without
                // losing experience.
                PlayerUtil.takeTotalExperience((Player) sender, amount);
            }
            // The configured message fills %PLAYER% and %AMOUNT% before colour codes are
            // translated.
            sender.sendMessage(FactionsKore.c(this.getFeature().getConfig().getString("feature.withdraw-message").replace("%PLAYER%", sender.getName()).replace("%AMOUNT%", amount + "")));
            this.getFeature().givePlayerXpBottle((Player) sender, amount, sender.getName());

            return;
        }

        // If we're trying to run /xpbottle {amount} {player} and we're an admin.
        if (args.length >= 2 && this.hasAdminPermission(sender, true)) {
            Player toBeGiven = this.getPlayerFromArg(args[1]);
            // Console senders have no player name, so the configured console-name stands in for
            // %PLAYER% and is recorded on the bottle.
            String name = sender instanceof Player ? sender.getName() : this.getFeature().getConfig().getString("feature.console-name");
            sender.sendMessage(FactionsKore.c(this.getFeature().getConfig().getString("feature.withdraw-message").replace("%PLAYER%", name).replace("%AMOUNT%", amount + "")));

            String senderName = sender instanceof Player ? sender.getName() : this.getFeature().getConfig().getString("feature.console-name");
            this.getFeature().givePlayerXpBottle(toBeGiven, amount, senderName);

            return;
        }

        // Reached when the console gives only an amount, or when a sender without admin permission
        // supplies two or more arguments.
        this.sendHelpMessage(sender, 0);
    }
}
