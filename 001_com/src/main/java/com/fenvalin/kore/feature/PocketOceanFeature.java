/*
 * Turns a tagged item into a pocket ocean. Placing the item cancels the block placement and runs
 * permission, cooldown, territory and base-region checks. If they pass, it consumes one item and
 * starts a block-setting worker over the placed block's chunk. Workers are kept in a map keyed by
 * chunk position, so a chunk has at most one active worker. A one-tick repeating scheduler task
 * ticks every worker and drops those whose tick returns true. onEnable must run before any
 * placement, because it builds the collections and tags the item; onDisable cancels the ticker and
 * clears state.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.featureobjs.pocean.PocketOceanTask;
import com.fenvalin.kore.integration.shield.ShieldIntegration;
import com.fenvalin.kore.object.block.BlockSettingTasks;
import com.fenvalin.kore.object.block.BlockSettingWorker;
import com.fenvalin.kore.object.map.CooldownMap;
import com.fenvalin.kore.object.struct.ChunkPosition;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Lists;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * A feature which allows spawning pocket oceans.
 */
public class PocketOceanFeature extends Feature {
	@ConfigValue(path = "feature.messages", name = "placement", isDefault = true)
	private String placeMessage = "&aPlaced a pocket ocean.";

	@ConfigValue(path = "feature.messages", name = "no-permission", isDefault = true)
	private String noPermission = "&cYou don't have permission to do this.";

	@ConfigValue(path = "feature.messages", name = "already-active", isDefault = true)
	private String alreadyActiveMessage = "&cThere's already a pocket ocean spawning in that chunk.";

	/**
	 * Carries {PLAYER} and {AMOUNT} placeholders; this class only exposes it through its getter.
	 */
	@ConfigValue(path = "feature.messages", name = "gave-player", isDefault = true)
	private String gavePlayerMessage = "&aGave &e{PLAYER} {AMOUNT} &apocket oceans.";

	@ConfigValue(path = "feature.messages", name = "given", isDefault = true)
	private String givenMessage = "&aYou've been given &e{AMOUNT} &apocket oceans.";

	@ConfigValue(path = "feature.messages", name = "must-be-in-claimed", isDefault = true)
	private String claimedTerritoryMessage = "&cYou can only place a pocket ocean in claimed territory.";

	@ConfigValue(path = "feature.messages", name = "must-be-in-base-region", isDefault = true)
	private String mustBeInBaseRegionMessage = "&cYou can only place a pocket ocean in your base region.";

	@ConfigValue(path = "feature.messages", name = "on-cooldown", isDefault = true)
	private String onCooldownMessage = "&cYou are currently on cooldown!";

	/**
	 * Started in onEnable to call runTicker once per server tick, and cancelled in onDisable.
	 */
	private BukkitTask tickTask;
	/**
	 * A key here blocks a second pocket ocean in that chunk until runTicker removes the entry once
	 * the worker's tick reports true.
	 */
	private Map<ChunkPosition, BlockSettingWorker> tasks;

	/**
	 * Per-player cooldowns keyed by UUID; players with the admin permission skip it entirely.
	 */
	private CooldownMap<UUID> cooldownMap;
	/**
	 * Filled from feature.extra-replaceable-materials in onEnable and handed out through
	 * getReplaceableMaterials.
	 */
	private Set<Material> replaceableMaterials;

	@ConfigValue(name = "pocket-ocean-item")
	private ItemBuilder pocketOceanItem;

	/**
	 * Passed to each chunk worker as its per-tick block budget.
	 */
	@ConfigValue(name = "blocks-per-tick")
	private int blocksPerTick;

	@ConfigValue(name = "must-be-in-claimed-territory")
	private boolean mustBeInClaimedTerritory;

	@ConfigValue(name = "must-be-in-base-region")
	private boolean onlyAllowInBaseRegion;

	/**
	 * Converted to milliseconds when used, so the default 5 becomes 5000.
	 */
	@ConfigValue(name = "pocket-ocean-cooldown-seconds", isDefault = true)
	private int pocketOceanCooldownSeconds = 5;

	private ShieldFeature shieldFeature;

	@ConfigValue(name = "fire-physics-if-solid-supporting-block", isDefault = true)
	private boolean firePhysicsIfSolidSupportingBlock = false;

	public PocketOceanFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
	}

	@Override
	public void onDisable() {
		// Stopping the ticker first means no worker is ticked after the map is cleared.
		cancelTask(this.tickTask);
		this.tasks.clear();
		this.replaceableMaterials.clear();
	}

	@Override
	public void onEnable() {
		// Fresh collections on every enable, so a re-enable starts with no active chunks and no
		// cooldowns.
		this.tasks = new HashMap<>();
		this.cooldownMap = new CooldownMap<>();
		this.replaceableMaterials = new HashSet<>();
		// Delay 0 and period 1L run runTicker every tick from the next tick on.
		this.tickTask = Bukkit.getScheduler().runTaskTimer(getPlugin(), this::runTicker, 0, 1L);

		this.shieldFeature = FactionsKore.get().getFeature(ShieldFeature.class);

		// Unrecognized material names are logged and skipped, so one bad entry does not stop the
		// feature from enabling.
		for (String key : getConfig().getStringList("feature.extra-replaceable-materials")) {
			Optional<XMaterial> oMaterial = XMaterial.matchXMaterial(key);
			if (!oMaterial.isPresent()) {
				Bukkit.getLogger().warning(String.format("[%s] - Unrecognized material %s.", getPlugin().getName(), key));
				continue;
			}

			this.replaceableMaterials.add(oMaterial.get().parseMaterial());
		}

		// Modify the pocket ocean item tag to include an NBT tag.
		ItemStack itemStack = this.pocketOceanItem.getStack();
		// onPlace recognises a pocket ocean only by the presence of this tag, not by material,
		// name or lore.
		NBT.modify(itemStack, nbt -> {
			nbt.setBoolean("kore.pocket-oceans.item", true);
		});

		// Stores the tagged stack back in the builder so items produced from it carry the tag.
		this.pocketOceanItem.setItem(itemStack);
	}

	/**
	 * HIGHEST with ignoreCancelled runs after lower-priority handlers and skips placements they
	 * have already cancelled.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onPlace(BlockPlaceEvent event) {
		ItemStack itemInHand = event.getItemInHand();
		if (ItemUtils.isAirOrNull(itemInHand)) return;

		ReadableNBT nbt = NBT.readNbt(itemInHand);
		// Items without the tag fall through untouched and are placed normally.
		if (!nbt.hasTag("kore.pocket-oceans.item")) return;
		// Cancel if the tag is present.
		event.setCancelled(true);

		// The placement is already cancelled, so every rejection below leaves no block and keeps
		// the item in hand.
		if (!hasPermission(event.getPlayer())) {
			msg(event.getPlayer(), this.noPermission);
			return;
		}

		if (!hasAdminPermission(event.getPlayer())) {
		    // A true result from trySetCooldown is treated as the player still being on cooldown.
		    if (cooldownMap.trySetCooldown(event.getPlayer().getUniqueId(), this.pocketOceanCooldownSeconds * 1000L)) {
                msg(event.getPlayer(), this.onCooldownMessage);
                return;
            }
        }

		if (this.mustBeInClaimedTerritory) {
			if (!FactionsKore.getIntegration().hasFaction(event.getPlayer())) {
				msg(event.getPlayer(), this.claimedTerritoryMessage);
				return;
			}

			String factionID = FactionsKore.getIntegration().getPlayerFactionId(event.getPlayer());
			// Any location whose faction ID differs from the player's own fails with the same
			// claimed-territory message.
			if (!factionID.equals(FactionsKore.getIntegration().getFactionsIdAt(event.getBlock().getLocation()))) {
				msg(event.getPlayer(), this.claimedTerritoryMessage);
				return;
			}
		}

		if (this.onlyAllowInBaseRegion) {
			if (!FactionsKore.getIntegration().hasFaction(event.getPlayer())) {
				msg(event.getPlayer(), this.mustBeInBaseRegionMessage);
				return;
			}

			String playerFactionID = FactionsKore.getIntegration().getPlayerFactionId(event.getPlayer());
			// The base region is checked against the player's faction, not against the faction
			// that owns the block's land.
			if (!ShieldIntegration.isInBaseRegion(playerFactionID, event.getBlock().getLocation())) {
				msg(event.getPlayer(), this.mustBeInBaseRegionMessage);
				return;
			}
		}

		// Chunk coordinates of the placed block.
		ChunkPosition chunkPosition = new ChunkPosition(event.getBlock().getX() >> 4, event.getBlock().getZ() >> 4);

		// Arithmetic shift floors toward negative infinity, so block x = 17 gives chunk 1 and x =
		// -1 gives chunk -1 rather than 0.
		if (this.tasks.containsKey(chunkPosition)) {
			msg(event.getPlayer(), this.alreadyActiveMessage);
			return;
		}

		// Decrement item.
		if (itemInHand.getAmount() > 1)
			itemInHand.setAmount(itemInHand.getAmount() - 1);
		else if (event.getHand() == EquipmentSlot.OFF_HAND)
			event.getPlayer().getInventory().setItemInOffHand(null);
		else
			event.getPlayer().setItemInHand(null);

		// The worker covers only the placed block's chunk in the player's world and sets at most
		// blocksPerTick blocks per tick.
		PocketOceanTask oceanTask = new PocketOceanTask(this, chunkPosition);

		BlockSettingWorker worker = BlockSettingTasks.createChunkWorker(event.getPlayer().getWorld(),
				Lists.newArrayList(event.getBlock().getChunk()), blocksPerTick, oceanTask);
		// Started before it is registered, so runTicker picks it up on the next tick.
		worker.start();

		tasks.put(chunkPosition, worker);

		msg(event.getPlayer(), this.placeMessage);
	}

	private void runTicker() {
		// removeIf on values() deletes the whole map entry, which frees that chunk for another
		// pocket ocean once its worker reports completion.
		tasks.values().removeIf(BlockSettingWorker::tick);
	}

	public String getPlaceMessage() {return placeMessage;}

	public String getNoPermission() {return noPermission;}

	public String getAlreadyActiveMessage() {return alreadyActiveMessage;}

	public String getGavePlayerMessage() {return gavePlayerMessage;}

	public String getGivenMessage() {return givenMessage;}

	public String getClaimedTerritoryMessage() {return claimedTerritoryMessage;}

	public String getMustBeInBaseRegionMessage() {return mustBeInBaseRegionMessage;}

	public String getOnCooldownMessage() {return onCooldownMessage;}

	/**
	 * Returns the live set, so callers see the materials loaded in onEnable and an empty set after
	 * onDisable.
	 */
	public Set<Material> getReplaceableMaterials() {return replaceableMaterials;}

	public ItemBuilder getPocketOceanItem() {return pocketOceanItem;}

	public int getBlocksPerTick() {return blocksPerTick;}

	public boolean isMustBeInClaimedTerritory() {return mustBeInClaimedTerritory;}

	public boolean isOnlyAllowInBaseRegion() {return onlyAllowInBaseRegion;}

	public int getPocketOceanCooldownSeconds() {return pocketOceanCooldownSeconds;}

	/**
	 * Defaults to false when the config does not set it.
	 */
	public boolean isFirePhysicsIfSolidSupportingBlock() {return firePhysicsIfSolidSupportingBlock;}
}
