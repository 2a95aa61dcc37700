/*
 * Applies a set of separate server rules, each switched on by a config flag: it cancels or alters
 * world, entity, inventory and player events such as wither building, liquid flow, explosion
 * damage, vehicle placement, baby spawns and ender chest storage. Most handlers stand alone and
 * only read config fields, but redstone limiting shares state: onEnable builds one chunk-keyed
 * counter map per limit type, onRedstone counts events into it, and a repeating task drops stale
 * counters until onDisable cancels that task. onEnable also parses the void-teleport override list
 * that onVoidTP reads.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.dependencies.CombatDependency;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.LongHash;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.world.NMSWorld;
import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.Dispenser;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Pig;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AntiBugFeature extends Feature {
	@ConfigValue private boolean preventEndermanTeleport;
	@ConfigValue private boolean preventLiquidsFlowingIntoSystemFactions;
	@ConfigValue private boolean blockWitherSpawn;
	@ConfigValue private boolean blockBlazeWaterDamage;
	@ConfigValue private boolean blockPlaceOutsideBorder;
	@ConfigValue private boolean blockWaterDestroyingRedstone;
	@ConfigValue private boolean blockExplosionDamage;
	@ConfigValue private boolean blockVehiclePlace;
	@ConfigValue private boolean blockHorseMount;
	@ConfigValue private boolean blockJoinMessage;
	@ConfigValue private boolean blockItemSpawnOnBlowupDispenser;
	/**
	 * Gates onRedstone; when false no counters are created, though the cleanup task still runs.
	 */
	@ConfigValue private boolean antiLagMachine;
	@ConfigValue private boolean preventSpawnersInEnderChest;

	public AntiBugFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
	}

	@ConfigValue(isDefault = true)
	private String spawnerInEnderchestPermissionBypass = "";
	@ConfigValue private boolean preventShulkersInEnderChest;
	@ConfigValue(isDefault = true)
	private String shulkerInEnderchestPermissionBypass = "";
	@ConfigValue(isDefault = true)
	private int preventFlightOverYValues = FactionsKore.get().getNmsVersion().getMajor() >= 17 ? 350 : 280;
	/**
	 * World name to location string, filled from voidTPOverridesStrList in onEnable and read by
	 * onVoidTP.
	 */
	private Map<String, String> voidTPOverrides;
	@ConfigValue(name = "void-tp-overrides", isDefault = true)
	private List<String> voidTPOverridesStrList = Lists.newArrayList("other_world|0:75:0:other_world");
	/**
	 * One counter map per limit type, keyed by a packed chunk X/Z hash, so torches and wire are
	 * limited independently per chunk.
	 */
	private Map<RedstoneLimitType, Long2ObjectMap<Counter>> redstoneLimitChunkMaps;
	private BukkitTask redstoneLimiterTask;

	public enum RedstoneLimitType {
		WIRE, TORCH
	}

	/**
	 * Per-chunk event tally; the constructor stamps both the start and last-event times with the
	 * current time.
	 */
	public static class Counter {
		private long eventsTracked;
		private long lastEventTime;
		private final long trackStartTime;
		public Counter() {
			eventsTracked = 0;
			lastEventTime = System.currentTimeMillis();
			trackStartTime = System.currentTimeMillis();
		}
		public long getEventsTracked() {
			return eventsTracked;
		}
		public long getLastEventTime() {
			return lastEventTime;
		}
		public long getTrackStartTime() {
			return trackStartTime;
		}
		public void setEventsTracked(long eventsTracked) {
			this.eventsTracked = eventsTracked;
		}
		public void setLastEventTime(long lastEventTime) {
			this.lastEventTime = lastEventTime;
		}
	}

	@Override
	public void onDisable() {
		cancelTasks(redstoneLimiterTask);
	}

	@Override
	public void onEnable() {
		// Each entry must contain a literal '|' (escaped because split takes a regex) or indexing
		// preSplit[1] throws; duplicate source worlds keep the last entry.
		this.voidTPOverrides = new HashMap<>();
		for (String overrideKey : this.voidTPOverridesStrList) {
			String[] preSplit = overrideKey.split("\\|");
			voidTPOverrides.put(preSplit[0], preSplit[1]);
		}
		// The maps are built before the timer starts, so the cleanup task never iterates a null
		// map.
		redstoneLimitChunkMaps = new HashMap<>();
		for (RedstoneLimitType limitType : RedstoneLimitType.values()) {
			redstoneLimitChunkMaps.put(limitType, new Long2ObjectOpenHashMap<>());
		}
		runRedstoneLimitTimer();
	}

	private void runRedstoneLimitTimer() {
		// Every 20 ticks, starting at once, removes counters whose last-event time is over 5000 ms
		// old; since this class only sets that time at creation, each chunk's tally lasts about 5
		// to 6 seconds before a fresh Counter restarts it.
		redstoneLimiterTask = new BukkitRunnable() {
			public void run() {
				for (Long2ObjectMap<Counter> map : redstoneLimitChunkMaps.values()) {
					map.entrySet().removeIf(entry -> System.currentTimeMillis() - entry.getValue().getLastEventTime() > 5000);
				}
			}
		}.runTaskTimer(getPlugin(), 0L, 20L);
	}

	@EventHandler
	public void onWither(CreatureSpawnEvent e) {
		if (!blockWitherSpawn) return;
		// Only withers built from blocks are stopped; withers spawned for other reasons still
		// appear.
		if (e.getEntityType() == EntityType.WITHER && e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.BUILD_WITHER) e.setCancelled(true);
	}

	@EventHandler
	public void onBlockPlace(BlockPlaceEvent e) {
		if (!blockPlaceOutsideBorder) return;

		Location location = e.getBlockPlaced().getLocation();
		WorldBorder worldBorder = e.getBlockPlaced().getLocation().getWorld().getWorldBorder();

		// Border size is a full width, so half of it is the distance from centre to edge.
		double radius = worldBorder.getSize() / 2;

		// Example: size 100 centred at 0 gives radius 50, xMin -51 and xMax 50; block corner X 50
		// or -51 is cancelled, while -50 to 49 are allowed. Z works the same way.
		double xMin = worldBorder.getCenter().getX() - radius - 1;
		double xMax = worldBorder.getCenter().getX() + radius;
		double zMin = worldBorder.getCenter().getZ() - radius - 1;
		double zMax = worldBorder.getCenter().getZ() + radius;

		if (location.getX() <= xMin
				|| location.getX() >= xMax
				|| location.getZ() <= zMin
				|| location.getZ() >= zMax) e.setCancelled(true);

	}

	@EventHandler
	public void onWaterFlowIntoRedstone(BlockFromToEvent e) {
		if (!blockWaterDestroyingRedstone) return;

		// Matching on the type name catches every water or lava variant the server reports,
		// including stationary forms.
		if (!e.getBlock().getType().toString().contains("WATER") && !e.getBlock().getType().toString().contains("LAVA")) return;

		if (isRedstone(e.getToBlock().getType())) e.setCancelled(true);
	}

	@EventHandler
	public void onDamage(EntityDamageEvent e) {
		// Returns early only when both damage flags are off; each check below keeps its own flag
		// test.
		if (!blockExplosionDamage && !blockBlazeWaterDamage) return;

		if (blockBlazeWaterDamage)
			if (e.getEntityType() == EntityType.BLAZE)
				if (e.getCause() == EntityDamageEvent.DamageCause.DROWNING) e.setCancelled(true);

		if (blockExplosionDamage)
			if (e.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION || e.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) e.setCancelled(true);

	}

	@EventHandler
	public void onBoatPlace(PlayerInteractEvent e) {
		// Checked before the flag, so a null hand item is never dereferenced below.
		if (e.getPlayer().getItemInHand() == null) return;
		if (!blockVehiclePlace) return;

		// Any interaction while holding a material whose name contains BOAT or MINECART is
		// cancelled, covering every boat and minecart variant and not just placement.
		if (e.getPlayer().getItemInHand().getType().toString().contains("BOAT") || e.getPlayer().getItemInHand().getType().toString().contains("MINECART"))
			e.setCancelled(true);
	}

	@EventHandler
	public void onHorseMount(PlayerInteractEntityEvent e) {
		if (!blockHorseMount) return;

		if (e.getRightClicked().getType().equals(EntityType.HORSE)) e.setCancelled(true);
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		if (!blockJoinMessage) return;

		e.setJoinMessage(null);
	}

	@EventHandler
	public void onLeave(PlayerQuitEvent e) {
		if (!blockJoinMessage) return;

		e.setQuitMessage(null);
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onExplode(EntityExplodeEvent e) {
		if (!blockItemSpawnOnBlowupDispenser) return;

		for (Block block : e.blockList()) {
			// Only dispensers among the blocks this explosion will destroy are touched; MONITOR
			// priority with ignoreCancelled means this runs last and only for explosions that go
			// ahead.
			if (block.getType() != XMaterial.DISPENSER.parseMaterial()) continue;

			Dispenser dispenser = (Dispenser) block.getState();

			// Slots 0 to 8 are a dispenser's nine slots; each slot holding TNT is emptied.
			for (int z = 0; z < 9; z++)
				if (dispenser.getInventory().getItem(z) != null && dispenser.getInventory().getItem(z).getType().equals(XMaterial.TNT.parseMaterial()))
					dispenser.getInventory().setItem(z, null);
		}
	}

	/**
	 * Includes the REDSTONE dust item as well as placed wire, torches, repeaters and comparators,
	 * so any of these blocks flowing liquid.
	 */
	private boolean isRedstone(Material material) {
		XMaterial xMaterial = XMaterial.matchXMaterial(material);
		switch (xMaterial) {
		case REDSTONE:
		case COMPARATOR:
		case REDSTONE_TORCH:
		case REDSTONE_WALL_TORCH:
		case REDSTONE_WIRE:
		case REPEATER:
			return true;
		default:
			return false;
		}
	}

	private boolean isTorch(Material material) {
		XMaterial xMaterial = XMaterial.matchXMaterial(material);
		switch (xMaterial) {
		case REDSTONE_TORCH:
		case REDSTONE_WALL_TORCH:
			return true;
		}
		return false;
	}

	@ConfigValue(isDefault = true)
	private int maxTorchesPerSecond = 50;

	@ConfigValue(isDefault = true)
	private int maxRedstonePerSecond = 10000;

	@EventHandler
	public void onRedstone(BlockRedstoneEvent e) {
		// Only wire and redstone torches are counted; other components fall through to the null
		// limitType return.
		if (!antiLagMachine) return;

		final Material type = e.getBlock().getType();

		int limitPerSecond = 0;
		RedstoneLimitType limitType = null;

		if (isTorch(type)) {
			limitType = RedstoneLimitType.TORCH;
			limitPerSecond = maxTorchesPerSecond;
		} else if (type == XMaterial.REDSTONE_WIRE.parseMaterial()) {
			limitType = RedstoneLimitType.WIRE;
			limitPerSecond = maxRedstonePerSecond;
		}

		if (limitType == null) return;

		// Shifting by 4 turns block coordinates into chunk coordinates, e.g. block X 37 is chunk 2
		// and block X -1 is chunk -1, since the shift rounds down.
		long longHash = LongHash.toLong(e.getBlock().getX() >> 4, e.getBlock().getZ() >> 4);

		final Long2ObjectMap<Counter> counterMap = redstoneLimitChunkMaps.get(limitType);
		final Counter value = counterMap.computeIfAbsent(longHash, k -> new Counter());

		value.setEventsTracked(value.getEventsTracked() + 1);

		// Whole seconds since the counter was created; integer division means the first second
		// returns early with no check, though events are still counted.
		final long timeDifference = (System.currentTimeMillis() - value.getTrackStartTime()) / 1000L;
		if (timeDifference <= 0L) return;

		// Average events per second, e.g. 120 torch events after 2.4 s gives timeDifference 2 and
		// a rate of 60, above the default 50, so that torch is removed.
		final long otherValue = value.eventsTracked / timeDifference;

		if (otherValue > limitPerSecond) {
			// The triggering block is set to air later through Wait.until rather than inside the
			// event handler.
			Wait.until(1, () -> e.getBlock().setType(XMaterial.AIR.parseMaterial()));
		}
	}

	@ConfigValue(name = "cant-add-spawner-to-ec-message", isDefault = true)
	private String cantAddSpawner = "&cYou can't put spawners in your enderchest!";

	@EventHandler
	public void handleSpawnerClick(InventoryClickEvent event) {
		if (!preventSpawnersInEnderChest) return;

		// Admins and holders of the configured bypass permission skip the check; an empty bypass
		// string disables the permission test instead of checking an empty node.
		if (hasAdminPermission(event.getWhoClicked())) return;
		if (!spawnerInEnderchestPermissionBypass.isEmpty() && event.getWhoClicked().hasPermission(spawnerInEnderchestPermissionBypass))
			return;

		final Inventory openInv = event.getWhoClicked().getOpenInventory().getTopInventory();
		// Applies whenever an ender chest is the top view, so clicks in the player's own inventory
		// below it are checked too.
		if (openInv.getType() != InventoryType.ENDER_CHEST) return;

		if (isClickBlocked(event, XMaterial.SPAWNER)) {
			event.setCancelled(true);
			event.getWhoClicked().sendMessage(FactionsKore.c(cantAddSpawner));
		}
	}

	@ConfigValue(name = "cant-add-shulker-to-ec-message", isDefault = true)
	private String cantAddShulker = "&cYou can't put shulkers in your enderchest!";

	@EventHandler
	public void handleShulkerClick(InventoryClickEvent event) {
		if (!preventShulkersInEnderChest) return;

		if (hasAdminPermission(event.getWhoClicked())) return;
		if (!shulkerInEnderchestPermissionBypass.isEmpty() && event.getWhoClicked().hasPermission(shulkerInEnderchestPermissionBypass))
			return;

		final Inventory openInv = event.getWhoClicked().getOpenInventory().getTopInventory();
		if (openInv.getType() != InventoryType.ENDER_CHEST) return;

		if (isShulkerClickBlocked(event)) {
			event.setCancelled(true);
			event.getWhoClicked().sendMessage(FactionsKore.c(cantAddShulker));
		}
	}

	private boolean isShulkerClickBlocked(InventoryClickEvent event) {
		// For a number-key click the hotbar item in the pressed slot is the one being swapped in;
		// for other clicks this is null and skipped.
		final ItemStack keyedItem = event.getClick() == ClickType.NUMBER_KEY ? event.getWhoClicked().getInventory().getItem(event.getHotbarButton()) : null;
		for (ItemStack item : new ItemStack[]{keyedItem, event.getCurrentItem(), event.getCursor()}) {
			// Name-suffix matching covers every coloured shulker box variant without listing them.
			if (item != null && item.getType().name().endsWith("SHULKER_BOX")) return true;
		}
		return false;
	}

	/**
	 * Blocks the click if the given material is the swapped hotbar item, the clicked slot's item
	 * or the cursor item, so placing, swapping and shift-moving are all caught.
	 */
	private boolean isClickBlocked(InventoryClickEvent event, XMaterial material) {
		//Block it from being put in the open inventory.
		if (event.getClick() == ClickType.NUMBER_KEY) {
			final ItemStack keyedItem = event.getWhoClicked().getInventory().getItem(event.getHotbarButton());
			if (keyedItem != null && keyedItem.getType() == material.parseMaterial()) return true;
		} // Check everything else.
		if (event.getCurrentItem() != null && event.getCurrentItem().getType() == material.parseMaterial()) return true;
		if (event.getCursor() != null && event.getCursor().getType() == material.parseMaterial()) return true;
		return false;
	}

	@ConfigValue(isDefault = true)
	private String cantFlyOverValueMessage = "&cYou can't fly above Y 280!";

	@EventHandler
	public void onMove(PlayerMoveEvent event) {
		// Not gated by a flag: only upward moves past the limit are cancelled, so with limit 280 a
		// move from 280.5 to 281 is stopped while 281 to 280.9 is allowed, letting players
		// descend.
		if (event.getTo().getY() > preventFlightOverYValues && event.getTo().getY() > event.getFrom().getY() && !hasAdminPermission(event.getPlayer()))  {
			event.setCancelled(true);
			event.getPlayer().sendMessage(FactionsKore.c(cantFlyOverValueMessage));
		}
	}

	@ConfigValue(isDefault = true)
	private boolean blockBowBoosting = false;

	@EventHandler
	public void onEntityDamage(EntityDamageByEntityEvent event) {
		if (!blockBowBoosting) return;

		if (!(event.getEntity() instanceof Player)) return;
		if (!(event.getDamager() instanceof Arrow)) return;
		final Arrow arrow = (Arrow) event.getDamager();

		// Cancels only arrow damage a player's own arrow deals to that same player.
		if (arrow.getShooter() == event.getEntity()) {
			event.setCancelled(true);
		}
	}

	@ConfigValue(isDefault = true)
	private boolean preventBabyAnimals = true;

	@EventHandler
	public void onNoBaby(CreatureSpawnEvent event) {
		if (!preventBabyAnimals) return;

		setAdult(event.getEntity());
	}

	/**
	 * Ageable types use setAdult, while zombies and zombified piglins use setBaby(false); types
	 * not listed are left unchanged.
	 */
	private void setAdult(Entity e) {
		switch (e.getType()) {
		case RABBIT:
			((Rabbit) e).setAdult();
			break;
		case SHEEP:
			((Sheep) e).setAdult();
			break;
		case HORSE:
			((Horse) e).setAdult();
			break;
		case PIG:
			((Pig) e).setAdult();
			break;
		case COW:
			((Cow) e).setAdult();
			break;
		case WOLF:
			((Wolf) e).setAdult();
			break;
		case OCELOT:
			((Ocelot) e).setAdult();
			break;
		case MUSHROOM_COW:
			((MushroomCow) e).setAdult();
			break;
		case ZOMBIFIED_PIGLIN:
			((PigZombie) e).setBaby(false);
			break;
		case ZOMBIE:
			((Zombie) e).setBaby(false);
			break;
		case CHICKEN:
			Chicken chicken = ((Chicken) e);
			// A baby chicken carrying a passenger is removed outright instead of being aged.
			if (!chicken.isAdult() && chicken.getPassenger() != null) {
				chicken.remove();
				return;
			}
			chicken.setAdult();
			break;
		case VILLAGER:
			((Villager) e).setAdult();
			break;
		default:
			break;
		}
	}

	@ConfigValue(isDefault = true)
	private boolean antiCowMilk = true;

	@EventHandler
	public void onClickCow(PlayerInteractEntityEvent event) {
		if (!antiCowMilk) return;

		if (event.getRightClicked() instanceof Cow && event.getPlayer().getItemInHand() != null && event.getPlayer().getItemInHand()
				.getType() == XMaterial.BUCKET.parseMaterial()) {
			event.setCancelled(true);
			// After cancelling, the held item is written back to the player's hand.
			event.getPlayer().setItemInHand(event.getPlayer().getItemInHand());
			return;
		}
		if (event.getRightClicked() instanceof MushroomCow && event.getPlayer().getItemInHand() != null && event.getPlayer()
				.getItemInHand().getType() == Material.BOWL) {
			event.setCancelled(true);
			event.getPlayer().setItemInHand(event.getPlayer().getItemInHand());
		}
	}

	@ConfigValue(isDefault = true)
	private boolean antiVillagerTrade = true;

	@EventHandler
	public void onClickVillager(PlayerInteractEntityEvent event) {
		if (!antiVillagerTrade) return;

		if (event.getRightClicked() instanceof Villager) {
			event.setCancelled(true);
		}
	}

	@ConfigValue(isDefault = true)
	private boolean voidTPSpawn = true;
	@ConfigValue(isDefault = true)
	private String voidTPSpawnLocation = "0:75:0:world";

	@EventHandler
	public void onVoidTP(PlayerMoveEvent event) {
		if (!voidTPSpawn) return;
		// Without a destination there is no Y to compare, so nothing is done.
		if (event.getTo() == null) return;

		final NMSWorld world = NMS.getTheNMS().getWorld(event.getTo().getWorld());
		if (world == null) return;
		// Acts only once the destination Y is at or below the world's minimum height.
		if (event.getTo().getY() > world.getMinHeight()) return; //Still above the bottom of the world.

		final Player player = event.getPlayer();
		//Untag them on fall
		if (isCombatDependencyActive()) {
			CombatDependency dependency = getCombatDependency();
			dependency.untag(player);
		}

		//Get the location to TP players to.
		String strLoc = voidTPOverrides.getOrDefault(event.getPlayer().getWorld().getName(), voidTPSpawnLocation);
		Location location = LocationUtil.parseToLocation(strLoc);

		//World is unloaded so we can't tp people.
		if (location.getWorld() == null) return;

		player.teleport(location);
	}

	@EventHandler
	public void onEndermanTeleport(EntityTeleportEvent event) {
		if (preventEndermanTeleport) {
			if (event.getEntityType() == EntityType.ENDERMAN) {
				event.setCancelled(true);
			}
		}	
	}

	@EventHandler
	public void onLiquidFlow(BlockFromToEvent e) {
		if (!preventLiquidsFlowingIntoSystemFactions) return;
		// Vertical flow, with the same X and Z, is ignored, so liquid can still fall within a
		// column.
		if (e.getToBlock().getLocation().getBlockZ() == e.getBlock().getLocation().getBlockZ()
				&& e.getToBlock().getLocation().getBlockX() == e.getBlock().getLocation().getBlockX()) return;
		String factionsIdTo = FactionsKore.getIntegration().getFactionsIdAt(e.getToBlock().getLocation());
		String factionsIDFrom = FactionsKore.getIntegration().getFactionsIdAt(e.getBlock().getLocation());

		// Cancels only flow into a system faction's claim that is owned by a different faction
		// than the source block and is not wilderness, so flow inside one claim is left alone.
		if (FactionsKore.getIntegration().isSystemFacAt(e.getToBlock().getLocation())
				&& !Objects.equals(factionsIdTo, factionsIDFrom) 
				&& !FactionsKore.getIntegration().isWildernessAt(e.getToBlock().getLocation())) 
			e.setCancelled(true);
	}
}
