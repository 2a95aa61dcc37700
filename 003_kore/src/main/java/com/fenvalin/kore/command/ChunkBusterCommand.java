/*
 * Gives admins control of chunk busters: pause and unpause toggle the feature's global paused
 * flag, and give hands a player chunk busters with an amount and radius. Both the target player
 * and the admin are told the result through messages the feature supplies.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.ChunkBusterFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ChunkBusterCommand extends FactionsKoreCommand<ChunkBusterFeature> {

    public ChunkBusterCommand(Plugin plugin, String name, ChunkBusterFeature feature) {
        super(plugin, name, feature);
        setAliases(new String[] { "cb", "chunkbusters", "chunkbust" });

        addAdminCommand("pause", "Pause all chunk buster use");
        addAdminCommand("unpause", "Resume all chunk buster use");
        addAdminCommand("give (player) [amount=1] [radius=1]", "Give a player a chunk buster");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasAdminPermission(sender, true))
            return;

        if(args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        // Any single argument is handled here and returns, so a bare "give" gets help page 1.
        if(args.length == 1) {
            if(args[0].equalsIgnoreCase("pause")) {
                // Pausing twice or unpausing twice is refused with a message rather than setting
                // the same value again.
                if(this.getFeature().isPaused()) {
                    sender.sendMessage(FactionsKore.c("&cChunk Busters are already paused!"));
                    return;
                }

                this.getFeature().setPaused(true);
                sender.sendMessage(FactionsKore.c("&aSuccessfully &cPAUSED &achunk busters."));
            } else if(args[0].equalsIgnoreCase("unpause")) {
                if(!this.getFeature().isPaused()) {
                    sender.sendMessage(FactionsKore.c("&cChunk Busters are already unpaused!"));
                    return;
                }

                this.getFeature().setPaused(false);
                sender.sendMessage(FactionsKore.c("&aSuccessfully &2UNPAUSED &achunk busters."));
            } else sendHelpMessage(sender, 1);
            return;
        }

        if(args[0].equalsIgnoreCase("give")) {
            // Amount and radius default to 1 when their arguments are omitted.
            int amount = args.length >= 3 ? parseInt(args[2]) : 1;
            int radius = args.length >= 4 ? parseInt(args[3]) : 1;

            // Java's remainder keeps the sign, so -3 % 2 is -1 and negative odd values are refused
            // along with even ones; 3 passes and 4 is refused.
            if(radius % 2 != 1) {
                sender.sendMessage(FactionsKore.c("&cYou must specify an odd number for radius!"));
                return;
            }

            // The target player is resolved only after the radius passes its check.
            Player player = this.getPlayerFromArg(args[1]);
            this.getFeature().givePlayerChunkBuster(player, amount, radius);
            player.sendMessage(FactionsKore.c(this.getFeature().getGivenMessage().replace("{AMOUNT}", amount + "").replace("{RADIUS}", radius + "")));
            sender.sendMessage(FactionsKore.c(this.getFeature().getGaveMessage().replace("{PLAYER}", player.getName()).replace("{AMOUNT}", amount + "").replace("{RADIUS}", radius + "")));
        } else sendHelpMessage(sender, 0);
    }
}
