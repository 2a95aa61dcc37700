/*
 * Routes the shield subcommands. With no arguments it shows help page 0. With one argument it
 * reports the EOTW state, opens the shield configuration inventory, or starts the core-chunk
 * lookup. With two or more it handles the admin EOTW toggle, the shield check and the data reset.
 * All shield state is read and written through the ShieldFeature from getFeature, and faction
 * lookups go through the FactionsKore integration. The core-chunk lookup runs in an asynchronous
 * Bukkit task and replies through a SetChunksCallback, so its message can reach the player after
 * execute has returned.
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
     * These entries are only help text; execute matches subcommands itself by comparing args[0]
     * case-insensitively.
     */
    public ShieldCommand(Plugin main, String name, ShieldFeature shieldFeature) {
        super(main, name, shieldFeature);
        addCommand("configure", "Configure your faction's shield (Can only be done once)");
        addCommand("setchunks", "Sets your faction's core chunks (Can only be done once)");
        addCommand("check (faction)", "Display a faction's shield schedule");
        addAdminCommand("eotw (on/off)", "Change all protection from shields");
        addAdminCommand("reset (faction)", "Reset a faction's shield data");
        addFactionCommand();
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        // The base permission check comes before everything, including the help page.
        if (!hasPermission(sender, true)) return;
        if (args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        ShieldFeature sf = getFeature();

        // One argument only: "eotw" here just reports the current state to anyone who passed the
        // base check, while changing it needs a second argument and admin permission.
        if (args.length == 1) {
            if (args[0].equalsIgnoreCase("eotw")) {
                sender.sendMessage(FactionsKore.c("&eEOTW is " + (sf.isEOTW() ? "&aENABLED" : "&cDISABLED") + "&e."));
            } else if (args[0].equalsIgnoreCase("configure") && isPlayer(sender)) {
                Player player = (Player) sender;
                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    sender.sendMessage(FactionsKore.c("&cYou must have a faction to use this!"));
                    return;
                }

                String fid = FactionsKore.getIntegration().getPlayerFactionId(player);
                // A faction whose shield time is already configured is refused before the menu
                // opens.
                if (sf.isTimeConfigured(fid)) {
                    sender.sendMessage(FactionsKore.c("&cYour faction has already set their shield time!"));
                    return;
                }

                sender.sendMessage(FactionsKore.c("&aOpening shield configuration menu."));
                player.openInventory(sf.getConfigInventory());
            } else if (args[0].equalsIgnoreCase("setchunks") & isPlayer(sender)) {
                Player player = (Player) sender;
                // The location and faction id are read on the calling thread before the task is
                // scheduled, so the lookup uses where the player stood when the command ran.
                Location loc = player.getLocation();

                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    sender.sendMessage(FactionsKore.c("&cYou must have a faction to use this!"));
                    return;
                }

                String fid = FactionsKore.getIntegration().getPlayerFactionId(player);
                // setCoreChunks is called from an asynchronous task, and the player learns the
                // result only through the callback below.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        sf.setCoreChunks(loc, fid, new SetChunksCallback(fid) {
                            @Override
                            public void success() {
                                player.sendMessage(FactionsKore.c("&aSuccessfully set core chunks for &e" + getFactionTag() + "&a!"));
                            }

                            @Override
                            public void failure(String error) {
                                String msg;
                                // Error codes from setCoreChunks map to messages;
                                // "imperfect-rectangle" and "chunk-error" share one message, and
                                // an unlisted code such as "foo" hits default and returns before
                                // sendMessage.
                                switch (error) {
                                    case "imperfect-rectangle":
                                    case "chunk-error":
                                        msg = "&cYour core chunks couldn't be set because your claim probably isn't a perfect rectangle!";
                                        break;
                                    case "too-big":
                                        msg = "&cSome chunks weren't added due to your claim being too big!";
                                        break;
                                    case "not-in-claims":
                                        msg = "&cYou aren't standing in your own claims!";
                                        break;
                                    case "already-syncing":
                                        msg = "&cYour faction is already trying to find core chunks!";
                                        break;
                                    case "config-error":
                                        msg = "&cYour faction hasn't set a shield time, or has already set core chunks!";
                                        break;
                                    case "outside-border":
                                        msg = "&cYou can't set core chunks while outside of the world border!";
                                        break;
                                    default:
                                        // Unknown error types send nothing
                                        return;
                                }

                                player.sendMessage(FactionsKore.c(msg));
                            }
                        });
                    }
                }.runTaskAsynchronously(getPlugin());
            } else {
                // Any other single argument ends here, including "configure" or "setchunks" from a
                // non-player sender; only a player then gets help page 1.
                if (!isPlayer(sender, true)) return;
                sendHelpMessage(sender, 1);
            }
            return;
        }

        // If a sender without admin permission types "eotw on", this test fails, "eotw" matches
        // neither later branch, and the sender gets help page 2.
        if (args[0].equalsIgnoreCase("eotw") && hasAdminPermission(sender)) {
            // The value is lowercased first, so "ON" or "Enable" both turn EOTW on; arguments
            // after args[1] are ignored.
            switch (args[1].toLowerCase()) {
                case "true":
                case "enable":
                case "on":
                    sender.sendMessage(FactionsKore.c("&eEnabled EOTW."));
                    sf.setEOTW(true);
                    break;
                case "false":
                case "disable":
                case "off":
                    sender.sendMessage(FactionsKore.c("&eDisabled EOTW."));
                    sf.setEOTW(false);
                    break;
                default:
                    sender.sendMessage(FactionsKore.c("&cPlease specify on or off."));
                    break;
            }
        } else if (args[0].equalsIgnoreCase("check")) {
            // System factions are rejected before any shield lookup; getShieldData may return
            // null, which is shown as "Unset".
            String fid = getFactionId(args[1]);
            if(FactionsKore.getIntegration().isSystemFac(fid))  {
                sender.sendMessage(FactionsKore.c("&cSystem factions can't use shields!"));
                return;
            }

            String shieldTime = sf.getShieldData(fid);
            sender.sendMessage(FactionsKore.c("&e" + args[1] + " has a shield " + (sf.isShieldActive(fid) ? "&aON" : "&cOFF") + " " + (shieldTime == null ? "&cUnset" : shieldTime) + "&e!"));
        } else if (args[0].equalsIgnoreCase("reset") && hasAdminPermission(sender)) {
            String fid = getFactionId(args[1]);
            if(FactionsKore.getIntegration().isSystemFac(fid))  {
                sender.sendMessage(FactionsKore.c("&cSystem factions can't use shields!"));
                return;
            }

            // Reset needs admin permission and, like check, refuses system factions first.
            sf.unregisterFaction(fid);
            sender.sendMessage(FactionsKore.c("&aSuccessfully reset &e" + args[1] + "&a's faction shield data."));
        } else {
            // Help page 2 covers unknown subcommands and admin subcommands from senders without
            // admin permission.
            sendHelpMessage(sender, 2);
        }
    }
}
