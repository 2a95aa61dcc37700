/*
 * Handles the bundle command: a player with one argument can claim or check a bundle waiting for
 * their faction, and admins can list or view data, while admins with two or more arguments can
 * clear a faction's data or give it a named bundle. Every path reads and changes bundle state only
 * through the BundleFeature returned by getFeature, and looks up faction membership, ids and roles
 * through FactionsKore.getIntegration(). A claim dispatches the bundle's console commands, then
 * sends the claim message and only then calls claimBundle.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.BundleFeature;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.nms.struct.NMSMessage;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BundleCommand extends FactionsKoreCommand<BundleFeature> {

    public BundleCommand(Plugin plugin, String name, BundleFeature feature) {
        super(plugin, name, feature);

        addCommand("claim", "Claim a bundle that is waiting for you");
        addCommand("check", "Check if a bundle is waiting for you");

        addAdminCommand("data", "Check factions bundle data");
        addAdminCommand("give (faction) (name)", "Give a faction a bundle");
        addAdminCommand("clear (faction)", "Clears a faction's bundle data");
        addAdminCommand("list", "Lists all bundles");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if(!hasPermission(sender, true))
            return;

        if(args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        BundleFeature bundle = getFeature();

        // This branch is only for a player with exactly one argument. A console sender with one
        // argument skips it and the admin branch, and gets help page 1. A player with two or more
        // arguments goes to the admin branch instead.
        if(isPlayer(sender) && args.length == 1) {
            Player p = ((Player) sender);

            if(args[0].equalsIgnoreCase("claim")) {
                if (!FactionsKore.getIntegration().hasFaction(p)) {
                    p.sendMessage(FactionsKore.c("&cYou need to have a faction to use this!"));
                    return;
                }

                if (!bundle.hasBundleWaiting(FactionsKore.getIntegration().getPlayerFactionId(p))) {
                    p.sendMessage(FactionsKore.c("&cYour faction doesn't have a bundle waiting!"));
                    return;
                }

                // Only a role equal to TranslatedRole.ADMIN passes this check. It runs after the
                // faction and waiting-bundle checks, so those messages take priority.
                if(!FactionsKore.getIntegration().getRole(p).isEqualTo(TranslatedRole.ADMIN)) {
                    p.sendMessage(FactionsKore.c("&cYou must be at least leader to claim a bundle!"));
                    return;
                }

                // Each configured command runs as the console sender, with {PLAYER} replaced by
                // the claimer's name, for example "give {PLAYER} diamond" becomes "give Steve
                // diamond".
                for(String command : bundle.getBundleCommands(bundle.getFactionBundle(FactionsKore.getIntegration().getPlayerFactionId(p)))) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{PLAYER}", p.getName()));
                p.sendMessage(FactionsKore.c(this.getFeature().getConfig().getString("feature.claim-bundle-message").replace("{PLAYER}", p.getName()).replace("{BUNDLE}", bundle.getFactionBundle(FactionsKore.getIntegration().getPlayerFactionId(p)))));
                // claimBundle is called last, after both the dispatched commands and the claim
                // message have looked up the faction's bundle name.
                bundle.claimBundle(FactionsKore.getIntegration().getPlayerFactionId(p), p);
                return;
            }

            if(args[0].equalsIgnoreCase("check")) {
                if (!FactionsKore.getIntegration().hasFaction(p)) {
                    p.sendMessage(FactionsKore.c("&cYou need to have a faction to use this!"));
                    return;
                }

                if (!bundle.hasBundleWaiting(FactionsKore.getIntegration().getPlayerFactionId(p)))
                    p.sendMessage(FactionsKore.c("&cYour faction doesn't have a bundle waiting!"));
                else p.sendMessage(FactionsKore.c("&aYour faction has a bundle waiting! "));
                return;
            }

            // The permission is checked before the name here. A player without admin permission
            // who types list or data falls through to help page 1.
            if(hasAdminPermission(p) && args[0].equalsIgnoreCase("list")) {
                List<NMSMessage> bundles = bundle.getBundleData(p);
                if(bundles.isEmpty()) {
                    sender.sendMessage(FactionsKore.c("&cThere isn't any bundle data!"));
                    return;
                }

                for(NMSMessage msg : bundles) msg.send(p);
                return;
            }

            if (args[0].equalsIgnoreCase("data") && hasAdminPermission(p)) {
                List<NMSMessage> toGive = bundle.getFactionData();
                for (NMSMessage msg : toGive) msg.send(p);
                return;
            }
            // Any other single argument, or an admin subcommand the player may not use, ends here.
            sendHelpMessage(sender, 1);
            return;
        } else if(args.length >= 2 && hasAdminPermission(sender)) {
            //Do admin command stuff.
            if(args.length == 2) {
                // Exactly two arguments only match clear; anything else shows help page 2.
                if(args[0].equalsIgnoreCase("clear")) {
                    String factionId = getFactionId(args[1]);
                    bundle.clearFactionData(factionId);
                    sender.sendMessage(FactionsKore.c("&aSuccessfully removed &e" + args[1]+"&a's bundle."));
                } else sendHelpMessage(sender, 2);
            } else if(args[0].equalsIgnoreCase("give")) {
                // Three or more arguments only match give, and any arguments after the bundle name
                // are ignored.
                String factionId = getFactionId(args[1]);
                // The name is lowercased before lookup, so "/bundle give Warriors Starter" checks
                // and stores "starter".
                String name = args[2].toLowerCase();
                // Bundle existence is checked before the faction id, so an unknown bundle is
                // reported even when the faction is also unknown.
                if(!bundle.bundleExists(name)) {
                    sender.sendMessage(FactionsKore.c("&cThat bundle doesn't exist!"));
                    return;
                }
                if(factionId == null) {
                    sender.sendMessage(FactionsKore.c("&cThat faction doesn't exist!"));
                    return;
                } if(bundle.hasBundleWaiting(factionId)) {
                    sender.sendMessage(FactionsKore.c("&cThat faction already has a bundle waiting for them!"));
                    return;
                } if(bundle.wasGivenBundle(factionId)) {
                    sender.sendMessage(FactionsKore.c("&cThat faction was already given a bundle!"));
                    return;
                }

                bundle.giveFactionBundle(factionId, name);
                sender.sendMessage(FactionsKore.c("&aSuccessfully given &e" + name + " &abundle to &e" + args[1] + "&a!"));
            } else sendHelpMessage(sender, 3);
        } else sendHelpMessage(sender, 1);
    }
}
