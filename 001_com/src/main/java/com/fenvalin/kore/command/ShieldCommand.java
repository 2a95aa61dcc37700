/*
 * Handles the shield command, which lets a faction set its shield schedule once through a
 * configuration inventory and mark its core chunks around the player's position. Anyone may check
 * a faction's shield status, and admins can toggle EOTW or reset a faction's shield data.
 * Single-argument subcommands are handled first, and forms with more arguments after them.
 * setchunks runs ShieldFeature.setCoreChunks off the main thread and reports back through a
 * SetChunksCallback. That callback turns each failure code into its own message.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.ShieldFeature;
import com.fenvalin.kore.object.SetChunksCallback;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ShieldCommand extends FactionsKoreCommand<ShieldFeature> {
    /**
     * Instantiate command with its name and main class.
     *
     * @param main          The plugin instance.
     * @param name          The base command name.
     * @param shieldFeature The shield feature.
     */
    public ShieldCommand(Plugin main, String name, ShieldFeature shieldFeature) {
        super(main, name, shieldFeature);

        addCommand("configure", "Configure your faction's shield (Can only be done once)");
        addCommand("setchunks", "Sets your faction's core .chunks (Can only be done once)");
        addCommand("check (faction)", "Display a faction's shield schedule");

        addAdminCommand("eotw (on/off)", "Change all protection from shields");
        addAdminCommand("reset (faction)", "Reset a faction's shield data");

        addFactionCommand();
    }

    /**
     * Called when the command is executed.
     *
     * @param sender Some {@link CommandSender}
     * @param args   The argument string.
     */
    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        // The base permission check comes before everything else, admin subcommands included.
        if (!hasPermission(sender, true)) return;

        if(args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        final ShieldFeature shieldFeature = getFeature();

        if (args.length == 1) {
            // With one argument, eotw only reports the current state; changing it needs a second
            // argument and admin permission.
            if (args[0].equalsIgnoreCase("eotw")) {
                sender.sendMessage(FactionsKore.c("&eEOTW is " + (getFeature().isEOTW() ? "&aENABLED" : "&cDISABLED") + "&e."));
                return;
            }

            // Configuring requires a faction and a schedule not yet configured for that faction
            // id. It also needs a positive maximum shield duration, otherwise the must-set-chunks
            // message is sent. Only then does the shared configuration inventory open.
            if (args[0].equalsIgnoreCase("configure") && isPlayer(sender)) {
                final Player player = (Player) sender;
                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    msg(sender, getFeature().getMustHaveFactionMessage());
                    return;
                }

                String id = FactionsKore.getIntegration().getPlayerFactionId(player);

                if (shieldFeature.isTimeConfigured(id)) {
                    msg(sender, getFeature().getAlreadySetTimeMessage());
                    return;
                }

                if(getFeature().getMaxShieldDuration() <= 0) {
                    msg(sender, getFeature().getMustSetChunksMessage());
                    return;
                }

                msg(sender, getFeature().getOpenShieldConfigureMessage());
                player.openInventory(shieldFeature.getConfigInventory());
                return;
            }

            if (args[0].equalsIgnoreCase("setchunks") && isPlayer(sender)) {
                final Player player = (Player) sender;
                // The location is read on the calling thread before scheduling, and the async task
                // works from this copy rather than reading the player again.
                final Location location = player.getLocation();
                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    msg(sender, getFeature().getMustHaveFactionMessage());
                    return;
                }

                String id = FactionsKore.getIntegration().getPlayerFactionId(player);
                // runTaskAsynchronously runs the core-chunk computation off the main thread. The
                // callback is built with the faction id, which lets success report the faction
                // tag.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        shieldFeature.setCoreChunks(location, id, new SetChunksCallback(id) {
                            @Override
                            public void success() {
                                msg(player, getFeature().getSetCoreChunksMessage(), "FACTION", getFactionTag());
                            }

                            @Override
                            public void failure(String type) {
                                // Each failure code sets the reply: "imperfect-rectangle" and
                                // "chunk-error" share one message, and any unrecognised code sends
                                // nothing at all.
                                switch (type) {
                                    case "already-syncing":
                                        msg(player, getFeature().getAlreadySyncingMessage());
                                        break;
                                    case "config-error":
                                        msg(player, getFeature().getHasntSetTimeMessage());
                                        break;
                                    case "outside-border":
                                        msg(player, getFeature().getCantSetOutsideWBMessage());
                                        break;
                                    case "imperfect-rectangle":
                                    case "chunk-error":
                                        msg(player, getFeature().getCantSetNotPerfectRectangleMessage());
                                        break;
                                    case "too-big":
                                        msg(player, getFeature().getClaimTooBigMessage());
                                        break;
                                    case "too-small":
                                        // The too-small reply includes the minimum core-chunk
                                        // diameter so the player knows the required size.
                                        msg(player, getFeature().getClaimTooSmallMessage(), "DIAMETER", getFeature().getMinCoreChunkDiameter());
                                        break;
                                    case "not-in-claims":
                                        msg(player, getFeature().getNotInClaimsMessage());
                                        break;
                                    default: //Unknown error, don't handle it.
                                        break;
                                }
                            }
                        });
                    }
                }.runTaskAsynchronously(getPlugin());

                return;
            }

            // Any other single argument (such as "check" without a faction) stops for non-players
            // and shows help page 1 to players.
            if (!isPlayer(sender, true)) return;

            sendHelpMessage(sender, 1);
            return;
        }

        if (args[0].equalsIgnoreCase("eotw") && hasAdminPermission(sender)) {
            // The switch accepts "on", "enable" or "true" and "off", "disable" or "false" in any
            // case, and the reply is sent before the state changes.
            switch (args[1].toLowerCase()) {
                case "on":
                case "enable":
                case "true":
                    msg(sender, getFeature().getEnabledEOTWMessage());
                    getFeature().setEOTW(true);
                    return;
                case "off":
                case "disable":
                case "false":
                    msg(sender, getFeature().getDisabledEOTWMessage());
                    getFeature().setEOTW(false);
                    return;
                default:
                    msg(sender, getFeature().getShieldEOTWOnOrOffMessage());
                    return;
            }
        }

        // The status line combines the on or off placeholder with the stored shield data, or
        // "&cUnset" when getShieldData returns null. System factions are refused first.
        if (args[0].equalsIgnoreCase("check")) {
            String id = getFactionId(args[1]);

            if (FactionsKore.getIntegration().isSystemFac(id)) {
                msg(sender, getFeature().getSysFactionsCantMessage());
                return;
            }

            String data = shieldFeature.getShieldData(id);
            msg(sender, getFeature().getShieldStatusMessage(), "FACTION", args[1], "STATUS",
                    (shieldFeature.isShieldActive(id)
                            ? getFeature().getShieldPlaceholderOnStatus()
                            : getFeature().getShieldPlaceholderOffStatus()) + " " + (data == null ? "&cUnset" : data));
        } else if (args[0].equalsIgnoreCase("reset") && hasAdminPermission(sender)) {
            // A reset is refused for system factions; otherwise unregisterFaction is called for
            // the resolved id.
            String id = getFactionId(args[1]);

            if (FactionsKore.getIntegration().isSystemFac(id)) {
                msg(sender, getFeature().getSysFactionsCantMessage());
                return;
            }

            shieldFeature.unregisterFaction(id);
            msg(sender, getFeature().getResetShieldMessage(), "FACTION", args[1]);
        } else {
            // Any other multi-argument input shows help page 2.
            sendHelpMessage(sender, 2);
        }
    }
}
