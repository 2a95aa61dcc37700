/*
 * Handles the factions top command, whose every path first needs permission and a player sender.
 * An admin recalculate resyncs the totals with throttled progress messages. An admin setpotential
 * sets the progress completion of one faction's spawners. Any other input shows a paged
 * leaderboard, optionally in potential mode: the page is parsed and checked against the feature's
 * page count, then the header, an optional resync notice, the rendered rows and an optional footer
 * are sent.
 */
package com.fenvalin.kore.topexpansion.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.FactionsKoreCommand;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.topexpansion.feature.FactionsTopFeature;
import com.fenvalin.kore.topexpansion.object.IFactionsTopCallback;
import com.fenvalin.kore.topexpansion.object.TimedLong;
import com.fenvalin.kore.topexpansion.object.ValuedLocation;
import com.fenvalin.nms.struct.NMSMessage;

import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Main command for ftop
 */
public class FactionsTopCommand extends FactionsKoreCommand<FactionsTopFeature> {
    public FactionsTopCommand(Plugin main, String name, FactionsTopFeature feature) {
        super(main, name, feature);
        setAliases("ftop", "factiontop");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasPermission(sender, true)) { return; }
        if (!isPlayer(sender, true)) { return; }
        Player player = (Player) sender;

        // Admin-only; for anyone else, or with extra arguments, the request falls through to the
        // page parsing below.
        if (args.length == 1 && args[0].equalsIgnoreCase("recalculate") && hasAdminPermission(player)) {
            // Refuses to start a second resync while one is already running.
            if(getFeature().isSyncing()) {
                player.sendMessage(FactionsKore.c("&cFactions top is already resyncing!"));
                return;
            }
            player.sendMessage(FactionsKore.c("&eResyncing factions top."));
            getFeature().commandSync(new IFactionsTopCallback() {
                // Throttles progress output: the first update is sent and sets this to 200, so the
                // next 200 updates are dropped and the 202nd is sent.
                private int cooldown;

                @Override
                public void response() {
                    player.sendMessage(FactionsKore.c("&aFactions top successfully resynchronized."));
                }

                @Override
                public void update(String update) {
                    if(cooldown > 0) {
                        cooldown--;
                        return;
                    }

                    cooldown = 200;
                    player.sendMessage(FactionsKore.c(update));
                }
            });
            return;
        }
        // Needs exactly three arguments, progress tracking enabled and admin permission; otherwise
        // the request falls through to page parsing.
        if (args.length == 3 && args[0].equalsIgnoreCase("setpotential") && getFeature().isProgressEnabled() && hasAdminPermission(player)) {
            String factionId = getFactionId(args[1]);
            double potential = parseDouble(args[2]);
            // Accepts 0 to 100 inclusive and stores it as a fraction; for example, 40 becomes 0.4
            // on every tracked spawner of the faction.
            if (potential < 0 || potential > 100) {
                msg(sender, getFeature().getInvalidPercentCommand(), "PERCENT", String.format("%.2f", potential));
                return;
            }
            Map<String, Map<Location, ValuedLocation>> topFactionsMap = getFeature().getTopFactionsMap();
            // Factions absent from the top map have nothing to adjust and are rejected.
            if (!topFactionsMap.containsKey(factionId)) {
                msg(sender, getFeature().getFactionNotRegisteredMsg(), "FACTION", args[1]);
                return;
            }
            Map<Location, ValuedLocation> valuedLocationMap = topFactionsMap.get(factionId);
            for (ValuedLocation value : valuedLocationMap.values()) {
                for (TimedLong loc : value.getSpawnersInStack()) {
                    loc.setCompletion(potential / 100);
                }
            }
            msg(sender, getFeature().getSetPotentialCommandMsg(), "PERCENTAGE", String.format("%.2f", potential), "FACTION", args[1]);
            return;
        }
        boolean potentialCheck = args.length > 0 && args[0].equalsIgnoreCase("potential");
        // With no arguments this gives page 1; "potential" alone gives page 1 in potential mode;
        // "3" gives page 3; "potential 2" gives page 2 in potential mode.
        int pageRequest = (potentialCheck  ? (args.length > 1 ? parseInt(args[1]) : 1): (args.length > 0) ? parseInt(args[0]) : 1);

        // Pages are 1-based; zero, negative pages and pages beyond getPages() all get the same
        // message.
        if (pageRequest <= 0) {
            msg(player, getFeature().getPageDoesntExistMsg());
            return;
        }
        if (getFeature().getPages() < pageRequest) {
            msg(player, getFeature().getPageDoesntExistMsg());
            return;
        }
        int perPage = getFeature().getConfig().getInt("feature.show-x-factions-per-page");
        List<NMSMessage> components = getFeature().getFTopData(player, perPage, pageRequest, potentialCheck);

        // The potential addon joins the header only when progress is enabled and potential mode
        // was requested; PAGE and MAX_PAGE are then substituted.
        msg(player, PlaceholderAPI.setPlaceholders(player, getFeature().getConfig().getString("feature.faction-top-command-header") + ((getFeature().isProgressEnabled() && potentialCheck) ? getFeature().getPotentialFTOPAddon() : "")), "PAGE", pageRequest, "MAX_PAGE", getFeature().getPages());
        // The leaderboard is still shown during a resync, after this notice.
        if (getFeature().isSyncing()) msg(player, getFeature().getCurrentlyResyncingMsg());
        for (NMSMessage msg : components) msg.send(player);
        // The footer is optional and is built the same way as the header.
        if (getFeature().getConfig().contains("feature.faction-top-command-footer")) getFeature().msg(player, PlaceholderAPI.setPlaceholders(player, getFeature().getConfig().getString("feature.faction-top-command-footer") + ((getFeature().isProgressEnabled() && potentialCheck) ? getFeature().getPotentialFTOPAddon() : "")), "PAGE", pageRequest, "MAX_PAGE", getFeature().getPages());
    }
}
