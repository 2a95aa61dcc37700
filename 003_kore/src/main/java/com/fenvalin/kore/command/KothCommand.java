/*
 * Handles the koth command, dispatching on the number of arguments and then on the first word, and
 * sends all output as colour-coded chat lines through FactionsKore.c. Zero arguments show help;
 * one argument covers gui, schedule, own stats and the first page of the leaderboard; two
 * arguments cover admin start/stop, another player's stats and a chosen leaderboard page. Koth
 * lookup, scheduling, wins and paging all come from the KothFeature held by the base command. More
 * than two arguments produce no reply.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.KothFeature;
import com.fenvalin.kore.object.Koth;

import java.time.ZonedDateTime;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class KothCommand extends FactionsKoreCommand<KothFeature> {
    /**
     * Registers each usage pattern and its description with the base command; the entries added
     * through addAdminCommand are the admin ones.
     */
    public KothCommand(Plugin main, String name, KothFeature feature) {
        super(main, name, feature);

        addCommand("stats (player=you)", "Shows your koth stats");
        addAdminCommand("stop (koth)", "Stops a koth");
        addAdminCommand("start (koth)", "Starts a koth");
        addCommand("gui", "Displays the koth gui");
        addCommand("schedule", "Shows all koths and their schedules");
        addCommand("top [page=1]", "Displays who has the most koth wins.");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        // Everything below runs only after the base permission check passes.
        if (!hasPermission(sender,true))
            return;

        KothFeature kothFeature = getFeature();

        if (args.length == 0){
            sendHelpMessage(sender, 0);
        } else if (args.length == 1){
            // The player check runs first, so a console sender typing gui fails it, matches none
            // of the later words and ends at help page 1.
            if (isPlayer(sender,true) && args[0].equalsIgnoreCase("gui")){
                if(!getFeature().isGuiEnabled()){
                    sender.sendMessage(FactionsKore.c("&cThe GUI is disabled!"));
                    return;
                }
                ((Player) sender).openInventory(kothFeature.getKothGUI());
            } else if (args[0].equalsIgnoreCase("schedule")){
                sender.sendMessage(FactionsKore.c("&7&m-----&r &a&lKoth Schedule &7&m-----"));
                // The current time is shown in the feature's zone, with the minute padded to two
                // digits and the hour left as is; 9 hours 5 minutes prints "9:05", 14 hours 7
                // minutes prints "14:07".
                ZonedDateTime zonedDateTime = ZonedDateTime.now(kothFeature.getZoneId());

                String hour = String.valueOf(zonedDateTime.getHour());
                String minute = String.valueOf(zonedDateTime.getMinute());
                if (minute.length() == 1)
                    minute = "0" + minute;
                String time = hour + ":" + minute;

                sender.sendMessage(FactionsKore.c("&cTime Now: " + time));
                sender.sendMessage(FactionsKore.c("&cTimeZone: " + kothFeature.getZoneId().getId()));
                sender.sendMessage(" ");

                // done counts the koths already printed; with three koths a blank line follows the
                // first and second but not the third.
                int done = 0;

                List<Koth> toIterate = kothFeature.getKoths();
                int size = toIterate.size();

                for(Koth koth : kothFeature.getKoths()){
                    sender.sendMessage(FactionsKore.c("&a" + koth.getName()));

                    // Each koth's serialized schedule entries are listed under its name, indented
                    // with a dash.
                    for(String serialize : koth.getTimeSerialized()){
                        sender.sendMessage(FactionsKore.c("  &8- &a" + serialize));
                    }

                    // Separator between koths, not after the last one
                    if(size != done + 1){
                        sender.sendMessage(" ");
                    }
                    done++;
                }
            } else if (args[0].equalsIgnoreCase("stats") && isPlayer(sender)){

                // Own stats need a player sender; from the console this test fails and the input
                // falls through to help page 1.
                sender.sendMessage(FactionsKore.c("&aYou have won &e" + kothFeature.getWins(((Player) sender)) + " &akoths."));
            } else if (args[0].equalsIgnoreCase("top")){
                // Without a page number the header shows page 1 out of the feature's page count.
                sender.sendMessage(FactionsKore.c("&7&m-----&r &c&lKoth Top &7(&c" + 1 + "&8/&c" + kothFeature.getMaxPages() + "&7) &m-----"));
                for (String string : kothFeature.getKothTop(1)){
                    sender.sendMessage(string);
                }
            } else {
                sendHelpMessage(sender, 1);
            }
        } else if (args.length == 2){
            // A non-admin, or an admin using a word other than stop or start, falls through to the
            // stats and top checks below, and anything else there shows help page 2.
            if (hasAdminPermission(sender)){
                if (args[0].equalsIgnoreCase("stop")){
                    Koth koth = kothFeature.getKoth(args[1]);

                    if (koth == null){
                        sender.sendMessage(FactionsKore.c("&cThat koth doesn't exist!"));
                        return;
                    }

                    if (!koth.isActive()){
                        sender.sendMessage(FactionsKore.c("&cThat koth isn't active!"));
                        return;
                    }

                    // Stopping calls the koth itself, while starting below goes through the
                    // feature's startKoth.
                    koth.endEarly();
                    sender.sendMessage(FactionsKore.c("&aSuccessfully ended the &e" + args[1].toLowerCase() + " &akoth early."));
                    return;
                }
                if (args[0].equalsIgnoreCase("start")){
                    Koth koth = kothFeature.getKoth(args[1]);

                    if (koth == null){
                        sender.sendMessage(FactionsKore.c("&cThat koth doesn't exist!"));
                        return;
                    }

                    if (koth.isActive()){
                        sender.sendMessage(FactionsKore.c("&cThat koth is already active!"));
                        return;
                    }

                    kothFeature.startKoth(koth);
                    sender.sendMessage(FactionsKore.c("&aSuccessfully started the &e" + args[1].toLowerCase() + " &akoth."));
                    return;
                }
            }
            if (args[0].equalsIgnoreCase("stats")){
                Player player = getPlayerFromArg(args[1]);
                sender.sendMessage(FactionsKore.c("&e" + player.getName() + " &ahas &e" + kothFeature.getWins(player) + " &akoth wins."));
            } else if(args[0].equalsIgnoreCase("top")){
                // Valid pages run from 1 to max inclusive; with max 3, requests 0 and 4 are both
                // rejected with a message.
                int pageRequest = parseInt(args[1]);
                final int max = kothFeature.getMaxPages();

                if (pageRequest <= 0){
                    sender.sendMessage(FactionsKore.c("&cYou can't request a page less than 1!"));
                    return;
                }
                if (pageRequest > max){
                    sender.sendMessage(FactionsKore.c("&cThat page doesn't exist! Try <= " + max));
                    return;
                }

                sender.sendMessage(FactionsKore.c("&7&m-----&r &c&lKoth Top &7(&c" + pageRequest + "&8/&c" + max + "&7) &m-----"));
                for (String string : kothFeature.getKothTop(pageRequest)){
                    sender.sendMessage(string);
                }
            } else {
                sendHelpMessage(sender, 2);
            }
        }
    }
}
