/*
 * Handles /boss: when tells the time to the next automatic spawn, while give, spawn, list and
 * clear need the admin permission. Boss names are checked by bossExists against the feature.bosses
 * section of the config before items are given or a boss is spawned. Spawning reports to the
 * sender and broadcasts the block position and world. list reads health and position from each
 * boss's base entity.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.bosses.Boss;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.BossFeature;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.StringUtil;

import java.text.NumberFormat;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Command for giving boss spawn items, spawning and clearing bosses and telling when the next boss comes.
 */
public class BossCommand extends FactionsKoreCommand<BossFeature> {

    public BossCommand(Plugin main, String name, BossFeature feature) {
        super(main, name, feature);

        addCommand("when", "Gives the time until the next boss spawns");
        addAdminCommand("give (player) (boss) [amount=1]", "Give a player boss spawn items");
        addAdminCommand("spawn (boss) [x] [y] [z] [world]", "Spawns a boss where you stand or at a location");
        addAdminCommand("list", "Lists the bosses that are alive");
        addAdminCommand("clear", "Removes all bosses");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        if (args[0].equalsIgnoreCase("when")) {
            // Integer.MAX_VALUE from the feature is read as no boss scheduled, so it gets the same
            // message as a disabled auto-spawn task.
            int minutes = getFeature().getMinimumMinutes();
            if (!getFeature().getConfig().getBoolean("feature.auto-spawn-task.enabled") || minutes == Integer.MAX_VALUE)
                msg(sender, getFeature().getNoBossesBossWhenMessage());
            else
                msg(sender, getFeature().getBossWhenMessage(), "TIME", StringUtil.timeFormattedNoSeconds(minutes, true));
            return;
        }

        // Only when comes before this check, so every other subcommand, including unknown ones,
        // needs the admin permission.
        if (!hasAdminPermission(sender, true))
            return;

        switch (args[0].toLowerCase()) {
            case "give": {
                if (args.length < 3) {
                    sendHelpMessage(sender, 0);
                    return;
                }

                // The player is read before the boss name is checked, and the amount after it,
                // defaulting to 1.
                Player player = getPlayerFromArg(args[1]);
                if (!bossExists(sender, args[2]))
                    return;

                int amount = args.length > 3 ? parseInt(args[3]) : 1;
                getFeature().giveSpawnItem(player, args[2], amount);
                msg(sender, getFeature().gaveBossMessage, "PLAYER", player.getName(), "TOTAL", amount, "BOSS", args[2]);
                return;
            }
            case "spawn": {
                // A sender that is not a player must give x, y, z and world, because otherwise the
                // sender's own position is used; a player with two to five arguments spawns where
                // they stand, and any coordinates given are ignored.
                if (args.length < 2 || (args.length < 6 && !isPlayer(sender))) {
                    sendHelpMessage(sender, 0);
                    return;
                }

                if (!bossExists(sender, args[1]))
                    return;

                Location location;
                if (args.length >= 6) {
                    // The world is checked before the coordinates are parsed, so an unknown world
                    // is reported even when the numbers are bad.
                    World world = Bukkit.getWorld(args[5]);
                    if (world == null) {
                        sender.sendMessage(FactionsKore.c("&cThat world doesn't exist!"));
                        return;
                    }
                    location = new Location(world, parseDouble(args[2]), parseDouble(args[3]), parseDouble(args[4]));
                } else {
                    location = ((Player) sender).getLocation();
                }

                // A null boss ends the command with no message sent from here.
                Boss boss = getFeature().spawnBoss(args[1], location, null);
                if (boss == null)
                    return;

                msg(sender, getFeature().getSpawnedBossMessage(), "BOSS", boss.getBossName());
                // Block coordinates are floored, so x 100.7 and z -20.2 are broadcast as 100 and
                // -21.
                getFeature().broadcast(getFeature().getSpawnAtBroadcast(), "BOSS", boss.getBossName(), "X", location.getBlockX(),
                        "Y", location.getBlockY(), "Z", location.getBlockZ(), "WORLD", location.getWorld().getName());
                return;
            }
            case "list": {
                if (getFeature().getActiveBosses().isEmpty()) {
                    sender.sendMessage(FactionsKore.c("&cThere are no bosses alive."));
                    return;
                }

                for (Boss boss : getFeature().getActiveBosses().values()) {
                    LivingEntity entity = (LivingEntity) boss.getBaseEntity();
                    // Each line shows the values of getBossName and getName, the current and
                    // maximum health formatted for the default locale, then the location and
                    // world.
                    sender.sendMessage(FactionsKore.c("&e" + boss.getBossName() + " &7(" + boss.getName() + ") &a"
                            + NumberFormat.getInstance().format(entity.getHealth()) + "/" + NumberFormat.getInstance().format(boss.getMaxHealth())
                            + " &7at &e" + LocationUtil.locationToFancyString(entity.getLocation()) + " " + entity.getWorld().getName()));
                }
                return;
            }
            case "clear": {
                getFeature().clearAllBosses();
                msg(sender, getFeature().clearedBossesMessage);
                return;
            }
            default:
                sendHelpMessage(sender, 0);
        }
    }

    /**
     * Returns whether feature.bosses.(name) is in the config and, when it is not, tells the sender
     * so; callers only have to return on false.
     */
    private boolean bossExists(CommandSender sender, String boss) {
        if (getFeature().getConfig().contains("feature.bosses." + boss))
            return true;

        msg(sender, getFeature().getBossDoesntExistMessage(), "BOSS", boss);
        return false;
    }
}
