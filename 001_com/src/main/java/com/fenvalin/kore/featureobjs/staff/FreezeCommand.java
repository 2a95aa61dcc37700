/*
 * Toggles the frozen state of an online player named by the first argument, with the shared
 * StaffModeFeature holding the frozen-player set, settings and messaging. Checks run in a fixed
 * order: permission, enabled flag, argument present, player online, not self, op protection. The
 * first check that fails ends the command. Membership of the target's UUID in the feature's frozen
 * set decides whether it freezes or unfreezes.
 */
package com.fenvalin.kore.featureobjs.staff;

import com.fenvalin.kore.feature.StaffModeFeature;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FreezeCommand implements CommandExecutor {
    private final StaffModeFeature feature;

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String s, String[] strings) {
        // Both the permission and enabled checks return without sending any message, so a refused
        // sender sees no reply.
        if (!commandSender.hasPermission(feature.getFreezePermission()))
            return true;

        if (!feature.isFreezeCommandEnabled()) return true;

        if (strings.length < 1) {
            feature.msg(commandSender, "&cYou must specify a player.");
            return true;
        }

        // Only the first argument is read; any further arguments are ignored.
        Player target = Bukkit.getPlayer(strings[0]);
        if (target == null) {
            feature.msg(commandSender, "&cThat player is not online.");
            return true;
        }

        //Don't allow self-freezing.
        if (target == commandSender) {
            feature.msg(commandSender, "&cYou cannot freeze yourself!");
            return true;
        }

        // Don't allow freezing ops if they are set to not be frozen.
        if (feature.isDontAllowFrozenOps() && target.isOp()) {
            feature.msg(commandSender, "&cYou may not freeze that player!");
            return true;
        }

        // The same command acts as a toggle: a UUID already in the frozen set is unfrozen, any
        // other is frozen, and the reply passes the target's name under the key PLAYER.
        if (feature.getFrozenPlayers().contains(target.getUniqueId())) {
            feature.unfreezePlayer(target, commandSender);
            feature.msg(commandSender, feature.getUnfrozePlayerMessage(), "PLAYER", target.getName());
        } else {
            feature.freezePlayer(target, commandSender);
            feature.msg(commandSender, feature.getFrozePlayerMessage(), "PLAYER", target.getName());
        }

        // Every path returns true, so Bukkit never shows the command's usage text.
        return true;
    }

    public FreezeCommand(StaffModeFeature feature) {
        this.feature = feature;
    }
}
