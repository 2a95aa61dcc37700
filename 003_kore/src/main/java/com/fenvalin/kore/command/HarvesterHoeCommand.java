/*
 * Handles the harvester hoe command. "levels" lists each configured level with its required value
 * and multiplier. "forcecaptcha" starts a captcha for a named player. "give" hands out hoes, and
 * the number of arguments decides whether a mode, an amount and a level are used. Every path first
 * needs the factionskore.hh.levels node, and every path except levels also needs admin permission.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.HarvesterHoeFeature;
import com.fenvalin.kore.object.HarvesterHoeMode;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class HarvesterHoeCommand extends FactionsKoreCommand<HarvesterHoeFeature> {
    public HarvesterHoeCommand(Plugin main, String name, HarvesterHoeFeature feature) {
        super(main, name, feature);
        setAliases("hh", "harvesterhoes");
        addAdminCommand("give (player) [sell/harvest] [amount=1] [level]", "Give a player a harvester hoe");
        addAdminCommand("levels", "List all harvester hoe levels");
        addAdminCommand("forcecaptcha (player)", "Force a player to answer a captcha");
    }

    /**
     * Runs the command on this IKoreCommand. This is run when a
     * person executes the command matching the name of the command.
     * <p>
     * For example: if the name was "cat", running /cat would
     * call this method.
     *
     * @param sender The person who ran the command
     * @param args   The arguments of the command.
     */
    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        // The node is checked directly instead of through hasPermission, so the whole command,
        // give included, is gated on the levels permission.
        if (!sender.hasPermission("factionskore.hh.levels")) {
            sender.sendMessage(FactionsKore.c("&cYou don't have permission to use this feature!"));
            return;
        }

        if (args.length == 0) {
            sendHelpMessage(sender, 0);
        } else {
            if (args[0].equalsIgnoreCase("levels")) {
                sender.sendMessage(FactionsKore.c("&7&m-----&r &e&lActive Levels &7&m-----"));
                int totalListed = 0;
                // Entries are numbered from 1 by the counter, in the order getLevels returns them,
                // and the required value comes from the getLevelReqs map.
                for (String string : getFeature().getLevels()) {
                    totalListed++;
                    int levelReq = getFeature().getLevelReqs().get(string);
                    // The multiplier is read as a Number so that both integer and decimal config
                    // values work, and it defaults to 1.0 when unset; a configured 2, for example,
                    // prints as 2.0.
                    double multiplier = ((Number) getFeature().getConfig().get("feature.levels." + string + ".multiplier", 1.0)).doubleValue();
                    sender.sendMessage(FactionsKore.c("&a" + totalListed + ". &e" + string + " &b| &eRequired: &d" + levelReq + " &b| &eMultiplier: &d" + multiplier ));
                }
                return;
            }

            // Only the levels listing is reachable without admin permission; everything below
            // stops here for non-admins.
            if (!hasAdminPermission(sender, true)) return;

            // Forcecaptcha needs exactly two arguments; any other count fails the give test as
            // well and ends at help page 4.
            if (args[0].equalsIgnoreCase("forcecaptcha") && args.length == 2) {
                Player toBeGiven = getPlayerFromArg(args[1]);
                sender.sendMessage(FactionsKore.c("&aForcing &e" + toBeGiven.getName() + " &ato answer a captcha!"));
                getFeature().startCaptcha(toBeGiven);
            } else if (args[0].equalsIgnoreCase("give")) {
                if (args.length == 1) sendHelpMessage(sender, 0);
                else {
                    // The count selects the variant: 2 gives one hoe with a null mode, 3 adds a
                    // mode, 4 adds an amount, and 5 or more adds a level.
                    if (args.length == 2) {
                        Player toBeGiven = getPlayerFromArg(args[1]);
                        sender.sendMessage(FactionsKore.c("&aSuccessfully gave &e" + toBeGiven.getName() + " &aa harvester hoe!"));
                        getFeature().giveHarvesterHoe(toBeGiven, 1, null);
                    } else if (args.length == 3) {
                        Player toBeGiven = getPlayerFromArg(args[1]);
                        HarvesterHoeMode harvesterHoeMode = null;
                        // The mode is matched after upper-casing, so case does not matter; an
                        // unknown word such as "foo" is swallowed and leaves the mode null, the
                        // same result as giving no mode.
                        try {
                            harvesterHoeMode = HarvesterHoeMode.valueOf(args[2].toUpperCase());
                        } catch (IllegalArgumentException ignored) {
                        }
                        sender.sendMessage(FactionsKore.c("&aSuccessfully gave &e" + toBeGiven.getName() + " &aa harvester hoe!"));
                        getFeature().giveHarvesterHoe(toBeGiven, 1, harvesterHoeMode);
                    } else if (args.length == 4) {
                        Player toBeGiven = getPlayerFromArg(args[1]);
                        // The amount is the fourth argument and goes through the shared parseInt
                        // helper.
                        int amount = parseInt(args[3]);
                        HarvesterHoeMode harvesterHoeMode = null;
                        try {
                            harvesterHoeMode = HarvesterHoeMode.valueOf(args[2].toUpperCase());
                        } catch (IllegalArgumentException ignored) {
                        }
                        sender.sendMessage(FactionsKore.c("&aSuccessfully gave &e" + toBeGiven.getName() + " &e" + amount + " &aharvester hoes!"));
                        getFeature().giveHarvesterHoe(toBeGiven, amount, harvesterHoeMode);
                    } else {
                        // Arguments after the fifth are ignored. The level name is lower-cased,
                        // and unlike the other variants, the success message depends on the
                        // boolean returned by giveHarvesterHoe.
                        Player toBeGiven = getPlayerFromArg(args[1]);
                        int amount = parseInt(args[3]);
                        HarvesterHoeMode harvesterHoeMode = null;
                        try {
                            harvesterHoeMode = HarvesterHoeMode.valueOf(args[2].toUpperCase());
                        } catch (IllegalArgumentException ignored) {
                        }
                        String string = args[4].toLowerCase();
                        if (getFeature().giveHarvesterHoe(toBeGiven, amount, string, harvesterHoeMode)) {
                            sender.sendMessage(FactionsKore.c("&aSuccessfully gave &e" + toBeGiven.getName() + " &e" + amount + " &aharvester hoes at level &e" + string + "&a!"));
                        } else {
                            sender.sendMessage(FactionsKore.c("&cError while giving a harvester hoe! " + string + " isn't a level or levels are turned off! Check your config."));
                        }
                    }
                }
            } else {
                // An unrecognised subcommand from an admin shows help page 4.
                sendHelpMessage(sender, 4);
            }
        }
    }
}
