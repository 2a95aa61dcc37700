package com.fenvalin.kore.expansionstacker.features;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.SpawnerItemGenerateEvent;
import com.fenvalin.kore.event.StackedSpawnerAddEvent;
import com.fenvalin.kore.event.StackedSpawnerCreateEvent;
import com.fenvalin.kore.event.StackedSpawnerRemoveEvent;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.feature.GracePeriodFeature;
import com.fenvalin.kore.feature.ShieldFeature;
import com.fenvalin.kore.integration.shield.ShieldIntegration;
import com.fenvalin.kore.object.StackedSpawner;
import com.fenvalin.kore.util.InvUtil;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.brcdev.shopgui.ShopGuiPlusApi;
import net.brcdev.shopgui.spawner.external.provider.ExternalSpawnerProvider;
import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stacks spawner blocks of one type into a single spawner block that holds a count. Each stack is
 * keyed by its block location and kept in one data file per location holding "size" and "type".
 * Placements and removals are logged through CoreProtect. Size changes are queued and written by
 * an async timer, while a new stack writes its file on the next tick.
 */
public class SpawnerStackingFeature extends Feature {
    //Maps of locations of spawners to spawners.
    private volatile Map<Location, StackedSpawner> stackedMap;
    /**
     * Maps a player to the stacked spawner whose hopper GUI they have open. It is filled when the
     * GUI opens and cleared on any inventory close.
     */
    private Map<Player, StackedSpawner> interactingWith;
    /**
     * Tax per spawner, by type. It is only filled when spawner taxes are enabled.
     */
    private Map<EntityType, Integer> taxMap;

    /**
     * Spawners waiting for the async saver. It is synchronized because the saver thread copies it
     * while the main thread adds to it.
     */
    private List<StackedSpawner> toSync;

    //Used to store the instance of CoreProtect's API.
    private CoreProtectAPI coreProtectAPI;

    private Method newSpawnerItem;
    private Method getCustomSpawnerName;

    @ConfigValue(name = "drop-spawner-on-mine")
    // Whether or not we should drop the spawned item when a player mines a spawner.
    private boolean dropSpawnerOnMine;

    @ConfigValue(name = "drop-all-when-crouching")
    // Whether or not all spawners should be dropped when mined by a crouching player.
    private boolean dropAllWhenCrouching;

    @ConfigValue(name = "destroy-spawner-if-not-present", path = "feature.silktouch")
    private boolean destroyIfNoSilk;

    @ConfigValue(name = "cancel-break-if-not-present", path = "feature.silktouch")
    private boolean requireSilktouch;

    @ConfigValue(name = "require-specific-place-break-permissions", isDefault = true)
    private boolean requireSpecificPermissions = false;


    @ConfigValue(name = "not-valid-entity-msg", isDefault = true)
    private String notAValidEntityMsg = "&c{TYPE} is not a valid entity.";

    @ConfigValue(name = "give-spawner-msg", isDefault = true)
    private String giveSpawnerMsg = "&aYou've been given &e{AMOUNT} {TYPE} &aspawners.";

    @ConfigValue(name = "gave-spawner-msg", isDefault = true)
    private String gaveSpawnerMsg = "&aYou gave &e{PLAYER} {AMOUNT} {TYPE} &aspawners.";

    @ConfigValue(name = "silk-required-msg", path = "feature.silktouch")
    private String silkRequiredMsg;

    @ConfigValue(name = "spawner-destroyed-msg", path = "feature.silktouch")
    private String silkDestroyedMsg;

    @ConfigValue(name = "no-permission-place-message", isDefault = true)
    private String noPermissionPlaceMessage = "&cYou don't have permission to place {SPAWNER_TYPE} spawners.";

    @ConfigValue(name = "no-permission-break-message", isDefault = true)
    private String noPermissionBreakMessage = "&cYou don't have permission to break {SPAWNER_TYPE} spawners.";

    @ConfigValue(name = "spawner-format")
    private ItemBuilder spawnerItemFormat;

    @ConfigValue(name = "use-shop-integration", isDefault = true)
    // Should this expansion use the ShopGUIPlus integration?
    private boolean useShopIntegration = true;

    @ConfigValue(path = "feature.shield-region", name = "only-allow-spawners-in-shield-region", isDefault = true)
    // Should spawners be only allowed in the shield region? Determined by each factions plugin integration.
    private boolean spawnersOnlyInShieldRegion = false;

    @ConfigValue(path = "feature.shield-region", name = "bypass-on-grace", isDefault = true)
    // Should this spawner stacking expansion allow spawners to be placed down on grace? (Overrides all settings above)
    private boolean allowSpawnersAnywhereOnGrace = false;

    @ConfigValue(path = "feature.shield-region", name = "cant-place-outside-shield-region-message", isDefault = true)
    // The message that is sent to players when they attempt to place a spawner outside of the shield region and this feature is in effect.
    private String cantPlaceOutsideShieldRegionMessage = "&cYou can't place spawners outside of your faction's shield region!";

    @ConfigValue(name = "unstackable-spawners")
    // Should spawners be unstackable?
    private boolean unstackableSpawners;

    @ConfigValue( name = "override", path = "feature.spawn-delay")
    // Whether or not the plugin should override the spawn delay.
    private boolean overrideSpawnDelay;

    @ConfigValue( name = "initial-delay", path = "feature.spawn-delay")
    // The initial delay a spawner should get set to when placed.
    private int spawnInitialDelay;

    @ConfigValue( name = "place-all-when-crouched" )
    // Whether or not when a player crouches, they place down their entire stack into the spawner.
    private boolean placeAllCrouched;

    @ConfigValue( name = "cant-place-while-locked-message", isDefault = true)
    private String cantPlaceWhileLocked = "&cYou can't place spawners while placement is locked!";

    @ConfigValue( name = "spawner-status-string", isDefault = true )
    // The spawner status string.
    private String spawnerStatusString = "&aThis &e{TYPE} &aspawner stack has &e{AMOUNT} &aspawners in it.";

    @ConfigValue( name = "0", path = "feature.spawner-gui.slots" )
    private ItemBuilder itemBuilder0;

    @ConfigValue( name = "1", path = "feature.spawner-gui.slots" )
    private ItemBuilder itemBuilder1;

    @ConfigValue( name = "2", path = "feature.spawner-gui.slots" )
    private ItemBuilder itemBuilder2;

    @ConfigValue( name = "3", path = "feature.spawner-gui.slots" )
    private ItemBuilder itemBuilder3;

    @ConfigValue( name = "4", path = "feature.spawner-gui.slots" )
    private ItemBuilder itemBuilder4;

    // Whether or not the gui is enabled
    @ConfigValue( name = "enabled", path = "feature.spawner-gui")
    private boolean guiEnabled;

    // The gui name.
    @ConfigValue( name = "gui-name", path = "feature.spawner-gui")
    private String guiName;

    // Message when a spawner's addition is frozen.
    @ConfigValue( name = "cant-add-while-locked-message", isDefault = true)
    private String cantAddWhileLocked = "&cYou can't add spawners while placement is locked!";

    // Message when a spawner's removal is frozen.
    @ConfigValue( name = "cant-remove-while-locked-message", isDefault = true)
    private String cantRemoveWhileLocked = "&cYou can't remove spawners while placement is locked!";

    // Message when you attempt to add a spawner without any to be added.
    @ConfigValue( name = "dont-have-spawners-to-add-message", isDefault = true)
    private String dontHaveSpawnersToAdd = "&cYou don't have any spawners to add!";

    // Message when your inventory is too crowded to remove.
    @ConfigValue( name = "inventory-cant-hold-message", isDefault = true)
    private String inventoryCantHold = "&cYour inventory can't hold that many spawners!";

    @ConfigValue( name = "cant-afford-removal-message", isDefault = true )
    private String cantAffordRemoval = "&cYou don't have enough money to mine this spawner! It requires {MONEY} to mine.";

    private BukkitTask bukkitTask;

    public SpawnerStackingFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();
        // Every placement and removal is logged through CoreProtect's API.
        setDependencies("CoreProtect");
    }

    @Override
    public void onDisable() {
        // Only when the save task is cancelled here is the queue written out synchronously, so
        // queued changes don't wait on a timer that no longer runs.
        if (!cancelTask(bukkitTask))
            return;

        //Save all the spawners queued for saving.
        for (StackedSpawner stackedSpawner : new ArrayList<>(toSync)) {
            //Get the config file our spawner should be saved to.
            Config config = getDataConfig(LocationUtil.parseToFilename(stackedSpawner.getLocation()));
            config.set("size", stackedSpawner.getStackSize());
            config.set("type", stackedSpawner.getSpawnedType().toString());
            config.saveConfig();
        }

        //Clear the map.
        stackedMap.clear();
    }

    @Override
    public void onEnable() {

        // The maps are rebuilt on every enable, so a reload starts from the data files.
        stackedMap = new HashMap<>();
        taxMap = new HashMap<>();
        toSync = Collections.synchronizedList(new LinkedList<>());

        interactingWith = new HashMap<>();

        // Any failure to register the ShopGUIPlus provider is ignored, and the feature runs
        // without it.
        if (Bukkit.getServer().getPluginManager().isPluginEnabled("ShopGUIPlus") && useShopIntegration) {
            try {
                ShopGuiPlusApi.registerSpawnerProvider((ExternalSpawnerProvider) Class.forName("com.fenvalin.kore.expansionstacker.integration.KoreSpawnerProvider").getConstructor().newInstance());
            } catch (Exception ignored) { }
        }

        //Gets the instance of CoreProtect's API.
        coreProtectAPI = CoreProtect.getInstance().getAPI();

        //Determine whether or not CoreProtect's API is enabled.
        if (!coreProtectAPI.isEnabled()) {
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &c" + getName() + " couldn't be enabled because CoreProtect's API is disabled!"));

            disable();
        }

        if (getConfig().getBoolean("feature.spawner-taxes-enabled")) {
            // Each key must be an EntityType name; EntityType.valueOf throws on any other key.
            for (String key : getConfig().getConfigurationSection("feature.spawner-taxes").getKeys(false)) {
                int totalTax = getConfig().getInt("feature.spawner-taxes." + key);
                taxMap.put(EntityType.valueOf(key), totalTax);
            }
        }

        //Runs the task that periodically saves queued spawners asynchronously.
        runSave();

        // loadData runs last, after the tax map and the save task exist.
        loadData();
    }

    private boolean hasSpawnerPlacePermission(Player player, EntityType entityType) {
        // The node is factionskore.<feature name>.place.<TYPE>, with the type in enum form such as
        // ZOMBIE. When the option is off, this check always passes.
        return !requireSpecificPermissions || player.hasPermission(String.format("factionskore.%s.place.%s", getName(),  entityType.name()));
    }

    private boolean hasSpawnerBreakPermission(Player player, EntityType entityType) {
        return !requireSpecificPermissions || player.hasPermission(String.format("factionskore.%s.break.%s", getName(), entityType.name()));
    }

    /**
     * Gets the entity type from the itemstack
     *
     * @param stack the stack to get the type of
     * @return the type of the itemstack
     */
    private EntityType getTypeFromStack(ItemStack stack) {
        return NMS.getTheNMS().getMagicItems().getSpawnerType(stack);
    }

    /**
     * Parses the message from the config
     *
     * @param message        the message
     * @param stackedSpawner the stacked spawner
     */
    private String parseConfigMessage(String message, StackedSpawner stackedSpawner, int amount) {
        // Fills {TYPE}, {AMOUNT} and {TOTAL_AMOUNT}; any other placeholder is left as written.
        return FactionsKore.c(message.replace("{TYPE}", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().toString())).replace("{AMOUNT}", amount + "").replace("{TOTAL_AMOUNT}", stackedSpawner.getStackSize() + ""));
    }

    /**
     * Parses the message from the config
     *
     * @param message        the message
     * @param stackedSpawner the stacked spawner
     * @param price          the price of the stacked spawners
     */
    private String parseConfigMessage(String message, StackedSpawner stackedSpawner, int amount, int price) {
        return FactionsKore.c(message.replace("{TYPE}", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().toString())).replace("{AMOUNT}", amount + "").replace("{TOTAL_AMOUNT}", stackedSpawner.getStackSize() + "").replace("{PRICE}", price + ""));
    }

    /**
     * Parses the message from the config
     *
     * @param message     the message
     * @param entityType  the type of entity
     * @param amountAdded the amount added
     */
    private String parseConfigMessage(String message, EntityType entityType, int amountAdded) {
        return FactionsKore.c(message.replace("{TYPE}", CapitalUtil.capitalize(entityType.toString())).replace("{AMOUNT}", amountAdded + ""));
    }

    /**
     * Parses the message from the config
     *
     * @param message     the message
     * @param entityType  the type of entity
     * @param amountAdded the amount added
     */
    private String parseConfigMessage(String message, EntityType entityType, int amountAdded, int price) {
        return FactionsKore.c(message.replace("{TYPE}", CapitalUtil.capitalize(entityType.toString())).replace("{AMOUNT}", amountAdded + "").replace("{PRICE}", price + ""));
    }

    //Determines if a factions stacked spawner is there.
    public boolean isStackedSpawner(CreatureSpawner creatureSpawner) {
        // A null spawner counts as untracked.
        if (creatureSpawner == null)
            return false;
        return stackedMap.containsKey(creatureSpawner.getLocation());
    }


    public StackedSpawner getStackedSpawner(CreatureSpawner creatureSpawner) {
        // Returns null for a spawner that is not tracked.
        return stackedMap.get(creatureSpawner.getLocation());
    }

    public boolean isStackedSpawner(Location location) {
        return stackedMap.containsKey(location);
    }

    public StackedSpawner getStackedSpawner(Location location) {
        return stackedMap.get(location);
    }

    /**
     * Validates a spawner (Is a block a spawner)
     *
     * @param block the block
     * @return if the block is a spawner
     */
    private boolean validateSpawner(Block block) {
        // Checks the block state, so a spawner block of any mob type counts.
        return block.getState() instanceof CreatureSpawner;
    }

    //Loads all the data from the data folder and turns it into usable spawner data.
    private void loadData() {
        // Removals are collected and only run after the loop, so nothing is deleted from the data
        // configs while they are being walked.
        List<Location> toRemove = new ArrayList<>();
        Set<String> toRemoveKey = new HashSet<>();
        //Iterate through all the spawners in the data config.
        for (String key : getDataConfigs().keySet()) {
            try {
                //Get the location of the spawner, and then finally the block.
                Location location = LocationUtil.parseToLocationFromFileName(key);
                Block block = location.getBlock();
                //Get the config to get the stored data.
                Config config = getDataConfigs().get(key);
                //Make sure this location is one of our valid spawners.
                if (!validateSpawner(block)) {
                    //Marks this location for removal.
                    toRemove.add(location);
                    continue;
                }
                CreatureSpawner creatureSpawner = (CreatureSpawner) block.getState();

                EntityType toUse = EntityType.valueOf(config.getString("type"));
                int size = config.getInt("size");

                //If the type of the spawner in the world differs from the type in the data
                // then switch to the world's entity type
                if (creatureSpawner.getSpawnedType() != EntityType.valueOf(config.getString("type"))) {
                    toUse = creatureSpawner.getSpawnedType();
                    size = 1;
                }

                //Creates the stacked spawner.
                StackedSpawner stackedSpawner = new StackedSpawner(toUse, size, location, block, getConfig().getInt("feature.max-stack-size"));
                //Puts the stacked spawner inside of the map.
                stackedMap.put(location, stackedSpawner);
            } catch (NullPointerException e) {
                toRemoveKey.add(key);
            }
        }

        toRemoveKey.forEach(this::removeDataConfig);
        //Removes all spawners marked for removal.
        toRemove.forEach(loc -> removeStackedSpawner(null, "FactionsKore Validator", loc));
    }

    //Saves data of a factions spawners
    private void saveData(StackedSpawner stackedSpawner) {
        AtomicBoolean removed = new AtomicBoolean(false);
        // saveData runs on the async save timer, so the block check is handed to the main thread,
        // where world access belongs.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (stackedSpawner.getLocation().getBlock().getType() != XMaterial.SPAWNER.parseMaterial()) {
                    removeStackedSpawner(stackedSpawner.getSpawnedType(), "FactionsKore Validator", stackedSpawner.getLocation());
                    removed.set(true);
                }
            }
        }.runTask(getPlugin());

        if (removed.get())
            return;

        //Get the filename to locate the file the spawner should be stored in.
        String fileName = LocationUtil.parseToFilename(stackedSpawner.getLocation());

        //Get the config.
        Config config = hasDataOn(fileName) ? getDataConfig(fileName) : createDataConfig(fileName);
        config.set("size", stackedSpawner.getStackSize());
        config.set("type", stackedSpawner.getSpawnedType().toString());
        config.saveConfig();
    }

    //Create a stacked spawner for a specific entity type
    private StackedSpawner createStackedSpawner(Block block, EntityType entityType, int stackSize) {
        //Get the block's location and create the stacked spawner.
        StackedSpawner stackedSpawner = new StackedSpawner(entityType, stackSize, block.getLocation(), block, getConfig().getInt("feature.max-stack-size"));

        //Create the data and register the spawner synchronously.
        new BukkitRunnable() {
            @Override
            public void run() {
                //Create the data config,
                Config config = createDataConfig(LocationUtil.parseToFilename(block.getLocation()));

                config.set("size", stackSize);
                config.set("type", entityType.toString());
                config.saveConfigAsync();

                stackedMap.put(block.getLocation(), stackedSpawner);
            }
        }.runTask(getPlugin());

        return stackedSpawner;
    }

    //Removes a stacked spawner
    private void removeStackedSpawner(EntityType type, String remover, Location location) {
        removeDataConfig(LocationUtil.parseToFilename(location));

        //Gets the spawner, so that we can close all open gui's.
        StackedSpawner stackedSpawner = stackedMap.get(location);
        // With a null type, as the loader passes, GUIs stay open and nothing is logged.
        if (stackedSpawner != null && type != null) {
            //Creates a copy of the viewers so that we can clear the viewers while we iterate over them.
            List<HumanEntity> viewers = new ArrayList<>(stackedSpawner.getInventory().getViewers());
            viewers.forEach(HumanEntity::closeInventory);

            //Only log the removal if the block is still a spawner.
            if (location.getBlock().getType().equals(XMaterial.SPAWNER.parseMaterial()))
                coreProtectAPI.logRemoval(remover + " removed (" + Math.max(1, stackedSpawner.getStackSize()) + ":" + CapitalUtil.capitalize(type.toString() + ")"), location, XMaterial.SPAWNER.parseMaterial(), (byte) 0);
        }

        //Removes the whole spawner from our data.
        stackedMap.remove(location);
        // Taking the spawner off the save queue keeps the async saver from writing its data file
        // back after it has just been deleted, since saveData creates a missing file.
        toSync.remove(stackedSpawner);
        // The block is only turned to air while it is still a spawner, so a block that already
        // became something else is left alone.
        if (location.getBlock().getType() == XMaterial.SPAWNER.parseMaterial())
            location.getBlock().setType(XMaterial.AIR.parseMaterial());
    }

    /**
     * Checks if its okay to place a spawner there
     *
     * @param location the location to check
     * @return true if the spawner can be placed there
     */
    public boolean isOkayToPlaceThere(Location location) {
        // With the shield-region rule off, spawners may go anywhere.
        if (!spawnersOnlyInShieldRegion)
            return true;

        // The grace bypass comes before any faction lookup.
        if (allowSpawnersAnywhereOnGrace) {
            GracePeriodFeature feature = FactionsKore.get().getFeature(GracePeriodFeature.class);
            if (feature.isGracePeriod())
                return true;
        }

        String factionAt = FactionsKore.getIntegration().getFactionsIdAt(location);

        ShieldFeature feature = FactionsKore.get().getFeature(ShieldFeature.class);

        //If KoreShields isn't enabled, attempt to use the base integration region.
        if (!feature.isOn()) {
            if (FactionsKore.getIntegration() instanceof ShieldIntegration) {
                if (factionAt == null)
                    return false;

                return ((ShieldIntegration) FactionsKore.getIntegration()).isShieldRegionAt(factionAt, location);
            } else {
                //If KoreShields isn't on and the shield integration isn't in effect, then place it, I guess.
                return true;
            }
        }

        // Outside any faction, placement is refused.
        if (factionAt == null)
            return false;

        // The key is chunk x and chunk z joined by a colon. Shifting by 4 divides block
        // coordinates by 16 and rounds down, so block x 37, z -5 gives "2:-1".
        return feature.isInShieldArea((location.getBlockX() >> 4) + ":" + (location.getBlockZ() >> 4), location.getWorld(), factionAt);
    }

    /**
     * Searches a cube of side 2 * radius + 1 around the location, skipping its centre; radius 2
     * checks 124 blocks. Matching spawners come back in x, then y, then z order, lowest first.
     */
    public List<CreatureSpawner> matchStack(Location location, int radius, EntityType toMatch) {
        List<CreatureSpawner> toReturn = new ArrayList<>();
        for (int x = location.getBlockX() - radius; x <= location.getBlockX() + radius; x++) {
            for (int y = location.getBlockY() - radius; y <= location.getBlockY() + radius; y++) {
                for (int z = location.getBlockZ() - radius; z <= location.getBlockZ() + radius; z++) {
                    if (x == location.getBlockX() && y == location.getBlockY() && z == location.getBlockZ())
                        continue;
                    Block block = location.getWorld().getBlockAt(x, y, z);
                    if (!validateSpawner(block))
                        continue;

                    CreatureSpawner creatureSpawner = (CreatureSpawner) block.getState();
                    if (creatureSpawner.getSpawnedType() != toMatch)
                        continue;
                    toReturn.add(creatureSpawner);
                }
            }
        }
        return toReturn;
    }

    //Handles the placement of spawners.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent e) {
        // Placing a spawner next to spawners of the same type within the search radius adds to a
        // stack instead of placing a block. Otherwise the placement starts a new stack. In both
        // cases the vanilla placement is cancelled and the hand is debited here.
        Player player = e.getPlayer();

        if (!validateSpawner(e.getBlockPlaced())) {
            return;
        }

        //Make sure the player can build there.
        if (!PlayerUtil.canPlayerBuildThere(player, e.getBlockPlaced().getLocation())) {
            return;
        }

        //The type the created spawner is going to be.
        EntityType created = getTypeFromStack(e.getItemInHand());

        if (FactionsKore.getIntegration().isLocked()) {
            msg(player, cantPlaceWhileLocked);
            e.setCancelled(true);
            return;
        }

        List<CreatureSpawner> stackList = matchStack(e.getBlockPlaced().getLocation(), getConfig().getInt("feature.search-in-radius"), created);
        CreatureSpawner stackInto = null;
        // A tracked spawner with room wins at once and ends the search. An untracked spawner is
        // only kept as a fallback while the search goes on, so if no tracked spawner has room the
        // last untracked one found is used. Tracked spawners that are full are skipped.
        for (CreatureSpawner next : stackList) {
            if (!isStackedSpawner(next)) {
                stackInto = next;
                continue;
            }

            if (getStackedSpawner(next).canAddToStack(1)) {
                stackInto = next;
                break;
            }
        }

        // The permission check comes after the search but before anything changes.
        if (!hasSpawnerPlacePermission(player, created)) {
            e.setCancelled(true);
            msg(player, noPermissionPlaceMessage, "SPAWNER_TYPE", StringUtil.capitalize(created.name()));
            return;
        }

        if (stackInto == null) {
            //Player is placing a spawner by themselves.

            if (!hasAdminPermission(e.getPlayer()) && !isOkayToPlaceThere(e.getBlockPlaced().getLocation())) {
                msg(e.getPlayer(), cantPlaceOutsideShieldRegionMessage);
                e.setCancelled(true);
                return;
            }

            int amountInHand = player.getItemInHand().getAmount();
            int maxStackSize = getConfig().getInt("feature.max-stack-size");

            // Crouched with place-all on, the whole hand goes into the new stack, capped at the
            // max stack size: 10 in hand with a max of 5 places 5.
            int willAdd = player.isSneaking() && placeAllCrouched ? Math.min(amountInHand, maxStackSize) : 1;

            //Create the stacked spawner event and run it.
            StackedSpawnerCreateEvent stackedSpawnerCreateEvent = new StackedSpawnerCreateEvent(e.getBlockPlaced(),
                    created, player,
                    willAdd,
                    e.getItemInHand());
            Bukkit.getPluginManager().callEvent(stackedSpawnerCreateEvent);

            //Players can't place cancelled spawners
            if (stackedSpawnerCreateEvent.isCancelled()) {
                e.setCancelled(true);
                return;
            }
            //Create a stacked spawner with the placed amount in it.
            StackedSpawner stackedSpawner = createStackedSpawner(e.getBlockPlaced(), created, willAdd);

            //Call the add event only if we've placed more than 2 spawners.
            if (willAdd > 2) {
                //Add the spawner for as many times as they placed it crouched.
                //We remove 1 because they place one spawner anyway.
                StackedSpawnerAddEvent stackedSpawnerAddEvent = new StackedSpawnerAddEvent(stackedSpawner, willAdd - 1, player, true, e.getItemInHand());
                Bukkit.getPluginManager().callEvent(stackedSpawnerAddEvent);
            }

            //Notify the player that we placed a spawner.
            msg(player, getConfig().getString("feature.create-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", willAdd, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

            //Notify the player they placed down their entire stack (if the require-sneak option is enabled.
            if (player.isSneaking() && placeAllCrouched)
                msg(player, getConfig().getString("feature.add-to-stack-message"), "AMOUNT", willAdd - 1, "TOTAL_AMOUNT", willAdd);

            if (player.getGameMode() != GameMode.CREATIVE) {
                ItemStack stack = e.getItemInHand();

                // The hand is set through the event's hand, so a placement from the off hand is
                // debited from the off hand.
                if (stack.getAmount() - willAdd <= 0) {
                    NMS.getTheNMS().getMagicItems().setItemInHand(e.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(e), null);
                } else {
                    stack.setAmount(stack.getAmount() - willAdd);
                    NMS.getTheNMS().getMagicItems().setItemInHand(e.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(e), stack);
                }
            }

            //Cancel the placement, and then place a new spawner at that location.
            e.setCancelled(true);
            //Revert the material back to spawner
            new BukkitRunnable() {
                @Override
                public void run() {
                    // One tick later the cancelled placement has been reverted, so the block is
                    // set back to a spawner here. It gets the stack's type and, when overriding is
                    // on, the initial delay. update(true) forces the state onto the block.
                    e.getBlockPlaced().setType(XMaterial.SPAWNER.parseMaterial());
                    CreatureSpawner update = (CreatureSpawner) e.getBlockPlaced().getState();
                    if (overrideSpawnDelay)
                        update.setDelay(spawnInitialDelay);
                    update.setSpawnedType(stackedSpawner.getSpawnedType());
                    update.update(true);
                    coreProtectAPI.logPlacement(player.getName() + " created (" + CapitalUtil.capitalize(created.toString()) + ") with " + willAdd + "x", stackedSpawner.getLocation(), XMaterial.SPAWNER.parseMaterial(), (byte) 0);
                }
            }.runTaskLater(getPlugin(), 1L);
            return;
        }

        // Stacking checks the shield region at the existing spawner, not at the placed block.
        if (!hasAdminPermission(e.getPlayer()) && !isOkayToPlaceThere(stackInto.getLocation())) {
            msg(e.getPlayer(), cantPlaceOutsideShieldRegionMessage);
            e.setCancelled(true);
            return;
        }

        //Use that stacked spawner.
        StackedSpawner stackedSpawner;

        // A spawner that is untracked, or tracked without a data file, first gets a new stack of 1
        // for the spawner already in the world. The placed spawner is then added to that.
        if (isStackedSpawner(stackInto) && hasDataOn(LocationUtil.parseToFilename(stackInto.getLocation()))) {
            //The spawner already exists in our map.
            stackedSpawner = stackedMap.get(stackInto.getLocation());
        } else {
            //The spawner doesn't already exist, so we need to create it.
            stackedSpawner = createStackedSpawner(stackInto.getLocation().getBlock(), created, 1);
        }
        int amountInHand = player.getItemInHand().getAmount();
        //If the player is crouching and the option to crouch to stack their entire hand is enabled, add the rest of their stack instead.
        if (placeAllCrouched && player.isSneaking()) {
            //Determine how many we can add to the stack.
            int canAdd = stackedSpawner.getMaxStackSize() - stackedSpawner.getStackSize();
            amountInHand = Math.min(amountInHand, canAdd);
            //Add the respective amount.
            if (stackedSpawner.addToStack(amountInHand)) {
                //Run the bukkit event for the spawner stack addition.
                StackedSpawnerAddEvent stackedSpawnerAddEvent = new StackedSpawnerAddEvent(stackedSpawner, amountInHand, player, false, e.getItemInHand());
                Bukkit.getPluginManager().callEvent(stackedSpawnerAddEvent);

                //If the event was cancelled, don't let the stack change.
                if (stackedSpawnerAddEvent.isCancelled()) {
                    stackedSpawner.removeFromStack(amountInHand);
                    e.setCancelled(true);
                    return;
                }

                //Log the placement of the spawners.
                coreProtectAPI.logPlacement(player.getName() + " added " + amountInHand + "x (" + stackedSpawner.getStackSize() + ":" + CapitalUtil.capitalize(created.toString()) + ")", stackedSpawner.getLocation(), XMaterial.SPAWNER.parseMaterial(), (byte) 0);

                //Let the player know the amount of spawners added to the stack.
                msg(player, getConfig().getString("feature.add-to-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", amountInHand, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

                //Debit from their hand. (If they're not in creative)
                if (player.getGameMode() != GameMode.CREATIVE) {
                    ItemStack stack = e.getItemInHand();

                    if (stack.getAmount() - amountInHand <= 0) {
                        NMS.getTheNMS().getMagicItems().setItemInHand(e.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(e), null);
                    } else {
                        stack.setAmount(stack.getAmount() - amountInHand);
                        NMS.getTheNMS().getMagicItems().setItemInHand(e.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(e), stack);
                    }
                }

                //Cancels the event.
                e.setCancelled(true);

                // The size change reaches disk with the next auto-save run or on disable.
                queueSave(stackedSpawner);
            } else {
                //Can't add the specified amount to the stacked spawner.
                msg(player, getConfig().getString("feature.cant-add-to-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", amountInHand, "TOTAL_AMOUNT", stackedSpawner.getStackSize());
            }
            return;
        }

        //Add a single spawner to the count.
        if (stackedSpawner.addToStack(1)) {
            //Run the bukkit event for the spawner stack addition.
            StackedSpawnerAddEvent stackedSpawnerAddEvent = new StackedSpawnerAddEvent(stackedSpawner, 1, player, false, e.getItemInHand());
            Bukkit.getPluginManager().callEvent(stackedSpawnerAddEvent);

            //If the event was cancelled, don't let the stack change.
            if (stackedSpawnerAddEvent.isCancelled()) {
                stackedSpawner.removeFromStack(1);
                e.setCancelled(true);
                return;
            }

            //Log the placement of the spawners.
            coreProtectAPI.logPlacement(player.getName() + " added 1x (" + stackedSpawner.getStackSize() + ":" + CapitalUtil.capitalize(created.toString()) + ")", stackedSpawner.getLocation(), XMaterial.SPAWNER.parseMaterial(), (byte) 0);

            //Let the player know the amount of spawners added to the stack.
            msg(player, getConfig().getString("feature.add-to-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", 1, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

            //Debit from their hand. (If they're not in creative)
            if (player.getGameMode() != GameMode.CREATIVE) {
                ItemStack stack = e.getItemInHand();

                if (stack.getAmount() - 1 <= 0) {
                    NMS.getTheNMS().getMagicItems().setItemInHand(e.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(e), null);
                } else {
                    stack.setAmount(stack.getAmount() - 1);
                    NMS.getTheNMS().getMagicItems().setItemInHand(e.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(e), stack);
                }
            }
            //Cancels the event or else it may result in the player placing another spawner (which would be rather bad)
            e.setCancelled(true);
            queueSave(stackedSpawner);
        } else {
            //Can't add the specified amount to the stacked spawner.
            msg(player, getConfig().getString("feature.cant-add-to-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", 1, "TOTAL_AMOUNT", stackedSpawner.getStackSize());
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onStackedSpawnerStatus(PlayerInteractEvent event) {
        if (!NMS.getTheNMS().getMagicEvents().verifyHandiness(event))
            return;

        Player player = event.getPlayer();

        //If they're not clicking on a spawner, then do nothing.
        if (event.getClickedBlock() == null || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock().getType() != XMaterial.SPAWNER.parseMaterial() || !validateSpawner(event.getClickedBlock()))
            return;

        //Gets the spawner which is at the specified location.
        CreatureSpawner creatureSpawner = (CreatureSpawner) event.getClickedBlock().getState();

        //If the player can't build there, then don't open the spawner stack status message.
        if (!PlayerUtil.canPlayerBuildThere(player, event.getClickedBlock().getLocation()) && !hasAdminPermission(event.getPlayer()))
            return;

        // A spawner that is not tracked reports a size of 1.
        int totalAmount = isStackedSpawner(creatureSpawner) ? getStackedSpawner(creatureSpawner).getStackSize() : 1;
        msg(player, spawnerStatusString, "TYPE", StringUtil.capitalize(creatureSpawner.getSpawnedType().name()), "AMOUNT", totalAmount);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onStackedSpawnerInteract(PlayerInteractEvent e) {
        if (!NMS.getTheNMS().getMagicEvents().verifyHandiness(e))
            return;

        //GUI not enabled, just return.
        if (!guiEnabled)
            return;

        Player player = e.getPlayer();
        //If we're not right clicking, or we're not sneaking.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        if (!player.isSneaking())
            return;
        // Sneaking with a spawner in hand is left to the place handler, which stacks it.
        if (player.getItemInHand() != null && player.getItemInHand().getType() == XMaterial.SPAWNER.parseMaterial()) {
            return;
        }
        //If the block they right clicked is not a spawner, which we recognize, then do nothing.
        if (!validateSpawner(e.getClickedBlock()))
            return;
        CreatureSpawner creatureSpawner = (CreatureSpawner) e.getClickedBlock().getState();
        //If the player can't build there, don't open the inventory
        if (!PlayerUtil.canPlayerBuildThere(player, e.getClickedBlock().getLocation()))
            return;

        //Non-admins in creative mode can't open the gui.
        if (!hasAdminPermission(player) && player.getGameMode().equals(GameMode.CREATIVE))
            return;

        // A spawner with no data file gets no GUI, and the click is cancelled so nothing else
        // handles it either.
        if (!hasDataOn(LocationUtil.parseToFilename(e.getClickedBlock().getLocation()))) {
            e.setCancelled(true);
            return;
        }

        //The spawner will always be recognized as a stacked spawner.
        StackedSpawner stackedSpawner;
        //If we haven't recognized this spawner, make a new stacked spawner for it.
        if (!isStackedSpawner(creatureSpawner))
            stackedSpawner = createStackedSpawner(e.getClickedBlock(), creatureSpawner.getSpawnedType(), 1);
        else
            stackedSpawner = getStackedSpawner(creatureSpawner);
        //Creates the gui of the stacked spawner.
        Inventory toOpen = Bukkit.createInventory(null, InventoryType.HOPPER,
                FactionsKore.c(guiName.replace("{TYPE}", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().toString().replace("_", ""))).replace("{SPAWNER_COUNT}", stackedSpawner.getStackSize() + "")));

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("SPAWNER_COUNT", stackedSpawner.getStackSize() + "");
        placeholders.put("TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().toString().replace("_", "")));

        // The five slot builders are shared fields, so the NBT button flags are set again on every
        // open. The click handler tells add and remove buttons apart by these flags alone. A
        // builder with neither custom key stays a plain display item.
        if (itemBuilder0.getCustomKey("is-add-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder0.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-add", true);
            itemBuilder0.setNBTItem(nbtItem);
        } else if (itemBuilder0.getCustomKey("is-remove-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder0.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-remove", true);
            itemBuilder0.setNBTItem(nbtItem);
        }

        if (itemBuilder1.getCustomKey("is-add-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder1.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-add", true);
            itemBuilder1.setNBTItem(nbtItem);
        } else if (itemBuilder1.getCustomKey("is-remove-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder1.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-remove", true);
            itemBuilder1.setNBTItem(nbtItem);
        }

        if (itemBuilder2.getCustomKey("is-add-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder2.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-add", true);
            itemBuilder2.setNBTItem(nbtItem);
        } else if (itemBuilder2.getCustomKey("is-remove-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder2.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-remove", true);
            itemBuilder2.setNBTItem(nbtItem);
        }

        if (itemBuilder3.getCustomKey("is-add-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder3.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-add", true);
            itemBuilder3.setNBTItem(nbtItem);
        } else if (itemBuilder3.getCustomKey("is-remove-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder3.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-remove", true);
            itemBuilder3.setNBTItem(nbtItem);
        }

        if (itemBuilder4.getCustomKey("is-add-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder4.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-add", true);
            itemBuilder4.setNBTItem(nbtItem);
        } else if (itemBuilder4.getCustomKey("is-remove-button") != null) {
            NBTItem nbtItem = new NBTItem(itemBuilder4.getStack());
            nbtItem.setBoolean("kore.spawner-stacking.is-remove", true);
            itemBuilder4.setNBTItem(nbtItem);
        }

        itemBuilder0.placeholderMap(placeholders);
        itemBuilder1.placeholderMap(placeholders);
        itemBuilder2.placeholderMap(placeholders);
        itemBuilder3.placeholderMap(placeholders);
        itemBuilder4.placeholderMap(placeholders);

        toOpen.setItem(0, itemBuilder0.getStack());
        toOpen.setItem(1, itemBuilder1.getStack());
        toOpen.setItem(2, itemBuilder2.getStack());
        toOpen.setItem(3, itemBuilder3.getStack());
        toOpen.setItem(4, itemBuilder4.getStack());

        // Opening this GUI closes any inventory the player has open, and that close event removes
        // the player from interactingWith. The player is therefore recorded only after the new GUI
        // is open.
        player.openInventory(toOpen);

        interactingWith.put(player, stackedSpawner);

        // Cancelling keeps the right click from also reaching the spawner block.
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onStackedSpawnerInteract(InventoryClickEvent e) {
        if (e.isCancelled())
            return;
        Player player = (Player) e.getWhoClicked();

        if (!interactingWith.containsKey(player))
            return;

        //Cancel event since this will mess with it
        e.setCancelled(true);

        // Only plain and shift left or right clicks act. Both right clicks mean as many as
        // possible, and both left clicks mean one.
        if (e.getClick() != ClickType.RIGHT && e.getClick() != ClickType.SHIFT_RIGHT && e.getClick() != ClickType.LEFT && e.getClick() != ClickType.SHIFT_LEFT)
            return;

        //Gets the spawner the player is interacting with.
        StackedSpawner stackedSpawner = interactingWith.get(player);

        if (e.getClickedInventory() == null)
            return;
        // Clicks in the player's own inventory were cancelled above but otherwise do nothing.
        if (e.getClickedInventory() == player.getInventory())
            return;
        if (e.getCurrentItem() == null)
            return;
        if (e.getCurrentItem().getItemMeta() == null)
            return;
        // If the spawner was removed while its GUI was open, the player is untracked and the GUI
        // closed. Closing waits a tick because an inventory should not be closed from inside its
        // own click event.
        if (!stackedMap.containsKey(stackedSpawner.getLocation())) {
            interactingWith.remove(player);
            // Run a synchronous task
            new BukkitRunnable() {
                @Override
                public void run() {
                    e.getWhoClicked().closeInventory();
                }
            }.runTask(getPlugin());
            return;
        }

        ItemStack itemStack = e.getCurrentItem();
        NBTItem nbtItem = new NBTItem(itemStack);

        if (nbtItem.getBoolean("kore.spawner-stacking.is-add")) {
            // Adding through the GUI follows the same rules as placing by hand: place permission,
            // unlocked placement and the shield region check.
            if (!hasSpawnerPlacePermission(player, stackedSpawner.getSpawnedType())) {
                msg(player, noPermissionPlaceMessage, "SPAWNER_TYPE", stackedSpawner.getSpawnedType().name());
                return;
            }

            if (FactionsKore.getIntegration().isLocked()) {
                msg(player, cantAddWhileLocked);
                return;
            }

            //Ensures that we can place spawners in this area
            if (!hasAdminPermission(e.getWhoClicked()) && !isOkayToPlaceThere(stackedSpawner.getLocation())) {
                msg(e.getWhoClicked(), cantPlaceOutsideShieldRegionMessage);
                e.setCancelled(true);
                return;
            }

            boolean takeAll = e.getClick().toString().contains("RIGHT");
            int maxStackSize = stackedSpawner.getMaxStackSize();
            int inInventory = InvUtil.getSpawners(player.getInventory(), stackedSpawner.getSpawnedType());
            // Example: with a max of 100, 90 in the stack and 30 spawner items in the inventory, a
            // right click tries to add 10; a left click always tries 1.
            int totalToGive = takeAll ? Math.min(maxStackSize - stackedSpawner.getStackSize(), inInventory) : 1;

            if (inInventory == 0) {
                msg(player, dontHaveSpawnersToAdd);
                return;
            }

            int added = 0;

            //Gets all the spawner slots of said type
            for (Integer slot : InvUtil.getSpawnerSlots(player.getInventory(), stackedSpawner.getSpawnedType())) {
                ItemStack item = player.getInventory().getItem(slot);
                //If this item is not close to the size we need, remove the item entirely and add to willAdd.
                if (item.getAmount() - totalToGive <= 0) {
                    totalToGive -= item.getAmount();
                    //Run the bukkit event for the spawner stack addition.
                    StackedSpawnerAddEvent stackedSpawnerAddEvent = new StackedSpawnerAddEvent(stackedSpawner, item.getAmount(), player, false, item);
                    Bukkit.getPluginManager().callEvent(stackedSpawnerAddEvent);

                    //If the event was cancelled, don't let the stack change.
                    if (stackedSpawnerAddEvent.isCancelled())
                        continue;

                    added += item.getAmount();

                    player.getInventory().setItem(slot, null);
                    continue;
                }

                StackedSpawnerAddEvent stackedSpawnerAddEvent = new StackedSpawnerAddEvent(stackedSpawner, totalToGive, player, false, item);
                Bukkit.getPluginManager().callEvent(stackedSpawnerAddEvent);

                //If the event was cancelled, don't let the stack change.
                if (!stackedSpawnerAddEvent.isCancelled()) {
                    added += totalToGive;
                    //This is just so we don't loop through the rest of the inventory
                    item.setAmount(item.getAmount() - totalToGive);
                    break;
                }
            }

            //Attempt to add that many spawners.
            if (stackedSpawner.addToStack(added)) {
                msg(player, getConfig().getString("feature.add-to-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", added, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

                //Prepare to save the spawner data
                queueSave(stackedSpawner);

                //Log the placement of the spawners.
                coreProtectAPI.logPlacement(player.getName() + " added " + added + "x (" + stackedSpawner.getStackSize() + ":" + stackedSpawner.getSpawnedType().toString() + ")", stackedSpawner.getLocation(), XMaterial.SPAWNER.parseMaterial(), (byte) 0);
            } else {
                msg(player, getConfig().getString("feature.cant-add-to-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", added, "TOTAL_AMOUNT", stackedSpawner.getStackSize());
                giveSpawnerItem(player, stackedSpawner.getSpawnedType(), added);
            }
            return;
        }

        if (nbtItem.getBoolean("kore.spawner-stacking.is-remove")) {
            if (!hasSpawnerBreakPermission(player, stackedSpawner.getSpawnedType())) {
                msg(player, noPermissionBreakMessage, "SPAWNER_TYPE", stackedSpawner.getSpawnedType().name());
                return;
            }

            if (FactionsKore.getIntegration().isLocked()) {
                msg(player, cantRemoveWhileLocked);
                return;
            }

            boolean takeAll = e.getClick().toString().contains("RIGHT");
            // A right click takes the whole stack.
            int totalToTake = takeAll ? stackedSpawner.getStackSize() : 1;

            if (totalToTake == 0)
                return;

            //Gets the amount of free spawner slots we have available.
            int freeSpots = InvUtil.getFreeSpawnerSlots(player.getInventory(), stackedSpawner.getSpawnedType());

            // Every spawner taken needs room in the inventory; when they don't all fit, nothing is
            // taken.
            if (freeSpots < totalToTake) {
                msg(player, inventoryCantHold);
                return;
            }

            coreProtectAPI.logRemoval(player.getName() + " removed " + totalToTake + "x (" + stackedSpawner.getStackSize() + ":" + stackedSpawner.getSpawnedType().toString() + ")", stackedSpawner.getLocation(), XMaterial.SPAWNER.parseMaterial(), (byte) 0);

            handleRemoval(stackedSpawner, player, totalToTake);

            //If they took all, close their inventory for them. That's just common sense.
            if (takeAll || stackedSpawner.getStackSize() - totalToTake < 0)
                player.closeInventory();
        }
    }

    //Stop tracking players who close the gui.
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Any inventory close untracks the player, including the close that happens when another
        // GUI replaces this one.
        interactingWith.remove(e.getPlayer());
    }

    //Handles the spawner breaking (If drop-spawner-on-mine is enabled).
    @EventHandler(priority = EventPriority.HIGH)
    public void onStackedSpawnerBreak(BlockBreakEvent e) {
        //If drop-spawner-on-mine is disabled in the config, then don't use this.
        if (!dropSpawnerOnMine)
            return;

        //If this event was cancelled, don't run it.
        if (e.isCancelled())
            return;

        Player player = e.getPlayer();

        if (!validateSpawner(e.getBlock()))
            return;

        CreatureSpawner creatureSpawner = (CreatureSpawner) e.getBlock().getState();
        //If the player can't build there, then do nothing.
        if (!PlayerUtil.canPlayerBuildThere(player, e.getBlock().getLocation()))
            return;

        ItemStack inHand = e.getPlayer().getItemInHand();

        // The break permission is checked before the silk touch rules, so a player without it is
        // stopped even when holding silk touch.
        if (!hasSpawnerBreakPermission(player, creatureSpawner.getSpawnedType())) {
            msg(player, noPermissionBreakMessage, "SPAWNER_TYPE", StringUtil.capitalize(creatureSpawner.getSpawnedType().name()));
            e.setCancelled(true);
            return;
        }

        //If either one of these is true and we're not in creative mode.
        if ((requireSilktouch || destroyIfNoSilk) && e.getPlayer().getGameMode() != GameMode.CREATIVE)
            if (inHand == null
                    || inHand.getType() == XMaterial.AIR.parseMaterial()
                    || !inHand.hasItemMeta()
                    || inHand.getItemMeta().getEnchantLevel(Enchantment.SILK_TOUCH) == 0) {

                //If requireSilktouch is true, then don't let them mine it.
                if (requireSilktouch) {
                    //Cancel the event and send them a message.
                    e.setCancelled(true);
                    msg(e.getPlayer(), silkRequiredMsg);
                    return;
                } else if (destroyIfNoSilk) { //If they don't have silk touch but we want them to still be able
                    //to break the spawner, then have the spawner stack decrement and cancel the event.

                    //Gets the factions spawner.
                    StackedSpawner stackedSpawner = isStackedSpawner(creatureSpawner) ? getStackedSpawner(creatureSpawner) : createStackedSpawner(creatureSpawner.getBlock(), creatureSpawner.getSpawnedType(), 1);
                    //Stack size is just the stack size minus 1.
                    if (stackedSpawner.removeFromStack(1)) {
                        removeStackedSpawner(stackedSpawner.getSpawnedType(), player.getName(), stackedSpawner.getLocation());
                    } else
                        queueSave(stackedSpawner);

                    //Send them a message when this happens.
                    msg(e.getPlayer(), silkDestroyedMsg);
                    //Cancel the event so they can't get the spawner.
                    e.setCancelled(true);
                    return;
                }
            }
        // The lock check comes after the silk touch rules, so destroying a spawner without silk
        // touch still goes ahead while placement is locked.
        if (FactionsKore.getIntegration().isLocked()) {
            msg(player, cantRemoveWhileLocked);
            e.setCancelled(true);
            return;
        }

        handleBreaking(creatureSpawner, player, e);
    }

    //Handles when a stacked spawner is exploded
    //by a block explosion.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStackedSpawnerExplode(BlockExplodeEvent e) {
        // The index-- after a removal keeps the loop on the element that moved into the freed
        // position, so no block in the list is skipped.
        for (int index = 0; index < e.blockList().size(); index++) {
            Block block = e.blockList().get(index);
            if (block.getType() != XMaterial.SPAWNER.parseMaterial())
                continue;

            // A spawner without a data file is turned to air and taken out of the block list, so
            // the explosion drops nothing for it.
            if (!hasDataOn(LocationUtil.parseToFilename(block.getLocation()))) {
                //Set the block to air and remove it from the block list.
                block.setType(XMaterial.AIR.parseMaterial());
                e.blockList().remove(index--);
            } else {
                CreatureSpawner creatureSpawner = (CreatureSpawner) block.getState();

                // Tracked spawners leave the block list too, so only handleBreakingExplode decides
                // what drops. The block turns to air only once the data file is gone, which means
                // a cancelled remove event leaves the spawner standing.
                handleBreakingExplode(creatureSpawner, "#Unknown");
                //Set the material to air if the spawner was removed, and then remove it from the block list
                if (!hasDataOn(LocationUtil.parseToFilename(block.getLocation())))
                    block.setType(XMaterial.AIR.parseMaterial());
                e.blockList().remove(index--);
            }
        }
    }

    //Handles when a stacked spawner is exploded
    //by an entity.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStackedSpawnerExplode(EntityExplodeEvent e) {
        for (int index = 0; index < e.blockList().size(); index++) {
            Block block = e.blockList().get(index);
            if (block.getType() != XMaterial.SPAWNER.parseMaterial())
                continue;

            if (!hasDataOn(LocationUtil.parseToFilename(block.getLocation()))) {
                //Set the block to air and remove it from the block list.
                block.setType(XMaterial.AIR.parseMaterial());
                e.blockList().remove(index--);
            } else {
                CreatureSpawner creatureSpawner = (CreatureSpawner) block.getState();

                // handleBreakingExplode lowercases the breaker, so a creeper is logged as
                // "#creeper".
                handleBreakingExplode(creatureSpawner, "#" + e.getEntityType().name());
                //Set the material to air if the spawner was removed, and then remove it from the block list
                if (!hasDataOn(LocationUtil.parseToFilename(block.getLocation())))
                    block.setType(XMaterial.AIR.parseMaterial());
                e.blockList().remove(index--);
            }
        }
    }

    //Prevent dropped spawner items from taking damage.
    @EventHandler
    public void onSpawnerBlowup(EntityDamageEvent e) {
        // Any damage to a dropped spawner item is cancelled, so spawners dropped by explosions or
        // mining are not destroyed by blasts or other damage.
        if (!(e.getEntity() instanceof Item))
            return;

        Item item = (Item) e.getEntity();

        //Ensure that the item that is being damaged is a spawner.
        if (!item.getItemStack().getType().equals(XMaterial.SPAWNER.parseMaterial()))
            return;

        e.setCancelled(true);
    }

    /**
     * Gives an itemstack representing the spawner type.
     *
     * @param player the player to give it to
     */
    public void giveSpawnerItem(Player player, CreatureSpawner creatureSpawner) {
        giveSpawnerItem(player, creatureSpawner, 1);
    }

    /**
     * Gives an itemstack representing the spawner type.
     *
     * @param player  the player to give it to
     * @param amount  the amount to give
     */
    public void giveSpawnerItem(Player player, CreatureSpawner creatureSpawner, int amount) {
        giveSpawnerItem(player, creatureSpawner.getSpawnedType(), amount);
    }

    /**
     * Gives an itemstack representing the spawner type.
     *
     * @param player     the player to give it to
     * @param entityType the entity type
     */
    public void giveSpawnerItem(Player player, EntityType entityType) {
        giveSpawnerItem(player, entityType, 1);
    }

    /**
     * Gives an itemstack representing the spawner type.
     *
     * @param player     the player to give it to
     * @param entityType the entity type
     * @param amount     the amount of items
     */
    public void giveSpawnerItem(Player player, EntityType entityType, int amount) {
        // Unstackable spawners are built one by one, so each item gets its own random tag.
        // Otherwise one built item is handed out in pieces of 64: 150 gives 64, 64 and 22.
        if (unstackableSpawners) {
            for (int i = 0; i < amount; i++) {
                ItemStack spawnerItem = buildSpawnerItem(entityType, 1);

                PlayerUtil.givePlayerItemSafe(player, spawnerItem);
            }
        } else {
            ItemStack spawnerItem = buildSpawnerItem(entityType, amount);
            for (int i = 0; i < amount; i += 64) {
                spawnerItem.setAmount(Math.min(64, amount - i));
                PlayerUtil.givePlayerItemSafe(player, spawnerItem);
            }
        }
    }

    /**
     * Builds a spawner item for a certain entity
     *
     * @param entityType the type
     * @param amount     the amount
     * @return the itemstack
     */
    public ItemStack buildSpawnerItem(EntityType entityType, int amount) {
        //Create the spawner item.
        ItemStack spawnerItem = spawnerItemFormat
                .placeholderMap("TYPE", StringUtil.capitalize(entityType.name()))
                .getStack();

        // The spawner type is set before the NBT tag is added. The generate event runs last, so
        // listeners see the finished item and may replace it.
        spawnerItem.setAmount(amount);
        spawnerItem = NMS.getTheNMS().getMagicItems().setSpawnerType(spawnerItem, entityType);
        NBTItem nbtItem = new NBTItem(spawnerItem);
        //Creates a unique identifier for it.
        nbtItem.setString("unstackable", UUID.randomUUID().toString());
        spawnerItem = nbtItem.getItem();

        SpawnerItemGenerateEvent itemGenerateEvent = new SpawnerItemGenerateEvent(spawnerItem);
        Bukkit.getPluginManager().callEvent(itemGenerateEvent);
        spawnerItem = itemGenerateEvent.getItemStack();

        return spawnerItem;
    }

    //Handles the removal of stacked spawners from explosions.
    private void handleBreakingExplode(CreatureSpawner creatureSpawner, String breaker) {
        //Gets the stacked spawner and creates a new one if it doesn't already exist.
        StackedSpawner stackedSpawner = isStackedSpawner(creatureSpawner) ? stackedMap.get(creatureSpawner.getLocation()) : createStackedSpawner(creatureSpawner.getBlock(), creatureSpawner.getSpawnedType(), 1);

        //Run the stacked spawner remove event.
        StackedSpawnerRemoveEvent stackedSpawnerRemoveEvent = new StackedSpawnerRemoveEvent(stackedSpawner, stackedSpawner.getStackSize(), null);
        // An explosion removes the whole stack, and the remove event carries no player. A
        // cancelled event leaves the stack and its block untouched.
        Bukkit.getPluginManager().callEvent(stackedSpawnerRemoveEvent);

        if (stackedSpawnerRemoveEvent.isCancelled())
            return;

        //Gets the amount of spawner items to drop.
        int amountInStack = stackedSpawner.getStackSize();
        //Removes the data for the stacked spawner.
        removeStackedSpawner(stackedSpawner.getSpawnedType(), breaker.toLowerCase(), stackedSpawner.getLocation());

        //Since this is an explosion, calculate how many spawners should be dropped
        // based on what's in the config.
        int amountToDrop = 0;
        Random random = new Random();
        // chance-to-drop-per is a percentage rolled once per spawner. random.nextInt(100) + 1
        // gives 1 to 100, so with 30 each spawner drops with probability 30/100, and 10 spawners
        // drop 3 on average. A value of 100 or more always drops and 0 or less never does.
        int chance = getConfig().getInt("feature.chance-to-drop-per");
        for (int i = 0; i < amountInStack; i++) {
            if (chance >= random.nextInt(100) + 1) {
                amountToDrop++;
            }
        }

        //Drop the spawners.
        ItemStack spawnerItem = buildSpawnerItem(stackedSpawner.getSpawnedType(), stackedSpawner.getStackSize());
        // Drops go out in piles of at most 64: 130 spawners give 64, 64 and 2.
        for (int i = 0; i < amountToDrop; i += 64) {
            spawnerItem.setAmount(Math.min(64, amountToDrop - i));

            stackedSpawner.getLocation().getWorld().dropItemNaturally(stackedSpawner.getLocation(), spawnerItem);
        }
    }

    //Handles a removal
    private void handleRemoval(StackedSpawner stackedSpawner, Player player, int totalRemoval) {
        //Run the stacked spawner remove event.

        StackedSpawnerRemoveEvent stackedSpawnerRemoveEvent = new StackedSpawnerRemoveEvent(stackedSpawner, totalRemoval, player);
        // Takes totalRemoval spawners off a stack from the GUI. The remove event runs first, then
        // any tax. On success the spawner items go into the player's inventory.
        Bukkit.getPluginManager().callEvent(stackedSpawnerRemoveEvent);

        if (stackedSpawnerRemoveEvent.isCancelled())
            return;


        //If the stacked spawner has a tax rate, then we want to tax our user.
        if (taxMap.containsKey(stackedSpawner.getSpawnedType()) && !hasAdminPermission(player)) {
            //If we're waiving taxes during kore grace, then get the statements and then skip the rest of the statement.
            if (getConfig().getBoolean("feature.spawner-taxes-disabled-if-kore-grace") && FactionsKore.get().<GracePeriodFeature>getFeature("grace").isGracePeriod()) {

                //Remove the amount from the spawner stack and then delete the spawner if the amount removed
                // is less than the specified amount.
                if (stackedSpawner.removeFromStack(totalRemoval)) {
                    //Removes the spawner data.
                    removeStackedSpawner(stackedSpawner.getSpawnedType(), player.getName(), stackedSpawner.getLocation());
                } else
                    queueSave(stackedSpawner);

                //Let them know that they successfully removed the spawner stack.
                msg(player, getConfig().getString("feature.remove-amount-spawner-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", totalRemoval, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

                //Give them the spawner items.
                giveSpawnerItem(player, stackedSpawner.getSpawnedType(), totalRemoval);

                return;
            }

            //The taxed price they must pay to remove the spawner.
            int amountTaxed = taxMap.get(stackedSpawner.getSpawnedType()) * totalRemoval;

            // Nothing is removed or given when the player can't pay.
            if (!FactionsKore.getEconomy().has(player, amountTaxed) && !hasAdminPermission(player)) {
                msg(player, cantAffordRemoval, "MONEY", StringUtil.parseCommas(amountTaxed));
                return;
            }

            //Withdraw money from the player's account.
            FactionsKore.getEconomy().withdrawPlayer(player, amountTaxed);

            //Remove the amount from the spawner stack and then delete the spawner if the amount removed
            // is less than the specified amount.
            if (stackedSpawner.removeFromStack(totalRemoval)) {
                //Removes the spawner data.
                removeStackedSpawner(stackedSpawner.getSpawnedType(), player.getName(), stackedSpawner.getLocation());
            } else
                queueSave(stackedSpawner);
            //Let them know that they successfully removed the spawner stack.
            msg(player, getConfig().getString("feature.taxed-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", totalRemoval, "TOTAL_AMOUNT", stackedSpawner.getStackSize(), "PRICE", amountTaxed);

            //Give them the spawner items.
            giveSpawnerItem(player, stackedSpawner.getSpawnedType(), totalRemoval);

            return;
        }

        //Remove the amount from the spawner stack and then delete the spawner if the amount removed
        // is less than the specified amount.
        if (stackedSpawner.removeFromStack(totalRemoval)) {
            //Removes the spawner data.
            removeStackedSpawner(stackedSpawner.getSpawnedType(), player.getName(), stackedSpawner.getLocation());
        } else
            queueSave(stackedSpawner);

        //Let them know that they successfully removed the spawner stack.
        msg(player, getConfig().getString("feature.remove-amount-spawner-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", totalRemoval, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

        //Give them the spawner items.
        giveSpawnerItem(player, stackedSpawner.getSpawnedType(), totalRemoval);
    }

    /**
     * Takes one spawner off a mined stack, or the whole stack when crouching with
     * drop-all-when-crouching on, after the remove event and any tax. The break itself is always
     * cancelled, and the block only goes once the stack is used up. Players in creative get no
     * spawner items.
     */
    private void handleBreaking(CreatureSpawner creatureSpawner, Player player, BlockBreakEvent event) {
        //Make sure to cancel the event so they don't get the spawner item and to prevent
        // the spawner from being recovered by the player.
        event.setCancelled(true);

        //Gets the stacked spawner and creates a new one if it doesn't already exist.
        StackedSpawner stackedSpawner = isStackedSpawner(creatureSpawner) ? stackedMap.get(creatureSpawner.getLocation()) : createStackedSpawner(creatureSpawner.getBlock(), creatureSpawner.getSpawnedType(), 1);
        //Determines the amount to subtract from the stack.
        int amount = player.isSneaking() && dropAllWhenCrouching ? stackedSpawner.getStackSize() : 1;

        //Runs the stacked spawner remove event.

        StackedSpawnerRemoveEvent stackedSpawnerRemoveEvent = new StackedSpawnerRemoveEvent(stackedSpawner, amount, player);
        Bukkit.getPluginManager().callEvent(stackedSpawnerRemoveEvent);

        //If this event was cancelled, then don't break the spawner item.
        if (stackedSpawnerRemoveEvent.isCancelled())
            return;

        //If the stacked spawner has a tax rate, then we want to tax our user.
        if (taxMap.containsKey(stackedSpawner.getSpawnedType()) && !hasAdminPermission(player)) {

            //If we're waiving taxes during kore grace, then get the statements and then skip the rest of the statement.
            if (getConfig().getBoolean("feature.spawner-taxes-disabled-if-kore-grace") && FactionsKore.get().<GracePeriodFeature>getFeature("grace").isGracePeriod()) {
                //Remove the amount from the spawner stack and then delete the spawner if the amount removed
                // is less than the specified amount.
                if (stackedSpawner.removeFromStack(amount)) {
                    //Let them know that they successfully removed the spawner stack.
                    msg(player, getConfig().getString("feature.remove-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", amount, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

                    //Removes the spawner data.
                    removeStackedSpawner(stackedSpawner.getSpawnedType(), player.getName(), creatureSpawner.getLocation());
                } else {
                    //Logs the removal of the spawner.
                    coreProtectAPI.logRemoval(player.getName() + " removed " + amount + "x (" + stackedSpawner.getStackSize() + ":" + CapitalUtil.capitalize(stackedSpawner.getSpawnedType().toString()) + ")", stackedSpawner.getLocation(), XMaterial.SPAWNER.parseMaterial(), (byte) 0);

                    //Let them know that they successfully removed the spawner stack.
                    msg(player, getConfig().getString("feature.remove-amount-spawner-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", amount, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

                    queueSave(stackedSpawner);
                }

                //If they're not in creative, be sure to give them the spawner item.
                if (!player.getGameMode().equals(GameMode.CREATIVE))
                    giveSpawnerItem(player, creatureSpawner, amount);
                return;
            }

            //The taxed price they must pay to remove the spawner.
            int amountTaxed = taxMap.get(stackedSpawner.getSpawnedType()) * amount;

            if (!FactionsKore.getEconomy().has(player, amountTaxed) && !hasAdminPermission(player)) {
                msg(player, cantAffordRemoval, "MONEY", StringUtil.parseCommas(amountTaxed));
                return;
            }

            //Withdraw money from the player's account.
            FactionsKore.getEconomy().withdrawPlayer(player, amountTaxed);

            //Remove the amount from the spawner stack and then delete the spawner if the amount removed
            // is less than the specified amount.
            if (stackedSpawner.removeFromStack(amount)) {
                //Removes the spawner data.
                removeStackedSpawner(stackedSpawner.getSpawnedType(), player.getName(), creatureSpawner.getLocation());
            } else {
                //Logs the removal of the spawner.
                coreProtectAPI.logRemoval(player.getName() + " removed " + amount + "x (" + stackedSpawner.getStackSize() + ":" + CapitalUtil.capitalize(stackedSpawner.getSpawnedType().toString()) + ")", stackedSpawner.getLocation(), XMaterial.SPAWNER.parseMaterial(), (byte) 0);

                queueSave(stackedSpawner);
            }

            //Let them know that they successfully removed the spawner stack.
            msg(player, getConfig().getString("feature.taxed-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", amount, "TOTAL_AMOUNT", stackedSpawner.getStackSize(), "PRICE", amountTaxed);

            //If they're not in creative, be sure to give them the spawner item.
            if (!player.getGameMode().equals(GameMode.CREATIVE))
                giveSpawnerItem(player, creatureSpawner, amount);
            return;
        }
        //Remove the amount from the spawner stack and then delete the spawner if the amount removed
        // is less than the specified amount.
        if (stackedSpawner.removeFromStack(amount)) {
            //Let them know that they successfully removed the spawner stack.
            msg(player, getConfig().getString("feature.remove-stack-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", amount, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

            //Removes the spawner data.
            removeStackedSpawner(stackedSpawner.getSpawnedType(), player.getName(), creatureSpawner.getLocation());
        } else {
            //Logs the removal of the spawner.
            coreProtectAPI.logRemoval(player.getName() + " removed " + amount + "x (" + stackedSpawner.getStackSize() + ":" + CapitalUtil.capitalize(stackedSpawner.getSpawnedType().toString()) + ")", stackedSpawner.getLocation(), XMaterial.SPAWNER.parseMaterial(), (byte) 0);

            //Let them know that they successfully removed the spawner stack.
            msg(player, getConfig().getString("feature.remove-amount-spawner-message"), "TYPE", CapitalUtil.capitalize(stackedSpawner.getSpawnedType().name()), "AMOUNT", amount, "TOTAL_AMOUNT", stackedSpawner.getStackSize());

            queueSave(stackedSpawner);
        }
        //If they're not in creative, be sure to give them the spawner item.
        if (!player.getGameMode().equals(GameMode.CREATIVE))
            giveSpawnerItem(player, creatureSpawner, amount);
    }

    //Queues the saving of the stacked spawner
    private void queueSave(StackedSpawner stackedSpawner) {
        // A spawner is queued only once. Later changes still reach disk because the saver reads
        // the live stack when it runs.
        if (toSync.contains(stackedSpawner))
            return;
        toSync.add(stackedSpawner);
    }

    //Runs the saving of the stacked spawners asynchronously.
    public void runSave() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // The saver works on a copy so the main thread can keep queueing while it runs.
                // Saved entries are removed from the queue afterwards, on the main thread.
                List<StackedSpawner> saved = new LinkedList<>(toSync);
                for (StackedSpawner stackedSpawner : saved) {
                    saveData(stackedSpawner);
                }
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        toSync.removeAll(saved);
                    }
                }.runTask(getPlugin());
            }
        };

        // Runs at once, then every auto-save-interval ticks (20 ticks to a second), off the main
        // thread.
        bukkitTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0L, getConfig().getInt("feature.auto-save-interval"));
    }

    public String getNotAValidEntityMsg() {
        return notAValidEntityMsg;
    }

    public String getGiveSpawnerMsg() {
        return giveSpawnerMsg;
    }

    public String getGaveSpawnerMsg() {
        return gaveSpawnerMsg;
    }

    public boolean isUnstackableSpawners() {
        return unstackableSpawners;
    }
}
