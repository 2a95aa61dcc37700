/*
 * Lets players turn their own experience into an XP bottle and lets admins hand bottles to any
 * player. execute runs the permission gates first, then applies the configured minimum and maximum
 * limits to non-admins, then picks a branch by argument count. One argument withdraws for the
 * sending player, deducting their XP unless they are an admin. Two or more arguments give a bottle
 * to a named player without touching anyone's XP.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.XPWithdrawFeature;
import com.fenvalin.kore.util.SetExpFix;
import com.fenvalin.kore.util.StringUtil;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class XPWithdrawCommand extends FactionsKoreCommand<XPWithdrawFeature> {

    public XPWithdrawCommand(Plugin main, String name, XPWithdrawFeature feature) {
        super(main, name, feature);

        setAliases("expwithdraw", "xpbottle", "expbottle");

        addCommand("(amount)", "Withdraw a certain amount from your XP");
        addAdminCommand("(amount) (player)", "Give an XP bottle to a certain player");
    }

    @Override
    public void execute(CommandSender sender, String[] strings) throws ImproperArgumentException {
        if (!getFeature().hasPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this!");
            return;
        }

        // Console and other non-player senders get past here only with admin permission, since the
        // give form is the only one they can complete.
        if (!(sender instanceof Player) && !getFeature().hasAdminPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "You must be a player or have admin permission to use this command!");
            return;
        }

        if (strings.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        int amount = parseInt(strings[0]);

        // Admins skip both limits, and a max-amount of -1 disables the upper cap; with min 100 and
        // max 5000, requests of 50 and of 6000 are both refused.
        if (!getFeature().hasAdminPermission(sender)) {
            if (amount < getFeature().getConfig().getInt("feature.min-amount")) {
                sender.sendMessage(ChatColor.RED + "You must withdraw a minimum of " +
                        StringUtil.parseCommas(getFeature().getConfig().getInt("feature.min-amount") + "") + "!");
                return;
            }

            if (getFeature().getConfig().getInt("feature.max-amount") != -1) {
                if (amount > getFeature().getConfig().getInt("feature.max-amount")) {
                    sender.sendMessage(ChatColor.RED + "You can't withdraw more than " +
                            StringUtil.parseCommas(getFeature().getConfig().getInt("feature.max-amount") + "") + "!");
                    return;
                }
            }
        }

        // A console sender with only one argument fails this test, and without a second argument
        // it ends at the help message.
        if (strings.length == 1 && sender instanceof Player) {
            if (!getFeature().hasAdminPermission(sender)) {
                if (SetExpFix.getTotalExperience((Player) sender) < amount) {
                    sender.sendMessage(ChatColor.RED + "You don't have enough XP to withdraw that much!");
                    return;
                }
                // XP is removed only after the balance check and before the bottle is given, so a
                // player with 300 XP withdrawing 200 keeps 100.
                SetExpFix.setTotalExperience(((Player)sender), SetExpFix.getTotalExperience((Player) sender) - amount);
            } else {
                msg(sender, getFeature().getNotTakenBecauseAdminMessage());
            }

            msg(sender, getFeature().getConfig().getString("feature.withdraw-message"),
                    "PLAYER", sender.getName(),
                    "AMOUNT", StringUtil.parseCommas(amount));

            getFeature().givePlayerXpBottle((Player) sender, amount, sender.getName());
        } else if (strings.length >= 2 && hasAdminPermission(sender, true)) {
            Player toBeGiven = getPlayerFromArg(strings[1]);

            String name;

            // Console senders appear under the configured console name, both in the message and as
            // the name passed with the bottle.
            if(sender instanceof Player)
                name = sender.getName();
            else name = getFeature().getConfig().getString("feature.console-name");


            msg(sender, getFeature().getConfig().getString("feature.withdraw-message"),
                    "PLAYER", name, "AMOUNT", StringUtil.parseCommas(amount));
            getFeature().givePlayerXpBottle(toBeGiven, amount, sender instanceof Player ? sender.getName() :
                    getFeature().getConfig().getString("feature.console-name"));
        } else {
            sendHelpMessage(sender, 0);
        }
    }
}
