/*
 * Admin-only command for reading, setting and adding to a faction's map points. Faction tags are
 * lowercased before they are stored or looked up, so a tag in any case maps to the same entry.
 * Non-admins get no reply from the command itself. Wrong arity or unknown subcommands send the
 * help page that matches how far the arguments got.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.FactionPointFeature;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Used for map points
 */
public class FactionPointCommand extends FactionsKoreCommand<FactionPointFeature> {
	public FactionPointCommand(Plugin main, String name, FactionPointFeature feature) {
		super(main, name, feature);
		
		addAdminCommand("set (faction) (point)", "Set a faction's map points");
		addAdminCommand("give (faction) (point)", "Gives a faction a certain amount of points");
		addAdminCommand("get (faction)", "Get a faction's map points");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if (!hasAdminPermission(sender, true))
			return;
		
		if (args.length < 2) {
			sendHelpMessage(sender, 0);
			return;
		}
		
		FactionPointFeature factionPointFeature = getFeature();
		// "get" is the only two-argument subcommand; the lookup uses the lowercased tag, but the
		// reply shows the tag as typed.
		if (args[0].equalsIgnoreCase("get") && args.length == 2) {
			String tag = args[1].toLowerCase();
			
			int points = factionPointFeature.getFactionPoints(tag);

			msg(sender, ((FactionPointFeature) getFeature()).hasPoints, "FACTION", args[1], "POINTS", points);
			return;
		}
		
		// Two arguments with anything other than "get" cannot be valid, because "set" and "give"
		// both need a point value.
		if (args.length == 2) {
			sendHelpMessage(sender, 2);
			return;
		}
		
		if (args[0].equalsIgnoreCase("set")) {
			String tag = args[1].toLowerCase();
			int points = parseInt(args[2]);
			
			factionPointFeature.setFactionPoints(tag, points);
			msg(sender, ((FactionPointFeature) getFeature()).setPoints, "FACTION", tag, "POINTS", points);
		} else if (args[0].equalsIgnoreCase("give")) {
			String tag = args[1].toLowerCase();
			int points = parseInt(args[2]);
			
			// Giving is a read, add, then set: a faction with 10 points given 5 is stored as 15. A
			// negative value lowers the total.
			factionPointFeature.setFactionPoints(tag, factionPointFeature.getFactionPoints(tag) + points);
			msg(sender, ((FactionPointFeature) getFeature()).givePoints, "FACTION", tag, "POINTS", points);
		} else
			sendHelpMessage(sender, 3);
	}
}
