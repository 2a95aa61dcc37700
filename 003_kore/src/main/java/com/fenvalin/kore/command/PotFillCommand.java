/*
 * Runs the feature's attemptFill for the calling player once the sender is confirmed to be a
 * player with the command permission. "fill" is registered as an alias.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.PotFillFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PotFillCommand extends FactionsKoreCommand<PotFillFeature> {
	public PotFillCommand(Plugin main, String name, PotFillFeature module) {
		super(main, name, module);
		setAliases(new String[] {"fill"});
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if(!isPlayer(sender, true))
			return;

		if(!hasPermission(sender, true))
			return;

		getFeature().attemptFill((Player) sender);
	}
}
