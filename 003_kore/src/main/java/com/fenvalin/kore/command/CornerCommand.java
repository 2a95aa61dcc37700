/*
 * Shows which factions own the four corners of a world. Players with no arguments get the world
 * they stand in, while admins may name any loaded world. Each path fetches the four corner
 * ownerships once from CornerFeature, then runs the configured header and each message line
 * through format, which fills in world and corner placeholders.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.CornerFeature;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CornerCommand extends FactionsKoreCommand<CornerFeature> {

    public CornerCommand(Plugin plugin, String name, CornerFeature feature) {
        super(plugin, name, feature);
        addAdminCommand("(world)", "Get the corners of a world");
        // The empty usage entry describes running the command with no arguments.
        addCommand("", "Get the corners of the world you are in");
        addFactionCommand();
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if(!hasPermission(sender, true))
            return;

        if(args.length == 0) {
            // Without a world argument there is no world to use for a non-player, so the console
            // gets help instead.
            if(!isPlayer(sender)) {
                sendHelpMessage(sender, 0);
                return;
            }

            Player player = ((Player) sender);
            // Admins may view corners even in worlds the feature does not treat as valid.
            if(!getFeature().isValidWorld(player.getWorld().getName()) && !hasAdminPermission(sender)) {
                player.sendMessage(FactionsKore.c("&cYou are not in a valid world!"));
                return;
            }

            List<String> corners = this.getFeature().getCornerOwnerships(player.getWorld());
            player.sendMessage(format(this.getFeature().getMessageHeader(), player.getWorld(), corners));
            for(String str : this.getFeature().getMessages())
                player.sendMessage(format(str, player.getWorld(), corners));
            return;
        }

        // Naming a world is admin-only; other senders get help page 0.
        if(!hasAdminPermission(sender)) {
            sendHelpMessage(sender, 0);
            return;
        }

        // The world is looked up by its exact name, and a null result means no loaded world has
        // that name.
        World world = Bukkit.getWorld(args[0]);
        if(world == null) {
            sender.sendMessage(FactionsKore.c("&cThat is not a valid world!"));
            return;
        }

        List<String> corners = this.getFeature().getCornerOwnerships(world);
        sender.sendMessage(format(this.getFeature().getMessageHeader(), world, corners));
        for(String str : this.getFeature().getMessages())
            sender.sendMessage(format(str, world, corners));
    }

    /**
     * The corners list must hold at least four faction ids in the order POS_POS, POS_NEG, NEG_POS,
     * NEG_NEG; a shorter list makes corners.get throw IndexOutOfBoundsException.
     */
    private String format(String str, World world, List<String> corners) {
        // {WORLD} is replaced with the feature's remapped name for the world, not its raw name.
        str = str.replace("{WORLD}", this.getFeature().getRemapped(world.getName()))
                 .replace("{POS_POS}", FactionsKore.getIntegration().getTagFromId(corners.get(0 + 0)))
                 .replace("{POS_NEG}", FactionsKore.getIntegration().getTagFromId(corners.get(1)))
                 .replace("{NEG_POS}", FactionsKore.getIntegration().getTagFromId(corners.get(2)))
                 .replace("{NEG_NEG}", FactionsKore.getIntegration().getTagFromId(corners.get(3)));

        // A corner counts as unclaimed when its faction tag contains "Wild", for example a tag of
        // "Wilderness" gives "Unclaimed" and any other tag gives "Claimed".
        str = str.replace("{POS_POS_ISCLAIMED}", FactionsKore.getIntegration().getTagFromId(corners.get(0)).contains("Wild") ? "Unclaimed" : "Claimed");
        str = str.replace("{POS_NEG_ISCLAIMED}", FactionsKore.getIntegration().getTagFromId(corners.get(1)).contains("Wild") ? "Unclaimed" : "Claimed");
        str = str.replace("{NEG_POS_ISCLAIMED}", FactionsKore.getIntegration().getTagFromId(corners.get(2)).contains("Wild") ? "Unclaimed" : "Claimed");
        str = str.replace("{NEG_NEG_ISCLAIMED}", FactionsKore.getIntegration().getTagFromId(corners.get(3)).contains("Wild") ? "Unclaimed" : "Claimed");
        // FactionsKore.c is applied after every substitution, so the inserted tags and status
        // words pass through it as well.
        return FactionsKore.c(str);
    }
}
