/*
 * Sends the calling player to the wild by starting the feature's searcher. Before that, the sender
 * must pass the permission check and must be a player.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.WildFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class WildCommand extends FactionsKoreCommand<WildFeature> {
	public WildCommand(Plugin main, String name, WildFeature feature) {
		super(main, name, feature);

		addFactionCommand();
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if (!hasPermission(sender, true))
			return;

		if (!isPlayer(sender, true))
			return;

		// The search runs in the world the player is in when the command is issued.
		getFeature().startSearcher((Player) sender, ((Player) sender).getWorld());
	}
}
