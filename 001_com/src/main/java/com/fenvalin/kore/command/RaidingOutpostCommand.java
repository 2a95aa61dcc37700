/*
 * Handles the raiding outpost command and its subcommands, sending each one to the
 * RaidingOutpostFeature and its outpost object. execute checks the player subcommands first (the
 * GUI with no arguments, tp and rtp), then the admin-only subcommands, then claim and info. Any
 * input that matches nothing ends at help page 0. The rtp subcommand depends on the same
 * isRtpEnabled flag twice: once when it is registered in the constructor and again when execute
 * checks it. It also needs the separate WildFeature to be switched on.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.RaidingOutpostFeature;
import com.fenvalin.kore.feature.WildFeature;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.StringUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RaidingOutpostCommand extends FactionsKoreCommand<RaidingOutpostFeature> {
    /**
     * Create the raiding outpost command.
     *
     * @param main    The plugin instance.
     * @param name    The base command name.
     * @param feature The raiding outpost feature.
     */
    public RaidingOutpostCommand(Plugin main, String name, RaidingOutpostFeature feature) {
        super(main, name, feature);
        setAliases("routpost", "raidingoutpost", "raidoutpost");
        addAdminCommand("reset", "Resets the raiding outpost's .world");
        addAdminCommand("resetownership", "Resets the raiding outpost's ownership");
        addAdminCommand("info", "Opens an info GUI for the raiding outpost");
        addAdminCommand("claim", "Claims all available rewards");
        addAdminCommand("claim (player)", "Effectively forces the player to run the command");
        addAdminCommand("setowner (faction)", "Sets the owner of the raiding outpost");
        addAdminCommand("setgrace (minutes)", "Sets the minutes remaining of the raiding outpost's grace.");
        addCommand("tp", "TPs you to the owner location of the raiding outpost.");
        // rtp is only listed in help when the feature enables it, and execute tests the same flag,
        // so a disabled rtp drops through to the later checks and finally to the help message.
        if (getFeature().isRtpEnabled())
            addCommand("rtp", "Teleports you to a random place inside the raiding outpost world.");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments, a player gets the outpost GUI, or a refusal if the GUI is disabled. A
        // non-player, such as the console, gets help page 0 instead.
        if (args.length <= 0) {
            if (isPlayer(sender)) {
                if (!getFeature().isGuiEnabled()) {
                    sender.sendMessage(FactionsKore.c("&cThe GUI is disabled!"));
                    return;
                }
                getFeature().openInventory((Player) sender);
                return;
            }
            sendHelpMessage(sender, 0);
            return;
        }

        if (args[0].equalsIgnoreCase("tp")) {
            if (!isPlayer(sender, true)) return;
            getFeature().startPlayerTP((Player) sender);
            return;
        }

        // Random teleport is handed to WildFeature's searcher, limited to the outpost's world, so
        // it fails with a message while that feature is off.
        if (args[0].equalsIgnoreCase("rtp") && getFeature().isRtpEnabled()) {
            if (!isPlayer(sender, true)) return;
            WildFeature wildFeature = FactionsKore.get().getFeature(WildFeature.class);
            if (!wildFeature.isOn()) {
                msg(sender, "&cThe wild feature is off.");
                return;
            }
            wildFeature.startSearcher((Player) sender, getFeature().getOutpost().getWorld());
            return;
        }

        //Any of the following commands are for administrative purposes
        if (hasAdminPermission(sender)) {
            // The two-argument admin forms are tested before the one-word admin forms, so
            // "setowner X" and "setgrace N" never reach the reset checks below.
            if (args.length == 2) {
                if (args[0].equalsIgnoreCase("setowner")) {
                    String id = getFactionId(args[1]);

                    // The order matters: relations are reset while the old owner is still stored,
                    // then the new owner is set and saved, and only then are relations applied for
                    // the new owner.
                    getFeature().getOutpost().resetRelations();
                    getFeature().getOutpost().setOwner(id);
                    getFeature().getOutpost().invokeSave();
                    getFeature().getOutpost().setRelations();

                    msg(sender, getFeature().setOwnerMessage, "FACTION", args[1]);
                    return;
                }

                if (args[0].equalsIgnoreCase("setgrace")) {
                    int amount = parseInt(args[1], 0);
                    getFeature().getOutpost().setGraceTime(amount);

                    msg(sender, getFeature().getGraceSetMessage(), "MINUTES", amount);
                    return;
                }
            }

            // A reset refuses to start while one is running. Otherwise it resets claims and expels
            // players before clearing the world, and the callback sends the finish message when
            // the clear completes.
            if (args[0].equalsIgnoreCase("reset")) {
                if (getFeature().getOutpost().isResetting()) {
                    msg(sender, getFeature().currentlyResettingMessage);
                    return;
                }

                msg(sender, getFeature().startResettingMessage);
                getFeature().getOutpost().resetClaims();
                getFeature().getOutpost().expelPlayers(true);
                int time = getFeature().getOutpost().clearWorld(() ->
                        msg(sender, getFeature().finishResettingMessage));
                // clearWorld returns its estimate in milliseconds, so it is divided by 1000 before
                // formatting; for example, 90000 becomes 90 seconds.
                msg(sender, "&7&oETA: {TIME}", "TIME", StringUtil.timeFormatted(time / 1000, true));
                return;
            }

            if (args[0].equalsIgnoreCase("resetownership")) {
                getFeature().getOutpost().resetOwnership();
                msg(sender, getFeature().resetOwnershipMessage);
                return;
            }
        }

        if (args[0].equalsIgnoreCase("claim")) {
            // A bare "claim", or any claim from a sender without admin permission, is treated as
            // the sender claiming for themselves, so a non-admin's "claim Name" ignores the name.
            if (args.length == 1 || !hasAdminPermission(sender)) {
                if (!isPlayer(sender, true)) return;

                Player player = (Player) sender;
                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    msg(sender, getFeature().claimNoFaction);
                    return;
                }

                int value = FactionsKore.getIntegration().getRole(player).getValue();

                // The claim is allowed only for the ADMIN role value or for a role value found in
                // the feature's canClaimRewards collection.
                if (value != TranslatedRole.ADMIN.getValue() &&
                        !getFeature().getCanClaimRewards().contains(value)) {
                    msg(sender, getFeature().claimNotLeader);
                    return;
                }

                getFeature().executeCommands(player);
                return;
            }

            //Attempt to force the other player to run it.
            Player player = getPlayerFromArg(args[1]);
            // In the forced path only this notice goes to the sender; every refusal below is sent
            // to the target player. The target's faction must also own the outpost.
            sender.sendMessage(FactionsKore.c(String.format("&aForcing %s to run claim command...", args[1])));
            if (!FactionsKore.getIntegration().hasFaction(player)) {
                msg(player, getFeature().claimNoFaction);
                return;
            }

            String id = FactionsKore.getIntegration().getPlayerFactionId(player);
            if (!id.equals(getFeature().getOutpost().getOwner())) {
                msg(player, getFeature().claimNotOwner);
                return;
            }

            int value = FactionsKore.getIntegration().getRole(player).getValue();

            if (value != TranslatedRole.ADMIN.getValue() &&
                    !getFeature().getCanClaimRewards().contains(value)) {
                msg(player, getFeature().claimNotLeader);
                return;
            }

            getFeature().executeCommands(player);
            return;
        }

        // info opens the same inventory as the no-argument path, but without the isGuiEnabled
        // check.
        if (args[0].equalsIgnoreCase("info")) {
            if (!isPlayer(sender, true)) return;
            getFeature().openInventory((Player) sender);
            return;
        }

        // Any unmatched input ends here, including admin subcommands sent by players without admin
        // permission.
        sendHelpMessage(sender, 0);
    }
}
