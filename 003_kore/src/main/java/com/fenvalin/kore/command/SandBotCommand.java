/*
 * Handles two paths. The admin "give" path works from any sender, console included, and hands an
 * online player a stack of sand bots. Every other call must come from a permitted player with no
 * arguments. That player must also pass the config switch and be in a faction with a role above
 * NORMAL before the faction's sand bot GUI opens.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.SandBotFeature;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.PlayerUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Command to open the sand bots of a faction and to give sand bots.
 */
public class SandBotCommand extends FactionsKoreCommand<SandBotFeature> {
    public SandBotCommand(Plugin plugin, String name, SandBotFeature feature) {
        super(plugin, name, feature);

        // The empty usage is the bare command, shown to everyone who can see the help.
        addCommand("", "Opens your faction's sand bots");
        addAdminCommand("give (player) [amount=1]", "Give a player sand bots");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        SandBotFeature feature = getFeature();

        // Checked before the player check, so the console can give sand bots. The match ignores
        // case.
        if (args.length > 0 && args[0].equalsIgnoreCase("give")) {
            if (!hasAdminPermission(sender, true))
                return;

            // A missing player name shows the first help page.
            if (args.length < 2) {
                sendHelpMessage(sender, 0);
                return;
            }

            // Throws if the player isn't online, and parseInt throws on a non-number. The base
            // class catches both and messages the sender.
            Player player = getPlayerFromArg(args[1]);
            int amount = args.length > 2 ? parseInt(args[2]) : 1;
            PlayerUtil.givePlayerItemSafe(player, feature.getSandBotStack(amount, 0));
            msg(sender, feature.getSuccessfullyGivenMessage(), "PLAYER", player.getName(), "AMOUNT", amount);
            msg(player, feature.getSuccessfullyReceivedMessage(), "AMOUNT", amount);
            return;
        }

        if (!isPlayer(sender, true) || !hasPermission(sender, true))
            return;

        // Any arguments other than give show the help instead of opening the GUI.
        if (args.length > 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        if (!feature.isAllowFactionGUI()) {
            msg(sender, feature.getFactionGUIDisabled());
            return;
        }

        Player player = (Player) sender;
        if (!FactionsKore.getIntegration().hasFaction(player)) {
            msg(sender, feature.getMustBeInFaction());
            return;
        }

        // Only roles above NORMAL may open the GUI; a normal member gets the officer message.
        if (!FactionsKore.getIntegration().getRole(player).isGreaterThan(TranslatedRole.NORMAL)) {
            msg(sender, feature.getMustBeOfficerMessage());
            return;
        }

        player.openInventory(feature.getSandbotsGUI(player));
    }
}
