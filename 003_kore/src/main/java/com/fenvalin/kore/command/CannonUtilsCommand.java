/*
 * Gives admins who are players a "water" subcommand that reads a radius from the second argument
 * and passes it, with the player, to the feature's attemptWaterCannon.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.CannonUtilsFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CannonUtilsCommand extends FactionsKoreCommand<CannonUtilsFeature> {

    public CannonUtilsCommand(Plugin plugin, String name, CannonUtilsFeature feature) {
        super(plugin, name, feature);
        addAdminCommand("water (radius)", "Waters nearby dispensers");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        // The sender must be both an admin and a player, because the feature receives the sender
        // cast to Player.
        if (!hasAdminPermission(sender, true) || !isPlayer(sender, true))
            return;

        // Zero or one argument shows help, so the radius argument is required.
        if (args.length <= 1)
            sendHelpMessage(sender, 0);
        else if (args[0].equalsIgnoreCase("water")) {
            int radius = parseInt(args[1], 1);
            this.getFeature().attemptWaterCannon((Player) sender, radius);
        } else sendHelpMessage(sender, 0);
    }

}
