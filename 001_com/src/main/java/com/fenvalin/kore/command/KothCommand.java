/*
 * Routes the koth subcommands by argument count. No arguments shows help, and one handles gui,
 * schedule, the sender's own stats and the first top page. Two handles admin start and stop, plus
 * stats for a named player and a chosen top page, and three or more handles the admin giveflare.
 * Koths, wins, pages, the time zone and message templates all come from the KothFeature passed to
 * the constructor. Admin branches that match no word fall through to the public subcommands or to
 * help.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.KothFeature;
import com.fenvalin.kore.object.Koth;
import com.fenvalin.kore.util.PlayerUtil;

import java.time.ZonedDateTime;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Class used to address the Koth command.
 */
public class KothCommand extends FactionsKoreCommand<KothFeature> {

    public KothCommand(Plugin main, String name, KothFeature feature) {
        super(main, name, feature);

        addCommand("stats (player=you)", "Shows your koth stats");
        addAdminCommand("stop (koth)", "Stops a koth");
        addAdminCommand("start (koth)", "Starts a koth");
        addAdminCommand("giveflare (player) (koth) [amount=1]", "Give a player a koth flare");
        addCommand("gui", "Displays the koth gui");
        addCommand("schedule", "Shows all koths and their schedules");
        addCommand("top [page=1]", "Displays who has the most koth wins.");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(!hasPermission(sender, true))
            return;

        KothFeature feature = getFeature();

        if(args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        if(args.length == 1) {
            // Because isPlayer is tested before the name, it runs for every one-word call; a
            // non-player sender moves on to the schedule, stats and top checks.
            if(isPlayer(sender, true) && args[0].equalsIgnoreCase("gui")) {
                if(!getFeature().isGuiEnabled()) {
                    sender.sendMessage(FactionsKore.c("&cThe GUI is disabled!"));
                    return;
                }

                ((Player) sender).openInventory(feature.getKothGUI());
                return;
            }else if (args[0].equalsIgnoreCase("schedule")) {
                //Displays the time, in a format ready for a message.
                ZonedDateTime zonedDateTime = ZonedDateTime.now(feature.getZoneId());
                // Minutes are padded to two digits but hours are not, so 9 hours and 5 minutes in
                // the feature's zone prints as 9:05.
                String hour = String.valueOf(zonedDateTime.getHour());
                String minute = String.valueOf(zonedDateTime.getMinute());
                if(minute.length() == 1)
                    minute = "0" + minute;

                String serialized = hour + ":" + minute;
                msg(sender, getFeature().getKothScheduleHeader(), "TIME_NOW", serialized, "TIME_ZONE", feature.getZoneId().getId());
                sender.sendMessage(" ");

                // done counts koths already printed, so a blank line separates entries but none
                // follows the last; with three koths, blanks go after the first and second only.
                int done = 0;
                List<Koth> toIterate = feature.getKoths();
                int size = toIterate.size();

                for(Koth koth : feature.getKoths()) {
                    sender.sendMessage(FactionsKore.c("&a" + koth.getName()));

                    for(String string : koth.getTimeSerialized())
                        sender.sendMessage(FactionsKore.c("  &8- &a" + string));

                    if(size - 1 != done)
                        sender.sendMessage(" ");
                    done++;
                }
                return;
            }else if(args[0].equalsIgnoreCase("stats") && isPlayer(sender)) {
                sender.sendMessage(FactionsKore.c("&aYou have won &e" + feature.getWins((Player) sender) + " &akoths."));
                return;
            }else if(args[0].equalsIgnoreCase("top")) {
                // Page 1 is shown directly, with getMaxPages used only as the PAGE_MAX value in
                // the header.
                msg(sender, getFeature().getKothTopHeader(), "PAGE", 1, "PAGE_MAX", feature.getMaxPages());
                for(String string : feature.getKothTop(1))
                    sender.sendMessage(string);
                return;
            }

            // Any unmatched single word, or gui from a non-player, ends here with help page 1.
            sendHelpMessage(sender, 1);
            return;
        }else if(args.length == 2) {
            // Without admin permission, or with a first word other than stop or start, the call
            // falls through to the public stats and top checks.
            if(hasAdminPermission(sender)) {
                if(args[0].equalsIgnoreCase("stop")) {
                    Koth toEnd = feature.getKoth(args[1]);
                    if(toEnd == null) {
                        sender.sendMessage(FactionsKore.c("&cThat koth doesn't exist!"));
                        return;
                    }

                    if(!toEnd.isActive()) {
                        sender.sendMessage(FactionsKore.c("&cThat koth isn't active!"));
                        return;
                    }

                    toEnd.endEarly();

                    sender.sendMessage(FactionsKore.c("&aSuccessfully ended the &e" + args[1] + " &akoth early."));
                    return;
                }else if(args[0].equalsIgnoreCase("start")) {
                    Koth toEnd = feature.getKoth(args[1]);
                    if(toEnd == null) {
                        sender.sendMessage(FactionsKore.c("&cThat koth doesn't exist!"));
                        return;
                    }

                    if(toEnd.isActive()) {
                        sender.sendMessage(FactionsKore.c("&cThat koth is already active!"));
                        return;
                    }

                    // Starting goes through the feature, while stopping calls endEarly on the koth
                    // itself.
                    feature.startKoth(toEnd);

                    sender.sendMessage(FactionsKore.c("&aSuccessfully started the &e" + args[1] + " &akoth."));
                    return;
                }
            }

            if(args[0].equalsIgnoreCase("stats")) {
                Player toGive = getPlayerFromArg(args[1]);

                msg(sender, getFeature().getKothStatsFormat(), "PLAYER", toGive.getName(), "WINS", feature.getWins(toGive));
                return;
            }else if(args[0].equalsIgnoreCase("top")) {
                // The page must lie in 1..getMaxPages; with a maximum of 3, requests of 0 or 4 are
                // refused and 2 is shown.
                int pageRequest = parseInt(args[1]);
                int max = feature.getMaxPages();

                if(pageRequest <= 0) {
                    sender.sendMessage(FactionsKore.c("&cYou can't request a page less than 1!"));
                    return;
                }

                if(pageRequest > max) {
                    sender.sendMessage(FactionsKore.c("&cThat page doesn't exist! Try <= " + max));
                    return;
                }

                msg(sender, getFeature().getKothTopHeader(), "PAGE", pageRequest, "PAGE_MAX", max);
                for(String string : feature.getKothTop(pageRequest))
                    sender.sendMessage(string);

                return;
            }

            sendHelpMessage(sender, 2);
            return;
        }else if(args.length >= 3) {
            // Words past the fourth are ignored; only args[3] can set the amount.
            if(hasAdminPermission(sender)) {
                if (args[0].equalsIgnoreCase("giveflare")) {
                    Player receiver = getPlayerFromArg(args[1]);
                    String kothID = args[2];
                    // The amount is 1 when no fourth word is given; otherwise args[3] goes through
                    // the inherited parseInt with 1 as its second argument.
                    int amount = args.length > 3 ? parseInt(args[3], 1) : 1;

                    if(getFeature().getKoth(kothID) == null) {
                        sender.sendMessage(FactionsKore.c("&cThat koth doesn't exist!"));
                        return;
                    }

                    Koth koth = getFeature().getKoth(kothID);
                    ItemStack itemStack = getFeature().getFormattedKothFlare(koth);
                    if (itemStack == null) {
                        msg(sender, "&cSomething went wrong. (The flare was null!)");
                        return;
                    }

                    // The amount is set on the flare stack before it is handed over, so 'giveflare
                    // <player> <koth> 5' gives an item whose amount is 5.
                    itemStack.setAmount(amount);

                    // Both messages are sent before the item is given.
                    msg(sender, getFeature().getGiveFlareMessage(), "PLAYER", receiver.getName(), "AMOUNT", amount, "KOTH", kothID);
                    msg(receiver, getFeature().getGivenFlareMessage(), "AMOUNT", amount, "KOTH", kothID);
                    PlayerUtil.givePlayerItemSafe(receiver, itemStack);
                    return;
                }
            }

            // Non-admins and unknown calls with three or more words get help page 0.
            sendHelpMessage(sender, 0);
        }

    }

}
