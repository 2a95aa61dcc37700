/*
 * Turns items whose NBT marks them as busters into chunk busts. Placing one cancels the placement
 * and runs a chain of checks: permission, pause, cooldown, build rights, raiding outpost, claim
 * and combat. It then fires a cancellable use event, takes one item from the hand, and either
 * queues a ChunkBust at once or holds it in a confirmation GUI until the player clicks yes or no,
 * or closes the GUI. A task started by onEnable advances queued busts every tick, capped per tick,
 * and drops finished ones. The listeners, the task and the placeholder handler share collections
 * that onEnable creates, so it must run first.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.ChunkBusterStartEvent;
import com.fenvalin.kore.event.ChunkBusterUseEvent;
import com.fenvalin.kore.object.ChunkBust;
import com.fenvalin.kore.object.map.CooldownMap;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.nms.struct.Hand;
import com.google.common.collect.Maps;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTItem;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.coreprotect.CoreProtect;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Represents a feature that supports chunk busters!
 */
public class ChunkBusterFeature extends Feature {
	//The string representation format
	private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("##.#");

	/**
	 * When true, the placer must have a faction, and the placed block must stand in that same
	 * faction's claim.
	 */
	@ConfigValue(name = "only-chunk-bust-in-claimed-chunks", isDefault = true)
	private boolean onlyChunkBustInClaimedChunks = false;

	/**
	 * Only checked when a combat-tag plugin is active as the combat dependency.
	 */
	@ConfigValue(name = "prevent-chunk-busters-in-combat", isDefault = true)
	private boolean preventChunkBustersInCombat = false;
	@ConfigValue(name = "cant-chunk-bust-in-combat-message", isDefault = true)
	private String cantChunkBustInCombatMsg = "&cYou can't use chunkbusters while in combat!";

	@ConfigValue(name = "chunk-bust-in-wrong-claim-message", isDefault = true)
	private String chunkBustInWrongClaimMessage = "&cYou can't chunk bust outside of claimed chunks!";
	@ConfigValue
	private boolean onlyBustBelow;
	/**
	 * Seconds; stored in milliseconds by multiplying by 1000L, so 30 becomes 30000. Zero or less
	 * sets no cooldown at all.
	 */
	@ConfigValue
	private int cooldown;
	@ConfigValue
	private int blocksPerTick;
	@ConfigValue
	private boolean notifyIfOverloaded;
	/**
	 * Caps how many busts advance per tick, counted from the front of the list, so with 3 and five
	 * active busts the fourth and fifth wait until an earlier one finishes. It is also the
	 * threshold for the overload message.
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
	@ConfigValue(name = "too-many-threshold-message",isDefault = true)
	private String thresholdMessage = "&cYour chunk buster has been paused due to too many chunk busters being active at the same time! It will resume automatically!";
	@ConfigValue(name = "given-message",isDefault = true)
	private String givenMessage = "&aYou have been given &e{AMOUNT} &e{RADIUS}&ax&e{RADIUS} &achunkbusters.";
	@ConfigValue(name = "gave-message",isDefault = true)
	private String gaveMessage = "&aSuccessfully given &e{PLAYER} {AMOUNT} {RADIUS}&ax&e{RADIUS} &achunkbusters.";
	@ConfigValue(name = "cant-use-there", isDefault = true)
	private String cantUseThere = "&cYou can't use a chunkbuster there!";
	@ConfigValue(name = "successful-use-message", isDefault = true)
	private String useSuccessfullyMessage = "&aYou just used a &e{RADIUS}&ax&e{RADIUS} &achunkbuster.";
	private List<String> blacklistedMaterials;
	/**
	 * Not persisted; onEnable resets it to false.
	 */
	private boolean paused;
	private CooldownMap<UUID> chunkBusterCooldown;
	private List<ChunkBust> activeChunkBusts;
	private ItemBuilder chunkBusterBuilder;
	/**
	 * Most recent bust started per player, read by the placeholder; an entry is dropped only when
	 * that exact bust finishes.
	 */
	private Map<UUID, ChunkBust> lastChunkBustMap;
	private GuiBuilder confirmationGUI;
	/**
	 * Busts already built and paid for by one item but not yet queued, keyed by the player who
	 * must answer the GUI.
	 */
	private Map<Player, ChunkBust> inConfirmationGUI;
	private BukkitTask bukkitTask;

	public ChunkBusterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);

		// CoreProtect is required because each ChunkBust is given its API.
		setDependencies("CoreProtect");
		//Supported combat tagging plugins
		setSoftDependencies("CombatTagPlus", "DeluxeCombat", "CombatLogX");

		// Served by onPlaceholderRequest.
		addPlaceholder(new Placeholder(this, "last_placed_percent",
				"Gets the percent completion of the last placed chunkbuster"));
	}

	@Override
	public void onDisable() {
		// Stops the per-tick task, so busts still in the list stop advancing.
		cancelTask(bukkitTask);
	}

	@Override
	public void onEnable() {
		// Every enable builds fresh collections, dropping pending and active busts from an earlier
		// enable.
		chunkBusterCooldown = new CooldownMap<>();
		lastChunkBustMap = new HashMap<>();

		//Create the GUI builder
		if(getConfig().contains("feature.verify-gui")) {
			this.confirmationGUI = new GuiBuilder("feature.verify-gui", getConfig(), true);

			// Marks the yes and no buttons with NBT flags so onClick can recognise them by tag
			// alone, whatever slot or name they have.
			for(ItemBuilder builder : this.confirmationGUI.getItemBuilders()) {
				if(builder.getCustomKey("yes-button") != null) {
					NBTItem nbtItem = new NBTItem(builder.getStack());
					nbtItem.setBoolean("kore.chunkbuster.yes-button", true);
					builder.setNBTItem(nbtItem);
				} else if(builder.getCustomKey("no-button") != null) {
					NBTItem nbtItem = new NBTItem(builder.getStack());
					nbtItem.setBoolean("kore.chunkbuster.no-button", true);
					builder.setNBTItem(nbtItem);
				}
			}

			// Rebuilds the inventory so it carries the tagged stacks.
			this.confirmationGUI.updateInventory();
		}

		this.inConfirmationGUI = Maps.newHashMap();
		this.paused = false;
		this.blacklistedMaterials = getConfig().getStringList("feature.blacklistedMaterials");
		this.activeChunkBusts = new ArrayList<>();
		this.chunkBusterBuilder = new ItemBuilder("feature.chunk-buster-item", this.getConfig());

		// Disables and returns before the task is started when CoreProtect's API reports itself
		// disabled.
		if(!CoreProtect.getInstance().getAPI().isEnabled()) {
			Bukkit.getConsoleSender().sendMessage(String.format("[%s] - Couldn't enable chunkbuster feature because core protect's API is disabled!", this.getName()));
			disable();
			return;
		}

		runChunkBusterTask();
	}

	public void givePlayerChunkBuster(Player player, int amount, int radius) {
		// The radius appears in the item's text through the RADIUS placeholder and is also stored
		// as NBT, which onBlockPlace reads back; the isbuster flag is what identifies the item.
		ItemStack toGive = chunkBusterBuilder.placeholderAll("RADIUS", radius + "").getStack();
		toGive.setAmount(amount);
		NBT.modify(toGive, nbt -> {
			nbt.setInteger("kore.chunkbuster.radius", radius);
			nbt.setBoolean("kore.chunkbuster.isbuster", true);
		});
		PlayerUtil.givePlayerItemSafe(player, toGive);
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onBlockPlace(BlockPlaceEvent event) {
		Player player = event.getPlayer();
		ItemStack itemInHand = event.getItemInHand();

		if(ItemUtils.isAirOrNull(itemInHand))
			return;

		ReadableNBT nbt = NBT.readNbt(itemInHand);
		// Items without the flag place normally.
		if(!nbt.getBoolean("kore.chunkbuster.isbuster")) {
			return;
		}

		// Cancelled before any check, so a buster never lands as a plain block. When a later check
		// rejects it, the item stays in hand because it is only taken after the use event.
		event.setCancelled(true);

		if(!hasPermission(player)) {
			player.sendMessage(FactionsKore.c("&cYou don't have permission to use chunk busters!"));
			return;
		}

		if(isPaused()){
			msg(player, isPausedMessage);
			return;
		}

		if(chunkBusterCooldown.isOnCooldown(player.getUniqueId())) {
			// Remaining milliseconds divided by 1000, e.g. 4500 becomes 4.5 seconds.
			msg(player, cooldownMessage, "SECONDS", StringUtil.parseDecimal(chunkBusterCooldown.getCooldownRemaining(player.getUniqueId()) / 1000.0));
			return;
		}

		if(!PlayerUtil.canPlayerBuildThere(player, event.getBlockPlaced().getLocation())) {
			msg(player, cantUseThere);
			return;
		}

		if(FactionsKore.get().featureExists("raiding-outpost")) {
			RaidingOutpostFeature feature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
			if(feature.isOn() && feature.getOutpost().isInRaidArea(event.getBlock().getLocation())) {
				player.sendMessage(FactionsKore.c("&cYou can't place chunk busters in the raiding-outpost!"));
				return;
			}
		}

		// A player with a confirmation still pending can't start a second one; the placement stays
		// cancelled and no message is sent.
		if(inConfirmationGUI.containsKey(player)) {
			return;
		}

		String playerFaction = FactionsKore.getIntegration().getPlayerFactionId(player);

		// A player with no faction fails this check as well.
		if(isOnlyChunkBustInClaimedChunks() && (playerFaction == null || !playerFaction.equals(FactionsKore.getIntegration().getFactionsIdAt(event.getBlock().getLocation())))) {
			msg(player, chunkBustInWrongClaimMessage);
			return;
		}

		if(preventChunkBustersInCombat && isCombatDependencyActive() && getCombatDependency().isInCombat(player)) {
			msg(player, cantChunkBustInCombatMsg);
			return;
		}

		int radius = nbt.getInteger("kore.chunkbuster.radius");

		ChunkBusterUseEvent useEvent = new ChunkBusterUseEvent(player, event.getBlockPlaced().getLocation(), radius);
		Bukkit.getPluginManager().callEvent(useEvent);

		if(useEvent.isCancelled()) {
			return;
		}

		//Remove item from the player's hand
		Hand hand = NMS.getTheNMS().getMagicEvents().getHand(event);
		// A last item is cleared from the hand rather than left at amount zero.
		if(event.getItemInHand().getAmount() == 1) {
			NMS.getTheNMS().getMagicItems().setItemInHand(player, hand, null);
		} else {
			event.getItemInHand().setAmount(event.getItemInHand().getAmount() - 1);
		}

		ChunkBust chunkBust = new ChunkBust(this, CoreProtect.getInstance().getAPI(), radius, event.getBlockPlaced(), player, onlyBustBelow, blocksPerTick, blacklistedMaterials);

		// With the GUI enabled the bust is only held, and the cooldown is applied when the player
		// confirms.
		if(getConfig().getBoolean("feature.verify-gui.enabled")) {
			player.openInventory(confirmationGUI.getBuiltInventory());
			inConfirmationGUI.put(player, chunkBust);
		} else {
			if(cooldown > 0) {
				chunkBusterCooldown.setCooldown(player.getUniqueId(), cooldown * 1000L);
			}

			activeChunkBusts.add(chunkBust);

			ChunkBusterStartEvent startEvent = new ChunkBusterStartEvent(player, chunkBust);
			Bukkit.getPluginManager().callEvent(startEvent);

			// Only a notice: the bust stays queued and waits for its turn in the capped loop.
			if(activeChunkBusts.size() > maxChunkBustersPerTick && notifyIfOverloaded)
				msg(player, thresholdMessage);

			// Replaces any earlier bust for this player, so the placeholder follows the newest
			// one.
			lastChunkBustMap.put(player.getUniqueId(), chunkBust);
			msg(player, useSuccessfullyMessage, "RADIUS", chunkBust.getRadius());
		}
	}

	@EventHandler
	public void onClick(InventoryClickEvent event) {
		if(!inConfirmationGUI.containsKey(event.getWhoClicked()))
			return;

		ChunkBust bust = inConfirmationGUI.get(event.getWhoClicked());

		// Clicks on empty slots are ignored without removing the pending bust.
		if(event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR)
			return;

		ReadableNBT nbt = NBT.readNbt(event.getCurrentItem());
		// Queues the bust the same way the direct path does, but without the overload message.
		if(nbt.hasTag("kore.chunkbuster.yes-button")) {
			activeChunkBusts.add(bust);

			ChunkBusterStartEvent startEvent = new ChunkBusterStartEvent((Player) event.getWhoClicked(), bust);
			Bukkit.getPluginManager().callEvent(startEvent);

			lastChunkBustMap.put(event.getWhoClicked().getUniqueId(), bust);

			// Removed before the close is scheduled, so onClose finds nothing and gives no refund.
			inConfirmationGUI.remove(event.getWhoClicked());

			msg(event.getWhoClicked(), useSuccessfullyMessage, "RADIUS", bust.getRadius());

			if(cooldown > 0) {
				chunkBusterCooldown.setCooldown(event.getWhoClicked().getUniqueId(), cooldown * 1000L);
			}

			Wait.wait(() -> event.getWhoClicked().closeInventory());
		} else if(nbt.hasTag("kore.chunkbuster.no-button")) {
			inConfirmationGUI.remove(event.getWhoClicked());
			givePlayerChunkBuster((Player) event.getWhoClicked(), 1, bust.getRadius());
			Wait.wait(() -> event.getWhoClicked().closeInventory());
		}
	}

	@EventHandler
	public void onClose(InventoryCloseEvent event) {
		// remove both fetches and clears the entry; closing with a bust pending, e.g. with Escape,
		// refunds it.
		ChunkBust bust = inConfirmationGUI.remove(event.getPlayer());
		if(bust == null)
			return;

		givePlayerChunkBuster((Player) event.getPlayer(), 1, bust.getRadius());
	}

	private void runChunkBusterTask() {
		BukkitRunnable bukkitRunnable = new BukkitRunnable() {

			@Override
			public void run() {
				// While paused no bust advances, and onBlockPlace also refuses new ones.
				if(isPaused())
					return;

				//How many chunk busts have been processed this tick
				int totalIterated = 0;

				//Iterate through the active chunk busts, removing the finished ones
				Iterator<ChunkBust> iterator = activeChunkBusts.iterator();
				while(iterator.hasNext()) {
					totalIterated++;
					ChunkBust next = iterator.next();

					// iterate returns true once the bust has finished.
					if(next.iterate()) {
						iterator.remove();
						// The two-argument remove leaves the entry alone if the player has since
						// started a newer bust.
						lastChunkBustMap.remove(next.getStartingPlayer().getUniqueId(), next);
					}

					// The count includes busts that finished this tick, so they use up part of the
					// cap too.
					if(totalIterated >= maxChunkBustersPerTick) {
						break;
					}
				}
			}
		};

		// Starts with no delay and repeats every tick.
		bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 1L);
	}

	@Override
	public String onPlaceholderRequest(Player player, String params) {
		if(params.equals("last_placed_percent")) {
			ChunkBust chunkBust = lastChunkBustMap.get(player.getUniqueId());
			if(chunkBust == null) {
				// Players with no tracked bust report zero.
				return "0.0";
			} else {
				// The completion fraction is scaled to a percent with one decimal, e.g. 0.4567
				// gives 45.7.
				return PERCENT_FORMAT.format(chunkBust.getCompletionPercentage() * 100);
			}
		}

		// Unknown params return an empty string.
		return "";
	}

	/**
	 * @return true if chunk buster is only effective in claimed chunks
	 */
	public boolean isOnlyChunkBustInClaimedChunks() {
		return onlyChunkBustInClaimedChunks;
	}

	/**
	 * @return the message displayed to the player when they try to chunk bust outside of their claims
	 */
	public String getChunkBustInWrongClaimMessage() {
		return chunkBustInWrongClaimMessage;
	}

	/**
	 * @return the message sent when chunk busters are paused
	 */
	public String getIsPausedMessage() {
		return isPausedMessage;
	}

	/**
	 * @return the message displayed to players when they are given chunk busters
	 */
	public String getGivenMessage() {
		return givenMessage;
	}

	/**
	 * @return the message displayed to staff when they give a player chunk busters
	 */
	public String getGaveMessage() {
		return gaveMessage;
	}

	/**
	 * @return true if chunk busters are paused and shouldn't iterate for now.
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @param paused true if chunk busters are paused and shouldn't iterate for now.
	 */
	public void setPaused(boolean paused) {
		// Only flips the flag; any messages are left to the caller.
		this.paused = paused;
	}

}
