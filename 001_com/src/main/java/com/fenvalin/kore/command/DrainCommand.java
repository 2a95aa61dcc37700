/*
 * A faction command that moves money from fellow faction members into the sender's balance,
 * leaving each drained member with a floor amount. The constructor registers the drain and
 * drainall usages and marks the command async. execute checks permission, that the sender is a
 * player in a faction, and that they hold at least the mod role, then branches on the first
 * argument. drainall sweeps offline and then online members and pays the summed withdrawals to the
 * sender once; drain applies the same floor rule to one named member after bypass, faction and
 * role checks.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.DrainFeature;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.StringUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Command used to drain the balances of faction members into the sender's balance.
 */
public class DrainCommand extends FactionsKoreCommand<DrainFeature> {
	public DrainCommand(Plugin main, String name, DrainFeature feature) {
		super(main, name, feature);
		
		addCommand("drain (player) [amount]", "Drain a certain player's balance until a number specified into your balance");
		addCommand("drainall [amount]", "Drain ALL players' balance until a number specified into your balance");
		addFactionCommand();
		
		setAsync();
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
		if (!hasPermission(sender, true))
			return;
		if (!isPlayer(sender, true))
			return;
		
		// With no arguments there is no subcommand to dispatch on, so help page 0 is shown.
		if (args.length < 1) {
			sendHelpMessage(sender, 0);
			return;
		}
		
		Player player = (Player) sender;
		if (!FactionsKore.getIntegration().hasFaction(player)) {
			msg(player, getFeature().getNeedFactionMessage());
			return;
		}
		
		if (!FactionsKore.getIntegration().getRole(player).isGreaterThanOrEqualTo(getFeature().getModRole())) {
			msg(player, getFeature().getNeedHigherRoleMessage(), "ROLE", CapitalUtil.capitalize(getFeature().getModRole().name()));
			return;
		}
		
		String id = FactionsKore.getIntegration().getPlayerFactionId(player);

		if (args[0].equalsIgnoreCase("drainall")) {
			// The amount is the balance each member keeps, not the amount taken; the configured
			// minimum is the fallback passed to parseDouble and is used when no amount is given.
			double toAmount = args.length > 1 ? parseDouble(args[1], getFeature().getMinimumDrainAmount()) : getFeature().getMinimumDrainAmount();
			double totalDrained = 0;
			int totalPeopleDrained = 0;
			
			List<Player> playersOn = FactionsKore.getIntegration().getOnlineMembers(id);
			List<OfflinePlayer> playersOff = FactionsKore.getIntegration().getOfflineMembers(id);
			
			for (OfflinePlayer offlinePlayer : playersOff) {
				// The sender and anyone at or above the maximum affected role are skipped; offline
				// members get no bypass check because isBypassing is only called with a Player.
				if (offlinePlayer.equals(player) || FactionsKore.getIntegration().getRole(offlinePlayer).isGreaterThanOrEqualTo(getFeature().getMaximumRoleAffected()))
					continue;
				double ecoNow = FactionsKore.getEconomy().getBalance(offlinePlayer);
				
				//If the player has more than the drain amount, drain.
				if (ecoNow > toAmount) {
					// Only the excess above the floor is taken: with a balance of 1500 and a floor
					// of 1000, 500 is withdrawn and the member is left with 1000; balances at or
					// below the floor are untouched.
					double subtract = ecoNow - toAmount;
					// Only successful withdrawals add to the count and the total, so the sender is
					// paid exactly what was removed.
					if (FactionsKore.getEconomy().withdrawPlayer(offlinePlayer, subtract).transactionSuccess()) {
						totalPeopleDrained++;
						totalDrained += subtract;
					}
				}
			}
			
			//Go through online players and drain
			for (Player onPlayer : playersOn) {
				if (onPlayer.equals(player) || FactionsKore.getIntegration().isBypassing(onPlayer)
						|| FactionsKore.getIntegration().getRole(onPlayer).isGreaterThanOrEqualTo(getFeature().getMaximumRoleAffected()))
					continue;
				double ecoNow = FactionsKore.getEconomy().getBalance(onPlayer);
				
				//If the player has more than the drain amount, drain.
				if (ecoNow > toAmount) {
					double subtract = ecoNow - toAmount;
					if (FactionsKore.getEconomy().withdrawPlayer(onPlayer, subtract).transactionSuccess()) {
						totalPeopleDrained++;
						totalDrained += subtract;
					}
				}
			}
			
			msg(player, getFeature().getDrainAllMessage(), "MEMBERS", totalPeopleDrained, "TOTAL", StringUtil.parseCommas(totalDrained));
			// One deposit covers the whole sweep, made after the summary message; when nobody was
			// drained this deposits 0.
			FactionsKore.getEconomy().depositPlayer(player, totalDrained);
			return;
		} else if (args.length > 1 && args[0].equals("drain")) {
			OfflinePlayer toBeDrained = getOfflinePlayerFromArg(args[1]);
			if (toBeDrained.equals(player)) {
				msg(player, getFeature().getCantDrainSelfMessage());
				return;
			}
			
			// Bypass can only be checked for online players, since it needs a live Player.
			if (toBeDrained.isOnline()) {
				if (FactionsKore.getIntegration().isBypassing(Bukkit.getPlayer(toBeDrained.getUniqueId()))) {
					msg(player, getFeature().getCantDrainThatPerson());
					return;
				}
			}
			
			// Only members of the sender's own faction can be drained.
			if (!FactionsKore.getIntegration().getPlayerFactionId(toBeDrained).equals(id)) {
				msg(player, getFeature().getCantDrainThatPerson());
				return;
			}
			
			if (FactionsKore.getIntegration().getRole(toBeDrained).isGreaterThanOrEqualTo(getFeature().getMaximumRoleAffected())) {
				msg(player, getFeature().getCantDrainRoleMessage(), "ROLE", CapitalUtil.capitalize(getFeature().getMaximumRoleAffected().name()));
				return;
			}
			
			double toAmount = args.length > 2 ? parseDouble(args[2], getFeature().getMinimumDrainAmount()) : getFeature().getMinimumDrainAmount();
			
			double ecoNow = FactionsKore.getEconomy().getBalance(toBeDrained.getName());
			//If the player has more than the drain amount, drain.
			
			if (ecoNow > toAmount) {
				double subtract = ecoNow - toAmount;
				// The withdrawal happens before the deposit, so a failed withdrawal ends the
				// command without crediting the sender or sending any message.
				if (!FactionsKore.getEconomy().withdrawPlayer(toBeDrained, subtract).transactionSuccess())
					return;
				FactionsKore.getEconomy().depositPlayer(player, subtract);
				
				msg(player, getFeature().getDrainSpecificMessage(), "PLAYER", toBeDrained.getName(), "TOTAL", StringUtil.parseCommas(subtract));	
			}
		} else
			sendHelpMessage(sender, 0);
	}
}
