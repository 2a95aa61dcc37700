/*
 * Toggles staff mode for the sending player. After the admin permission check and the player
 * check, execute asks StaffModeFeature whether the player is already in staff mode and calls
 * disable or enable to match, so one command both enters and leaves the mode. Any arguments are
 * ignored.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.StaffModeFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StaffModeCommand extends FactionsKoreCommand<StaffModeFeature> {
    public StaffModeCommand(Plugin main, String name, StaffModeFeature feature) {
        super(main, name, feature);
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if(!hasAdminPermission(sender, true))
            return;

        if(!isPlayer(sender, true))
            return;

        Player player = (Player) sender;
        if(getFeature().inStaffMode(player)) {
            getFeature().disableStaffMode(player);
        } else {
            getFeature().enableStaffMode(player);
        }
    }
}
