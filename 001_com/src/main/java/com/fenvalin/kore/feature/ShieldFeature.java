package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.featureobjs.shield.FactionShieldData;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.shield.ShieldIntegration;
import com.fenvalin.kore.object.SetChunksCallback;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.InvUtil;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.LongHash;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTItem;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongStack;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Faction shields: explosions are cancelled, and exploded blocks kept, wherever a faction's shield
 * data reports the location as shielded. While EOTW is on, none of this applies. Shield data is
 * kept in one data config per faction id, plus a cache in shieldDataMap.
 */
public class ShieldFeature extends Feature implements ShieldIntegration {
    private Map<String, FactionShieldData> shieldDataMap;
    private Map<String, Semaphore> setShieldChunksMutex;

    private int maxShieldDuration;
    @ConfigValue(isDefault = true, name = "min-core-claims-chunk-diameter")
    private int minCoreChunkDiameter = 10;
    private int maxCoreChunkDiameter;
    private ZoneId shieldTimeZone;
    private Inventory configInventory;

    /* Translatable messages. */
    @ConfigValue(name = "must-have-faction-message", isDefault = true)
    private String mustHaveFactionMessage = "&cYou must have a faction to use this!";
    @ConfigValue(name = "already-set-time-message", isDefault = true)
    private String alreadySetTimeMessage = "&cYour faction has already set their shield time!";
    @ConfigValue(name = "must-set-chunks-message", isDefault = true)
    private String mustSetChunksMessage = "&cYou cannot configure your shield time! Try /shield setchunks instead.";
    @ConfigValue(name = "open-shield-configure-message", isDefault = true)
    private String openShieldConfigureMessage = "&aOpening shield configuration menu.";
    @ConfigValue(name = "successfully-set-core-chunks-message", isDefault = true)
    private String setCoreChunksMessage = "&aSuccessfully set core chunks for &e{FACTION}&a!";
    @ConfigValue(name = "already-syncing-message", isDefault = true)
    private String alreadySyncingMessage = "&cYour faction is already trying to find core chunks!";
    @ConfigValue(name = "hasnt-set-time-message", isDefault = true)
    private String hasntSetTimeMessage = "&cYour faction hasn't set a shield time, or has already set core chunks!";
    @ConfigValue(name = "cant-set-outside-wb-message", isDefault = true)
    private String cantSetOutsideWBMessage = "&cYou can't set core chunks while outside of the world border!";
    @ConfigValue(name = "cant-set-not-perfect-rectangle-message", isDefault = true)
    private String cantSetNotPerfectRectangleMessage = "&cYour core chunks couldn't be set because your claim probably isn't a perfect rectangle!";
    @ConfigValue(name = "claim-too-big-message", isDefault = true)
    private String claimTooBigMessage = "&cSome chunks weren't added due to your claim being too big!";
    @ConfigValue(name = "claim-too-small-message", isDefault = true)
    private String claimTooSmallMessage = "&cYour claim selection was too small! The minimum diameter is {DIAMETER}.";
    @ConfigValue(name = "not-in-claims-message", isDefault = true)
    private String notInClaimsMessage = "&cYou aren't standing in your own claims!";
    @ConfigValue(name = "enabled-eotw-message", isDefault = true)
    private String enabledEOTWMessage = "&eEnabled EOTW.";
    @ConfigValue(name = "disabled-eotw-message", isDefault = true)
    private String disabledEOTWMessage = "&eDisabled EOTW.";
    @ConfigValue(name = "shield-eotw-on-or-off-message", isDefault = true)
    private String shieldEOTWOnOrOffMessage = "&cPlease specify on or off.";
    @ConfigValue(name = "sys-factions-cant-message", isDefault = true)
    private String sysFactionsCantMessage = "&cSystem factions can't use shields!";
    @ConfigValue(name = "shield-status-message", isDefault = true)
    private String shieldStatusMessage = "&e{FACTION} has a shield {STATUS}";
    @ConfigValue(name = "reset-shield-message", isDefault = true)
    private String resetShieldMessage = "&aSuccessfully reset &e{FACTION}&a's faction shield data.";
    @ConfigValue(name = "include-shield-timezone-on-status", isDefault = true)
    private boolean includeShieldTimezoneOnStatus = true;
    @ConfigValue(name = "message-on-set-time")
    private String messageOnThing;
    @ConfigValue(name = "available-starting-hours", isDefault = true)
    private List<String> availableStartHours = Lists.newArrayList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23");
    private boolean eotw;
    @ConfigValue(name = "notify-admins-if-eotw", isDefault = true)
    private boolean notifyAdminsIfEOTW = true;
    @ConfigValue(name = "shield-eotw-reminder-message", isDefault = true)
    private String shieldEOTWReminderMessage = "&f \\n &eShield &cEOTW &eis ON! \\n &eThis means that all shields are effectively off!";
    @ConfigValue(name = "require-coleader-message", isDefault = true)
    private String requireColeaderMessage = "&cYou need to be CoLeader+ to configure your faction's shield!";
    @ConfigValue(name = "already-configured-message", isDefault = true)
    private String alreadyConfiguredMessage = "&cYour faction has already configured the shield!";

    private static final int MAX_DEPTH = 5000;

    @ConfigValue(name = "shield-placeholder-on-status", isDefault = true)
    private String shieldPlaceholderOnStatus = "&aON";
    @ConfigValue(name = "shield-placeholder-off-status", isDefault = true)
    private String shieldPlaceholderOffStatus = "&cOFF";
    @ConfigValue(name = "shield-placeholder-unset-status", isDefault = true)
    private String shieldPlaceholderUnsetStatus = "&cUnset";

    /**
     * Instantiate a new shield feature.
     *
     * @param plugin         is the plugin that registers this feature. This is not necessarily FactionsKore, but can be
     * @param name           is the internal name of this feature.
     * @param description    is the description of this feature.
     * @param basePermDesc   is the base permission description of this feature.
     * @param adminPermDesc  is the admin permission description.
     */
    public ShieldFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();

        this.addPlaceholder(new Placeholder(this, "<faction>", "Returns the faction's shield status"));
        this.addPlaceholder(new Placeholder(this, "sb", "Returns the player's shield status"));

        this.addPlaceholder(new Placeholder(this, "start_<fation>", "Returns the faction's shield start time"));
        this.addPlaceholder(new Placeholder(this, "start_sb", "Returns the player's shield start time"));

        this.addPlaceholder(new Placeholder(this, "end_<fation>", "Returns the faction's shield end time"));
        this.addPlaceholder(new Placeholder(this, "end_sb", "Returns the player's shield end time"));
    }

    /**
     * Check if a chunk is in a shield area.
     *
     * @param encodedChunk is the encoded chunk string.
     * @param world        is the world of the chunk.
     * @param id           is the faction ID to check.
     * @return true if the chunk is in a shield region, false otherwise.
     */
    @Deprecated
    public boolean isInShieldArea(String encodedChunk, World world, String id) {
        if (!isOn()) return false;

        // The chunk string is "x:z" in chunk coordinates. The world is compared by identity.
        String[] split = encodedChunk.split(":");
        int chunkX = Integer.parseInt(split[0]);
        int chunkZ = Integer.parseInt(split[1]);

        FactionShieldData factionShieldData = getFactionShieldData(id);
        return factionShieldData != null && factionShieldData.getCoreChunkWorld() == world && factionShieldData.getCoreChunkCoordinates().contains(LongHash.toLong(chunkX, chunkZ));
    }

    /**
     * Build a customizable inventory for the shield set time menu.
     *
     * @return the inventory corresponding to this builder.
     */
    private Inventory buildCustomizableInventory() {
        GuiBuilder guiBuilder = new GuiBuilder("feature.shield-configure-gui", getConfig(), true);

        // Every hour 0-23 becomes a button unless availableStartHours is non-empty and leaves it
        // out.
        for (int i = 0; i < 24; ++i) {
            // Hour isn't selectable, continue.
            if (!availableStartHours.isEmpty() && !availableStartHours.contains(String.valueOf(i))) continue;
            ItemBuilder defaultBuilder = new ItemBuilder(getConfig().getConfigurationSection("feature.shield-configure-gui.shield-time-format"));

            // End hour of the shield, wrapped past midnight.
            int maxShieldTime = i + maxShieldDuration < 24 ? i + maxShieldDuration : i + maxShieldDuration - 24;
            String[] strings = convertTimeToNiceString(i, maxShieldTime);
            String minString = strings[0];
            String maxString = strings[1];

            Map<String, String> placeholders = Maps.newHashMap();
            placeholders.put("MIN_TIME", minString);
            placeholders.put("MAX_TIME", maxString);
            placeholders.put("ZONE_ID", shieldTimeZone.getId());
            defaultBuilder.placeholderMap(placeholders);

            NBTItem nbtItem = new NBTItem(defaultBuilder.getStack());
            nbtItem.setInteger("kore.shield.min-hour", i);
            // Must match maxShieldTime above, which is computed the same way.
            nbtItem.setInteger("kore.shield.max-hour", i + maxShieldDuration < 24 ? i + maxShieldDuration : i + maxShieldDuration - 24);
            nbtItem.setBoolean("kore.shield.is-selection-button", true);
            defaultBuilder.setNBTItem(nbtItem);

            String key = "shield-item-" + i;
            guiBuilder.addSyntheticItem(defaultBuilder, key);
        }

        // Update the inventory defined in the GUI builder.
        guiBuilder.updateInventory();
        return guiBuilder.getBuiltInventory();
    }

    /**
     * Build the inventory that's used to configure shield times for factions.
     */
    private Inventory buildConfigureInventory() {
        // Allow override for custom config
        if (getConfig().getBoolean("feature.shield-configure-gui.override"))
            return buildCustomizableInventory();

        // Seven hour buttons per row, rounded up, plus two extra rows. All 24 hours give (24 - 1)
        // / 7 + 1 = 4 rows, so a 54 slot inventory. An empty hour list counts as all 24 hours.
        int totalNeededRows = ((availableStartHours.isEmpty() ? 24 : availableStartHours.size()) - 1) / 7 + 1;
        Inventory toReturn = Bukkit.createInventory(null, (totalNeededRows + 2) * 9, FactionsKore.c("&a&lConfigure Shield"));
        ItemStack filler = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
        ItemMeta itemMeta = filler.getItemMeta();
        itemMeta.setDisplayName(FactionsKore.c("&7"));
        // The hidden enchantment makes the filler pane glow without showing an enchantment line.
        itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
        itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        filler.setItemMeta(itemMeta);

        for (int z = 0; z < toReturn.getSize(); ++z) {
            toReturn.setItem(z, filler);
        }

        ItemStack time = XMaterial.CLOCK.parseItem();
        ItemMeta timeMeta = time.getItemMeta();
        timeMeta.setLore(Arrays.asList(FactionsKore.c("&7Click to set your shield time!"), FactionsKore.c("&cWARNING: You may only configure once!")));

        // One slot is taken per selectable hour, in order, so this list must hold at least as many
        // slots as there are selectable hours.
        List<Integer> offsetInts = InvUtil.getSlotsWithOffset(toReturn, 1);
        // Slots are filled in order, one per selectable hour.
        int slotIndex = 0;
        for (int z = 0; z < 24; ++z) {
            if (!availableStartHours.isEmpty() && !availableStartHours.contains(String.valueOf(z)))
                continue;

            // End hour of the shield, wrapped past midnight.
            int maxShieldTime = (z + maxShieldDuration) < 24 ? (z + maxShieldDuration) : (z + maxShieldDuration - 24);
            String[] strings = convertTimeToNiceString(z, maxShieldTime);
            String minString = strings[0];
            String maxString = strings[1];

            timeMeta.setDisplayName(FactionsKore.c("&e" + minString + " - " + maxString + " " + shieldTimeZone.getId()));
            time.setItemMeta(timeMeta);

            NBTItem nbtItem = new NBTItem(time);
            nbtItem.setInteger("kore.shield.min-hour", z);
            // Must match maxShieldTime above, which is computed the same way.
            nbtItem.setInteger("kore.shield.max-hour", z + maxShieldDuration < 24 ? z + maxShieldDuration : z + maxShieldDuration - 24);
            nbtItem.setBoolean("kore.shield.is-selection-button", true);
            time = nbtItem.getItem();
            toReturn.setItem(offsetInts.get(slotIndex++), time);
        }

        return toReturn;
    }

    /**
     * Convert min and max hours to a nice String.
     *
     * @param min is the minimum hour, from 0-23
     * @param max is the maximum hour, from 0-23
     * @return a 2 element array containing the min and max hours.
     */
    private String[] convertTimeToNiceString(int min, int max) {
        String[] toReturn = new String[2];

        // Noon is moved to 24 so the PM branch below prints it as 12:00 PM. This check must run
        // before the midnight one, or midnight (turned into 12) would be pushed on to 24 and shown
        // as PM too.
        if (min == 12) {
            min = 24;
        }

        if (max == 12) {
            max = 24;
        }

        // Midnight is shown as 12:00 AM. Examples: 0 gives "12:00 AM", 9 gives "09:00 AM", 12
        // gives "12:00 PM", 15 gives "03:00 PM".
        if (min == 0) {
            min = 12;
        }

        if (max == 0) {
            max = 12;
        }

        String minString = min < 10 ? ("0" + min + ":00 AM") : (min + ":00 AM");
        String maxString = max < 10 ? ("0" + max + ":00 AM") : (max + ":00 AM");

        if (max >= 13) maxString = ((max - 12) < 10) ? ("0" + (max - 12) + ":00 PM") : (max - 12) + ":00 PM";
        if (min >= 13) minString = ((min - 12) < 10) ? ("0" + (min - 12) + ":00 PM") : (min - 12) + ":00 PM";

        toReturn[0] = minString;
        toReturn[1] = maxString;
        return toReturn;
    }

    /**
     * @param flag Set whether or not EOTW is on.
     */
    public void setEOTW(boolean flag) {
        this.eotw = flag;

        // The flag is persisted so onEnable restores it after a restart.
        if (!hasDataOn("local-data-cfg")) {
            Config config = createDataConfig("local-data-cfg");
            config.set("eotw", flag);
            config.saveConfig();
        } else {
            Config dataConfig = getDataConfig("local-data-cfg");
            dataConfig.set("eotw", flag);
            dataConfig.saveConfig();
        }
    }

    /**
     * @return true if EOTW is on, false otherwise.
     */
    public boolean isEOTW() {
        return eotw;
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
        shieldDataMap = new ConcurrentHashMap<>();
        setShieldChunksMutex = new ConcurrentHashMap<>();
        // Time zone and duration must be loaded before buildConfigureInventory, whose buttons
        // print both. ZoneId.of throws when the configured id is missing or invalid.
        shieldTimeZone = ZoneId.of(getConfig().getString("feature.time-zone"));
        maxShieldDuration = getConfig().getInt("feature.shield-duration");
        maxCoreChunkDiameter = getConfig().getInt("feature.max-core-claims-chunk-diameter");
        configInventory = buildConfigureInventory();

        // The first start writes eotw false so later starts read a stored value.
        if (!hasDataOn("local-data-cfg")) {
            Config config = createDataConfig("local-data-cfg");

            // Set failsafe
            config.set("eotw", false);
            config.saveConfig();

            eotw = false;
        } else {
            eotw = getDataConfig("local-data-cfg").getBoolean("eotw");
        }

        loadAllData();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!notifyAdminsIfEOTW) return;
        if (!hasAdminPermission(event.getPlayer())) return;
        if (!isEOTW()) return;

        // Remind admins EOTW is on a single tick later.
        Bukkit.getScheduler().scheduleSyncDelayedTask(getPlugin(), () -> msg(event.getPlayer(), shieldEOTWReminderMessage), 1L);
    }

    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        if (hasDataOn(e.getFaction()))
            unregisterFaction(e.getFaction());
    }

    /**
     * Runs at HIGH priority and is skipped if already cancelled. Cancels the prime inside a
     * shielded location and removes other primed TNT within half a block in each direction. EOTW
     * turns all shields off.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(ExplosionPrimeEvent e) {
        if (eotw) return;

        String at = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
        FactionShieldData factionShieldData = getFactionShieldData(at);
        if (factionShieldData == null || !factionShieldData.isShieldingLocation(e.getEntity().getLocation())) return;
        e.setCancelled(true);
        for (Entity entity : e.getEntity().getNearbyEntities(0.5, 0.5, 0.5)) {
            if (!(entity instanceof TNTPrimed)) continue;
            entity.remove();
        }
    }

    /**
     * LOW priority, so later listeners see the block list with shielded blocks already removed.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (eotw) return;

        handleExplodeBlocksEvent(event.blockList());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (eotw) return;

        handleExplodeBlocksEvent(event.blockList());
    }

    /**
     * Remove blocks that are protected by a shield, caching the result per chunk.
     *
     * @param blocks is the list of blocks to explode.
     * @return true if any block was removed.
     */
    private boolean handleExplodeBlocksEvent(List<Block> blocks) {
        // Results are cached per chunk, so the first block checked in a chunk decides for every
        // block of that chunk. The cache lives for one event only.
        Long2BooleanMap chunkResultMap = new Long2BooleanOpenHashMap();

        return blocks.removeIf(block -> {
            // Shifting right by 4 floors to the chunk, negatives included: block x -1 is chunk -1,
            // block x 31 is chunk 1. The key uses the same LongHash encoding as the stored core
            // chunks.
            long chunkCoordinate = LongHash.toLong(block.getX() >> 4, block.getZ() >> 4);

            if (chunkResultMap.containsKey(chunkCoordinate)) return chunkResultMap.get(chunkCoordinate);

            String at = FactionsKore.getIntegration().getFactionsIdAt(block.getLocation());
            FactionShieldData factionShieldData = getFactionShieldData(at);
            boolean result = factionShieldData != null && factionShieldData.isShieldingLocation(block.getLocation());
            chunkResultMap.put(chunkCoordinate, result);
            return result;
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        // The menu is one shared inventory built on enable, so viewing it is what marks a click as
        // a shield menu click.
        if (configInventory == null || configInventory.getViewers() == null || !configInventory.getViewers().contains(e.getWhoClicked()))
            return;

        if (e.getClickedInventory() == null) return;
        if (ItemUtils.isAirOrNull(e.getCurrentItem())) return;

        Player player = (Player) e.getWhoClicked();

        // Check if they have a faction first
        if (!FactionsKore.getIntegration().hasFaction(player)) return;

        // Cancelled before the role check so nothing can be taken out of the menu, filler
        // included.
        e.setCancelled(true);

        String id = FactionsKore.getIntegration().getPlayerFactionId(player);
        TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
        if (translatedRole.isLessThan(TranslatedRole.COLEADER)) {
            msg(player, requireColeaderMessage);
            player.closeInventory();
            return;
        }

        ReadableNBT nbt = NBT.readNbt(e.getCurrentItem());
        // Filler panes carry no selection tag and stop here.
        if (!nbt.getBoolean("kore.shield.is-selection-button")) return;

        int minHour = nbt.getInteger("kore.shield.min-hour");
        FactionShieldData factionShieldData = getFactionShieldData(id);
        if (factionShieldData == null) {
            msg(player, "&cYour faction doesn't exist!");
            return;
        }

        // A faction may pick its time only once.
        if (factionShieldData.isTimeConfigured()) {
            msg(player, alreadyConfiguredMessage);
            return;
        }

        // Only the start hour is stored; the button's max-hour tag is not read here.
        factionShieldData.setHourBegin(minHour);

        Config config = getDataConfig(id);
        factionShieldData.saveToConfig(config);

        // The clicked button's display name fills TIME_SET.
        msg(player, messageOnThing, "TIME_SET", e.getCurrentItem().getItemMeta().getDisplayName());
        player.closeInventory();
    }

    /**
     * Attempt to do a claim search to find the core chunks of a shield.
     *
     * @param forId the faction id to search for.
     * @param inWorld the world to check in.
     * @param startChunkX the starting chunk's x coordinate.
     * @param startChunkZ the starting chunk's z coordinate.
     * @param callback the callback for errors.
     * @return A set of chunk data or null! Returning null means a failed claim search and there will be a warning message callback.
     */
    @Nullable
    private LongSet doClaimSearch(String forId, World inWorld, int startChunkX, int startChunkZ, SetChunksCallback callback) {
        LongSet claims = new LongOpenHashSet();
        LongStack toIterateOn = new LongArrayList();
        long startingPosition = LongHash.toLong(startChunkX, startChunkZ);
        toIterateOn.push(startingPosition);

        // Add initial chunk.
        claims.add(startingPosition);

        int depth = 0;

        int minX = startChunkX;
        int maxX = startChunkX;
        int minZ = startChunkZ;
        int maxZ = startChunkZ;

        // Iterative flood fill over the four direct neighbours, using an explicit stack so large
        // claims can't overflow the call stack. A chunk is added to claims when it is pushed,
        // which keeps it from being pushed twice.
        while (!toIterateOn.isEmpty()) {
            long next = toIterateOn.popLong();
            int chunkX = LongHash.msw(next);
            int chunkZ = LongHash.lsw(next);

            // Identify surrounding chunk coordinates.
            long westChunkEncoded = LongHash.toLong(chunkX - 1, chunkZ);
            long eastChunkEncoded = LongHash.toLong(chunkX + 1, chunkZ);
            long northChunkEncoded = LongHash.toLong(chunkX, chunkZ - 1);
            long southChunkEncoded = LongHash.toLong(chunkX, chunkZ + 1);

            String westFaction = FactionsKore.getIntegration().getFactionsIdAt(inWorld, chunkX - 1, chunkZ);
            String eastFaction = FactionsKore.getIntegration().getFactionsIdAt(inWorld, chunkX + 1, chunkZ);
            String northFaction = FactionsKore.getIntegration().getFactionsIdAt(inWorld, chunkX, chunkZ - 1);
            String southFaction = FactionsKore.getIntegration().getFactionsIdAt(inWorld, chunkX, chunkZ + 1);

            if (westFaction.equals(forId) && !claims.contains(westChunkEncoded)) {
                toIterateOn.push(westChunkEncoded);
                claims.add(westChunkEncoded);
                if (chunkX - 1 < minX) minX = chunkX - 1;
            }

            if (eastFaction.equals(forId) && !claims.contains(eastChunkEncoded)) {
                toIterateOn.push(eastChunkEncoded);
                claims.add(eastChunkEncoded);
                if (chunkX + 1 > maxX) maxX = chunkX + 1;
            }

            if (northFaction.equals(forId) && !claims.contains(northChunkEncoded)) {
                toIterateOn.push(northChunkEncoded);
                claims.add(northChunkEncoded);
                if (chunkZ - 1 < minZ) minZ = chunkZ - 1;
            }

            if (southFaction.equals(forId) && !claims.contains(southChunkEncoded)) {
                toIterateOn.push(southChunkEncoded);
                claims.add(southChunkEncoded);
                if (chunkZ + 1 > maxZ) maxZ = chunkZ + 1;
            }

            // Fails as soon as the bounding box of found chunks is wider or deeper than the
            // configured maximum, so an oversized claim is never fully walked. E.g. minX -3 to
            // maxX 7 spans 11 chunks and fails a maximum of 10.
            if ((((maxX - minX) + 1 > maxCoreChunkDiameter) || (((maxZ - minZ) + 1 > maxCoreChunkDiameter)))) {
                callback.failure("too-big");
                return null;
            }

            // Caps how many chunks are expanded. With the post-increment, the loop stops after the
            // 5002nd pop. Chunks still on the stack stay in the result without being expanded, and
            // a cut-off search still goes on to the minimum-size check below.
            if (depth++ > MAX_DEPTH) {
                break;
            }
        }

        // Not enough chunks(long radius) to be considered a full core area.
        if (((maxX - minX) + 1 < minCoreChunkDiameter) || ((maxZ - minZ) + 1 < minCoreChunkDiameter)) {
            callback.failure("too-small");
            return null;
        }

        return claims;
    }

    /**
     * Set the core chunks of a faction.
     *
     * @param location         is the reference location, which is usually the player's location. This reference point
     *                         is used to figure out if a faction is allowed to do thing.
     * @param id               is the faction ID.
     * @param setChunksCallback is the callback to be invoked.
     */
    public void setCoreChunks(Location location, String id, SetChunksCallback setChunksCallback) {
        // One permit per faction. tryAcquire makes a second concurrent call fail at once with
        // "already-syncing" instead of waiting. The finally block releases the permit on every
        // exit, including the early returns and a throw from requireNonNull.
        Semaphore semaphore = setShieldChunksMutex.computeIfAbsent(id, k -> new Semaphore(1));
        if (!semaphore.tryAcquire()) {
            setChunksCallback.failure("already-syncing");
            return;
        }

        try {
            FactionShieldData factionShieldData = Objects.requireNonNull(getFactionShieldData(id), "Faction must be defined");
            // Core chunks can only be set after a start hour was chosen, and only once.
            if (!factionShieldData.isTimeConfigured() || factionShieldData.isRegionConfigured()) {
                setChunksCallback.failure("config-error");
                return;
            }

            // The reference location must lie in the faction's own claim, which is also where the
            // search starts.
            if (!FactionsKore.getIntegration().getFactionsIdAt(location).equals(id)) {
                setChunksCallback.failure("not-in-claims");
                return;
            }

            int chunkX = location.getChunk().getX();
            int chunkZ = location.getChunk().getZ();
            World world = location.getWorld();

            // World border bounds in block coordinates. With size 2000 centred on 0 the radius is
            // 1000, so x must lie between -1001 and 1000 inclusive; the extra block is on the
            // negative side only.
            double radius = world.getWorldBorder().getSize() / 2.0;

            double xMin = world.getWorldBorder().getCenter().getX() - radius - 1;
            double xMax = world.getWorldBorder().getCenter().getX() + radius;

            double zMin = world.getWorldBorder().getCenter().getZ() - radius - 1;
            double zMax = world.getWorldBorder().getCenter().getZ() + radius;

            if (location.getBlockX() > xMax || location.getBlockX() < xMin || location.getBlockZ() > zMax || location.getBlockZ() < zMin) {
                setChunksCallback.failure("outside-border");
                return;
            }

            LongSet searchResults = doClaimSearch(id, world, chunkX, chunkZ, setChunksCallback);
            // Claim search failure.
            if (searchResults == null) return;

            Wait.wait(() -> {
                factionShieldData.setCoreChunks(world, searchResults);
                factionShieldData.saveToConfig(getDataConfig(id));
            });

            setChunksCallback.success();
        } finally {
            semaphore.release();
        }
    }

    /**
     * @param id is the faction ID to check for.
     * @return true if the faction is fully setup, false otherwise.
     */
    public boolean isSetup(String id) {
        FactionShieldData factionShieldData = getFactionShieldData(id);
        return factionShieldData != null && factionShieldData.isFullyConfigured();
    }

    /**
     * @param id is the faction ID to check for.
     * @return true if the faction's time is configured, false otherwise.
     */
    public boolean isTimeConfigured(String id) {
        FactionShieldData factionShieldData = getFactionShieldData(id);
        return factionShieldData != null && factionShieldData.isTimeConfigured();
    }

    /**
     * Register shield data for a faction that has none yet.
     *
     * @param id is the faction ID to register shield data for.
     */
    private void registerFaction(String id) {
        // Throws for an unknown id. getFactionShieldData checks isFaction first, so it never
        // throws from there. Existing data is left alone.
        if (!FactionsKore.getIntegration().isFaction(id)) {
            throw new IllegalArgumentException("Faction with ID " + id + " doesn't exist");
        }

        if (hasDataOn(id)) return;
        FactionShieldData factionShieldData = new FactionShieldData(id);

        Config config = createDataConfig(id);
        factionShieldData.saveToConfig(config);

        shieldDataMap.put(id, factionShieldData);
    }

    /**
     * Unregister a faction from the shield system (used when a faction is disbanded).
     *
     * @param id is the faction ID to unregister shield data for.
     */
    public void unregisterFaction(String id) {
        // Deletes both the data file and the cached entry; does nothing when nothing is stored.
        if (!hasDataOn(id)) return;
        removeDataConfig(id);
        shieldDataMap.remove(id);
    }

    /**
     * Get the formatted shield time of a faction.
     *
     * @param id is the faction ID to check.
     * @param sb whether to leave out the time zone.
     * @return the shield time string if the shield is fully configured, or null otherwise.
     */
    public String getShieldData(String id, boolean sb) {
        FactionShieldData factionShieldData = getFactionShieldData(id);
        if (factionShieldData == null || !factionShieldData.isFullyConfigured()) return null;

        int hourBegin = factionShieldData.getHourBegin();
        int hourEnd = factionShieldData.getHourEnd();

        // With sb the time zone is never appended.
        if (sb) {
            String[] strings = convertTimeToNiceString(hourBegin, hourEnd);
            String minString = strings[0];
            String maxString = strings[1];

            String shieldString = minString + " - " + maxString;
            return FactionsKore.c((factionShieldData.isShieldActive() ? "&a" : "&c") + shieldString);
        }

        String[] strings = convertTimeToNiceString(hourBegin, hourEnd);
        String minString = strings[0];
        String maxString = strings[1];

        String shieldString = minString + " - " + maxString + (includeShieldTimezoneOnStatus ? " " + shieldTimeZone.getId() : "");
        return FactionsKore.c((factionShieldData.isShieldActive() ? "&a" : "&c") + shieldString);
    }

    public String getShieldStart(String id) {
        FactionShieldData factionShieldData = getFactionShieldData(id);
        if (factionShieldData == null || !factionShieldData.isFullyConfigured()) return null;
        return convertTimeToNiceString(factionShieldData.getHourBegin(), factionShieldData.getHourEnd())[0];
    }

    public String getShieldEnd(String id) {
        FactionShieldData factionShieldData = getFactionShieldData(id);
        if (factionShieldData == null || !factionShieldData.isFullyConfigured()) return null;
        return convertTimeToNiceString(factionShieldData.getHourBegin(), factionShieldData.getHourEnd())[1];
    }

    /**
     * Get the formatted shield time of a faction, including the time zone if configured.
     *
     * @param id is the faction ID to check.
     * @return the shield time string if the shield is fully configured, or null otherwise.
     */
    public String getShieldData(String id) {
        return getShieldData(id, false);
    }

    /**
     * Check if a location is in the shielding of a faction.
     *
     * @param id is the faction id to check for.
     * @param location is the location to check.
     * @return true if the location is in a full shield of the faction, false otherwise.
     */
    @Override
    public boolean isShieldRegionAt(String id, Location location) {
        // Block coordinates shifted by 4 give chunk coordinates, joined into the "x:z" form
        // isInShieldArea parses.
        return isInShieldArea((location.getBlockX() >> 4) + ":" + (location.getBlockZ() >> 4), location.getWorld(), id);
    }

    /**
     * @param id is the faction ID to check.
     * @return true if a faction's shield is active by time.
     */
    @Override
    public boolean isShieldActive(String id) {
        FactionShieldData factionShieldData = getFactionShieldData(id);
        return factionShieldData != null && factionShieldData.isShieldActive();
    }

    /**
     * Check if times check out for shield.
     *
     * @param timeSplit is the split of time.
     * @return true if the shield is active at this time.
     */
    public boolean checkShield(String[] timeSplit) {
        ZonedDateTime zonedDateTime = ZonedDateTime.now(shieldTimeZone);
        int now = zonedDateTime.getHour();
        int minHour = Integer.parseInt(timeSplit[0]);
        int maxHour = Integer.parseInt(timeSplit[1]);

        // An end hour below the start hour means the window crosses midnight: start 22 and end 6
        // is active from 22:00 through 05:59. The end hour is exclusive, and equal start and end
        // hours are never active.
        if (maxHour < minHour) {
            return now >= minHour || now < maxHour;
        } else {
            return now >= minHour && now < maxHour;
        }
    }

    /**
     * Check if times check out for shield.
     *
     * @param timeSplit is the split of time.
     * @return true if the shield is active at this time.
     */
    public boolean checkShield(Integer[] timeSplit) {
        ZonedDateTime zonedDateTime = ZonedDateTime.now(shieldTimeZone);
        int now = zonedDateTime.getHour();
        int minHour = timeSplit[0];
        int maxHour = timeSplit[1];

        // Same window rule as the String version.
        if (maxHour < minHour) {
            return now >= minHour || now < maxHour;
        } else {
            return now >= minHour && now < maxHour;
        }
    }

    /**
     * Touching every stored id fills the cache. Ids whose faction no longer exists are only
     * dropped from the map; their data files stay.
     */
    private void loadAllData() {
        Wait.wait(() -> {
            for (String string : getDataConfigs().keySet()) {
                getFactionShieldData(string);
            }
        });
    }

    @Nullable
    public synchronized FactionShieldData getFactionShieldData(String factionId) {
        if (!FactionsKore.getIntegration().isFaction(factionId)) {
            shieldDataMap.remove(factionId);
            return null;
        }

        if (!hasDataOn(factionId)) {
            registerFaction(factionId);
        }

        if (shieldDataMap.containsKey(factionId)) return shieldDataMap.get(factionId);

        Config config = getDataConfig(factionId);
        FactionShieldData factionShieldData = FactionShieldData.fromDataConfig(config);
        shieldDataMap.put(factionId, factionShieldData);
        return factionShieldData;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Accepted forms are "sb", "<tag>", "start_sb", "end_sb", "start_<tag>" and "end_<tag>".
        // Only the first two parts after splitting on "_" are read. A bare "start" or "end" is
        // looked up as a faction tag.
        String[] split = params.split("_");
        if (split[0].equalsIgnoreCase("start") || split[0].equalsIgnoreCase("end")) {

            String factionID;
            // If we have a self faction placeholder, or the placeholders specify sb
            if (split.length > 1 && split[1].equalsIgnoreCase("sb")) {
                if (!FactionsKore.getIntegration().hasFaction(player)) return parseSingleString("&cNo Faction");
                factionID = FactionsKore.getIntegration().getPlayerFactionId(player);
            } else {
                factionID = FactionsKore.getIntegration().getIdFromTag(split.length > 1 ? split[1] : split[0]);
            }

            // Null when the faction's shield isn't fully configured.
            return split[0].equalsIgnoreCase("start") ? getShieldStart(factionID) : getShieldEnd(factionID);
        }

        // this is for players
        if (split[0].equalsIgnoreCase("sb")) {
            if (!FactionsKore.getIntegration().hasFaction(player)) return parseSingleString("&cNo Faction");
            String playerId = FactionsKore.getIntegration().getPlayerFactionId(player);
            String data = getShieldData(playerId, true);

            return FactionsKore.c(data == null ? shieldPlaceholderUnsetStatus : data);
        }

        String id = FactionsKore.getIntegration().getIdFromTag(split[0]);
        String data = getShieldData(id);
        // On or off status, followed by the time window or the unset text.
        return FactionsKore.c((isShieldActive(id) ? shieldPlaceholderOnStatus : shieldPlaceholderOffStatus) + (data == null ? " " + shieldPlaceholderUnsetStatus : " " + data));
    }

    public int getMaxShieldDuration() {
        return maxShieldDuration;
    }

    public int getMinCoreChunkDiameter() {
        return minCoreChunkDiameter;
    }

    public ZoneId getShieldTimeZone() {
        return shieldTimeZone;
    }

    public Inventory getConfigInventory() {
        return configInventory;
    }

    public String getMustHaveFactionMessage() {
        return mustHaveFactionMessage;
    }

    public String getAlreadySetTimeMessage() {
        return alreadySetTimeMessage;
    }

    public String getMustSetChunksMessage() {
        return mustSetChunksMessage;
    }

    public String getOpenShieldConfigureMessage() {
        return openShieldConfigureMessage;
    }

    public String getSetCoreChunksMessage() {
        return setCoreChunksMessage;
    }

    public String getAlreadySyncingMessage() {
        return alreadySyncingMessage;
    }

    public String getHasntSetTimeMessage() {
        return hasntSetTimeMessage;
    }

    public String getCantSetOutsideWBMessage() {
        return cantSetOutsideWBMessage;
    }

    public String getCantSetNotPerfectRectangleMessage() {
        return cantSetNotPerfectRectangleMessage;
    }

    public String getClaimTooBigMessage() {
        return claimTooBigMessage;
    }

    public String getClaimTooSmallMessage() {
        return claimTooSmallMessage;
    }

    public String getNotInClaimsMessage() {
        return notInClaimsMessage;
    }

    public String getEnabledEOTWMessage() {
        return enabledEOTWMessage;
    }

    public String getDisabledEOTWMessage() {
        return disabledEOTWMessage;
    }

    public String getShieldEOTWOnOrOffMessage() {
        return shieldEOTWOnOrOffMessage;
    }

    public String getSysFactionsCantMessage() {
        return sysFactionsCantMessage;
    }

    public String getShieldStatusMessage() {
        return shieldStatusMessage;
    }

    public String getResetShieldMessage() {
        return resetShieldMessage;
    }

    public String getShieldPlaceholderOnStatus() {
        return shieldPlaceholderOnStatus;
    }

    public String getShieldPlaceholderOffStatus() {
        return shieldPlaceholderOffStatus;
    }

    public String getShieldPlaceholderUnsetStatus() {
        return shieldPlaceholderUnsetStatus;
    }
}
