/*
 * Moves money from members of the sender's own faction into the sender's balance, leaving each
 * drained account at a chosen floor amount. execute first requires permission, a player sender,
 * faction membership and a role at least the feature's mod role, then branches on the first
 * argument. "drainall" sweeps every eligible member and deposits the combined sum, while "drain"
 * targets one named member. Messages, role limits and the default floor all come from the
 * DrainFeature passed to the constructor.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.DrainFeature;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.StringUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class DrainCommand extends FactionsKoreCommand<DrainFeature> {

    public DrainCommand(Plugin main, String name, DrainFeature feature) {
        super(main, name, feature);

        // These usage lines back sendHelpMessage; the first word of each matches the args[0]
        // values tested in execute.
        addCommand("drain (player) [amount]", "Drain a certain player's balance until a number specified into your balance");
        addCommand("drainall [amount]", "Drain ALL players' balance until a number specified into your balance");

        addFactionCommand();

        setAsync();
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasPermission(sender, true))
            return;

        if (!isPlayer(sender, true))
            return;

        // args[0] names the subcommand, so an empty argument array has nothing to dispatch and
        // shows help page 0.
        if (args.length < 1)
        {
            sendHelpMessage(sender, 0);
            return;
        }

        Player player = (Player) sender;

        if (!FactionsKore.getIntegration().hasFaction(player)) {
            player.sendMessage(FactionsKore.c(getFeature().getNeedFactionMessage()));
            return;
        }

        // Only members whose faction role is at least the feature's mod role may drain; the
        // message names that role, capitalized.
        if (!FactionsKore.getIntegration().getRole(player).isGreaterThanOrEqualTo(getFeature().getModRole())) {
            player.sendMessage(FactionsKore.c(getFeature().getNeedHigherRoleMessage().replace("{ROLE}", CapitalUtil.capitalize(getFeature().getModRole().name()))));
            return;
        }

        // This faction id both lists members for drainall and is compared against the target's
        // faction in drain.
        String id = FactionsKore.getIntegration().getPlayerFactionId(player);

        if (args[0].equalsIgnoreCase("drainall")) {
            // The amount is a floor left in each account, not a sum taken. With a floor of 1000, a
            // member holding 1500 loses 500, and one holding 800 is left alone. Without args[1],
            // the feature's minimum drain amount is the floor.
            double toAmount = args.length > 1 ? parseDouble(args[1], getFeature().getMinimumDrainAmount()) : getFeature().getMinimumDrainAmount();

            double totalDrained = 0D;
            int totalPeopleDrained = 0;

            List<Player> playersOn = FactionsKore.getIntegration().getOnlineMembers(id);
            List<OfflinePlayer> playersOff = FactionsKore.getIntegration().getOfflineMembers(id);

            // Offline members are processed first. The sender and anyone whose role is at or above
            // getThisAndBelow are skipped.
            for (OfflinePlayer offlinePlayer : playersOff) {
                if (offlinePlayer.equals(player))
                    continue;

                if (FactionsKore.getIntegration().getRole(offlinePlayer).isGreaterThanOrEqualTo(getFeature().getThisAndBelow()))
                    continue;

                double ecoNow = FactionsKore.getEconomy().getBalance(offlinePlayer);

                if (ecoNow > toAmount) {
                    double subtract = ecoNow - toAmount;

                    if (FactionsKore.getEconomy().withdrawPlayer(offlinePlayer, subtract).transactionSuccess()) {
                        totalPeopleDrained += 1;
                        totalDrained += subtract;
                    }
                }
            }

            // Online members get the same checks, plus a skip for players the integration reports
            // as bypassing.
            for (Player onPlayer : playersOn) {
                if (onPlayer.equals(player))
                    continue;

                if (FactionsKore.getIntegration().isBypassing(onPlayer))
                    continue;

                if (FactionsKore.getIntegration().getRole(onPlayer).isGreaterThanOrEqualTo(getFeature().getThisAndBelow()))
                    continue;

                double ecoNow = FactionsKore.getEconomy().getBalance(onPlayer);

                if (ecoNow > toAmount) {
                    double subtract = ecoNow - toAmount;

                    if (FactionsKore.getEconomy().withdrawPlayer(onPlayer, subtract).transactionSuccess()) {
                        totalPeopleDrained += 1;
                        totalDrained += subtract;
                    }
                }
            }

            // The counts include only withdrawals that reported success, so a failed transaction
            // adds nothing to MEMBERS or TOTAL.
            player.sendMessage(FactionsKore.c(getFeature().getDrainAllMessage().replace("{MEMBERS}", totalPeopleDrained + "").replace("{TOTAL}", StringUtil.parseCommas(totalDrained + ""))));

            // The whole sum is paid to the sender in one deposit after both loops finish, and
            // after the message is sent.
            FactionsKore.getEconomy().depositPlayer(player, totalDrained);

            return;
        }

        // Unlike "drainall", this match is case-sensitive, and it needs a player argument; a bare
        // "drain" falls through to the help message.
        if (args.length > 1 && args[0].equals("drain")) {
            OfflinePlayer toBeDrained = getOfflinePlayerFromArg(args[1]);

            if (toBeDrained.equals(player))
            {
                player.sendMessage(FactionsKore.c(getFeature().getCantDrainSelfMessage()));
                return;
            }

            // The bypass check runs only for an online target, because it needs the live Player
            // found by UUID.
            if (toBeDrained.isOnline() && FactionsKore.getIntegration().isBypassing(Bukkit.getPlayer(toBeDrained.getUniqueId())))
            {
                player.sendMessage(FactionsKore.c(getFeature().getCantDrainThatPerson()));
                return;
            }

            if (!FactionsKore.getIntegration().getPlayerFactionId(toBeDrained).equals(id))
            {
                player.sendMessage(FactionsKore.c(getFeature().getCantDrainThatPerson()));
                return;
            }

            if (FactionsKore.getIntegration().getRole(toBeDrained).isGreaterThanOrEqualTo(getFeature().getThisAndBelow()))
            {
                player.sendMessage(FactionsKore.c(getFeature().getCantDrainRoleMessage().replace("{ROLE}", CapitalUtil.capitalize(getFeature().getThisAndBelow().name()))));
                return;
            }

            // The optional floor sits in args[2], since args[1] holds the player name.
            double toAmount = args.length >= 3 ? parseDouble(args[2], getFeature().getMinimumDrainAmount()) : getFeature().getMinimumDrainAmount();

            double ecoNow = FactionsKore.getEconomy().getBalance(toBeDrained.getName());

            // If the balance is at or below the floor, nothing is moved and no message is sent.
            if (ecoNow > toAmount) {
                double subtract = ecoNow - toAmount;

                // A failed withdrawal returns with no deposit and no message, so the sender is
                // paid only what was actually taken.
                if (!FactionsKore.getEconomy().withdrawPlayer(toBeDrained, subtract).transactionSuccess())
                    return;

                FactionsKore.getEconomy().depositPlayer(player, subtract);

                player.sendMessage(FactionsKore.c(getFeature().getDrainSpecificMessage().replace("{PLAYER}", toBeDrained.getName()).replace("{TOTAL}", StringUtil.parseCommas(subtract + ""))));
            }

            return;
        }

        sendHelpMessage(sender, 0);
    }

}
