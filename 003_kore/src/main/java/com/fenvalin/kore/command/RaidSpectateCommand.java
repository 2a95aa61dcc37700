/*
 * Runs the player-only raid spectate command. "exit" leaves a spectate the feature reports as
 * active. "watch" checks the sender's region, whether they are already spectating, and whether the
 * named faction is under a discovered raid before it hands off to the feature's warmup. Spectate
 * state belongs to RaidSpectateFeature, and the raid lookup goes through the RaidClaimFeature it
 * exposes.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.RaidSpectateFeature;
import com.fenvalin.kore.object.Raid;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RaidSpectateCommand extends FactionsKoreCommand<RaidSpectateFeature> {

	public RaidSpectateCommand(Plugin main, String name, RaidSpectateFeature feature) {
		super(main, name, feature);

		addCommand("watch (raided)", "Spectate a raid by entering the raided faction's name");
		addCommand("exit", "Exit a spectated raid");
		addFactionCommand();
		setAliases(new String[]{"raidspectate"});
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if (!isPlayer(sender, true)) {
			return;
		}

		if (args.length == 0) {
			sendHelpMessage(sender, 0);
			return;
		}

		if (args[0].equalsIgnoreCase("exit")) {
			if (!getFeature().isActivelySpectating((Player) sender)) {
				sender.sendMessage(FactionsKore.c("&cYou aren't spectating a raid!"));
				return;
			}

			getFeature().exitSpectate((Player) sender);
			return;
		}else if (!args[0].equalsIgnoreCase("watch")) {
			sendHelpMessage(sender, 0);
			return;
		}

		if (args.length < 2) {
			sendHelpMessage(sender, 0);
			return;
		}

		// The player checks run before the faction name is resolved, so a misplaced or already
		// spectating player gets a message whatever name they typed.
		if (!getFeature().isInCorrectRegion((Player) sender)) {
			sender.sendMessage(FactionsKore.c(getFeature().getCantSpectateThereMessage()));
			return;
		}

		if (getFeature().isSpectating((Player) sender)) {
			sender.sendMessage(FactionsKore.c(getFeature().getAlreadySpectatingMessage()));
			return;
		}

		String raided = getFactionId(args[1]);
		Raid raid = getFeature().getRaidClaimFeature().getRaid(raided);

		// A raid that is not yet discovered gets the same refusal as no raid at all, so the reply
		// does not show which of the two applies.
		if (raid == null || raid.isDiscovered() == false) {
			sender.sendMessage(FactionsKore.c(getFeature().getCantSpectateThemMessage()));
			return;
		}

		// The raided faction id is passed on, and the feature's warmup starts instead of
		// spectating right away.
		getFeature().startWarmup((Player) sender, raided);
	}
}
