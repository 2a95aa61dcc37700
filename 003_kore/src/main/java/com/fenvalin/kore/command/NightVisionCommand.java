/*
 * Toggles night vision for the calling player. A player already in night vision is removed and
 * sent the disable message; anyone else is added and sent the enable message. Both texts come from
 * the feature's config and pass through FactionsKore.c.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.NightVisionFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class NightVisionCommand extends FactionsKoreCommand<NightVisionFeature>  {
	public NightVisionCommand(Plugin main, String name, NightVisionFeature module) {
		super(main, name, module);
		// "nv" is registered as a shorter alias for this command.
		setAliases(new String[] {"nv"});
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(!isPlayer(sender, true))
			return;
		
		if(!hasPermission(sender, true))
			return;

		NightVisionFeature feature = getFeature();
		if(feature.isInNightVision((Player) sender)) {
			feature.removePlayerFromNightVision((Player) sender);
			sender.sendMessage(FactionsKore.c(getFeature().getConfig().getString("feature.disable-message")));
		} else {
			feature.addPlayerToNightVision((Player) sender);
			sender.sendMessage(FactionsKore.c(getFeature().getConfig().getString("feature.enable-message")));
		}
	}
}
