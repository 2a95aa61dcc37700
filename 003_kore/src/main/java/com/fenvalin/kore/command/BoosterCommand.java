/*
 * Handles /booster in three forms. list, open to senders with the command's permission, shows the
 * active boosters of the sender's faction, of a named faction or the global ones. give and clear
 * need the admin permission and hand out booster items or wipe a faction's active boosters.
 * Messages come from the feature, with placeholders passed as name and value pairs.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.BoosterFeature;
import com.fenvalin.kore.object.Booster;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.StringUtil;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Command to give booster items and to list or clear the active boosters of a faction.
 */
public class BoosterCommand extends FactionsKoreCommand<BoosterFeature> {
    public BoosterCommand(Plugin main, String name, BoosterFeature feature) {
        super(main, name, feature);

        addCommand("list [faction/global]", "List the active boosters of your faction, another faction or the global ones");
        addAdminCommand("give (player) (booster) [amount=1]", "Give a player booster items");
        addAdminCommand("clear (faction)", "Clear the active boosters of a faction");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasPermission(sender, true))
            return;

        if (args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        if (args[0].equalsIgnoreCase("list")) {
            Collection<Booster> boosters;
            String name;
            // The word global is tested before any faction lookup, so it always means the global
            // boosters, even if a faction has that tag.
            if (args.length > 1 && args[1].equalsIgnoreCase("global")) {
                boosters = getFeature().getGlobalBoosters().values();
                name = "Global";
            } else if (args.length > 1) {
                String id = getFactionId(args[1]);
                boosters = getFeature().getBoosterData(id);
                name = FactionsKore.getIntegration().getTagFromId(id);
            } else {
                // With no faction argument only a player can list, and only for the faction they
                // belong to.
                if (!isPlayer(sender, true))
                    return;
                if (!FactionsKore.getIntegration().hasFaction((Player) sender)) {
                    sender.sendMessage(FactionsKore.c("&cYou need a faction to list its boosters!"));
                    return;
                }
                String id = FactionsKore.getIntegration().getPlayerFactionId((Player) sender);
                boosters = getFeature().getBoosterData(id);
                name = FactionsKore.getIntegration().getTagFromId(id);
            }

            if (boosters.isEmpty()) {
                msg(sender, getFeature().noDataMessage);
                return;
            }

            msg(sender, getFeature().getBoosterListHeader(), "FACTION", name);
            // Each booster fills one line: its type's enum name capitalized, its multiplier and
            // its seconds left formatted as time.
            for (Booster booster : boosters)
                msg(sender, getFeature().getBoosterListFormat(),
                        "BOOSTER", CapitalUtil.capitalize(booster.getBoosterType().name()),
                        "BOOST", booster.getMultiplier(),
                        "TIME_LEFT", StringUtil.timeFormatted(booster.getSecondsLeft(), true));
            return;
        }

        // Every subcommand other than list needs the admin permission, checked only after list has
        // returned.
        if (!hasAdminPermission(sender, true))
            return;

        // give needs at least three arguments; with fewer it falls through to the help at the end.
        // The player and the amount are read before the booster name is checked.
        if (args[0].equalsIgnoreCase("give") && args.length >= 3) {
            Player player = getPlayerFromArg(args[1]);
            String booster = args[2];
            int amount = args.length > 3 ? parseInt(args[3]) : 1;

            // A booster exists only if the config has feature.boosters.(name); for example, give
            // (player) xp 3 needs feature.boosters.xp.
            if (!getFeature().getConfig().contains("feature.boosters." + booster)) {
                sender.sendMessage(FactionsKore.c("&cThere is no booster named " + booster + "!"));
                return;
            }

            getFeature().giveBooster(player, amount, booster);
            sender.sendMessage(FactionsKore.c("&aGave &e" + player.getName() + " " + amount + " " + booster + " &abooster(s)!"));
        } else if (args[0].equalsIgnoreCase("clear") && args.length == 2) {
            String id = getFactionId(args[1]);
            // Clearing a faction with no active boosters sends the no-data message instead of the
            // cleared one.
            if (getFeature().getBoosterData(id).isEmpty()) {
                msg(sender, getFeature().noDataMessage);
                return;
            }

            getFeature().removeFaction(id);
            msg(sender, getFeature().getClearedDataMessage(), "FACTION", FactionsKore.getIntegration().getTagFromId(id));
        } else {
            sendHelpMessage(sender, 0);
        }
    }
}
