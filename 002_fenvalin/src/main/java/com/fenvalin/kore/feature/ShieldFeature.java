package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.shield.ShieldIntegration;
import com.fenvalin.kore.object.SetChunksCallback;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.InvUtil;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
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
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Allows players to configure faction-wide shields.
 */
public class ShieldFeature extends Feature implements ShieldIntegration {
    /**
     * Faction id to "startHour:endHour", for example "22:6".
     */
    private Map<String, String> shieldMap;
    /**
     * Faction id to core chunks encoded as "x:z".
     */
    private Map<String, List<String>> coreChunks;
    /**
     * Faction id to the name of the world its core chunks are in.
     */
    private Map<String, String> world;
    /**
     * settingCore holds ids with a claim search running. onShield holds ids whose window was
     * active at the last refresh.
     */
    private List<String> settingCore, onShield;
    private int maxShieldDuration,maxCoreChunkDiameter;
    private ZoneId zoneId;
    private Inventory configInventory;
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
    private List<String> availableStartHours = Lists.newArrayList("0", "1","2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23");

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
    private BukkitTask bukkitTask;

    /**
     * Resolved once, when the class is first loaded, and shared by all instances.
     */
    private static final RaidClaimFeature raidClaimFeature = (RaidClaimFeature) FactionsKore.get().getFeature("raid-claim");

    @ConfigValue(name = "shield-placeholder-on-status", isDefault = true)
    private String shieldPlaceholderOnStatus = "&aON";
    @ConfigValue(name = "shield-placeholder-off-status", isDefault = true)
    private String shieldPlaceholderOffStatus = "&cOFF";
    @ConfigValue(name = "shield-placeholder-unset-status", isDefault = true)
    private String shieldPlaceholderUnsetStatus = "&cUnset";
    /**
     * Creates the shield feature.
     *
     * @param plugin     - the plugin to bind this Feature to.
     * @param name       - the name of the feature.
     * @param desc       - the description of the feature.
     * @param userPerm   - the description for the user permission.
     * @param adminPerm  - the description for the admin permission.
     */
    public ShieldFeature(Plugin plugin, String name, String desc, String userPerm, String adminPerm) {
        super(plugin, name, desc, userPerm, adminPerm);

        setDataFolder();

        addPlaceholder(new Placeholder(this, "<faction>", "Returns the faction's shield status"));
        addPlaceholder(new Placeholder(this, "sb", "Returns the player's shield status"));
    }

    /**
     * Gets the map of shield times.
     *
     * @return a map of all Shield times. (Faction ID - Time)
     */
    public Map<String, String> getShieldMap() {
        return shieldMap;
    }

    /**
     * @return the inventory object for configuring shields.
     */
    public Inventory getConfigInventory() {
        return configInventory;
    }

    /**
     * Checks if any given chunk is in the core chunks of a faction.
     *
     * @param encodedChunk - encoded chunk (X:Z)
     * @param world        - the world the chunk is in
     * @param facId        - the faction ID
     *
     * @return if the chunk is in the faction's shield area
     */
    public boolean isInShieldArea(String encodedChunk, World world, String facId) {
        if (!coreChunks.containsKey(facId)) return false;

        if (!this.world.containsKey(facId)) return false;

        if (world == null) return false;

        String s = this.world.get(facId);
        if (s == null) return false;

        List<String> strings = coreChunks.get(facId);

        if (strings == null) return false;

        // Encoded chunks are compared as exact "x:z" strings, so the format must match the one the
        // claim search writes.
        return s.equals(world.getName()) && strings.contains(encodedChunk);
    }

    /**
     * Builds an inventory based on the custom inventory builder.
     *
     * @return the inventory to use.
     */
    private Inventory buildCustomizableInventory() {
        // Uses the same NBT keys as the default GUI so onClick handles the buttons of both
        // layouts.
        GuiBuilder guiBuilder = new GuiBuilder("feature.shield-configure-gui", getConfig(), true);

        for (int i = 0; i < 24; ++i) {
            if (!availableStartHours.isEmpty()) {
                // Configured hours must match String.valueOf(hour) exactly, so "5" matches and
                // "05" never does.
                if (!availableStartHours.contains(String.valueOf(i))) continue;
            }
            ItemBuilder defaultBuilder = new ItemBuilder(getConfig().getConfigurationSection("feature.shield-configure-gui.shield-time-format"));

            // End hour wraps by subtracting 24 once. Example: start 20 with duration 8 gives 28 -
            // 24 = 4. The result stays within 0..23 only while the duration is at most 24.
            int maxShieldTime = i + maxShieldDuration < 24 ? i + maxShieldDuration : i + maxShieldDuration - 24;
            String[] strings = convert(i, maxShieldTime);
            String minString = strings[0];
            String maxString = strings[1];

            Map<String, String> placeholders = Maps.newHashMap();
            placeholders.put("MIN_TIME", minString);
            placeholders.put("MAX_TIME", maxString);
            placeholders.put("ZONE_ID", zoneId.getId());
            defaultBuilder.placeholderMap(placeholders);

            NBTItem nbtItem = new NBTItem(defaultBuilder.getStack());
            nbtItem.setInteger("kore.shield.min-hour", i);
            nbtItem.setInteger("kore.shield.max-hour", (i + maxShieldDuration) < 24 ? i + maxShieldDuration : i + maxShieldDuration - 24);
            nbtItem.setBoolean("kore.shield.is-selection-button", true);

            defaultBuilder.setNBTItem(nbtItem);

            String key = "shield-item-" + i;
            guiBuilder.addSyntheticItem(defaultBuilder, key);
        }

        guiBuilder.updateInventory();
        return guiBuilder.getBuiltInventory();
    }

    /** Builds the inventory for configuring the shield. */
    private Inventory buildConfigureInventory() {
        if (getConfig().getBoolean("feature.shield-configure-gui.override")) {
            return buildCustomizableInventory();
        }

        // Seven buttons per row, plus one border row above and one below. Example: all 24 hours
        // gives (23 / 7) + 1 = 4 rows, plus 2, which is 6 rows or 54 slots. When
        // availableStartHours is empty, all 24 hours are offered.
        int totalNeededRows = (((availableStartHours.isEmpty() ? 24 : availableStartHours.size()) - 1)/ 7 ) + 1;
        Inventory toReturn = Bukkit.createInventory(null, (totalNeededRows + 2) * 9, FactionsKore.c("&a&lConfigure Shield"));

        ItemStack filler = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
        ItemMeta itemMeta = filler.getItemMeta();
        itemMeta.setDisplayName(FactionsKore.c("&7"));
        // The hidden enchant only makes the filler glow. The filler has no selection-button tag,
        // so onClick ignores it.
        itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
        itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        filler.setItemMeta(itemMeta);
        for (int z = 0; z < toReturn.getSize(); z++) {
            toReturn.setItem(z, filler);
        }

        ItemStack time = XMaterial.CLOCK.parseItem();
        ItemMeta timeMeta = time.getItemMeta();
        timeMeta.setLore(Arrays.asList(FactionsKore.c("&7Click to set your shield time!"), FactionsKore.c("&cWARNING: You may only configure once!")));

        List<Integer> offsetInts = InvUtil.getSlotsWithOffset(toReturn, 1);
        // Index into the free slots, advanced only for hours that get a button.
        int slotIndex = 0;

        for (int z = 0; z < 24; z++) {
            if (!availableStartHours.isEmpty()) {
                if (!availableStartHours.contains(String.valueOf(z)))
                    continue;
            }
            int maxShieldTime = z + maxShieldDuration < 24 ? z + maxShieldDuration : z + maxShieldDuration - 24;
            String[] strings = convert(z, maxShieldTime);
            String minString = strings[0];
            String maxString = strings[1];

            timeMeta.setDisplayName(FactionsKore.c("&e" + minString + " - " + maxString + " " + zoneId.getId()));

            time.setItemMeta(timeMeta);

            NBTItem nbtItem = new NBTItem(time);
            nbtItem.setInteger("kore.shield.min-hour", z);
            nbtItem.setInteger("kore.shield.max-hour", (z + maxShieldDuration) < 24 ? z + maxShieldDuration : z + maxShieldDuration - 24);
            nbtItem.setBoolean("kore.shield.is-selection-button", true);
            time = nbtItem.getItem();

            toReturn.setItem(offsetInts.get(slotIndex++), time);
        }

        return toReturn;
    }

    /**
     * Converts two minimum and maximum hours into Strings with proper AM + PM tags.
     *
     * @param min - minimum hour.
     * @param max - maximum hour.
     * @return the string conversions
     */
    private String[] convert(int min, int max) {
        String[] toReturn = new String[2];
        String minString, maxString;

        // Order matters. 12 is moved to 24 before 0 is moved to 12. Otherwise midnight would
        // become 12 and then be read as a PM hour. Examples: 0 gives "12:00 AM", 12 gives "12:00
        // PM", 15 gives "03:00 PM", 9 gives "09:00 AM".
        if (min == 12) min = 24;
        if (max == 12) max = 24;

        if (min == 0) min = 12;
        if (max == 0) max = 12;

        minString = min < 10 ? "0" + min + ":00 AM" : min + ":00 AM";
        maxString = max < 10 ? "0" + max + ":00 AM" : max + ":00 AM";

        if (max >= 13) maxString = max - 12 < 10 ? "0" + (max - 12) + ":00 PM" : max - 12 + ":00 PM";
        if (min >= 13) minString = min - 12 < 10 ? "0" + (min - 12) + ":00 PM" : min - 12 + ":00 PM";

        toReturn[0] = minString;
        toReturn[1] = maxString;

        return toReturn;
    }

    @Override
    public void onDisable() {
        cancelTask(bukkitTask);

    }

    /**
     * Sets whether shields are in EOTW mode and saves it.
     *
     * @param value - if on eotw
     */
    public void setEOTW(boolean value) {
        this.eotw = value;

        // Saved in local-data-cfg and read back in onEnable, so EOTW survives restarts. While it
        // is on, every explosion handler returns early.
        if (!hasDataOn("local-data-cfg")) {
            // Data ain't here? Create it.
            Config config = createDataConfig("local-data-cfg");
            config.set("eotw", value);
            config.saveConfig();
        } else {
            Config dataConfig = getDataConfig("local-data-cfg");
            dataConfig.set("eotw", value);
            dataConfig.saveConfig();
        }
    }

    /**
     * @return if Shields are in EOTW mode.
     */
    public boolean isEOTW() {
        return eotw;
    }

    @Override
    public void onEnable() {
        settingCore = new ArrayList<>();
        coreChunks = new HashMap<>();
        // zoneId and maxShieldDuration must be set before buildConfigureInventory, which reads
        // both.
        zoneId = ZoneId.of(getConfig().getString("feature.time-zone"));

        shieldMap = new HashMap<>();
        onShield = new LinkedList<>();
        maxShieldDuration = getConfig().getInt("feature.shield-duration");
        maxCoreChunkDiameter = getConfig().getInt("feature.max-core-claims-chunk-diameter");

        configInventory = buildConfigureInventory();
        if (!hasDataOn("local-data-cfg")) {
            // Data ain't here? Create it.
            Config config = createDataConfig("local-data-cfg");
            config.set("eotw", false);
            config.saveConfig();

            eotw = false;
        } else {
            eotw = getDataConfig("local-data-cfg").getBoolean("eotw");
        }

        world = new HashMap<>();
        // Runs on the next tick. Until then the caches are empty and no faction is shielded.
        loadAllData();
        runFactionShieldTask();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!notifyAdminsIfEOTW) return; // Don't notify admins
        if (!hasAdminPermission(e.getPlayer())) return; // Don't notify people without permission to use the admin command
        if (!isEOTW()) return;
        // Delayed one tick so the reminder arrives after the join event has been handled.
        Bukkit.getScheduler().scheduleSyncDelayedTask(getPlugin(), () -> msg(e.getPlayer(), shieldEOTWReminderMessage), 1L);
    }

    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        if (!hasDataOn(e.getFaction())) return;

        unregisterFaction(e.getFaction());
    }

    /**
     * Event to prevent faction raiding from working if factions are SAFE from raids.
     *
     * @param e - event call
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(ExplosionPrimeEvent e) {
        if (eotw) return;

        String at = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
        if (!isSetup(at)) return;

        // Cancelling the prime stops TNT in a shielded core chunk from exploding. Other primed TNT
        // within half a block, such as stacked TNT, is removed as well.
        if (onShield.contains(at)) {
            Chunk chunkAt = e.getEntity().getLocation().getChunk();

            if (world.get(at).equals(e.getEntity().getWorld().getName())) {
                if (coreChunks.get(at).contains(chunkAt.getX() + ":" + chunkAt.getZ())) {
                    e.setCancelled(true);
                    for (Entity entity : e.getEntity().getNearbyEntities(0.5, 0.5, 0.5)) {
                        if (!(entity instanceof TNTPrimed)) continue;
                        entity.remove();
                    }
                }
            }
        }
    }

    /**
     * Event to prevent faction raiding from working if factions are SAFE from raids.
     *
     * @param e - event call
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        if (eotw) return;
        // Skipped on 1.8 and older; there the ExplosionPrimeEvent handler above is what stops
        // shielded explosions.
        if (FactionsKore.get().getNmsVersion().isAtOrBefore(NMSVersion.v1_8)) return;
        for (Block block : e.blockList()) {
            String at = FactionsKore.getIntegration().getFactionsIdAt(block.getLocation());
            if (!isSetup(at)) continue;

            if (onShield.contains(at)) {
                Chunk chunkAt = block.getChunk();

                if (world.get(at).equals(block.getWorld().getName())) {
                    if (coreChunks.get(at).contains(chunkAt.getX() + ":" + chunkAt.getZ())) {
                        // A single shielded block cancels the whole explosion, including blocks
                        // outside the core chunks.
                        e.setCancelled(true);
                    }
                }
            }
        }
    }

    /**
     * Event to prevent faction raiding from working if factions are SAFE from raids.
     *
     * @param e - event call
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        if (eotw) return;
        for (Block block : e.blockList()) {
            String at = FactionsKore.getIntegration().getFactionsIdAt(block.getLocation());
            if (!isSetup(at)) continue;

            if (onShield.contains(at)) {
                Chunk chunkAt = block.getLocation().getChunk();

                if (world.get(at).equals(block.getWorld().getName())) {
                    if (coreChunks.get(at).contains(chunkAt.getX() + ":" + chunkAt.getZ())) {
                        e.setCancelled(true);
                    }
                }
            }
        }
    }

    /**
     * Event call for when player clicks on a time while trying to configure their faction shield.
     *
     * @param e - event call
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
       if (configInventory == null) return; // --- If configInv isn't set, skip checks.

        if (configInventory.getViewers() == null) return;
        if (!configInventory.getViewers().contains(e.getWhoClicked())) return;

        if (e.getClickedInventory() == null) return;

        if (e.getCurrentItem() == null) return;
        if (e.getCurrentItem().getItemMeta() == null) return;
        Player player = (Player) e.getWhoClicked();
        if (!FactionsKore.getIntegration().hasFaction(player)) return;
        // Cancelled before the role and NBT checks, so no item can be taken out of the menu, even
        // by players whose click is then rejected.
        e.setCancelled(true);

        String id = FactionsKore.getIntegration().getPlayerFactionId(player);

        TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
        if (!translatedRole.isGreaterThan(TranslatedRole.MODERATOR)) {
            msg(player, requireColeaderMessage);
            player.closeInventory();
            return;
        }

        // If no data on the current ID, register the faction.
        if (!hasDataOn(id)) registerFaction(id);

        Config config = getDataConfig(id);

        NBTItem nbtItem = new NBTItem(e.getCurrentItem());
        // The has-configured message is only sent for real time buttons, never for filler clicks.
        if (!nbtItem.getBoolean("kore.shield.is-selection-button")) return;

        if (config.getBoolean("has-configured")) {
            msg(player, alreadyConfiguredMessage);
            return;
        }

        int minHour = nbtItem.getInteger("kore.shield.min-hour");
        int maxHour = nbtItem.getInteger("kore.shield.max-hour");

        // Joined and split again so the String[] overload of checkShield can be reused.
        String start = minHour + ":" + maxHour;

        if (checkShield(start.split(":"))) {
            // Adding now makes the shield active at once instead of waiting for the next timer
            // run. It only affects explosions after core chunks are set, because the explosion
            // handlers require isSetup.
            onShield.add(id);
        }

        config.set("has-configured", true);
        // Only the start hour is stored. The end hour is recomputed from the current
        // shield-duration on load, so changing that setting moves every faction's end time.
        config.set("hour-start", minHour);
        config.saveConfigAsync();

        msg(player, messageOnThing, "TIME_SET", e.getCurrentItem().getItemMeta().getDisplayName());

        player.closeInventory();
    }

    /**
     * Does a faction shield search for a specific starting point.
     * This does NOT replace the setChunks method, only acts as a helper.
     *
     * @param forId - FactionID to do a search for
     * @param inWorld - The world to do the search within.
     *
     *
     * @return A list of encoded chunks in a String formation of "x:z"
     */
    private List<String> doClaimSearch(String forId, World inWorld, Integer[] startingPosition, SetChunksCallback callback) {
        Set<String> found = new HashSet<>(); // Already found chunks.

        List<String> claims = new ArrayList<>(); // Base that will have the started thing added.
        List<Integer[]> toIterateOn = new ArrayList<>();
        toIterateOn.add(startingPosition);

        String e = startingPosition[0] + ":" + startingPosition[1];
        boolean claimsWerentAdded = false;

        found.add(e);
        claims.add(e);

        int depth = 0;

        int westVal = Integer.MAX_VALUE;
        int eastVal = Integer.MIN_VALUE;
        // While there are still chunks to iterate on.
        for (int z = toIterateOn.size() - 1; z >= 0; z--) {
            Integer[] array = toIterateOn.remove(z); // Get chunk coordinates.
            int chunkX = array[0]; // Get current iterated X.
            int chunkZ = array[1]; // Get current iterated Z.

            String westString;
            String eastString;
            String northString;
            String southString;

            Integer[] westCoordinates = new Integer[]{chunkX - 1 , chunkZ};
            westString = (westCoordinates[0] + ":" + westCoordinates[1]);
            String west = FactionsKore.getIntegration().getFactionsIdAt(westCoordinates, inWorld);


            Integer[] eastCoordinates = new Integer[]{chunkX + 1, chunkZ};
            eastString = eastCoordinates[0] + ":" + eastCoordinates[1];
            String east = FactionsKore.getIntegration().getFactionsIdAt(eastCoordinates, inWorld);

            Integer[] northCoordinates = new Integer[]{chunkX, chunkZ - 1};
            northString = northCoordinates[0] + ":" + northCoordinates[1];
            String north = FactionsKore.getIntegration().getFactionsIdAt(northCoordinates, inWorld);

            Integer[] southCoordinates = new Integer[]{chunkX, chunkZ + 1};
            southString = southCoordinates[0] + ":" + southCoordinates[1];
            String south = FactionsKore.getIntegration().getFactionsIdAt(southCoordinates, inWorld);

            // Each direction limits only its own side, measured from the start chunk. With
            // maxCoreChunkDiameter 5 and a start at x=0, the search reaches x=-5 through x=5, so
            // an area can be up to 2 * 5 + 1 = 11 chunks wide.
            boolean westInRange = ((startingPosition[0] - westCoordinates[0]) <= maxCoreChunkDiameter);

            // If any own-faction neighbour lies past the limit, the whole search fails with
            // "too-big" after the loop, and nothing is stored.
            if (!westInRange && west.equals(forId))
                claimsWerentAdded = true;

            if (west.equals(forId)) {
                if (!found.contains(westString) && westInRange) {
                    toIterateOn.add(westCoordinates);
                    found.add(westString);
                    claims.add(westString);
                    // Keeps the stack invariant above. Without this, z-- would skip the chunk just
                    // pushed.
                    ++z; // I mean, may not be like this. But this prevents skipping.
                }
            }

            boolean eastInRange = ((eastCoordinates[0] - startingPosition[0]) <= maxCoreChunkDiameter);


            if (!eastInRange && east.equals(forId))
                claimsWerentAdded = true;

            if (east.equals(forId)) {
                if (!found.contains(eastString) && eastInRange) {
                    toIterateOn.add(eastCoordinates);
                    found.add(eastString);
                    claims.add(eastString);
                    ++z;
                }
            }

            boolean northInRange = ((startingPosition[1] - northCoordinates[1]) <= maxCoreChunkDiameter);

            if (!northInRange && north.equals(forId))
                claimsWerentAdded = true;

            if (north.equals(forId)) {
                if (!found.contains(northString) && northInRange) {
                    toIterateOn.add(northCoordinates);
                    found.add(northString);
                    claims.add(northString);
                    ++z;
                }
            }

            boolean southInRange = ((southCoordinates[1] - startingPosition[1]) <= maxCoreChunkDiameter);
            if (!southInRange && south.equals(forId))
                claimsWerentAdded = true;

            if (south.equals(forId)) {
                if (!found.contains(southString) && southInRange) {
                    toIterateOn.add(southCoordinates);
                    found.add(southString);
                    claims.add(southString);
                    ++z;
                }
            }

            // Post-increment: this breaks once depth was already above MAX_DEPTH, which is after
            // 5002 expansions. Chunks still on the stack are already in claims but were never
            // expanded.
            if (depth ++> MAX_DEPTH) {
                break;
            }

        }
        // Returns null instead of a partial list. The caller treats null as "failure already
        // reported through the callback".
        if (claimsWerentAdded) {
            callback.failure("too-big");
            return null;
        }
        return claims;
    }

    /**
     * Sets the core chunks for a faction.
     *
     * @param location      - location, must be a chunk the player owns.
     * @param id            - the faction id.
     * @param setChunksCallback - the callback for when chunks are set.
     */
    public void setCoreChunks(Location location, String id, SetChunksCallback setChunksCallback) {
        // If the ID is already syncing, do nothing.
        if (settingCore.contains(id)) {
            setChunksCallback.failure("already-syncing");
            return;
        }

        // Marks a search as in progress. Every return path below removes the id again, so one
        // failure cannot block later attempts.
        settingCore.add(id);
        createDataConfig(id);
        Config config = getDataConfig(id);
        // If faction hasn't configured time, or has already set core chunks, do nothing.
        if (!isTimeConfigured(id) || config.getBoolean("has-set-core-chunks")) {
            setChunksCallback.failure("config-error");
            settingCore.remove(id);
            return;
        }

        if (!FactionsKore.getIntegration().getFactionsIdAt(location).equals(id)) {
            setChunksCallback.failure("not-in-claims");
            settingCore.remove(id);
            return;
        }

        int chunkX = location.getChunk().getX();
        int chunkZ = location.getChunk().getZ();
        World world = location.getWorld();

        // Example: border centred at 0 with size 1000 gives radius 500, so block x from -501
        // through 500 is accepted.
        double radius = world.getWorldBorder().getSize() / 2;

        double xMin = world.getWorldBorder().getCenter().getX() - radius - 1.0;
        double xMax = world.getWorldBorder().getCenter().getX() + radius;
        double zMin = world.getWorldBorder().getCenter().getZ() - radius - 1.0;
        double zMax = world.getWorldBorder().getCenter().getZ() + radius;

        if (location.getBlockX() > xMax || location.getBlockX() < xMin ||
                location.getBlockZ() > zMax || location.getBlockZ() < zMin) {
            setChunksCallback.failure("outside-border");
            settingCore.remove(id);
            return;
        }

        // The search starts from the chunk the player stands in. Its coordinates are the reference
        // point for the diameter limit.
        List<String> searchResults = doClaimSearch(id, world, new Integer[] { chunkX, chunkZ}, setChunksCallback);
        if (searchResults == null) {
            settingCore.remove(id);
            return;
        }

        config.set("core-chunks",  searchResults);
        config.set("has-set-core-chunks", true);
        config.set("world", location.getWorld().getName());
        config.saveConfig();

        settingCore.remove(id);
        this.world.put(id, world.getName());
        coreChunks.put(id, searchResults);

        // shieldMap gets the window now. onShield is refreshed by runFactionShieldTask within a
        // minute if the faction was not already added at click time.
        int minHour = config.getInt("hour-start");
        int endHourRaw = minHour + maxShieldDuration;
        int maxHour = endHourRaw < 24 ? endHourRaw : endHourRaw - 24;

        shieldMap.put(id, minHour + ":" + maxHour);


        setChunksCallback.success();
    }

    /**
     * Checks if a faction is setup for their shield.
     *
     * @param id - the faction ID
     *
     * @return if the faction is setup
     */
    public boolean isSetup(String id) {
        if (!hasDataOn(id)) return false;

        Config config = getDataConfig(id);
        return isTimeConfigured(id) && config.getBoolean("has-set-core-chunks");
    }

    /**
     * Checks if the shield time has been configured for a faction.
     *
     * @param id - the faction id
     *
     * @return if the shield time is configured for a specific faction.
     */
    public boolean isTimeConfigured(String id) {
        // When the duration is zero or negative, every id counts as time-configured, even one with
        // no data file.
        if (getMaxShieldDuration() <= 0) {
            return true; // Time doesn't matter then.
        }
        if (!hasDataOn(id)) return false;

        Config config = getDataConfig(id);
        return config.getBoolean("has-configured");
    }

    /**
     * Registers a faction
     *
     * @param id - the ID of a faction
     */
    private void registerFaction(String id) {
        // New factions start unconfigured, with no core chunks and the placeholder world
        // "no-world".
        if (hasDataOn(id)) return;

        Config config = createDataConfig(id);
        config.set("has-configured", false);
        config.set("has-set-core-chunks", false);
        config.set("world", "no-world");
        config.set("core-chunks", new ArrayList<String>());
        config.saveConfigAsync();
    }

    /**
     * Unregisters a faction with the Shield Feature.
     * Always call this if a faction disbands.
     *
     * @param id - the ID of the faction to unregister
     */
    public void unregisterFaction(String id) {
        if (!hasDataOn(id)) return;

        removeDataConfig(id);
        shieldMap.remove(id);
        coreChunks.remove(id);
        onShield.remove(id);
    }

    /**
     * Method to get the faction's shield data.
     *
     * @param id - the ID of a faction.
     *
     * @return a String containing the faction's shield data, or null. This will be chat color handled for status.
     */
    public String getShieldData(String id, boolean sb) {
        if (!shieldMap.containsKey(id)) return null;
        if (sb) {

            String[] timeSplit = shieldMap.get(id).split(":");
            int timeFirst = Integer.parseInt(timeSplit[0]);
            int timeSecond = Integer.parseInt(timeSplit[1]);
            String[] strings = convert(timeFirst, timeSecond);
            String minString = strings[0];
            String maxString = strings[1];

            String shieldString = minString + " - " + maxString;

            // The scoreboard form leaves out the time zone. Green means the window is on now, red
            // means it is off.
            return FactionsKore.c((checkShield(timeSplit) ? "&a" : "&c") + shieldString);
        }

        String[] timeSplit = shieldMap.get(id).split(":");
        int timeFirst = Integer.parseInt(timeSplit[0]);
        int timeSecond = Integer.parseInt(timeSplit[1]);
        String[] strings = convert(timeFirst, timeSecond);
        String minString = strings[0];
        String maxString = strings[1];


        String shieldString = minString + " - " + maxString + (includeShieldTimezoneOnStatus ? " " + zoneId.getId() : "");

        return FactionsKore.c((checkShield(timeSplit) ? "&a" : "&c") + shieldString);
    }

    public String getShieldData(String id) {
        return getShieldData(id, false);
    }

    /**
     * Check for a shield region on a location.
     *
     * @param factionId the ID of a faction
     * @param location a location to check if in a faction's shield region
     * @return if the location is in the shield region of the faction.
     */
    @Override
    public boolean isShieldRegionAt(String factionId, Location location) {
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding down.
        // Block 17 is chunk 1, and block -1 is chunk -1.
        return isInShieldArea((location.getBlockX() >> 4) + ":" + (location.getBlockZ() >> 4), location.getWorld(), factionId);
    }

    /**
     * @param factionId the FactionID to check for.
     * @return true if the faction is currently on a shield, false otherwise.
     */
    @Override
    public boolean isShieldActive(String factionId) {
        if (!shieldMap.containsKey(factionId)) return false;
        return checkShield(shieldMap.get(factionId).split(":"));
    }

    /**
     * Given an array of two times separated by :, this method will check if the current time falls within the range.
     * @param timeSplit time to check.
     * @return if the current time is in shield time.
     */
    public boolean checkShield(String[] timeSplit) {
        ZonedDateTime zonedDateTime = ZonedDateTime.now(zoneId);

        int now = zonedDateTime.getHour();

        int minHour = Integer.parseInt(timeSplit[0]);
        int maxHour = Integer.parseInt(timeSplit[1]);

        // Half-open window [min, max). When max < min, the window wraps past midnight. Example:
        // 22:6 is on at 22, 23 and 0 through 5, and off at 6. When min == max, no hour matches, so
        // the shield is never on.
        if (maxHour < minHour) {
            // Allowing for times like 11PM - 7AM or 10PM - 5AM to be supported. ;)
            return now >= minHour || now < maxHour;
        }

        return now >= minHour && now < maxHour;
    }

    public boolean checkShield(Integer[] timeSplit) {
        ZonedDateTime zonedDateTime = ZonedDateTime.now(zoneId);

        int now = zonedDateTime.getHour();

        int minHour = timeSplit[0];
        int maxHour = timeSplit[1];

        if (maxHour < minHour) {
            // Allowing for times like 11PM - 7AM or 10PM - 5AM to be supported. ;)
            return now >= minHour || now < maxHour;
        }

        return now >= minHour && now < maxHour;
    }

    /**
     * Loads all synchronized data about each faction such as shield times.
     */
    private void loadAllData() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for (String dataId : getDataConfigs().keySet()) {
                    Config config = getDataConfig(dataId);

                    if (!isTimeConfigured(dataId) || !config.getBoolean("has-set-core-chunks")) continue;

                    int hourStart = config.getInt("hour-start");
                    List<String> cores = config.getStringList("core-chunks");
                    coreChunks.put(dataId, cores);
                    world.put(dataId, config.getString("world"));

                    // Same wrap as the GUI. Example: hour-start 20 with duration 8 gives end hour
                    // 4.
                    int hourEnd = (hourStart + maxShieldDuration) < 24 ? hourStart + maxShieldDuration : hourStart + maxShieldDuration - 24;
                    String time = hourStart + ":" + hourEnd;
                    shieldMap.put(dataId, time);

                    if (checkShield(new Integer[]{hourStart, hourEnd})) {
                        onShield.add(dataId);
                    }
                }
            }
        };
        bukkitRunnable.runTask(getPlugin());
    }

    /**
     * Creates a task that runs every minute to see if any faction needs to have their shield cleared.
     */
    private void runFactionShieldTask() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for (String dataId : shieldMap.keySet()) {
                    // It doesn't matter that I call shieldMap.get(dataId) because it's a cache and not a real file-map.
                    String[] timeSplit = shieldMap.get(dataId).split(":");

                    if (checkShield(timeSplit)) {
                        // onShield is a list, so the contains check keeps each id in it at most
                        // once.
                        if (!onShield.contains(dataId)) onShield.add(dataId);
                    } else {
                        onShield.remove(dataId);
                    }
                }
            }
        };
        // Runs immediately, then every 1200 ticks, which is one minute at 20 ticks per second. It
        // keeps onShield in line with the clock.
        bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 1200L);
    }

    /**
     * API Method to return the placeholders of this feature.
     *
     * @param params - the params following the main placeholder.
     *
     * @return placeholder replaced String.
     */
    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // "sb" reports the viewing player's own faction. Any other first part is treated as a
        // faction tag.
        String[] split = params.split("_");

        String id = FactionsKore.getIntegration().getIdFromTag(split[0]);

        if (split[0].equalsIgnoreCase("sb")) {
            if (!FactionsKore.getIntegration().hasFaction(player)) {
                return FactionsKore.c("&cNo Faction");
            }

            String playerId = FactionsKore.getIntegration().getPlayerFactionId(player);

            String data = getShieldData(playerId, true);

            return FactionsKore.c(data == null ? shieldPlaceholderUnsetStatus : data);
        } else {
            String data = getShieldData(id);
            // The unset text is shown when the faction has no window loaded.
            return FactionsKore.c((isShieldActive(id) ? shieldPlaceholderOnStatus : shieldPlaceholderOffStatus) + (data == null ? " " + shieldPlaceholderUnsetStatus : " " + data));
        }
    }

    public int getMaxShieldDuration() {
        return maxShieldDuration;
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
