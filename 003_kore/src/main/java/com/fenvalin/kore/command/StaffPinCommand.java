/*
 * Handles pin commands backed by StaffPinFeature. A player held in the pin state verifies with a
 * single argument or registers with "set". Admins can unblock or reset a named player. Player
 * senders and non-player senders follow separate paths. When the feature allows only the console,
 * player admins are refused the unblock and reset subcommands.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.StaffPinFeature;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StaffPinCommand extends FactionsKoreCommand<StaffPinFeature> {
    public StaffPinCommand(Plugin main, String name, StaffPinFeature feature) {
        super(main, name, feature);

        addCommand("(pin)",         "Verify your account and pin");
        addCommand("set (pin)",     "Set your pin, if it hasn't been set up yet");
        addAdminCommand("unblock (player)", "Unblock a certain player from the server");
        addAdminCommand("reset (player)",   "Completely reset a player");

        setAsync();
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if(!hasPermission(sender, true))
            return;

        // With no arguments, a player still in the pin state gets a prompt chosen by whether they
        // have registered; every other sender gets help page 0.
        if(args.length == 0) {
            if (isPlayer(sender) && getFeature().isInPin((Player) sender)) {
                if (getFeature().hasRegistered((Player) sender)) {
                    sender.sendMessage(FactionsKore.c("&c&l[!] &7Use &c/pin (pin) &7to verify your pin."));
                } else {
                    sender.sendMessage(FactionsKore.c("&c&l[!] &7You need to register your pin first! &c/pin set (pin)"));
                }
                return;
            }

            sendHelpMessage(sender, 0);
            return;
        }

        if(isPlayer(sender)) {
            Player player = (Player) sender;
            // For a player in the pin state who has registered, any multi-word input is refused as
            // containing spaces, for example "/pin 12 34" and also "/pin set 1234". A player in
            // the pin state who has not registered may only go on with "set".
            if (args.length > 1) {
                if (getFeature().isInPin(player)) {
                    if(getFeature().hasRegistered(player)) {
                        player.sendMessage(FactionsKore.c("&c&l[!] &7Your pin cannot have spaces!"));
                        return;
                    } else if(!args[0].equalsIgnoreCase("set")) {
                        player.sendMessage(FactionsKore.c("&c&l[!] &7You need to register your pin first! &c/pin set (pin)"));
                        return;
                    }
                }

                // If the player is setting pin...
                if(args[0].equalsIgnoreCase("set")) {
                    // No admin or pin-state test precedes attemptSet here, so any player who
                    // reaches this line can try "set"; only args[1] is passed.
                    getFeature().attemptSet(player, args[1]);
                    return;
                } else if(getFeature().onlyAllowConsole()
                                && (args[0].equalsIgnoreCase("unblock") || args[0].equalsIgnoreCase("reset"))
                                && hasAdminPermission(sender)) {
                    // A player without admin permission fails both this test and the next one, so
                    // they get no reply at all.
                    player.sendMessage(FactionsKore.c("&4&l[!] &7Those commands can only be run from the console!"));
                } else if (hasAdminPermission(sender)) {
                    // The target is resolved before the subcommand is known, so an unknown
                    // subcommand still performs the lookup before help page 2 is shown.
                    OfflinePlayer target = getOfflinePlayerFromArg(args[1]);

                    // If we're unblocking...
                    if (args[0].equalsIgnoreCase("unblock")) {
                        getFeature().unblockPlayer(target);
                        player.sendMessage(FactionsKore.c("&2&l[!] &7Successfully unblocked " + target.getName() + "."));
                    } else if (args[0].equalsIgnoreCase("reset")) {
                        getFeature().resetPlayer(target);
                        player.sendMessage(FactionsKore.c("&2&l[!] &7Successfully reset " + target.getName() + "."));
                    } else {
                        sendHelpMessage(sender, 2);
                    }
                }
            } else {
                // Otherwise, check player in pin...
                if (getFeature().isInPin(player)) {
                    // A single argument counts as a pin attempt only while the player is in the
                    // pin state.
                    getFeature().attemptPin(player, args[0]);
                } else {
                    sender.sendMessage(FactionsKore.c("&c&l[!] &7Your account is already verified."));
                }
            }
            return;
        } else if(args.length == 1) {
            // A non-player sender with one argument gets help page 2.
            sendHelpMessage(sender, 2);
            return;
        }

        // Non-player senders with two or more arguments reach this point without the
        // hasAdminPermission and onlyAllowConsole tests that the player path applies.
        OfflinePlayer target = getOfflinePlayerFromArg(args[1]);

        // If we're unblocking...
        if (args[0].equalsIgnoreCase("unblock")) {
            getFeature().unblockPlayer(target);
            sender.sendMessage(FactionsKore.c("&2&l[!] &7Successfully unblocked " + target.getName() + "."));
        } else if (args[0].equalsIgnoreCase("reset")) {
            getFeature().resetPlayer(target);
            sender.sendMessage(FactionsKore.c("&2&l[!] &7Successfully reset " + target.getName() + "."));
        } else {
            sendHelpMessage(sender, 2);
        }
    }
}
