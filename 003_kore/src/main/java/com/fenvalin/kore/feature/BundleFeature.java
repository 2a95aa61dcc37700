/*
 * Tracks one-time command bundles granted to factions. onEnable rebuilds three in-memory views
 * from per-faction data configs and the "feature.bundles" config section, and every other method
 * reads or updates those views. giveFactionBundle writes a data config with "waiting" and
 * "claimed"; claimBundle later marks it claimed by a player. The two list builders turn this state
 * into hoverable chat lines, and disbanding a faction wipes its record.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.plugin.Plugin;

public class BundleFeature extends Feature {
	/**
	 * Faction ids that have a data config; filled in onEnable and giveFactionBundle.
	 */
	private List<String> receivedABundle;
	/**
	 * Lowercased bundle name to its command lines, so bundle lookups ignore case.
	 */
	private Map<String, List<String>> commands;
	/**
	 * Faction id to the bundle name it has not yet claimed, stored as originally given.
	 */
	private Map<String, String> bundleWaiting;

	/**
	 * Instantiate a feature.
	 *
	 * @param plugin           The plugin instance that the feature is for.
	 * @param name             The name of the feature.
	 * @param description      The description of the feature.
	 * @param basePermDesc     The description of the base permission.
	 * @param adminPermDesc    The description of the admin permission.
	 */
	public BundleFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
		setDataFolder();
	}

	@Override
	public void onDisable() {

	}

	@Override
	public void onEnable() {
		// All three collections are rebuilt here, so the other methods must not be called before
		// the feature is enabled.
		receivedABundle = new ArrayList<>();
		commands = new HashMap<>();
		bundleWaiting = new HashMap<>();
		for (Config config : getDataConfigs().values()) {
			receivedABundle.add(config.getFileName());
			// A config whose "claimed" flag is false counts as still waiting, so unclaimed grants
			// survive a restart.
			if (!config.getBoolean("claimed"))
				bundleWaiting.put(config.getFileName(), config.getString("waiting"));
		}
		// Only top-level keys are read; each one names a bundle whose value is its list of command
		// strings.
		for (String key : getConfig().getConfigurationSection("feature.bundles").getKeys(false)) {
			commands.put(key.toLowerCase(), getConfig().getStringList("feature.bundles." + key));
		}
	}

	@EventHandler
	public void onDisband(KFactionDisbandEvent e) {
		if (this.hasDataOn(e.getFaction())) {
			clearFactionData(e.getFaction());
		}
	}

	/**
	 * True only when the id is in receivedABundle.
	 */
	public boolean wasGivenBundleType(String id) {
		if (!receivedABundle.contains(id)) {
			return false;
		} else return receivedABundle.contains(id);
	}

	public boolean bundleExists(String bundle) {
		return commands.containsKey(bundle.toLowerCase());
	}

	public boolean hasBundleWaiting(String id) {
		return bundleWaiting.containsKey(id);
	}

	public List<String> getBundleCommands(String bundle) {
		return commands.get(bundle.toLowerCase());
	}

	/**
	 * Returns null when nothing is waiting, as well as for an id that was never given a bundle.
	 */
	public String getFactionBundle(String id) {
		if (!hasBundleWaiting(id)) {
			return null;
		}
		return bundleWaiting.get(id);
	}

	/**
	 * Nothing changes unless the faction has a data config, so in-memory entries without one are
	 * left in place.
	 */
	public void clearFactionData(String id) {
		if (hasDataOn(id)) {
			receivedABundle.remove(id);
			removeDataConfig(id);
			bundleWaiting.remove(id);
		}
	}

	/**
	 * Only the in-memory waiting entry is dropped; the stored config keeps "claimed" false, so the
	 * next onEnable lists it as waiting again.
	 */
	public void takeBundle(String id) {
		bundleWaiting.remove(id);
	}

	public void claimBundle(String id, Player player) {
		// Removed even when no data config exists, so the faction stops showing as waiting either
		// way.
		bundleWaiting.remove(id);
		if (hasDataOn(id)) {
			Config config = getDataConfig(id);
			config.set("claimed", true);
			config.set("user-claimed", player.getName());
			config.saveConfigAsync();
		}
	}

	/**
	 * Each bundle must list at least one command, because the first line seeds the hover text and
	 * the rest are appended after newline components.
	 */
	public List<TextComponent> getBundleData(Player player) {
		List<TextComponent> strings = new ArrayList<>();
		int iterated = 0;
		strings.add(new TextComponent(FactionsKore.c("&7&m-----&r &4&lBundles&r &7&m-----")));
		for (String bundle : commands.keySet()) {
			// Numbering starts at 1, because the header line takes index 0 in the list.
			int inserted = ++iterated;
			// {TAG} is resolved from the viewing player's own faction, so every bundle preview
			// shows that player's name and tag.
			List<String> toPutIn = commands.get(bundle).stream().map(z -> FactionsKore.c(z).replace("{PLAYER}", player.getName()).replace("{TAG}", FactionsKore.getIntegration().getTagFromId(FactionsKore.getIntegration().getPlayerFactionId(player)))).collect(Collectors.toList());
			TextComponent insert = new TextComponent(FactionsKore.c("&d" + inserted + ". " + bundle + " &7&o(Hover for more info)"));
			TextComponent newLine = new TextComponent(ComponentSerializer.parse("{text: \"\n\"}"));
			TextComponent lore = new TextComponent(toPutIn.get(0));
			for (String string : toPutIn.subList(1, toPutIn.size())) {
				lore.addExtra(newLine);
				lore.addExtra(new TextComponent(string));
			}
			List<TextComponent> comps = new ArrayList<>();
			comps.add(lore);
			BaseComponent[] hovered = comps.toArray(new BaseComponent[comps.size()]);
			insert.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hovered));
			strings.add(insert);

		}
		return strings;
	}

	public List<TextComponent> getFactionData() {
		List<TextComponent> toReturn = new ArrayList<>();
		toReturn.add(new TextComponent(FactionsKore.c("&7&m-----&r &4&lBundle Data&r &7&m-----")));
		// The counter runs on from the waiting entries into the claimed ones; for example, two
		// waiting factions push the first claimed entry to number 3.
		int z = 1;
		for (String string : bundleWaiting.keySet()) {
			toReturn.add(new TextComponent(FactionsKore.c("&d" + z + ". " + FactionsKore.getIntegration().getTagFromId(string) + " &ehas bundle &d" + bundleWaiting.get(string) + " &ewaiting for them!")));
			z++;
		}
		// The placeholder appears only when there are no configs at all; claimed-only data adds no
		// such line.
		if (bundleWaiting.isEmpty() && getDataConfigs().isEmpty()) {
			toReturn.add(new TextComponent(FactionsKore.c("&cNo faction bundle data :(")));
		}
		for (String string : this.getDataConfigs().keySet()) {
			Config config = this.getDataConfigs().get(string);
			if (config.getBoolean("claimed")) {
				// The stored bundle name is lowercased to match the keys in commands; {PLAYER}
				// becomes the recorded claimer, and {TAG} is left as written.
				List<String> toPutIn = commands.get(config.getString("waiting").toLowerCase()).stream().map(za -> FactionsKore.c(za).replace("{PLAYER}", config.getString("user-claimed"))).collect(Collectors.toList());
				TextComponent insert = new TextComponent(FactionsKore.c("&c" + z + ". " + FactionsKore.getIntegration().getTagFromId(string) + " &eclaimed bundle &c" + config.getString("waiting") + " &7&o(Hover for more info)"));
				TextComponent newLine = new TextComponent(ComponentSerializer.parse("{text: \"\n\"}"));
				TextComponent lore = new TextComponent(toPutIn.get(0));
				for (String next : toPutIn.subList(1, toPutIn.size())) {
					lore.addExtra(newLine);
					lore.addExtra(new TextComponent(next));
				}
				List<TextComponent> comps = new ArrayList<>();
				comps.add(lore);
				BaseComponent[] hovered = comps.toArray(new BaseComponent[comps.size()]);
				insert.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hovered));
				toReturn.add(insert);
				z++;
			}
		}
		return toReturn;
	}

	/**
	 * Each guard returns silently, so a faction gets at most one bundle ever, and a bundle name
	 * that does not exist is ignored.
	 */
	public void giveFactionBundle(String id, String bundle) {
		if (!bundleExists(bundle)) {
			return;
		}
		if (wasGivenBundleType(id)) {
			return;
		}
		if (hasBundleWaiting(id)) {
			return;
		}
		if (hasDataOn(id)) {
			return;
		}
		// The bundle name is kept with its original case, and later lookups lowercase it.
		bundleWaiting.put(id, bundle);
		receivedABundle.add(id);
		Config config = createDataConfig(id);
		config.set("waiting", bundle);
		config.set("claimed", false);
		config.saveConfigAsync();
	}

	/**
	 * This checks the data config directly rather than receivedABundle.
	 */
	public boolean wasGivenBundle(String id) {
		return this.hasDataOn(id);
	}

}
