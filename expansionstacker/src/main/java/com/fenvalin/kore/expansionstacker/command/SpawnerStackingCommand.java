/*
 * Handles the admin-only "give" subcommand of spawner stacking. After the permission check it
 * reads the target player, an entity type name and an optional amount that defaults to 1. It then
 * has the feature hand over the spawner items and messages the recipient first and the sender
 * second.
 */
package com.fenvalin.kore.expansionstacker.command;

import com.fenvalin.kore.command.FactionsKoreCommand;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.expansionstacker.features.SpawnerStackingFeature;
import com.fenvalin.kore.util.CapitalUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class SpawnerStackingCommand extends FactionsKoreCommand<SpawnerStackingFeature> {

    public SpawnerStackingCommand(Plugin plugin, String name, SpawnerStackingFeature feature) {
        super(plugin, name, feature);

        addAdminCommand("give (player) (type) [amount=1]", "Give a player spawners");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasAdminPermission(sender, true))
            return;

        // Fewer than three arguments, or any first word other than "give", shows the help page
        // instead; for example "give steve" lacks the type.
        if (args.length < 3 || !args[0].equalsIgnoreCase("give")) {
            sendHelpMessage(sender, 0);
            return;
        }

        Player player = getPlayerFromArg(args[1]);
        EntityType type;
        try {
            // Uppercasing lets "zombie" match ZOMBIE. An unknown name such as DRAGONFLY throws,
            // gets the not-a-valid-entity reply and gives nothing.
            type = EntityType.valueOf(args[2].toUpperCase());
        } catch (IllegalArgumentException e) {
            msg(sender, getFeature().getNotAValidEntityMsg(), "TYPE", args[2]);
            return;
        }
        // Only a fourth argument is read as the amount; any later arguments are ignored.
        int amount = args.length >= 4 ? parseInt(args[3]) : 1;

        getFeature().giveSpawnerItem(player, type, amount);
        msg(player, getFeature().getGiveSpawnerMsg(), "AMOUNT", amount, "TYPE", CapitalUtil.capitalize(type.name()));
        msg(sender, getFeature().getGaveSpawnerMsg(), "PLAYER", player.getName(), "AMOUNT", amount, "TYPE", CapitalUtil.capitalize(type.name()));
    }
}
