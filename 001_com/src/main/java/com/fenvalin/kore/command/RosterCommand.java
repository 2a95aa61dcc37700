/*
 * Handles the roster command, which lets faction officers add players to their faction's roster,
 * remove them, and set their roster role. It also gives admins search, faction listing and
 * kick-count tools. Each subcommand runs its checks in a fixed order: faction membership, officer
 * role, roster membership, then the feature call and a confirmation message. Removing a player may
 * use up one of the faction's limited kicks; that depends on the shared GracePeriodFeature
 * reference, which the constructor stores in a static field. The command is set async, so the
 * inventory-opening path is scheduled back onto the server's main thread.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.GracePeriodFeature;
import com.fenvalin.kore.feature.RosterFeature;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.roster.RosterFaction;
import com.fenvalin.kore.util.CapitalUtil;

import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class RosterCommand extends FactionsKoreCommand<RosterFeature> {
    /** The grace feature */
    private static GracePeriodFeature gracePeriodFeature;

    /**
     * Instantiate command with its name and main class.
     *
     * @param main          The plugin instance.
     * @param name          The base command name.
     * @param rosterFeature The roster feature.
     */
    public RosterCommand(Plugin main, String name, RosterFeature rosterFeature) {
        super(main, name, rosterFeature);
        addCommand("list", "List your roster's players");
        addCommand("add (player)", "Add a player to your roster");
        addCommand("set (player) (rank)", "Set a player's roster rank");
        addCommand("remove (player)", "Remove a player from your roster");

        addAdminCommand("search (player)", "Search for the rosters you're in");
        addAdminCommand("list (faction)", "Lists the roster of a certain faction from a leader POV");
        addAdminCommand("setkicks (faction) (kicks)", "Set a faction's kick count");

        addFactionCommand();

        setAsync();

        gracePeriodFeature = FactionsKore.get().getFeature(GracePeriodFeature.class);
    }

    /**
     * Called when the command is executed.
     *
     * @param sender Some {@link CommandSender}
     * @param args   The argument string.
     */
    @Override public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        // Every subcommand, admin forms included, requires a player sender.
        if (!isPlayer(sender, true))
            return;

        if (args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        // "list" alone shows the sender's own roster; "list (faction)" is the admin form handled
        // further down.
        if (args[0].equalsIgnoreCase("list") && args.length == 1) {
            // runTask schedules the inventory opening on the server's main thread, away from the
            // async command execution.
            new BukkitRunnable() {
                @Override public void run() {
                    getFeature().openInventory((Player) sender);
                }
            }.runTask(getPlugin());
            return;
        }

        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("add")) {
                Player player = (Player) sender;
                Player adder = getPlayerFromArg(args[1]);
                // Having no faction and lacking the officer role both produce the same not-officer
                // message, naming the configured officer role in capitalized form.
                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    msg(player, getFeature().getNotOfficerMessage(), "RANK",
                            CapitalUtil.capitalize(getFeature().getOfficerRole().name()));
                    return;
                }

                if (!getFeature().isModRole(player)) {
                    msg(player, getFeature().getNotOfficerMessage(), "RANK",
                            CapitalUtil.capitalize(getFeature().getOfficerRole().name()));
                    return;
                }

                String factionId = FactionsKore.getIntegration().getPlayerFactionId(player);

                // The duplicate check comes before the capacity check, so adding a player already
                // on the roster reports the duplicate even when the roster is full.
                if (getFeature().isOnRoster(factionId, adder)) {
                    msg(player, getFeature().getAlreadyOnRoster(), "PLAYER", adder.getName());
                    return;
                }

                RosterFaction rosterFaction = getFeature().getRosterFaction(factionId);
                // A null RosterFaction means the faction has no roster yet, so the size cap is
                // skipped; with a cap of 15 and 15 listed players, the add is refused.
                if (rosterFaction != null && rosterFaction.getRosterPlayers().size() >= getFeature().getMaxRosterSize()) {
                    msg(player, getFeature().getRosterFullMessage());
                    return;
                }

                getFeature().addPlayerToRoster(factionId, adder);
                msg(player, getFeature().getAddedPlayerToRoster(), "PLAYER", adder.getName());
                return;
            }

            if (args[0].equalsIgnoreCase("remove")) {
                Player player = (Player) sender;
                // Removal resolves an offline player and works by UUID, so players who are not
                // online can still be removed.
                OfflinePlayer adder = getOfflinePlayerFromArg(args[1]);
                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    msg(player, getFeature().getNotOfficerMessage(), "RANK",
                            CapitalUtil.capitalize(getFeature().getOfficerRole().name()));
                    return;
                }

                if (!getFeature().isModRole(player)) {
                    msg(player, getFeature().getNotOfficerMessage(), "RANK",
                            CapitalUtil.capitalize(getFeature().getOfficerRole().name()));
                    return;
                }

                String factionId = FactionsKore.getIntegration().getPlayerFactionId(player);

                if (!getFeature().isOnRoster(factionId, adder.getUniqueId())) {
                    msg(player, getFeature().getIsntOnRoster(), "PLAYER", adder.getName());
                    return;
                }

                //Kicks are free during the grace period; otherwise they use up one of the faction's kicks.
                if (gracePeriodFeature.isOn() && !gracePeriodFeature.isGracePeriod()) {
                    // The kick allowance is checked even for bypassing players; bypass only skips
                    // the decrement. For example, a faction with 3 kicks left has 2 after one
                    // ordinary removal.
                    if (!getFeature().canFactionKick(factionId, player)) {
                        msg(player, getFeature().getCantKickMessage());
                        return;
                    }

                    if (!FactionsKore.getIntegration().isBypassing(player)) {
                        getFeature().decrementKicks(factionId);
                    }
                }

                getFeature().removePlayerFromRoster(factionId, adder.getUniqueId());
                msg(player, getFeature().getRemovedPlayerFromRoster(), "PLAYER", adder.getName());
                return;
            }

            // The admin list form opens another faction's roster inventory for the sender.
            if (args[0].equalsIgnoreCase("list") && hasAdminPermission(sender) && isPlayer(sender, true)) {
                String id = getFactionId(args[1]);

                getFeature().openInventoryOfFaction((Player) sender, id);
                return;
            }

            if (args[0].equalsIgnoreCase("search") && hasAdminPermission(sender)) {
                OfflinePlayer searchSubject = getOfflinePlayerFromArg(args[1]);

                // getRosters returns faction ids; each one is turned into a faction tag for its
                // own body line, after a header carrying the count.
                List<String> rosters = getFeature().getRosters(searchSubject.getUniqueId());

                if (rosters.isEmpty()) {
                    msg(sender, getFeature().getSearchNoRostersMessage(), "PLAYER", searchSubject.getName());
                    return;
                }

                msg(sender, getFeature().getSearchListMessageHeader(), "PLAYER", searchSubject.getName(), "ROSTERS", rosters.size());
                for (String factionId : rosters) {
                    String tag = FactionsKore.getIntegration().getTagFromId(factionId);
                    msg(sender, getFeature().getSearchListMessageBodyFormat(), "FACTION", tag);
                }
                return;
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("set")) {
                Player player = (Player) sender;
                OfflinePlayer setter = getOfflinePlayerFromArg(args[1]);

                // Players are compared by name to stop them setting their own rank, unless they
                // are bypassing.
                if (player.getName().equals(setter.getName()) && !FactionsKore.getIntegration().isBypassing(player)) {
                    msg(player, getFeature().getCantSetSelfMessage());
                    return;
                }

                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    msg(player, getFeature().getNotOfficerMessage(), "RANK",
                            CapitalUtil.capitalize(getFeature().getOfficerRole().name()));
                    return;
                }

                String facId = FactionsKore.getIntegration().getPlayerFactionId(player);

                if (!getFeature().isOnRoster(facId, setter.getUniqueId())) {
                    msg(player, getFeature().getIsntOnRoster(), "PLAYER", setter.getName());
                    return;
                }

                // The rank argument is upper-cased and matched against the enum constant names, so
                // "admin" becomes ADMIN. Any other text gets the invalid-role message before the
                // officer check runs.
                TranslatedRole translatedRole;
                try {
                    //Try to convert rank in argument to a faction role
                    translatedRole = TranslatedRole.valueOf(args[2].toUpperCase());
                } catch (IllegalArgumentException exc) {
                    player.sendMessage(FactionsKore.c("&c" + args[2] + " isn't a valid role!"));
                    return;
                }

                if (!getFeature().isModRole(player)) {
                    msg(player, getFeature().getNotOfficerMessage(), "RANK",
                            CapitalUtil.capitalize(getFeature().getOfficerRole().name()));
                    return;
                }

                TranslatedRole myRole = FactionsKore.getIntegration().getRole(player);
                //A modder can't set a role higher than their own, unless their role value is 5.
                if (myRole.getValue() < translatedRole.getValue() && myRole.getValue() != 5) {
                    msg(player, getFeature().getCantSetHigherMessage());
                    return;
                }

                // The confirmation is sent before setPlayerRole is called.
                msg(player, getFeature().getSetPlayerRoleMessage(), "PLAYER", setter.getName(), "RANK",
                        CapitalUtil.capitalize(translatedRole.name()));
                getFeature().setPlayerRole(facId, setter.getUniqueId(), translatedRole);
                return;
            }

            if (args[0].equalsIgnoreCase("setkicks") && hasAdminPermission(sender)) {
                String id = getFactionId(args[1]);

                // The admin kick count comes from the third argument and is passed to setKicks,
                // and the faction name is echoed in the reply.
                int toSet = parseInt(args[2]);
                getFeature().setKicks(id, toSet);
                msg(sender, getFeature().getSetKicksMessage(), "FACTION", args[1], "KICKS", toSet);
                return;
            }
        }
        // Any unmatched combination of subcommand and argument count falls back to help page 0.
        sendHelpMessage(sender, 0);
    }
}
