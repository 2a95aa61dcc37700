/*
 * Admin-only command with two forms: a single faction argument lists that faction's banned
 * members, and set with a faction and a number stores a new ban count. The confirmation reads the
 * faction's tag back from its id. Any other shape of arguments shows the help.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.FactionBanCounterFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Shows how many members of a faction are banned, and who.
 */
public class BansCommand extends FactionsKoreCommand<FactionBanCounterFeature> {
    public BansCommand(Plugin main, String name, FactionBanCounterFeature feature) {
        super(main, name, feature);
        addAdminCommand("(faction)", "Lists a faction's banned members");
        addAdminCommand("set (faction) (bans)", "Sets a faction's ban count");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasAdminPermission(sender, true))
            return;

        // Any single argument, even the word set, is taken as a faction name.
        if (args.length == 1) {
            getFeature().getNamedBannedPlayers(sender, getFactionId(args[0]));
            return;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            String id = getFactionId(args[1]);
            int bans = parseInt(args[2]);

            getFeature().setFactionBans(id, bans);
            sender.sendMessage(FactionsKore.c("&aSet &e" + FactionsKore.getIntegration().getTagFromId(id) + "'s &abans to &e" + bans + "&a."));
            return;
        }

        sendHelpMessage(sender, 0);
    }
}
