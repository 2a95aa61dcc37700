/*
 * Grants configured rank rewards once per player by running console commands, with rewards
 * arranged in groups. onEnable reads each entry under feature.reclaim-ranks into reclaimCommands
 * by key and into reclaimGroups by group, and sorts each group by descending group-priority.
 * fullReclaim walks every group and, in each group with a non-null name, handles only the
 * highest-priority reward the player has permission for. canReclaim and reclaim read and set a
 * per-player data flag for each reward key.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.featureobjs.reclaim.ReclaimRewards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ReclaimFeature extends Feature {
	/**
	 * Keyed by the config section name of each reward, which is also the reward key used in
	 * permissions and data flags.
	 */
	private Map<String, ReclaimRewards> reclaimCommands;
	private Map<String, List<ReclaimRewards>> reclaimGroups;

	public ReclaimFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);

		setDataFolder();
	}

	@Override
	public void onDisable() {

	}

	@Override
	public void onEnable() {
		reclaimCommands = new HashMap<>();
		reclaimGroups = new HashMap<>();
		for (String reclaim : getConfig().getConfigurationSection("feature.reclaim-ranks").getKeys(false)) {
			ConfigurationSection section = getConfig().getConfigurationSection("feature.reclaim-ranks." + reclaim);
			List<String> commands = section.getStringList("commands");
			String displayName = section.getString("name");
			String group = section.getString("group");
			int groupPriority = section.getInt("group-priority");

			ReclaimRewards tier = new ReclaimRewards(reclaim, displayName, commands, group, groupPriority);
			reclaimCommands.put(reclaim, tier);
			// Entries without a group share the null key, which HashMap accepts.
			reclaimGroups.computeIfAbsent(group, key -> new ArrayList<>()).add(tier);
		}

		for (List<ReclaimRewards> rewardList : reclaimGroups.values())
			rewardList.sort((r1, r2) -> Integer.compare(r2.getGroupPriority(), r1.getGroupPriority()));
	}

	@ConfigValue(name = "couldnt-reclaim", isDefault = true)
	private String couldntReclaim = "&cCouldn't reclaim any ranks!";
	@ConfigValue(name = "reclaimed-rank", isDefault = true)
	private String reclaimedRank = "&aSuccessfully reclaimed your {RANK}&a rank!";
	@ConfigValue(name = "already-reclaimed-rank", isDefault = true)
	private String alreadyReclaimedRank = "&cYou've already reclaimed your {RANK}&c rank!";

	public void fullReclaim(Player player) {
		boolean couldReclaimAny = false;
		for (Entry<String, List<ReclaimRewards>> entry : reclaimGroups.entrySet()) {
			boolean reclaimedInGroup = false;
			for (ReclaimRewards reward : entry.getValue()) {
				if (!player.hasPermission("factionskore.reclaim." + reward.getKey()))
					continue;

				// In a group with a non-null name, the first permitted reward ends the group once
				// it is handled; in the null group every permitted reward is processed.
				if (reclaimedInGroup && entry.getKey() != null)
					break;
				couldReclaimAny = true;
				reclaimedInGroup = true;
				// A reward that was already claimed still sets couldReclaimAny, so couldntReclaim
				// is sent only to a player with no permitted reward at all.
				if (!canReclaim(player.getUniqueId(), reward.getKey())) {
					msg(player, alreadyReclaimedRank, "RANK", reward.getName());
					continue;
				}

				reclaim(player, reward.getKey());
				msg(player, reclaimedRank, "RANK", reward.getName());
			}
		}

		if (!couldReclaimAny)
			msg(player, couldntReclaim);
	}

	public boolean canReclaim(UUID uuid, String toClaim) {
		if (!hasDataOn(uuid.toString()))
			return true;

		Config config = getDataConfig(uuid.toString());
		// A reward can be reclaimed when there is no data file, no entry for the key, or the entry
		// is false.
		return !config.contains(toClaim) || !config.getBoolean(toClaim);
	}

	public void reclaim(Player player, String claim) {
		if (!reclaimCommands.containsKey(claim))
			return;

		//Admins can reclaim as much as they want!
		if (!hasAdminPermission(player)) {
			// The data file is created on the first reclaim by a non-admin.
			Config config = hasDataOn(player.getUniqueId().toString()) ? getDataConfig(player.getUniqueId().toString()) : createDataConfig(player.getUniqueId().toString());
			config.set(claim, true);
			config.saveConfig();
		}

		// Each command has {PLAYER} replaced by the player's name and runs as the console.
		for (String command : reclaimCommands.get(claim).getCommands())
			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{PLAYER}", player.getName()));
	}

	public Map<String, ReclaimRewards> getReclaimCommands() {
		return reclaimCommands;
	}

	public Map<String, List<ReclaimRewards>> getReclaimGroups() {
		return reclaimGroups;
	}
}
