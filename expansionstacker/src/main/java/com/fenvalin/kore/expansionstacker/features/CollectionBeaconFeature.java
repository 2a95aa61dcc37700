/*
 * Runs collection beacons: placed collector blocks that take in the item drops, stacked-mob drops
 * and spawner spawns of their chunk, and sell them. Two maps index every beacon, one by chunk and
 * one by block location, and each add or remove also creates or deletes a data config named after
 * the block location. onEnable builds the lookup tables and starts the cooldown cleaner and the
 * optional chunk loader. One tick later it restores beacons from their data configs and starts the
 * periodic claim check. The event handlers route drops into a beacon's addItem and cancel the
 * spawn when it is absorbed; onDisable cancels the tasks and clears the blocks and holograms.
 */
package com.fenvalin.kore.expansionstacker.features;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.StackedEntityCreateEvent;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.feature.BoosterFeature;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.feature.RaidingOutpostFeature;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.hologram.Hologram;
import com.fenvalin.kore.object.Booster;
import com.fenvalin.kore.object.BoosterType;
import com.fenvalin.kore.object.ChunkCacheObject;
import com.fenvalin.kore.object.CollectionBeacon;
import com.fenvalin.kore.object.StackedDrops;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Lists;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Config access, data configs, permission checks, messaging, task cancelling and the plugin handle
 * all come from Feature or its ancestors, since none of them is defined here.
 */
public class CollectionBeaconFeature extends Feature {
    //<editor-fold desc="Utility Methods" defaultstate="collapsed">
    //These methods save time and prevent NPE errors by automatically handling memcache cleave
    public CollectionBeacon getCollectionBeacon(Location loc) {
        // Returns null when nothing is registered at that location. Bukkit Location equality
        // compares world, x, y, z, yaw and pitch, so callers must pass a block location, as every
        // handler here does.
        return memLocationbeacon.get(loc);
    }

    /**
     * Does nothing for an unregistered location. Otherwise it clears both maps, deletes the data
     * config and calls beacon.remove(), so the three stores stay in step.
     */
    public void removeCollectionBeacon(Location loc) {
        if (! memLocationbeacon.containsKey(loc))
            return;
        CollectionBeacon beacon = memLocationbeacon.get(loc);
        // The chunk key is rebuilt from the location, so it has to equal the key that
        // createCollectionBeacon and the enable loader store from chunk coordinates and world
        // name.
        memChunkBeacon.remove(new ChunkCacheObject(loc));
        memLocationbeacon.remove(loc);
        // The config name is derived from the beacon's own location in the same way
        // createCollectionBeacon named it, so the file that gets deleted is the one that was
        // created.
        removeDataConfig(LocationUtil.parseToFilename(beacon.getLocation()));
        beacon.remove();
    }

    /**
     * Chunk-keyed variant: it finds the beacon through the chunk map, then uses the beacon's
     * stored location to clear the location map and the data config.
     */
    public void removeCollectionBeacon(ChunkCacheObject coo) {
        if (! memChunkBeacon.containsKey(coo))
            return;
        CollectionBeacon beacon = memChunkBeacon.get(coo);
        memChunkBeacon.remove(coo);
        memLocationbeacon.remove(beacon.getLocation());
        removeDataConfig(LocationUtil.parseToFilename(beacon.getLocation()));
        beacon.remove();
    }

    public void removeCollectionBeacon(CollectionBeacon beacon) {
        // containsValue scans every beacon, so this overload costs time linear in the number of
        // collectors, unlike the key-based lookups.
        if (! memLocationbeacon.containsValue(beacon))
            return;
        memChunkBeacon.remove(new ChunkCacheObject(beacon.getLocation()));
        memLocationbeacon.remove(beacon.getLocation());
        removeDataConfig(LocationUtil.parseToFilename(beacon.getLocation()));
        beacon.remove();
    }

    /**
     * Registers a new beacon without checking for an existing one; put replaces any entry in the
     * same chunk or at the same location, so callers such as onPlace must check the chunk first.
     */
    public void createCollectionBeacon(Location loc, String fID) {
        // The hologram sits centred above the block: a block at (10, 64, -3) gets one at (10.5,
        // 65.4, -2.5). An unrecognised collector-material falls back to BEACON here, as it does
        // everywhere else in this class.
        CollectionBeacon beacon = new CollectionBeacon(FactionsKore.get().getHologramProvider().createHologram(new Location(loc.getWorld(), loc.getX() + 0.5, loc.getY() + 1.4, loc.getZ() + 0.5)), loc.getBlock(), fID, createDataConfig(LocationUtil.parseToFilename(loc)), getConfig(), getPlugin(), XMaterial.matchXMaterial(collectorMaterial).orElse(XMaterial.BEACON));
        beacon.setSellTNTWhenBankIsFull(sellTNTIfBankIsFull);
        // The key is built from chunk coordinates and world name, the same form that onChunkUnload
        // builds.
        memChunkBeacon.put(new ChunkCacheObject(loc.getChunk().getX(), loc.getChunk().getZ(), loc.getWorld().getName()), beacon);
        memLocationbeacon.put(loc, beacon);
    }
    //</editor-fold>

    //<editor-fold desc="Feature Methods" defaultstate="collapsed">
    public CollectionBeaconFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();
    }

    @Override
    public void onDisable() {
        // Cleanup runs only when cancelTask reports that it cancelled the beacon-check task, which
        // runBeaconCheck sets up one tick after enabling. On a false result the cooldown cleaner,
        // chunk loader and beacons are left as they are.
        if (!cancelTask(bukkitTask)) {
            return;
        }

        //Cancel the cooldown cleaner and the chunk loader.
        cancelTasks(this.cooldownCleaner, this.chunkLoader);

        // The maps are not cleared here; onEnable replaces them with fresh instances on the next
        // start.
        for (CollectionBeacon beacon : memLocationbeacon.values()) {
            // Viewers are copied first because closing an inventory changes the viewer list being
            // iterated.
            List<HumanEntity> viewers = new ArrayList<>(beacon.getInventory().getViewers());
            viewers.forEach(HumanEntity::closeInventory);
            beacon.log();
            beacon.getHologram().delete();
            // The block is turned to air after beacon.log() has had its chance to write the
            // beacon's state.
            beacon.getLocation().getBlock().setType(XMaterial.AIR.parseMaterial());
            beacon.cancelTask();
        }
    }

    @Override
    public void onEnable() {
        // The chunk map is a LinkedHashMap and the location map a ConcurrentHashMap. Both start
        // empty and are refilled by the delayed loader below.
        memChunkBeacon = new LinkedHashMap<>();
        memLocationbeacon = new ConcurrentHashMap<>();
        instaCollectMap = new HashMap<>();
        itemsDroppedByPlayers = new HashSet<>();
        itemsNoSpawnWithoutCollector = Lists.newArrayList();

        raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);

        //Instacollect map
        if (useInstaCollect) {
            // Each key under feature.insta-collect must be an EntityType name and its value a
            // material name. An unknown entity name makes EntityType.valueOf throw, and an
            // unmatched material makes .get() throw, which stops the rest of onEnable.
            for (String key : getConfig().getConfigurationSection("feature.insta-collect").getKeys(false)) {
                Material mat = XMaterial.matchXMaterial(getConfig().getString("feature.insta-collect." + key)).get().parseMaterial();
                EntityType type = EntityType.valueOf(key);
                instaCollectMap.put(type, mat);
            }
        }

        if (keepCollectorChunksLoaded) {
            runChunkLoader();
        }

        // Every name in prevent-item-spawn-without-collector must match a material, or .get()
        // throws here.
        for (String material : noCollectorNoSpawnMaterialNames) {
            itemsNoSpawnWithoutCollector.add(XMaterial.matchXMaterial(material).get().parseMaterial());
        }

        //Start the cooldown cleaner.
        clickCooldown = new HashSet<>();
        // The timer fires every 20 ticks and empties the whole set, so a player's click cooldown
        // lasts from almost nothing up to about one second, depending on when they clicked.
        cooldownCleaner = new BukkitRunnable() {
            @Override
            public void run() {
                clickCooldown.clear();
            }
        }.runTaskTimer(getPlugin(), 0, 20);

        //Load the collectors one tick later.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Data configs of collectors that can't be restored
                Set<String> toRemove = new HashSet<>();
                //Look through each config and load values
                for (Config config : getDataConfigs().values()) {
                    // This runs on the tick after enabling. The beacon location is read back from
                    // the data config's file name; a world that resolves to null queues the config
                    // for deletion and the beacon is skipped.
                    Location loc = LocationUtil.parseToLocationFromFileName(config.getFileName());
                    if (loc.getWorld() == null) {
                        toRemove.add(config.getFileName());
                        Bukkit.getLogger().info("@@@ REMOVED COLLECTOR DUE TO NULL WORLD __ COLLECTOR DATA CONFIG NAME: " + config.getFileName() + " @@@");
                        continue;
                    }
                    String factionId = config.getString("id");
                    Hologram hologram = FactionsKore.get().getHologramProvider().createHologram(new Location(loc.getWorld(), loc.getX() + 0.5, loc.getY() + 1.4, loc.getZ() + 0.5));
                    HashMap<Material, Integer> amounts = new HashMap<>();
                    // Stored items are "MATERIAL:count" strings, so "IRON_INGOT:42" becomes
                    // IRON_INGOT → 42. A missing colon, a non-numeric count or an unmatched
                    // material throws and aborts the loader.
                    config.getStringList("items").forEach(z -> amounts.put(XMaterial.matchXMaterial(z.split(":")[0]).get().parseMaterial(), Integer.parseInt(z.split(":")[1])));
                    // Every configured type is given at least a zero entry, so a restored beacon
                    // tracks all types even if none were saved for it.
                    for (String s : types) {
                        amounts.putIfAbsent(XMaterial.matchXMaterial(s).get().parseMaterial(), 0);
                    }
                    // A beacon survives a restart only if the claim at its block still belongs to
                    // the faction saved under "id". Otherwise its block is set to air and its
                    // config is queued for deletion.
                    if (!FactionsKore.getIntegration().getFactionsIdAt(loc).equals(factionId)) {
                        toRemove.add(config.getFileName());
                        loc.getBlock().setType(XMaterial.AIR.parseMaterial());
                        Bukkit.getLogger().info("@@@ REMOVED COLLECTOR DUE TO NON MATCHING FACTIONS ID __ EXPECTED ID: " + factionId + " GOT ID: " + FactionsKore.getIntegration().getFactionsIdAt(loc) + " AT LOCATION: " + LocationUtil.locationToFancyString(loc) + " @@@");
                        continue;
                    }
                    // The autoselling flag is restored from the data config. Beacons created fresh
                    // in createCollectionBeacon use a constructor without this flag.
                    CollectionBeacon beacon = new CollectionBeacon(hologram, loc.getBlock(), factionId, amounts, config, getConfig(), getPlugin(), config.getBoolean("autoselling"), XMaterial.matchXMaterial(collectorMaterial).orElse(XMaterial.BEACON));
                    beacon.setSellTNTWhenBankIsFull(sellTNTIfBankIsFull);
                    memLocationbeacon.put(loc, beacon);
                    memChunkBeacon.put(new ChunkCacheObject(loc.getChunk().getX(), loc.getChunk().getZ(), loc.getWorld().getName()), beacon);
                }
                // Deletion waits until the loop has finished, so the collection returned by
                // getDataConfigs is not changed while it is being iterated.
                toRemove.forEach(z -> removeDataConfig(z));
                // The periodic claim check starts only after every beacon has been loaded into the
                // maps.
                runBeaconCheck();
            }
        }.runTask(getPlugin());
    }

    //</editor-fold>

    //<editor-fold desc="Events" defaultstate="collapsed">

    @EventHandler(priority = EventPriority.LOW)
    public void onExplode(EntityExplodeEvent e) {
        // Events already cancelled by an earlier handler are ignored.
        if (e.isCancelled()) {
            return;
        }
        // Iterates over a copy because the else branch removes blocks from the live list.
        for (Block block : new ArrayList<>(e.blockList())) {
            if (memLocationbeacon.containsKey(block.getLocation())) {
                // With drop-on-explode, the beacon is unregistered and a tagged collector item is
                // dropped at the block centre, and the block stays in the list so the explosion
                // destroys it. Without it, taking the block out of the list spares the collector.
                if (dropOnExplode) {
                    removeCollectionBeacon(block.getLocation());
                    block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), getBeaconItem());
                } else {
                    e.blockList().remove(block);
                }
            }
        }
    }

    /**
     * Block explosions get exactly the same treatment as entity explosions above.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onExplode(BlockExplodeEvent e) {
        if (e.isCancelled()) {
            return;
        }
        for (Block block : new ArrayList<>(e.blockList())) {
            if (memLocationbeacon.containsKey(block.getLocation())) {
                if (dropOnExplode) {
                    removeCollectionBeacon(block.getLocation());
                    block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), getBeaconItem());
                } else {
                    e.blockList().remove(block);
                }
            }
        }
    }

    /**
     * Only placed blocks of the collector material whose item carries the is-collector NBT flag
     * are handled. The checks then run in a fixed order (permission, build rights, faction, role,
     * one beacon per chunk, not wilderness), and each failure cancels the placement.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPlace(BlockPlaceEvent e) {
        if (e.isCancelled()) {
            return;
        }
        Player player = e.getPlayer();

        // Ordinary placements of the same material without the NBT flag pass through untouched and
        // never become beacons.
        if (!e.getBlockPlaced().getType().equals(XMaterial.matchXMaterial(collectorMaterial).orElse(XMaterial.BEACON).parseMaterial())) {
            return;
        }
        if (e.getItemInHand() == null) {
            return;
        }
        if (e.getItemInHand().getItemMeta() == null) {
            return;
        }
        // The flag is written by givePlayerBeacon and getBeaconItem, so only items made by those
        // methods can create collectors.
        NBTItem container = new NBTItem(e.getItemInHand());
        if (!container.getBoolean("kore.collectors.is-collector")) {
            return;
        }
        if (!hasPermission(player)) {
            msg(player, noPermission);
            e.setCancelled(true);
            return;
        }
        // Following checks if user can build there
        if (!PlayerUtil.canPlayerBuildThere(player, e.getBlockPlaced().getLocation())) {
            e.setCancelled(true);
            return;
        }
        // Following checks if player has a faction
        if (!FactionsKore.getIntegration().hasFaction(player)) {
            msg(player, cantUseWithoutFaction);
            e.setCancelled(true);
            return;
        }
        TranslatedRole role = FactionsKore.getIntegration().getRole(player);
        // feature.required-role must name a TranslatedRole constant, or valueOf throws. The same
        // lookup is repeated in onBreak and onInteract.
        TranslatedRole required = TranslatedRole.valueOf(getConfig().getString("feature.required-role"));
        if (role.isLessThan(required) && !FactionsKore.getIntegration().isBypassing(player)) {
            e.setCancelled(true);
            msg(player, arentHighEnoughRole);
            return;
        }
        Location location = e.getBlockPlaced().getLocation();
        // This chunk check is what keeps memChunkBeacon at one beacon per chunk, since
        // createCollectionBeacon itself overwrites.
        if (memChunkBeacon.containsKey(new ChunkCacheObject(location))) {
            e.setCancelled(true);
            msg(player, chunkAlreadyContainsMessage);
            return;
        }
        if (FactionsKore.getIntegration().isWildernessAt(e.getBlockPlaced().getLocation())) {
            e.setCancelled(true);
            msg(player, cantPlaceInWild);
            return;
        }
        // The owner id is the faction that claims the block, not the placer's own faction.
        createCollectionBeacon(location, FactionsKore.getIntegration().getFactionsIdAt(e.getBlockPlaced().getLocation()));
    }

    /**
     * Runs at LOWEST so an absorbed item is cancelled before later handlers see it. Events
     * cancelled earlier are skipped entirely.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        ChunkCacheObject coo = new ChunkCacheObject(event.getLocation());
        ItemStack stack = event.getEntity().getItemStack();
        // A player-dropped item is recognised once here and its entry removed at once, so a later
        // spawn of the same entity would not count as a player drop.
        boolean droppedByPlayer = itemsDroppedByPlayers.contains(event.getEntity());

        if (droppedByPlayer) {
            //Prevent memory leaking...
            itemsDroppedByPlayers.remove(event.getEntity());
        }

        if (!memChunkBeacon.containsKey(coo)) {
            // In a chunk without a beacon, listed materials are blocked from spawning unless a
            // player dropped them; all other items spawn normally.
            if (!droppedByPlayer && itemsNoSpawnWithoutCollector.contains(stack.getType())) {
                event.setCancelled(true);
            }
            return;
        }

        //Items with metadata aren't collected unless collectItemsWithMeta is true.
        if (!collectItemsWithMeta && stack.hasItemMeta()) {
            return;
        }

        CollectionBeacon beacon = memChunkBeacon.get(coo);


        // Collection stops once the value returned by beacon.sell(null, true) exceeds the cap. The
        // item is then cancelled rather than left on the ground. A cap of zero or less turns the
        // check off.
        if (maxAmountHeldInCollector > 0 && beacon.sell(null, true) > maxAmountHeldInCollector) {
            event.setCancelled(true);
            return;
        }

        // The spawn is cancelled only when addItem reports that it took the item, so rejected
        // items still appear in the world.
        if (beacon.addItem(stack.getType(), stack.getAmount())) {
            event.setCancelled(true);
        }
    }

    /**
     * This event exists for one purpose, and that is to prevent collector spam for no reason at all.
     *
     * Why really? Because administrators can turn the following config option on:
     *    <br>{@code prevent-item-spawn-without-collector}</br>
     *
     * It should be self explanatory on what that does.
     *
     * However, this gets an issue because when a player drops an item, it technically spawns a new item.
     * So, this doesn't make sense to block the players ability to drop items with a collector option on if
     * different materials are added to the list. The whole point of the option was to make it to where
     * only items from mob stacking and block stacking are ONLY the ones that call the ItemSpawnEvent.
     *
     * @param event the drop event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemDrop(PlayerDropItemEvent event) {
        Item itemDrop = event.getItemDrop();

        // The entry is also removed two ticks later, so items that never fire a matching spawn
        // event don't stay in the set.
        itemsDroppedByPlayers.add(itemDrop);
        Bukkit.getScheduler().runTaskLater(getPlugin(), () -> itemsDroppedByPlayers.remove(itemDrop), 2l);
    }

    /**
     * Handles clicks while a collector GUI (a hopper whose holder is CollectionBeacon.Holder) is
     * the top inventory. Every such click is cancelled, including clicks in the player's own lower
     * inventory.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent e) {
        if (e.isCancelled()) {
            return;
        }
        if (e.getClickedInventory() == null) {
            return;
        }
        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) e.getWhoClicked();
        if (player.getOpenInventory() == null) {
            return;
        }
        if (player.getOpenInventory().getTopInventory() == null) {
            return;
        }
        // The check uses the top inventory rather than the clicked one, so clicks on either half
        // of the view reach the cancel below.
        if (!player.getOpenInventory().getTopInventory().getType().equals(InventoryType.HOPPER)) {
            return;
        }
        if (!(player.getOpenInventory().getTopInventory().getHolder() instanceof CollectionBeacon.Holder)) {
            return;
        }
        // Cancelling before reading the item means that even clicks on empty or plain slots can't
        // move items while the GUI is open.
        e.setCancelled(true);
        ItemStack item = e.getCurrentItem();
        if (item == null) {
            return;
        }
        if (item.getItemMeta() == null) {
            return;
        }
        // The action comes from NBT tags on the clicked item: is-sell-item sells, and is-auto-sell
        // toggles auto-selling. Both read the beacon's location string from kore.collectors.id.
        NBTItem container = new NBTItem(item);
        if (!container.getBoolean("kore.collectors.is-sell-item")) {
            if (!container.getBoolean("kore.collectors.is-auto-sell")) {
                return;
            }
            Location loc = LocationUtil.parseToLocation(container.getString("kore.collectors.id"));
            CollectionBeacon beacon = memLocationbeacon.get(loc);
            beacon.toggleAutoSell();
            return;
        }
        Location loc = LocationUtil.parseToLocation(container.getString("kore.collectors.id"));
        CollectionBeacon beacon = memLocationbeacon.get(loc);
        // Manual selling needs the player's faction to match the beacon owner, or admin
        // permission.
        if (!FactionsKore.getIntegration().getPlayerFactionId(player).equals(beacon.getId())) {
            if (!hasAdminPermission(player)) {
                return;
            }
        }
        // While auto-selling is on, manual selling is refused with a message.
        if (beacon.isAutoSelling()) {
            msg(player, cantSellManually);
            return;
        }

        beacon.sell(player);
    }

    public String getTimeZoneID() {
        return timeZoneID;
    }

    /**
     * Runs at HIGH. A player without build rights returns early without cancelling, which leaves
     * the block to whatever other protection handled it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent e) {
        if (e.isCancelled()) {
            return;
        }
        Player player = e.getPlayer();
        Location numLoc = e.getBlock().getLocation();

        // Following method checks if player can break there
        if (!PlayerUtil.canPlayerBuildThere(player, e.getBlock().getLocation())) {
            return;
        }

        // Checks if the broken block is a collector
        if (!memLocationbeacon.containsKey(numLoc)) {
            return;
        }
        // From here on, a failed check cancels the break, so registered collectors can't be broken
        // by players without the feature permission, a faction or the required role.
        if (!hasPermission(player)) {
            msg(player, noPermission);
            e.setCancelled(true);
            return;
        }
        //Doesn't allow lone wolfs to break collectors
        if (!FactionsKore.getIntegration().hasFaction(player) && !FactionsKore.getIntegration().isBypassing(player) && !hasAdminPermission(player)) {
            msg(player, cantUseWithoutFaction);
            e.setCancelled(true);
            return;
        }
        //Checks if faction member broke collector and if their role works with configs
        TranslatedRole role = FactionsKore.getIntegration().getRole(player);
        // A player whose role is too low may still break the collector while bypassing or with
        // admin permission.
        TranslatedRole required = TranslatedRole.valueOf(getConfig().getString("feature.required-role"));
        if (role.isLessThan(required) && !FactionsKore.getIntegration().isBypassing(player) && !hasAdminPermission(player)) {
            e.setCancelled(true);
            msg(player, arentHighEnoughRole);
            return;
        }
        //Lastly breaks the collector since it passed the above factors
        e.setCancelled(true);
        // The vanilla break was cancelled just before this, so no normal block drop appears.
        // Instead the player gets one tagged collector item, and the beacon and its data config
        // are removed.
        givePlayerBeacon(player, 1);
        removeCollectionBeacon(numLoc);
    }

    /**
     * Runs at HIGHEST and skips cancelled events. It removes from the stacked death's drop list
     * every drop that the chunk's beacon accepts.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDeath(StackedEntityDeathEvent event) {
        // The mob-stacking feature is fetched lazily on first use; onCreate reads this shared
        // field.
        if (mobStackingFeature == null) {
            mobStackingFeature = FactionsKore.get().getFeature("mob-stacking");
        }

        ChunkCacheObject coo = new ChunkCacheObject(event.getStackedEntity().getLocation());

        if (!memChunkBeacon.containsKey(coo)) {
            return;
        }

        CollectionBeacon beacon = memChunkBeacon.get(coo);

        // An explicit iterator is used because absorbed drops are removed from the live list as it
        // is traversed.
        for (Iterator<ItemStack> iterator = event.getStackedDrops().getDrops().iterator(); iterator.hasNext(); ) {
            ItemStack stack = iterator.next();
            //Items with metadata aren't collected unless collectItemsWithMeta is true.
            if (!collectItemsWithMeta && stack.hasItemMeta())
                continue;

            //Leave the drop if the collector is already full.
            if (maxAmountHeldInCollector > 0 && beacon.sell(null, true) > maxAmountHeldInCollector) {
                // A drop skipped by the cap check stays in the list and drops normally.
                continue;
            }

            if (beacon.addItem(stack.getType(), stack.getAmount())) {
                //Remove the item that was deposited into the collector.
                iterator.remove();
            }
        }
    }

    /**
     * Insta-collect for mob stacks: when an entity merges into a stack in a beacon chunk, the loot
     * goes straight into the beacon and the creation is cancelled.
     */
    @EventHandler
    public void onCreate(StackedEntityCreateEvent e) {
        if (mobStackingFeature == null) {
            mobStackingFeature = FactionsKore.get().getFeature("mob-stacking");
        }

        if (!useInstaCollect) {
            return;
        }
        if (!instaCollectMap.containsKey(e.getMergeType())) {
            return;
        }
        ChunkCacheObject coo = new ChunkCacheObject(e.getStackLocation());
        if (!memChunkBeacon.containsKey(coo)) {
            // Without a beacon in the chunk, merge types listed in only-spawn-with-collector-types
            // (compared by their toString name) are prevented from stacking at all.
            if (onlySpawnOnCollectors.contains(e.getMergeType().toString())) {
                e.setCancelled(true);
            }
            return;
        }
        CollectionBeacon beacon = memChunkBeacon.get(coo);
        // The multiplier stays 1 unless the booster feature exists, is on, and the beacon's
        // faction has an active MOB_DROP booster.
        double mult = 1;
        if (FactionsKore.get().featureExists("booster")) {
            if (FactionsKore.get().getFeature("booster").isOn()) {
                BoosterFeature feat = FactionsKore.get().getFeature("booster");
                Booster b = feat.getBooster(beacon.getId(), BoosterType.MOB_DROP);
                if (b != null) {
                    mult = b.getMultiplier();
                }
            }
        }

        // Loot is computed before the cap check, so it is generated even when the beacon turns out
        // to be full.
        StackedDrops stackedDrops = mobStackingFeature.handleCollectionBeaconLoot(e.getMergeType(), e.getTotalInStack());

        if (maxAmountHeldInCollector > 0 && beacon.sell(null, true) > maxAmountHeldInCollector) {
            e.setCancelled(true);
            return;
        }

        if (stackedDrops == null) {
            // With no stacked loot, the mapped insta-collect material is added once per mob, and
            // the boosted count is truncated to int: 25 mobs at 1.5 gives 37.
            if (beacon.addItem(instaCollectMap.get(e.getMergeType()), (int) (e.getTotalInStack() * mult))) {
                e.setCancelled(true);
            }
        } else {
            List<ItemStack> drops = stackedDrops.getDrops();

            for (ItemStack stack : drops) {
                // Each drop is scaled and truncated separately, so 3 items at 1.5 give 4. The
                // creation is cancelled if at least one drop was accepted.
                if (beacon.addItem(stack.getType(), (int) (stack.getAmount() * mult))) {
                    e.setCancelled(true);
                }
            }
        }
    }

    /**
     * Handles plain spawner spawns only while mob stacking is absent or off; with mob stacking on,
     * onCreate handles those mobs instead.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onSpawn(SpawnerSpawnEvent e) {
        if (FactionsKore.get().featureExists("mob-stacking")) {
            if (FactionsKore.get().getFeature("mob-stacking").isOn()) {
                return;
            }
        }
        if (!(e.getEntity() instanceof LivingEntity)) {
            return;
        }
        // This reads feature.use-insta-collect from the config on every event instead of the
        // useInstaCollect field. instaCollectMap is filled only when that field was true at enable
        // time.
        if (!getConfig().getBoolean("feature.use-insta-collect")) {
            return;
        }

        if (!instaCollectMap.containsKey(e.getEntityType())) {
            return;
        }
        ChunkCacheObject coo = new ChunkCacheObject(e.getLocation());
        if (!memChunkBeacon.containsKey(coo)) {
            return;
        }
        CollectionBeacon beacon = memChunkBeacon.get(coo);

        if (maxAmountHeldInCollector > 0 && beacon.sell(null, true) > maxAmountHeldInCollector) {
            e.setCancelled(true);
            return;
        }

        // Each accepted spawn adds one unit of the mapped material, and cancelling it means the
        // mob never appears.
        if (beacon.addItem(instaCollectMap.get(e.getEntityType()), 1)) {
            e.setCancelled(true);
        }
    }

    @EventHandler // Removes all collectors of a disbanded faction
    public void onDisband(KFactionDisbandEvent event) {
        // The beacons are copied into a set because removeCollectionBeacon changes the location
        // map while the loop runs.
        Set<CollectionBeacon> beacons = new HashSet<>(memLocationbeacon.values());
        for (CollectionBeacon beacon : beacons) {
            if (beacon.getId().equals(event.getFaction())) { // Collector belongs to the disbanded faction
                removeCollectionBeacon(beacon.getLocation()); // Removes collector
            }
        }
    }


    /**
     * Handles clicks on a registered collector block: right-click opens the GUI, and left-click
     * sells when click-to-sell is enabled. Every guard that fails cancels the event and sends a
     * message.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent e) {
        // Among Action constants, only LEFT_CLICK_BLOCK and RIGHT_CLICK_BLOCK contain "BLOCK", so
        // getClickedBlock() is non-null past this check.
        if (!e.getAction().toString().contains("BLOCK")) {
            return;
        }
        if (!e.getClickedBlock().getType().equals(XMaterial.matchXMaterial(collectorMaterial).orElse(XMaterial.BEACON).parseMaterial())) {
            return;
        }
        Location loc = e.getClickedBlock().getLocation();
        Player player = e.getPlayer();
        if (!memLocationbeacon.containsKey(loc)) {
            return;
        }
        // A cooldown started by a left-click sell blocks every kind of collector interaction until
        // the cleaner next empties the set.
        if (clickCooldown.contains(e.getPlayer().getUniqueId())) {
            msg(e.getPlayer(), cantAutoSellYet);
            return;
        }
        if (!FactionsKore.getIntegration().hasFaction(player) && !hasAdminPermission(player)) {
            e.setCancelled(true);
            msg(player, cantUseWithoutFaction);
            return;
        }
        CollectionBeacon beacon = memLocationbeacon.get(loc);

        if (!hasPermission(player)) {
            e.setCancelled(true);
            msg(player, noPermission);
            return;
        }
        String factionID = FactionsKore.getIntegration().getPlayerFactionId(player);
        // A non-owner without admin permission passes only when raiding outposts are on, the
        // beacon's claim belongs to the outpost's system faction, and the player's faction owns
        // the outpost.
        if (!beacon.getId().equals(factionID) && !hasAdminPermission(player)) {
            if (raidingOutpostFeature != null && raidingOutpostFeature.isOn()) {
                if (FactionsKore.getIntegration().getFactionsIdAt(loc).equals(raidingOutpostFeature.getOutpost().getSysFac())) {
                    if (raidingOutpostFeature.getOutpost().getOwner().equals(factionID)) {
                        //We can continue - the collector is in the outpost, and the player's faction owns the outpost.
                        //We can allow the player to do operations with the collector.
                    } else {
                        e.setCancelled(true);
                        msg(player, cantUseGeneral);
                        return;
                    }
                } else {
                    e.setCancelled(true);
                    msg(player, cantUseGeneral);
                    return;
                }
            } else {
                //Raiding outposts disabled.
                e.setCancelled(true);
                msg(player, cantUseGeneral);
                return;
            }
        }
        // The role check applies the same outpost exception, so an outpost owner's lower-ranked
        // members can still use collectors inside the outpost.
        TranslatedRole role = FactionsKore.getIntegration().getRole(player);
        TranslatedRole required = TranslatedRole.valueOf(getConfig().getString("feature.required-role"));
        if (role.isLessThan(required) && !hasAdminPermission(player)) {
            if (raidingOutpostFeature != null && raidingOutpostFeature.isOn()) {
                if (FactionsKore.getIntegration().getFactionsIdAt(loc).equals(raidingOutpostFeature.getOutpost().getSysFac())) {
                    if (raidingOutpostFeature.getOutpost().getOwner().equals(factionID)) {
                        //Just continue - the player has faction rank access to their outpost.
                    } else {
                        e.setCancelled(true);
                        msg(player, arentHighEnoughRole);
                        return;
                    }
                } else {
                    e.setCancelled(true);
                    msg(player, arentHighEnoughRole);
                    return;
                }
            } else {
                //Raiding outposts disabled.
                e.setCancelled(true);
                msg(player, arentHighEnoughRole);
                return;
            }
        }
        if (e.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
            beacon.openInventory(player);
            msg(player, openGUIMessage);
            e.setCancelled(true);
        } else if (e.getAction() == Action.LEFT_CLICK_BLOCK && clickToSellEnabled) {
            if (beacon.isAutoSelling()) {
                msg(player, cantSellManually);
                return;
            }
            beacon.sell(player);
            clickCooldown.add(e.getPlayer().getUniqueId());
            e.setCancelled(true);
        }
    }
    
    /**
     * Builds the collector item with the configured name and lore, tags it with the is-collector
     * flag that onPlace requires, then gives the amount through PlayerUtil.givePlayerItemSafe.
     */
    public void givePlayerBeacon(Player player, Integer amount) {
        ItemStack item = XMaterial.matchXMaterial(collectorMaterial).orElse(XMaterial.BEACON).parseItem();
        ItemMeta itemMeta = item.getItemMeta();

        itemMeta.setDisplayName(FactionsKore.c(getConfig().getString("feature.item.display-name")));
        itemMeta.setLore(getConfig().getStringList("feature.item.lore").stream().map(FactionsKore::c).collect(Collectors.toList()));

        item.setItemMeta(itemMeta);
        // NBTItem works on a copy, so the tagged item has to be taken back from getItem(); the
        // original stack has no flag.
        NBTItem container = new NBTItem(item);
        container.setBoolean("kore.collectors.is-collector", true);
        item = container.getItem();

        // The amount is set after tagging, because the flagged item is a new stack returned by the
        // NBT wrapper.
        item.setAmount(amount);
        PlayerUtil.givePlayerItemSafe(player, item);
    }

    /**
     * @return a new beacon that acts as an item
     */
    public ItemStack getBeaconItem() {
        // Builds the same tagged collector item as givePlayerBeacon, with the default stack size;
        // the explosion handlers drop it.
        ItemStack item = XMaterial.matchXMaterial(collectorMaterial).orElse(XMaterial.BEACON).parseItem();
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(FactionsKore.c(getConfig().getString("feature.item.display-name")));
        meta.setLore(getConfig().getStringList("feature.item.lore").stream().map(FactionsKore::c).collect(Collectors.toList()));

        item.setItemMeta(meta);
        NBTItem container = new NBTItem(item);
        container.setBoolean("kore.collectors.is-collector", true);
        item = container.getItem();
        return item;
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // On server versions where ChunkUnloadEvent isn't Cancellable, this handler does nothing
        // and the chunk loader task alone keeps beacon chunks loaded.
        if (!(event instanceof Cancellable)) {
            return;
        }
        if (!keepCollectorChunksLoaded) {
            return;
        }
        // The key is built from chunk coordinates and world name, matching the keys stored when
        // beacons are registered.
        ChunkCacheObject object = new ChunkCacheObject(event.getChunk().getX(), event.getChunk().getZ(), event.getWorld().getName());
        if (!memChunkBeacon.containsKey(object)) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Once a second, loads any beacon chunk that has been unloaded; it is started only when
     * keep-collector-chunks-loaded is true at enable time.
     */
    private void runChunkLoader() {
        BukkitRunnable runnable = new BukkitRunnable() {
            @Override
            public void run() {
                for (CollectionBeacon collectionBeacon : memChunkBeacon.values()) {
                    // Shifting block coordinates right by 4 gives chunk coordinates: x = -17 maps
                    // to chunk -2, and x = 31 to chunk 1.
                    if (collectionBeacon.getLocation().getWorld().isChunkLoaded(collectionBeacon.getLocation().getBlockX() >> 4, collectionBeacon.getLocation().getBlockZ() >> 4)) {
                        continue;
                    }
                    // getChunk() loads the chunk as a side effect; its result isn't used.
                    collectionBeacon.getLocation().getChunk();
                }
            }
        };
        chunkLoader = runnable.runTaskTimer(getPlugin(), 0, 20);
    }
    /**
     * Every 1200 ticks (about a minute at 20 ticks per second), snapshots the beacon locations and
     * hands them to doCheck.
     */
    private void runBeaconCheck() {
        BukkitRunnable runnable = new BukkitRunnable() {
            @Override
            public void run() {
                //Copy the keys so the check can consume them in batches
                List<Location> iterate = new LinkedList<>(memLocationbeacon.keySet());
                doCheck(iterate);
            }
        };
        // The handle is kept so that onDisable can cancel the check.
        bukkitTask = runnable.runTaskTimer(getPlugin(), 0, 1200);
    }

    /**
     * Checks up to 10 collectors per tick and removes those no longer in their faction's claim.
     */
    private void doCheck(List<Location> toIterate) {
        // An empty list starts no batch task at all.
        if (toIterate.isEmpty()) return;
        new BukkitRunnable() {
            @Override
            public void run() {
                if (toIterate.isEmpty()) {
                    cancel();
                    return;
                }
                Set<Location> toRemove = new HashSet<>();
                // Takes at most 10 locations per tick: 25 beacons are checked as 10, 10 and 5 over
                // three ticks, after which the task cancels itself.
                List<Location> toDo = new ArrayList<>(toIterate.subList(0, Math.min(toIterate.size(), 10)));
                // removeAll drops the batch from the shared list so the next tick starts after it;
                // the location keys are unique, so nothing else is removed.
                toIterate.removeAll(toDo);
                for (Location loc : toDo) {
                    CollectionBeacon beacon = memLocationbeacon.get(loc);
                    if (beacon == null) {
                        continue;
                    }
                    // A beacon is kept only when its block's claim still belongs to the owning
                    // faction; kept beacons get checkPlacement() and log() each cycle.
                    if (FactionsKore.getIntegration().getFactionsIdAt(beacon.getLocation()) != null) {
                        if (FactionsKore.getIntegration().getFactionsIdAt(beacon.getLocation()).equals(beacon.getId())) {
                            beacon.checkPlacement();
                            beacon.log();
                            continue;
                        }
                    }
                    toRemove.add(loc);
                }
                // Removals wait until the batch has been checked, and a beacon already removed
                // since the snapshot was skipped above.
                toRemove.forEach(CollectionBeaconFeature.this::removeCollectionBeacon);
                if (toIterate.isEmpty()) {
                    cancel();
                }
            }
        }.runTaskTimer(getPlugin(), 0, 1);
    }
    //</editor-fold>

    //<editor-fold desc="Config Values" defaultstate="collapsed">
    @ConfigValue
    private boolean useInstaCollect;

    /**
     * Material names that every restored beacon tracks with at least a zero count.
     */
    @ConfigValue
    private List<String> types;

    /**
     * Entity type names that may only stack in chunks with a beacon; see onCreate.
     */
    @ConfigValue(name = "only-spawn-with-collector-types")
    private List<String> onlySpawnOnCollectors;

    private RaidingOutpostFeature raidingOutpostFeature;


    @ConfigValue(name = "sell", path = "feature.sell-messages")
    private String sellMessage;

    @ConfigValue(name = "deposit", path = "feature.sell-messages")
    private String depositMessage;

    @ConfigValue(name = "outpost-boost-addon", path = "feature.sell-messages")
    private String outpostAddon;

    /**
     * A list of materials that are blocked from natural spawn if there is no collection beacon in the chunk.
     */
    @ConfigValue(name = "prevent-item-spawn-without-collector")
    private List<String> noCollectorNoSpawnMaterialNames;

    /**
     * A list of materials that are blocked from natural spawn if there is no collection beacon in the chunk.
     */
    private List<Material> itemsNoSpawnWithoutCollector;

    @ConfigValue(name = "prevent-item-spawn-without-collector-for-drops")
    private boolean noCollectorNoSpawnForDrops;

    /**
     * When false, items that have item meta are never collected, whether from item spawns or from
     * stacked-mob drops.
     */
    @ConfigValue(name = "collect-items-with-data", isDefault = true)
    private boolean collectItemsWithMeta = false;
    /**
     * Enables both the once-a-second chunk loader and the cancelling of chunk unloads.
     */
    @ConfigValue(name = "keep-collector-chunks-loaded", isDefault = true)
    private boolean keepCollectorChunksLoaded = false;

    @ConfigValue(name = "given-message", isDefault = true)
    private String givenMessage = "&aYou were given &e{AMOUNT} &acollection beacons!";

    @ConfigValue(name = "gave-message", isDefault = true)
    private String gaveMessage = "&aSuccessfully gave &e{AMOUNT} &acollection beacons to &e{PLAYER}&a!";

    /**
     * The collection cap; any value of zero or less, including the default of -1, turns the cap
     * off in every check here.
     */
    @ConfigValue(name = "max-amount-in-collector", isDefault = true)
    private long maxAmountHeldInCollector = -1L;

    /**
     * Matched through XMaterial wherever it is used, with BEACON as the fallback for unknown
     * names.
     */
    @ConfigValue(name = "collector-material", isDefault = true)
    private String collectorMaterial = XMaterial.BEACON.parseMaterial().name();

    @ConfigValue(name = "drop-on-explode")
    private boolean dropOnExplode;

    /**
     * Maps entity types to materials they drop.
     */
    private Map<EntityType, Material> instaCollectMap;

    /**
     * Maps chunks to collection beacons.
     */
    private Map<ChunkCacheObject, CollectionBeacon> memChunkBeacon;

    /**
     * Maps locations to collection beacons.
     */
    private Map<Location, CollectionBeacon> memLocationbeacon;

    /**
     * Used to cancel a task later
     */
    private BukkitTask bukkitTask;

    /**
     * Handle of the once-a-second chunk loader; it stays null unless runChunkLoader ran.
     */
    private BukkitTask chunkLoader;

    /**
     * Message displayed when player lacks permission for feature.
     */
    @ConfigValue(name = "no-permission-message", isDefault = true)
    private String noPermission = "&cYou don't have permission to use collectors!";
    /**
     * Message sent to players who can't use the feature without a faction.
     */
    @ConfigValue(name = "cant-use-without-faction-message", isDefault = true)
    private String cantUseWithoutFaction = "&cYou can't use collectors without a faction!";
    /**
     * Message sent the player when they try to use a collector without the required role.
     */
    @ConfigValue(name = "arent-high-enough-role-message", isDefault = true)
    private String arentHighEnoughRole = "&cYou aren't a high enough role to use a collection beacon!";
    /**
     * A message sent to the player when they try to place a collector in a chunk that already contains another collector.
     */
    @ConfigValue(name = "chunk-already-contains-message", isDefault = true)
    private String chunkAlreadyContainsMessage = "&cThis chunk already contains a collection beacon!";

    /**
     * Message be sent to the player when they try to place a collector in the wilderness.
     */
    @ConfigValue(name = "cant-place-in-wild-message", isDefault = true)
    private String cantPlaceInWild = "&cYou can't place a collection beacon in the wilderness!";

    /**
     * Passed to every beacon, both new and restored, through setSellTNTWhenBankIsFull.
     */
    @ConfigValue(name = "sell-tnt-if-bank-is-full", isDefault = true)
    private boolean sellTNTIfBankIsFull = false;

    /**
     * A set, containing the UUIDs of the players currently on cooldown.
     */
    private Set<UUID> clickCooldown;

    /**
     * Players on cooldown for interact are here and cleared every second.
     */
    private BukkitTask cooldownCleaner;

    /**
     * Items recently dropped by players, so we don't run collection beacon stuff on them.
     */
    private Set<Item> itemsDroppedByPlayers;

    /**
     * Message that is sent to the player when they try to sell the items manually the auto sell is enabled.
     */
    @ConfigValue(name = "cant-sell-manually-while-auto-message", isDefault = true)
    private String cantSellManually = "&cYou can't sell manually while the collection beacon has auto-sell enabled!";
    /**
     * List containing each line for the player viewing a collection beacon GUI.
     */
    @ConfigValue(isDefault = true, name = "collector-title")
    private List<String> arrays = Arrays.asList("&7This collector is owned by &c{FACTION_OWNER}", "&7", "&7Total Items: &e{ITEM_COUNT}", "&7Potential Money: &a{POTENTIAL_MONEY}");
    @ConfigValue(isDefault = true, name = "time-zone")
    private String timeZoneID = "America/New_York";


    /**
     * Filled lazily by the stacked-entity handlers; onCreate calls it to compute beacon loot.
     */
    private MobStackingFeature mobStackingFeature;

    /**
     * Gates the left-click sell in onInteract; right-click opening is always available.
     */
    @ConfigValue(name = "click-to-sell-enabled", isDefault = true)
    private boolean clickToSellEnabled = false;


    /**
     * Message to be sent to the player when trying to auto-sell too quickly.
     */
    @ConfigValue(name = "cant-auto-sell-yet-message", isDefault = true)
    private String cantAutoSellYet = "&cYou can't auto-sell this beacon yet! You're still on cooldown!";
    /**
     * Message to be sent to the player when they can't use the collection beacon in general.
     */
    @ConfigValue(name = "cant-use-general-message", isDefault = true)
    private String cantUseGeneral = "&cYou can't use that collection beacon!";


    /**
     * Sent after the GUI opens on right-click.
     */
    @ConfigValue(name = "open-gui-message", isDefault = true)
    private String openGUIMessage = "&aOpening collection beacon GUI...";

    //</editor-fold>

    public String getGivenMessage() {
        return givenMessage;
    }

    public String getGaveMessage() {
        return gaveMessage;
    }

    /**
     * A value of zero or less means no cap, matching the checks in the spawn and stacking
     * handlers.
     */
    public long getMaxAmountHeldInCollector() {
        return maxAmountHeldInCollector;
    }
}
