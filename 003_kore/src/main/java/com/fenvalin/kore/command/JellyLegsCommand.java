/*
 * Toggles jelly legs for the player running the command. If the player is in the feature's
 * jelly-leg set they are removed, otherwise they are added, and the matching disable or enable
 * message from the feature config is sent. Only players can use it, and the player check runs
 * before the permission check.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.JellyLegsFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class JellyLegsCommand extends FactionsKoreCommand<JellyLegsFeature> {
    public JellyLegsCommand(Plugin main, String name, JellyLegsFeature feature) {
        super(main, name, feature);
        setAliases("jl");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!isPlayer(sender, true)) return;
        if (!hasPermission(sender, true)) return;
        JellyLegsFeature jellyLegsFeature = getFeature();
        // The message is picked from the state before the change, so removal sends the disable
        // message and addition sends the enable message.
        if (jellyLegsFeature.isInJellyLeg((Player) sender)) {
            jellyLegsFeature.removePlayerFromJellyLeg((Player) sender);
            sender.sendMessage(FactionsKore.c(getFeature().getConfig().getString("feature.disable-message")));
        } else {
            jellyLegsFeature.addPlayerToJellyLeg((Player) sender);
            sender.sendMessage(FactionsKore.c(getFeature().getConfig().getString("feature.enable-message")));
        }
    }

}
