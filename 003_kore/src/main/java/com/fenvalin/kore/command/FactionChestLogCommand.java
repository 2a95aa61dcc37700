/*
 * Lets a player in a faction page through their faction chest's log. The optional argument is a
 * page number, default 1, checked against the feature's page count for the faction before that
 * page's lines are fetched. The header carries the page and the page count, and each log line is
 * sent after colour codes are translated.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.FactionChestLogsFeature;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Pages through what the members of your faction added to and took from the faction chest.
 */
public class FactionChestLogCommand extends FactionsKoreCommand<FactionChestLogsFeature> {
    public FactionChestLogCommand(Plugin main, String name, FactionChestLogsFeature feature) {
        super(main, name, feature);
        addCommand("(page)", "Shows what was added to and taken from your faction chest");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!isPlayer(sender, true))
            return;

        if (args.length > 1) {
            sendHelpMessage(sender, 0);
            return;
        }

        Player player = (Player) sender;
        FactionChestLogsFeature feature = getFeature();
        if (!FactionsKore.getIntegration().hasFaction(player)) {
            msg(player, feature.getConfig().getString("feature.no-faction-message"));
            return;
        }

        String id = FactionsKore.getIntegration().getPlayerFactionId(player);
        int page = args.length == 0 ? 1 : parseInt(args[0]);
        int maxPages = feature.getMaxPages(id);
        // Pages run from 1 to maxPages inclusive; if the feature reports 0 pages, even page 1
        // fails here.
        if (page < 1 || page > maxPages) {
            msg(player, feature.thatPageExists);
            return;
        }

        List<String> logs = feature.getLogs(id, page);
        // A page in range can still come back empty, which gets a message of its own.
        if (logs.isEmpty()) {
            msg(player, feature.noPageExists);
            return;
        }

        msg(player, feature.getConfig().getString("feature.header-message"), "PAGE", page, "MAX_PAGES", maxPages);
        for (String log : logs)
            player.sendMessage(FactionsKore.c(log));
    }
}
