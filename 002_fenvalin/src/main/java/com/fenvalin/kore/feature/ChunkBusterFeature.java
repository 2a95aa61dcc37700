/*
 * Turns specially tagged items into chunk busts and runs them over time. givePlayerChunkBuster
 * makes the tagged item. onBlockPlace cancels the placement, runs a chain of checks and consumes
 * one item. It then either queues a ChunkBust straight away or holds it in inConfirmationGUI until
 * the player picks yes or no, or closes the menu. A task that runs every tick advances the queued
 * busts, and a task that runs once a second counts down the per-player cooldowns in tick. Both
 * tasks skip their work while paused. onEnable must run before any event arrives, because it
 * creates all the shared maps and lists.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.ChunkBusterUseEvent;
import com.fenvalin.kore.object.ChunkBust;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.PlayerUtil;
import com.google.common.collect.Maps;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ChunkBusterFeature extends Feature {
	/**
	 * Formats a percentage with at most one decimal. For example, a completion of 0.4567 becomes
	 * 45.67 and is shown as "45.7".
	 */
	private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("##.#");

	@ConfigValue(name = "only-chunk-bust-in-claimed-chunks", isDefault = true)
	private boolean onlyChunkBustInClaimedChunks = false;
	@ConfigValue(name = "prevent-chunk-busters-in-combat", isDefault = true)
	private boolean preventChunkBustersInCombat = false;

	@ConfigValue(name = "cant-chunk-bust-in-combat-message", isDefault = true)
	private String cantChunkBustInCombatMsg = "&cYou can't use chunkbusters while in combat!";
	@ConfigValue(name = "chunk-bust-in-wrong-claim-message", isDefault = true)
	private String chunkBustInWrongClaimMessage = "&cYou can't chunk bust outside of claimed chunks!";
	/**
	 * Passed unchanged to each ChunkBust, as are blocksPerTick and blacklistedMaterials.
	 */
	@ConfigValue
	private boolean onlyBustBelow;
	/**
	 * Counted in runCooldown steps of 20 ticks. Zero or less never adds the player to tick, so
	 * there is no cooldown.
	 */
	@ConfigValue
	private int cooldown;
	@ConfigValue
	private int blocksPerTick;
	@ConfigValue
	private boolean notifyIfOverloaded;
	/**
	 * Limits how many queued busts the tick task walks in one run. It is also compared with the
	 * queue size to decide whether to send thresholdMessage.
	 */
	@ConfigValue
	private int maxChunkBustersPerTick;

	@ConfigValue(name = "is-paused-message", isDefault = true)
	private String isPausedMessage = "&cChunk busters are currently paused.";
	@ConfigValue(name = "already-paused-message", isDefault = true)
	public String chunkBustersPaused = "&cChunk busters are already paused!";
	@ConfigValue(name = "already-unpaused-message", isDefault = true)
	public String chunkBustersUnpaused = "&cChunk busters are already unpaused!";
	@ConfigValue(name = "pause-message", isDefault = true)
	public String pause = "&aSuccessfully PAUSED all chunk buster usage!";
	@ConfigValue(name = "unpause-message", isDefault = true)
	public String unpaused = "&aSuccessfully UNPAUSED all chunk buster usage!";
	@ConfigValue(name = "cooldown-message", isDefault = true)
	private String cooldownMessage = "&cYou can't use another chunk buster for another {SECONDS} seconds!";
	@ConfigValue(name = "too-many-threshold-message", isDefault = true)
	private String thresholdMessage =
			"&cYour chunk buster has been paused due to too many chunk busters being active at the same time! It will resume automatically!";
	@ConfigValue(name = "given-message", isDefault = true)
	private String givenMessage = "&aYou have been given &e{AMOUNT} &e{RADIUS}&ax&e{RADIUS} &achunkbusters.";
	@ConfigValue(name = "gave-message", isDefault = true)
	private String gaveMessage = "&aSuccessfully given &e{PLAYER} {AMOUNT} {RADIUS}&ax&e{RADIUS} &achunkbusters.";
	@ConfigValue(name = "cant-use-there", isDefault = true)
	private String cantUseThere = "&cYou can't use a chunkbuster there!";

	/**
	 * Read from feature.blacklistedMaterials in onEnable and handed to every new ChunkBust.
	 */
	private volatile List<String> blacklistedMaterials;
	private boolean paused;
	/**
	 * Remaining cooldown per player. While a player has any entry here, placing a buster is
	 * refused.
	 */
	private volatile Map<Player, Integer> tick;
	private CoreProtectAPI coreProtectAPI;
	/**
	 * Busts the tick task advances. A bust leaves the list when its iterate() returns true.
	 */
	private volatile List<ChunkBust> activeChunkBusts;
	private ItemBuilder chunkBusterBuilder;
	/* Map of player UUID to the last chunk bust that a user placed. */
	private Map<UUID, ChunkBust> lastChunkBustMap;

	// Confirmation GUI stuff.
	private GuiBuilder confirmationGUI;
	/**
	 * Busts waiting on the confirmation menu. The item was already taken from the player, so "no"
	 * or closing the menu gives one back.
	 */
	private Map<Player, ChunkBust> inConfirmationGUI;
	private BukkitTask bukkitTask;
	private BukkitTask cdTask;

	/**
	 * Creates the feature and registers its hard and soft dependencies.
	 *
	 * @param plugin         the plugin it belongs to.
	 * @param name           the name of the feature.
	 * @param description    a description of what the feature does.
	 * @param basePermDesc   the description of the base permission.
	 * @param adminPermDesc  the description of the admin permission.
	 */
	public ChunkBusterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
		// onEnable calls CoreProtect directly, so it is a hard dependency. The combat plugins are
		// only soft ones.
		setDependencies("CoreProtect");
		setSoftDependencies("CombatTagPlus", "DeluxeCombat", "CombatLogX");

		// Resolved in onPlaceholderRequest.
		addPlaceholder(new Placeholder(this, "last_placed_percent", "Gets the percent completion of the last placed chunkbuster"));
	}
	
	public String getIsPausedMessage() {
		return isPausedMessage;
	}
	
	public String getGivenMessage() {
		return givenMessage;
	}

	public String getGaveMessage() {
		return gaveMessage;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}
	/**
	 * Fired when the feature is disabled.
	 */
	@Override
	public void onDisable() {
		// Stops both timers started in onEnable.
		cancelTask(bukkitTask);
		cancelTask(cdTask);
	}

	/**
	 * Fired when the feature is enabled.
	 */
	@Override
	public void onEnable() {
		coreProtectAPI = CoreProtect.getInstance().getAPI();
		this.lastChunkBustMap = new HashMap<>();

		// The menu is optional. If the section is missing, confirmationGUI stays null and
		// feature.verify-gui.enabled reads as false in onBlockPlace.
		if (getConfig().contains("feature.verify-gui")) {
			confirmationGUI = new GuiBuilder("feature.verify-gui", getConfig(), true);
			for (ItemBuilder builder : confirmationGUI.getItemBuilders()) {
				// Buttons are marked with NBT booleans, so onClick tells them apart by key rather
				// than by slot or name.
				if (builder.getCustomKey("yes-button") != null) {
					NBTItem nbtItem = new NBTItem(builder.getStack());
					nbtItem.setBoolean("kore.chunkbuster.yes-button", true);

					builder.setNBTItem(nbtItem);
					continue;
				}

				if (builder.getCustomKey("no-button") != null) {
					NBTItem nbtItem = new NBTItem(builder.getStack());
					nbtItem.setBoolean("kore.chunkbuster.no-button", true);

					builder.setNBTItem(nbtItem);
				}
			}

			// Called after every builder has been tagged.
			confirmationGUI.updateInventory();
		}
		inConfirmationGUI = Maps.newHashMap();

		this.paused = false;

		ChunkBusterFeature.this.blacklistedMaterials = getConfig().getStringList("feature.blacklistedMaterials");

		// Tick dictates time on the cooldown for continuous usage.
		ChunkBusterFeature.this.tick = new HashMap<>();

		this.activeChunkBusts = new ArrayList<>();

		chunkBusterBuilder = new ItemBuilder("feature.chunk-buster-item", getConfig());

		if (!coreProtectAPI.isEnabled()) {
			Bukkit.getConsoleSender().sendMessage(String.format("[%s] - Couldn't enable chunkbuster feature because core protect's API is disabled!", getName()));
			disable();
		}

		// Started last because both tasks read the collections created above.
		this.runChunkBusterTask();
		this.runCooldown();
	}

	/**
	 * The radius goes both into the item text through the RADIUS placeholder and into NBT.
	 * onBlockPlace reads it back from NBT, so amount 3 and radius 5 give a stack of three items
	 * tagged with radius 5.
	 */
	public void givePlayerChunkBuster(Player player, int amount, int radius) {
		ItemStack toGive = chunkBusterBuilder.placeholderAll("RADIUS", radius + "").getStack();
		toGive.setAmount(amount);

		NBTItem nbtItem = new NBTItem(toGive);
		nbtItem.setInteger("kore.chunkbuster.radius", radius);
		nbtItem.setBoolean("kore.chunkbuster.isbuster", true);

		// The tagged stack comes from getItem, so toGive is reassigned before it is handed out.
		toGive = nbtItem.getItem();

		PlayerUtil.givePlayerItemSafe(player, toGive);
	}

	/**
	 * ignoreCancelled skips placements that another listener has already cancelled.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onBlockPlace(BlockPlaceEvent event) {
		Player player = event.getPlayer();
		if (event.getItemInHand() == null)
			return;

		if (!event.getItemInHand().hasItemMeta())
			return;

		NBTItem nbtItem = new NBTItem(event.getItemInHand());
		if (!nbtItem.getBoolean("kore.chunkbuster.isbuster"))
			return;

		// Cancelled before any check, so the buster block is never really placed. When a later
		// check refuses, the item stays in hand because it is only consumed further down.
		event.setCancelled(true);

		if (!this.hasPermission(player)) {
			player.sendMessage(FactionsKore.c("&cYou don't have permission to use chunk busters!"));
			return;
		}

		if (this.isPaused()) {
			this.msg(player, this.isPausedMessage);
			return;
		}

		// The message shows the seconds still left in tick.
		if (this.tick.containsKey(player)) {
			this.msg(player, this.cooldownMessage, "SECONDS", this.tick.get(player));
			return;
		}

		// Prevent chunk busters in locations players can't build.
		if (!PlayerUtil.canPlayerBuildThere(player, event.getBlockPlaced().getLocation())) {
			this.msg(player, cantUseThere);
			return;
		}

		if (FactionsKore.get().featureExists("raiding-outpost")) {
			RaidingOutpostFeature feature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
			if (feature.isOn() && feature.getOutpost().isInRaidArea(event.getBlock().getLocation())) {
				player.sendMessage(FactionsKore.c("&cYou can't place chunk busters in the raiding-outpost!"));
				return;
			}
		}

		// A player who already has a bust awaiting confirmation cannot start another one, and gets
		// no message.
		if (this.inConfirmationGUI.containsKey(player)) {
			return;
		}

		String playerFaction = FactionsKore.getIntegration().getPlayerFactionId(player);
		// A player with no faction always fails this check when the option is on.
		if (this.isOnlyChunkBustInClaimedChunks() && (playerFaction == null || !playerFaction.equals(FactionsKore.getIntegration().getFactionsIdAt(event.getBlock().getLocation())))) {
			this.msg(player, this.chunkBustInWrongClaimMessage);
			return;
		}

		// Needs both the config flag and an active combat plugin.
		if (this.preventChunkBustersInCombat && this.isCombatDependencyActive() && this.getCombatDependency().isInCombat(player)) {
			this.msg(player, this.cantChunkBustInCombatMsg);
			return;
		}

		// Fired after the built-in checks and before the item is consumed, so a listener can still
		// cancel at no cost to the player.
		ChunkBusterUseEvent useEvent = new ChunkBusterUseEvent(player, event.getBlockPlaced().getLocation());
		Bukkit.getPluginManager().callEvent(useEvent);
		if (useEvent.isCancelled())
			return;

		// Takes one item from whichever hand placed it, clearing the slot when it held the last
		// one.
		if (event.getHand() == EquipmentSlot.OFF_HAND) {
			ItemStack offHand = player.getInventory().getItemInOffHand();
			if (offHand.getAmount() == 1)
				player.getInventory().setItemInOffHand(null);
			else
				offHand.setAmount(offHand.getAmount() - 1);
		} else if (player.getItemInHand().getAmount() == 1)
			player.setItemInHand(null);
		else
			player.getItemInHand().setAmount(player.getItemInHand().getAmount() - 1);

		int radius = nbtItem.getInteger("kore.chunkbuster.radius");
		ChunkBust chunkBust =
				new ChunkBust(this, this.coreProtectAPI, radius, event.getBlockPlaced(), player, onlyBustBelow, blocksPerTick, blacklistedMaterials);
		// With the menu on, the bust is neither queued nor put on cooldown until the player clicks
		// yes.
		if (getConfig().getBoolean("feature.verify-gui.enabled")) {
			player.openInventory(confirmationGUI.getBuiltInventory());
			this.inConfirmationGUI.put(player, chunkBust);

			return;
		}

		if (cooldown > 0)
			tick.put(player, cooldown);

		this.activeChunkBusts.add(chunkBust);

		// Only a notice. The bust is queued anyway and waits its turn in the tick task.
		if (this.activeChunkBusts.size() > maxChunkBustersPerTick && notifyIfOverloaded)
			this.msg(player, this.thresholdMessage);

		// Lets the last_placed_percent placeholder follow this bust.
		lastChunkBustMap.put(player.getUniqueId(), chunkBust);
	}

	@EventHandler
	public void onClick(InventoryClickEvent event) {
		// Clicks from players with no pending bust are ignored.
		if (!inConfirmationGUI.containsKey(event.getWhoClicked()))
			return;

		ChunkBust bust = inConfirmationGUI.get(event.getWhoClicked());
		if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR)
			return;

		NBTItem nbtItem = new NBTItem(event.getCurrentItem());
		// Does the same as the direct path in onBlockPlace: queue the bust, record it and start
		// the cooldown. The entry is removed before the menu closes, so onClose finds nothing to
		// refund.
		if (nbtItem.hasKey("kore.chunkbuster.yes-button")) {
			this.activeChunkBusts.add(bust);
			lastChunkBustMap.put(event.getWhoClicked().getUniqueId(), bust);
			this.inConfirmationGUI.remove(event.getWhoClicked());

			if (cooldown > 0)
				tick.put((Player)event.getWhoClicked(), cooldown);

			// The close is scheduled for the next tick rather than done inside the click handler.
			new BukkitRunnable() {
				@Override
				public void run() {
					event.getWhoClicked().closeInventory();
				}
			}.runTask(this.getPlugin());
		} else if (nbtItem.hasKey("kore.chunkbuster.no-button")) {
			this.inConfirmationGUI.remove(event.getWhoClicked());
			this.givePlayerChunkBuster((Player) event.getWhoClicked(), 1, bust.getRadius());

			new BukkitRunnable() {
				@Override
				public void run() {
					event.getWhoClicked().closeInventory();
				}
			}.runTask(this.getPlugin());
		}
	}

	@EventHandler
	public void onClose(InventoryCloseEvent event) {
		// remove returns null once yes or no has already handled the bust, so a close refunds at
		// most one item.
		ChunkBust bust = inConfirmationGUI.remove(event.getPlayer());

		if (bust == null)
			return;

		this.givePlayerChunkBuster((Player) event.getPlayer(), 1, bust.getRadius());
	}

	private void runChunkBusterTask() {
		// Start up the chunk buster task.
		BukkitRunnable bukkitRunnable = new BukkitRunnable() {
			@Override
			public void run() {
				// While paused, the busts stay queued and carry on once unpaused.
				if (isPaused())
					return;

				if (activeChunkBusts.isEmpty())
					return;

				int totalIterated = 0;
				// Finished busts are collected and removed after the loop, because removing from
				// the list during the for-each would throw ConcurrentModificationException.
				Set<ChunkBust> toRemove = new HashSet<>();
				for (ChunkBust chunkBust : activeChunkBusts) {
					totalIterated++;
					if (chunkBust.iterate())
						toRemove.add(chunkBust);

					// Stop once we've gone past the per-tick maximum.
					if (totalIterated > maxChunkBustersPerTick)
						break;
				}

				toRemove.forEach(item -> {
					activeChunkBusts.remove(item);
					// The two-argument remove drops the entry only if it still points at this
					// bust, so a newer bust by the same player keeps its placeholder.
					lastChunkBustMap.remove(item.getStartingPlayer().getUniqueId(), item);
				});
				activeChunkBusts.removeAll(toRemove);
			}
		};

		// No delay, period of one tick.
		this.bukkitTask = bukkitRunnable.runTaskTimer(this.getPlugin(), 0L, 1L);
	}

	private void runCooldown() {
		// Start up the chunk buster cooldown task
		BukkitRunnable bukkitRunnable = new BukkitRunnable() {
			@Override
			public void run() {
				if (isPaused())
					return;

				Set<Player> toRemovePlayer = new HashSet<>();
				// Walks a copy of the keys while the loop changes values. Removals happen after
				// the loop.
				for (Player player : new HashSet<>(tick.keySet())) {
					// With cooldown 3 the entry goes 3, 2, 1 and is removed on the run that would
					// reach 0. Because the timer is not tied to the moment of placement, the first
					// decrement can come sooner than a full second.
					int timeLeft = tick.get(player) - 1;
					if (timeLeft <= 0) {
						toRemovePlayer.add(player);
						continue;
					}

					tick.replace(player, timeLeft);
				}

				toRemovePlayer.forEach(tick::remove);
			}
		};

		// Every 20 ticks, starting at once. The pause check above also freezes cooldowns.
		cdTask = bukkitRunnable.runTaskTimer(this.getPlugin(), 0L, 20L);
	}

	@Override
	public String onPlaceholderRequest(Player player, String params) {
		// Gives "0.0" both before any bust and after the last one finishes, since finished busts
		// are removed from lastChunkBustMap.
		if (params.equals("last_placed_percent")) {
			ChunkBust chunkBust = lastChunkBustMap.get(player.getUniqueId());
			if (chunkBust == null)
				return "0.0";

			return PERCENT_FORMAT.format(chunkBust.getCompletionPercentage() * 100.0);
		}

		// Any other placeholder name returns an empty string.
		return "";
	}

	public boolean isOnlyChunkBustInClaimedChunks() {
		return onlyChunkBustInClaimedChunks;
	}

	public String getChunkBustInWrongClaimMessage() {
		return chunkBustInWrongClaimMessage;
	}
}
