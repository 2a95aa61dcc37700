/*
 * Handles the raid-claim command: a sender without admin permission gets a read-only view of the
 * raids and grace that involve their own faction, while an admin gets subcommands to list every
 * raid and grace, clear all raid data, remove one faction's raid data, or grant grace. All state
 * lives in the RaidClaimFeature: its list of active raids and a grace map keyed by faction id.
 * Each Pair in that map holds, in A, the id of the faction shown as having put the keyed faction
 * on grace, and in B the minutes left. An admin grant stores "none" in A.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.RaidClaimFeature;
import com.fenvalin.kore.object.Raid;
import com.fenvalin.kore.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RaidClaimCommand extends FactionsKoreCommand<RaidClaimFeature> {

	public RaidClaimCommand(Plugin main, String name, RaidClaimFeature feature) {
		super(main, name, feature);

		addAdminCommand("raids", "Shows all active raids");
		addAdminCommand("clear", "Clears all active raids");
		addAdminCommand("remove (faction)", "Remove certain faction from the raid map. This only clears it if they are the ones raiding");
		addAdminCommand("setgrace (faction) (minutes)", "Set a faction's grace");
		addFactionCommand();
		setAliases(new String[]{"raids", "raidtimer", "raidclaim"});
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		// The admin check comes first, so an admin never gets the personal view and must use the
		// raids subcommand to see raids.
		if (!hasAdminPermission(sender)) {
			if (!isPlayer(sender, true)) {
				return;
			}
			Player player = (Player) sender;
			// Every comparison below matches a raid side or a grace key against this faction id of
			// the sender.
			String id = FactionsKore.getIntegration().getPlayerFactionId(player);

			List<Raid> myRaids = new ArrayList<>();
			sender.sendMessage(FactionsKore.c("&7&m-----&r &c&lActive Raids &7&m-----&r"));
			for (Raid raid : getFeature().getActiveRaids()) {
				// A raid against the player's faction is listed only when the feature has visible
				// raids on, while a raid the player's faction runs is always listed. For example,
				// with id F and a raid of G on F, the raid is skipped when isVisibleRaids is
				// false.
				if (raid.getRaided().equals(id)) {
					if (!getFeature().isVisibleRaids()) {
						continue;
					}else{
						myRaids.add(raid);
					}
				}else if (raid.getFaction().equals(id)) {
					myRaids.add(raid);
				}
			}
			// The raids header is already sent, so with no matching raids the player sees only the
			// header.
			if (myRaids.isEmpty() == false) {
				int z = 1;
				for (Raid raid : myRaids) {
					// Whichever side equals the player's faction prints as "your faction", and the
					// other side is resolved to its tag.
					sender.sendMessage(FactionsKore.c("&a" + z++ + ". &d" + (raid.getFaction().equals(id) ? "your faction" : FactionsKore.getIntegration().getTagFromId(raid.getFaction())) + " &eraiding &d" + (raid.getRaided().equals(id) ? "your faction" : FactionsKore.getIntegration().getTagFromId(raid.getRaided())) + "&e since &a" + raid.getTimeSinceStart() + " minutes &ewith &a" + raid.getTimeLeft() + " minutes &eleft."));
				}
			}
			sender.sendMessage(" ");
			sender.sendMessage(FactionsKore.c("&7&m-----&r &d&lActive Grace&r  &7&m-----"));
			// Only the grace entry keyed by the player's own faction is printed, and its header is
			// sent even when there is no such entry.
			for (String faction : getFeature().getGrace().keySet()) {
                if (!faction.equals(id)) {
                    continue;
                }
                RaidClaimFeature.Pair<String, Integer> pair = getFeature().getGrace().get(faction);
				int z = pair.getB();
				// The line starts with the tag of the faction in A rather than with a running
				// number as in the admin list.
				sender.sendMessage(FactionsKore.c("&a" + FactionsKore.getIntegration().getTagFromId(pair.getA()) + ". &dput your faction on grace &ewith &d" + z + " minutes &eleft."));
			}
			return;
		}

		if (args.length == 0) {
			sendHelpMessage(sender, 0);
			return;
		}

		if (args[0].equalsIgnoreCase("raids")) {
			List<Raid> raids = getFeature().getActiveRaids();
			Map<String, RaidClaimFeature.Pair<String, Integer>> grace = getFeature().getGrace();

			// With no raids the grace list is still sent, so an admin sees grace even when nothing
			// is being raided.
			if (raids.isEmpty()) {
				sender.sendMessage(FactionsKore.c("&cThere are no active raids!"));
				doGrace(sender, grace);
				return;
			}

			sender.sendMessage(FactionsKore.c("&7&m-----&r &c&lActive Raids &7&m-----&r"));
			int count = 1;
			for (Raid raid : raids) {
				sender.sendMessage(FactionsKore.c("&a" + count++ + ". &d" + FactionsKore.getIntegration().getTagFromId(raid.getFaction()) + " &eraiding &d" + FactionsKore.getIntegration().getTagFromId(raid.getRaided()) + "&e since &a" + raid.getTimeSinceStart() + " minutes &ewith &a" + raid.getTimeLeft() + " minutes &eleft."));
			}

			doGrace(sender, grace);
		}else if (args[0].equalsIgnoreCase("clear")) {
			getFeature().clearAllRaids();
			sender.sendMessage(FactionsKore.c("&eSuccessfully cleared all raid data."));
		}else if (args[0].equalsIgnoreCase("remove")) {
			if (args.length < 2) {
				sendHelpMessage(sender, 2);
				return;
			}

			String id = getFactionId(args[1]);
			getFeature().clearDataFromId(id);
			sender.sendMessage(FactionsKore.c("&eSuccessfully cleared &c" + args[1] + "&e's raid data."));
		}else if (args[0].equalsIgnoreCase("setgrace")) {
			// The grace config check runs before the argument count check, so with grace disabled
			// a short command gets the config message, not help.
			if (!getFeature().isGraceEnabled()) {
				sender.sendMessage(FactionsKore.c("&cGrace needs to be enabled in the raid-claim config for this to be enabled!"));
				return;
			}

			if (args.length < 3) {
				sendHelpMessage(sender, 3);
				return;
			}

			String id = getFactionId(args[1]);
			int toPutIn = parseInt(args[2], 5);

			// put replaces any grace the faction already had, so "setgrace X 30" leaves grace[X] =
			// ("none", 30) whatever was there before.
			getFeature().getGrace().put(id, new RaidClaimFeature.Pair<>("none", toPutIn));
			sender.sendMessage(FactionsKore.c("&eSuccessfully gave &d" + FactionsKore.getIntegration().getTagFromId(id) + " &efaction &d" + toPutIn + " minutes &eof grace!"));
			// Only members online at this moment get the banner.
			for (Player player : FactionsKore.getIntegration().getOnlineMembers(id)) {
				player.sendMessage("");
				StringUtil.sendCenteredMessage(player, "&d&lFACTION GRACE STARTED");
				player.sendMessage("");
				StringUtil.sendCenteredMessage(player, "&eYour faction is now on grace for &d" + toPutIn + " minutes&e!");
				player.sendMessage("");
			}

		}else{
			sendHelpMessage(sender, 0);
		}
	}

	/**
	 * Sends the list of active graces to the sender, if there are any.
	 */
	private void doGrace(CommandSender sender, Map<String, RaidClaimFeature.Pair<String, Integer>> grace){
		// Returning early keeps the header and the blank line out of the output when there is no
		// grace.
		if (grace.isEmpty()) {
			return;
		}

		sender.sendMessage(" ");
		sender.sendMessage(FactionsKore.c("&7&m-----&r &d&lActive Grace&r  &7&m-----"));
		int count = 1;
		for (String faction : grace.keySet()) {
			RaidClaimFeature.Pair<String, Integer> minutesLeft = grace.get(faction);
			// For an admin grant, A is "none", and that value is passed to getTagFromId like any
			// faction id.
			sender.sendMessage(FactionsKore.c("&a" + count++ + ". &d" + FactionsKore.getIntegration().getTagFromId(minutesLeft.getA()) + " &eput &d" + FactionsKore.getIntegration().getTagFromId(faction) + " &eon grace with &d" + minutesLeft.getB() + " minutes &eleft."));
		}
	}
}
