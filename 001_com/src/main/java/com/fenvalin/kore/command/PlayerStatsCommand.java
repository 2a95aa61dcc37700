/*
 * Shows player statistics, and only to a player sender. With no arguments it opens the sender's
 * own stats inventory. With one argument it opens another player's stats, provided that player is
 * online or has played before. 'top <type>' prints a ranked list taken from PlayerStatsFeature.
 * The constructor marks the command async, and the own-stats inventory is opened through
 * Wait.wait.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.PlayerStatsFeature;
import com.fenvalin.kore.object.StatType;
import com.fenvalin.kore.util.Wait;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PlayerStatsCommand extends FactionsKoreCommand<PlayerStatsFeature> {

    public PlayerStatsCommand(Plugin main, String name, PlayerStatsFeature feature) {
        super(main, name, feature);
        addCommand("(player)", "Show stats of a certain player");
        addCommand("top (cane/kills/time)", "Shows the top in statistics");
        addFactionCommand();

        setAsync();
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasPermission(sender, true))
            return;

        if (!isPlayer(sender, true))
            return;

        PlayerStatsFeature playerStatsFeature = getFeature();
        Player player = (Player) sender;

        if (args.length == 0) {
            msg(player, getFeature().showingStatsMessage, "PLAYER", player.getName());
            // Opening is handed to Wait.wait here, while the one-argument branch below opens the
            // inventory directly.
            Wait.wait(() ->
                    playerStatsFeature.openInventory(player, player)
            );
        } else if (args.length == 1) {
            OfflinePlayer toBeGiven = getOfflinePlayerFromArg(args[0]);
            // The name is refused only when both checks fail, so an offline player who has played
            // before is still shown.
            if (!toBeGiven.isOnline() && !toBeGiven.hasPlayedBefore()) {
                sender.sendMessage(ChatColor.RED + args[0] + " has never logged on before!");
                return;
            }

            msg(player, getFeature().showingStatsMessage, "PLAYER", toBeGiven.getName());
            //Open the main inventory to the player
            playerStatsFeature.openInventory(player, toBeGiven);
        } else if (args[0].equals("top")) {
            StatType statType;

            try {
                // args[1] is upper-cased before lookup, so 'kills' is looked up as KILLS.
                statType = StatType.valueOf(args[1].toUpperCase());
            } catch (IllegalArgumentException e) {
                player.sendMessage(FactionsKore.c("&cPlease enter a valid stat type! cane/kills/time"));
                return;
            }

            List<String> putTogether = getFeature().getTopInStat(statType);

            for (String string : putTogether)
                sender.sendMessage(FactionsKore.c(string));
        } else
            sendHelpMessage(sender, 0);
    }
}
