/*
 * Toggles roam mode for a player who has permission: a player already in roam leaves it at once,
 * and anyone else either gets the cooldown message with SECONDS filled in or starts the warm-up.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.feature.RoamFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * /roam: warm up into roam mode, or leave it.
 */
public class RoamCommand extends FactionsKoreCommand<RoamFeature> {
    public RoamCommand(Plugin main, String name, RoamFeature feature) {
        super(main, name, feature);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Console is rejected before the permission check, and each failure sends its own message.
        if (!isPlayer(sender, true)) return;
        if (!hasPermission(sender, true)) return;

        Player player = (Player) sender;
        RoamFeature roamFeature = getFeature();
        // Leaving roam is never blocked by the cooldown.
        if (roamFeature.inRoam(player)) {
            roamFeature.roamDisable(player, true, false);
            return;
        }

        if (roamFeature.onCooldown(player)) {
            msg(player, roamFeature.getCooldownMessage(), "SECONDS", roamFeature.getCooldown(player));
            return;
        }

        roamFeature.roamWarmup(player);
    }
}
