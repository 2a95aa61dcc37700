/*
 * Turns tagged blueprint items into placed schematic spawners that count down and paste a
 * schematic, and manages them through block events, a per-spawner control menu and a per-faction
 * management menu. onEnable loads blueprint types from the config section feature.blueprints,
 * restores spawners from per-location data configs and starts a timer that runs every tick. That
 * timer advances countdowns once every 20 ticks and draws outlines once every particleTickSpeed
 * ticks; onDisable writes each spawner back to its data config. Every handler uses placedSpawners,
 * keyed by block location, to tell whether a block is a spawner. Menu items carry NBT flags that
 * the click handlers read to tell which button or spawner was clicked.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.RaidingOutpostResetEvent;
import com.fenvalin.kore.event.blueprint.SchematicSpawnerBreakEvent;
import com.fenvalin.kore.event.blueprint.SchematicSpawnerPlaceEvent;
import com.fenvalin.kore.featureobjs.blueprint.Blueprint;
import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;
import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawnerManagementHolder;
import com.fenvalin.kore.integration.shield.ShieldIntegration;
import com.fenvalin.kore.object.GuiBuilderHolder;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.ProgressBar;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.nms.struct.Hand;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import lombok.Getter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a feature for loading schematics for spawning schematics into the world.
 */
public class BlueprintFeature extends Feature {
    /** The block locations -> schematic spawner mapping. */
    private @Getter Map<Location, SchematicSpawner> placedSpawners;
    /** The schematics that are currently loaded. */
    private Map<String, Blueprint> loadedBlueprints;

    //Configurable Fields

    /** Message sent when a player lacks permission to use a blueprint. */
    private @ConfigValue(name = "no-permission-message", isDefault = true)
    String noPermissionMessage = "&cYou don't have permission to use this.";
    /** Message sent when a placed blueprint item no longer refers to a loaded blueprint. */
    private @ConfigValue(name = "blueprint-was-removed-message", isDefault = true)
    String blueprintWasRemovedMessage = "&cThat blueprint is no longer usable!";
    /** Message sent when a blueprint is placed outside of a base region. */
    private @ConfigValue(name = "blueprint-cant-place-outside-base-region-message", isDefault = true)
    String blueprintCantPlaceOutsideBaseRegionMessage = "&cYou can't place that blueprint outside of a base region!";
    /** The item of a blueprint. */
    private @ConfigValue(name = "blueprint-item") ItemBuilder blueprintItemFormat;
    /** Message of that blueprint doesn't exist. */
    private @Getter @ConfigValue(name = "blueprint-doesnt-exist-message", isDefault = true)
    String blueprintDoesntExistMsg = "&cThat blueprint doesn't exist!";
    /** Message to send to admins on giving a blueprint */
    private @Getter @ConfigValue(name = "gave-blueprint-message", isDefault = true)
    String gaveBlueprintMessage = "&aGave &e{PLAYER} {AMOUNT} &aof the &e{SCHEMATIC} &ablueprint.";
    /** Message to send to players given a blueprint */
    private @Getter @ConfigValue(name = "given-blueprint-message", isDefault = true)
    String givenBlueprintMessage = "&aReceived &e{AMOUNT} &aof the &e{SCHEMATIC} &ablueprint.";
    /** Message when there are no blueprint types loaded. */
    private @Getter @ConfigValue(name = "list-blueprints-none-message", isDefault = true)
    String listBlueprintsNoneMessage = "&cThere are no loaded blueprints.";
    /** The format for a listed blueprint. */
    private @Getter @ConfigValue(name = "list-blueprints-format", isDefault = true)
    String listBlueprintsFormat = "&e- &a{SCHEMATIC_NAME} &7({SCHEMATIC_ID})";
    /** {@see #requireFaction} */
    private @ConfigValue(name = "faction-required-message", isDefault = true)
    String factionRequiredMessage = "&cYou must have a faction to place a blueprint.";
    /**
     * Message when the faction has reached the maximum placed blueprints of a single type.
     */
    private @ConfigValue(name = "max-simultaneous-specific-message", isDefault = true)
    String specificReachedMaxSimultaneousMessage = "&cYour faction cannot place any more blueprints of that type!";
    /**
     * Message when the faction has reached the maximum placed blueprints of all types.
     */
    private @ConfigValue(name = "max-simultaneous-global-message", isDefault = true)
    String globalReachedMaxSimultaneousMessage = "&cYour faction cannot place any more blueprints!";
    
    /** The hologram for when a blueprint is blocked. */
    @Getter private @ConfigValue(name = "blocked", path = "feature.blueprint-hologram") List<String> blockedBlueprintHologram;
    /** The hologram for when a blueprint is NOT blocked. */
    @Getter private @ConfigValue(name = "unblocked", path = "feature.blueprint-hologram") List<String> unblockedBlueprintHologram;
    /** Whether when a schematic is blocked, the timer is reset. */
    @Getter private @ConfigValue(name = "reset-timer-when-blocked") boolean resetTimerWhenBlocked;
    /** Range where a blueprint can be blocked by enemy players. */
    @Getter private @ConfigValue(name = "block-when-enemy-players-within-range") double blockWhenEnemyPlayersWithinRange;
    /** Range at which players may see a blueprint visualization. */
    @Getter private @ConfigValue(name = "outline-to-players-within-range") double outlineToPlayersWithinRange;
    /** The tick interval for visualizing placed blueprints. */
    private @ConfigValue(name = "particle-tick-speed") int particleTickSpeed;
    /** Whether to log blueprint pastes to CoreProtect. */
    @Getter private @ConfigValue(name = "log-pastes-to-coreprotect") boolean logPastesToCoreProtect;
    /** Whether a faction is required to place a blueprint. */
    @Getter private @ConfigValue(name = "require-faction") boolean requireFaction;
    /** The maximum amount of blueprints that can be placed from a faction. */
    @Getter private @ConfigValue(name = "max-faction-blueprints-placed") int maxFactionBlueprintPlaced;
    /** The format of an unpaused status. */
    @Getter private @ConfigValue(name = "status-unpaused", isDefault = true) String unpausedStatus = "&aUnpaused";
    /** The format of a paused status. */
    @Getter private @ConfigValue(name = "status-paused", isDefault = true) String pausedStatus = "&cPaused";
    /**
     * Message to send to a blueprint viewer when their blueprint is blocked. Placeholders are {SCHEMATIC}, {LOCATION},
     * and {BLOCKED_REASON}
     */
    private @Getter @ConfigValue(name = "blueprint-blocked-message", isDefault = true) String blueprintBlockedMessage = "&cYour {SCHEMATIC} &cnear &e{LOCATION} &cis blocked because of &e{BLOCKED_REASON}";
    /** Message to send to players when they attempt to open the blueprint menu with no faction. */
    @Getter private @ConfigValue(name = "management-menu-requires-faction-message", isDefault = true) String managementMenuRequiresFactionMsg = "&cYou must have a faction to use the management menu.";
    /** Message to send to players when they can't open the blueprint menu. */
    @Getter private @ConfigValue(name = "management-menu-requires-role-message", isDefault = true) String managementMenuRequiresRole = "&cYou must be at least a &e{ROLE} &cto use the management menu for your faction.";

    /** The item format of a spawner in the management menu. */
    private @ConfigValue(name = "item-format", path = "feature.blueprint-management-menu") ItemBuilder managementItemFormat;
    /** The minimum role for the management menu. */
    private @ConfigValue(name = "minimum-role", path = "feature.blueprint-management-menu") String managementMenuMinRoleName;
    /**
     * Derived in onEnable from managementMenuMinRoleName; a name that TranslatedRole.valueOf
     * rejects falls back to COLEADER, so this is set once onEnable has got past role parsing.
     */
    private @Getter TranslatedRole managementMenuMinRole;
    /** The name of the management menu. */
    private @ConfigValue(name = "name", path = "feature.blueprint-management-menu") String managementMenuTitle;

    /** The ticking task. */
    private BukkitTask blueprintTickTask;

    /**
     * Besides passing the descriptive strings to Feature, it calls setDataFolder; the data configs
     * read by getDataConfigs in onEnable and written by createDataConfig in onDisable belong to
     * this feature.
     */
    public BlueprintFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();
    }

    @Override
    public void onDisable() {
        // The tick task is cancelled before spawners are saved, so no countdown or paste runs
        // while they are being serialized.
        cancelTask(blueprintTickTask);

        // Each spawner is taken down with onRemove, then stored in a data config whose file name
        // is derived from its location. Two spawners therefore need distinct locations to keep
        // distinct files, which the location-keyed map already ensures.
        for (SchematicSpawner spawner : placedSpawners.values()) {
            spawner.onRemove();

            Config config = createDataConfig(LocationUtil.parseToFilename(spawner.getLocation()));
            spawner.serialize(config);
            config.saveConfig();
        }
    }

    @Override
    public void onEnable() {
        // Both maps are created before any early return below. Code that iterates them after a
        // failed enable therefore finds empty maps instead of null.
        placedSpawners = new HashMap<>();
        loadedBlueprints = new HashMap<>();

        try {
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // anything else, including different letter case.
            managementMenuMinRole = TranslatedRole.valueOf(managementMenuMinRoleName);
        } catch (IllegalArgumentException exc) {
            getLogger().warning("Unknown role name " + managementMenuMinRoleName + ". Defaulting to coleader.");
            managementMenuMinRole = TranslatedRole.COLEADER;
        }

        // Without the feature.blueprints section there are no blueprint types to load, so the
        // feature disables itself rather than run with nothing placeable.
        if (!getConfig().contains("feature.blueprints")) {
            this.disable();

            getLogger().warning("The blueprints feature has a malformed config. You may want to reset it!");
            return;
        }

        Path blueprintDirectory = getPlugin().getDataFolder().toPath().resolve("blueprint");
        // The bundled example schematic is copied only when the blueprint directory is first
        // created. Deleting the example later while keeping the directory does not bring it back.
        if (!Files.exists(blueprintDirectory)) {
            try {
                Files.createDirectories(blueprintDirectory);

                //Copy the bundled example schematic.
                File file = blueprintDirectory.resolve("255_quickprint.schematic").toFile();
                file.createNewFile();
                try (FileOutputStream fileWriter = new FileOutputStream(file);
                     InputStream inputStream = getClass().getResourceAsStream("/255_quickprint.schematic")) {
                    // Copies the classpath resource into the new file in chunks of up to 4096
                    // bytes; read returns -1 at end of stream, which ends the loop.
                    final byte[] buff = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buff)) != -1) {
                        fileWriter.write(buff, 0, bytesRead);
                    }
                }

            } catch (IOException exc) {
                getLogger().log(Level.SEVERE, "Failed to create blueprint directory", exc);
                disable();
                return;
            }
        }

        // Keys are read one level deep, and each key becomes both the map key and the id that
        // blueprint items store. One entry that throws disables the whole feature, though entries
        // loaded before it stay in loadedBlueprints.
        for (String key : getConfig().getConfigurationSection("feature.blueprints").getKeys(false)) {
            try {
                loadedBlueprints.put(key, Blueprint.fromConfig(getConfig().getConfigurationSection("feature.blueprints." + key)));
            } catch (RuntimeException exc) {
                getLogger().log(Level.SEVERE, "There was an error in the config.", exc);
                this.disable();
                return;
            }
        }

        for (Config config : getDataConfigs().values()) {
            // A data config that deserializes to null is skipped, so one unreadable spawner does
            // not stop the rest from loading.
            SchematicSpawner deserialized = SchematicSpawner.deserialize(this, config);
            if (deserialized == null) continue;

            // onPlace runs before the spawner is put in the map, the same order used when a player
            // places one, except that here it is not deferred a tick.
            deserialized.onPlace();

            placedSpawners.put(deserialized.getLocation(), deserialized);
        }
        // The data configs are removed once they have been read. Spawners are written to disk
        // again only by the next onDisable, so a stop that skips onDisable loses them.
        removeDataConfigs();

        blueprintTickTask = new BukkitRunnable() {
            private void tickCountdown() {
                // An explicit iterator is used because entries are removed during the walk;
                // removing through the map instead would fail the iteration.
                Iterator<Map.Entry<Location, SchematicSpawner>> iterator = placedSpawners.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Location, SchematicSpawner> entry = iterator.next();
                    // Handlers that call onRemove without touching the map, such as the
                    // control-menu remove button and the outpost reset, rely on this check to drop
                    // the entry on the next countdown tick.
                    if (entry.getValue().isRemoved()) {
                        iterator.remove();
                        continue;
                    }

                    // A paste is attempted only when tick() returns true. When tryPaste fails the
                    // spawner stays in the map and is tried again one countdown tick later.
                    if (!entry.getValue().tick()) continue;
                    if (!entry.getValue().tryPaste()) continue;

                    // A successful paste consumes the spawner: it is taken down and removed, and
                    // no blueprint item is returned.
                    entry.getValue().onRemoveAfterPaste();

                    iterator.remove();
                }
            }

            // Every spawner still in the map is drawn, including any already marked removed but
            // not yet dropped by tickCountdown.
            private void tickParticles() {
                for (SchematicSpawner spawner : placedSpawners.values()) {
                    spawner.visualize();
                }
            }

            // The timer fires every tick, and the server's tick counter picks which jobs run. For
            // example, with particleTickSpeed 10, tick 40 runs both jobs, tick 30 runs only
            // particles, and tick 25 runs neither.
            @Override
            public void run() {
                //Tick the countdown every 20 ticks.
                if (NMS.getTheNMS().getCurrentTick() % 20L == 0)
                    tickCountdown();
                if (NMS.getTheNMS().getCurrentTick() % particleTickSpeed == 0)
                    tickParticles();
            }
        }.runTaskTimer(getPlugin(), 0L, 1L);
    }

    /**
     * Runs at HIGHEST and skips already-cancelled placements, so other plugins' protections apply
     * first. Only items that carry the kore.blueprint.name NBT tag are handled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (ItemUtils.isAirOrNull(event.getItemInHand())) return;

        ReadableNBT nbt = NBT.readNbt(event.getItemInHand());
        if (!nbt.hasTag("kore.blueprint.name")) return;

        // The vanilla block placement is always cancelled, even on success, because the spawner
        // stands in for the block rather than the placed item.
        event.setCancelled(true);

        if (!hasPermission(event.getPlayer())) {
            msg(event.getPlayer(), noPermissionMessage);
            return;
        }

        String blueprintID = nbt.getString("kore.blueprint.name");
        // The item keeps a blueprint id after the config changes. An id no longer in
        // loadedBlueprints is refused, and the item is kept because nothing below has consumed it.
        if (!loadedBlueprints.containsKey(blueprintID)) {
            msg(event.getPlayer(), blueprintWasRemovedMessage);
            return;
        }

        if (requireFaction && !FactionsKore.getIntegration().hasFaction(event.getPlayer())) {
            msg(event.getPlayer(), factionRequiredMessage);
            return;
        }

        Blueprint blueprint = loadedBlueprints.get(blueprintID);

        // For base-only blueprints, placement fails in wilderness, or when the faction that owns
        // the claim has no base region covering the block.
        if (blueprint.isOnlyInBaseRegions() && (FactionsKore.getIntegration().isWildernessAt(event.getBlock().getLocation())
                || !ShieldIntegration.isInBaseRegion(FactionsKore.getIntegration().getFactionsIdAt(event.getBlock().getLocation()), event.getBlock().getLocation()))) {
            msg(event.getPlayer(), blueprintCantPlaceOutsideBaseRegionMessage);
            return;
        }

        int totalFaction;
        int specificFaction;
        // Limits count the player's faction when they have one and the player alone otherwise. The
        // player overload compares the player object by reference. A literal null as the first
        // argument would be ambiguous between the two overloads.
        if (FactionsKore.getIntegration().hasFaction(event.getPlayer())) {
            //If they have a faction, check that faction's total and specific placements.
            String factionId = FactionsKore.getIntegration().getPlayerFactionId(event.getPlayer());
            totalFaction = getPlacedBlueprints(factionId, null);
            specificFaction = getPlacedBlueprints(factionId, blueprint);
        } else {
            //Otherwise, just check the player's total and specific placements.
            totalFaction = getPlacedBlueprints(event.getPlayer(), null);
            specificFaction = getPlacedBlueprints(event.getPlayer(), blueprint);
        }

        // A limit of zero or below means unlimited. For example, with the limit at 3 and 3
        // spawners already placed, 3 >= 3 refuses the fourth.
        if (maxFactionBlueprintPlaced > 0 && totalFaction >= maxFactionBlueprintPlaced) {
            msg(event.getPlayer(), globalReachedMaxSimultaneousMessage);
            return;
        }

        // The same rule applies per type: getMaxSimultaneous() of zero or below disables the
        // check, and spawners of other types do not count toward it.
        if (blueprint.getMaxSimultaneous() > 0 && specificFaction >= blueprint.getMaxSimultaneous()) {
            msg(event.getPlayer(), specificReachedMaxSimultaneousMessage, "BLUEPRINT", blueprint.getDisplayName());
            return;
        }

        //Create spawner.
        SchematicSpawner spawner = new SchematicSpawner(this, blueprint, event.getPlayer(), event.getBlock().getLocation(), blueprint.getPlaceTime());

        // Listeners can veto the placement here. A cancelled event returns before the item is
        // consumed or the spawner is stored, so nothing is lost.
        SchematicSpawnerPlaceEvent placeEvent = new SchematicSpawnerPlaceEvent(event.getPlayer(), spawner);
        Bukkit.getPluginManager().callEvent(placeEvent);
        if (placeEvent.isCancelled()) return;

        //Remove blueprint
        if (event.getItemInHand().getAmount() > 1)
            event.getItemInHand().setAmount(event.getItemInHand().getAmount() - 1);
        else {
            //Needs to be used to work with off-hand.
            Hand hand = NMS.getTheNMS().getMagicEvents().getHand(event);
            // The hand is taken from the event rather than assumed to be the main hand, so an
            // off-hand placement clears the off-hand slot.
            NMS.getTheNMS().getMagicItems().setItemInHand(event.getPlayer(), hand, null);
        }

        placedSpawners.put(event.getBlock().getLocation(), spawner);
        // onPlace is deferred one tick, so it runs after the server has finished handling the
        // placement that was cancelled above.
        Bukkit.getScheduler().runTask(getPlugin(), spawner::onPlace);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Location blockLocation = event.getBlock().getLocation();
        // Plain blocks pass through untouched; only a block at a spawner's location is taken over.
        if (!placedSpawners.containsKey(blockLocation)) return;

        // The block break is cancelled even when the spawner goes away, because the spawner's own
        // teardown and item drop replace the vanilla drop.
        event.setCancelled(true);

        SchematicSpawner spawner = placedSpawners.get(blockLocation);
        SchematicSpawnerBreakEvent breakEvent = new SchematicSpawnerBreakEvent(event.getPlayer(), spawner);
        Bukkit.getPluginManager().callEvent(breakEvent);
        if (breakEvent.isCancelled()) return;

        // The map entry is removed at once so that other handlers stop treating the block as a
        // spawner; the teardown itself waits one tick.
        placedSpawners.remove(blockLocation);
        Bukkit.getScheduler().runTask(getPlugin(), () -> {
            spawner.onRemove();

            ItemStack toDrop = buildBlueprintItem(spawner.getBlueprint());
            // Location.add changes blockLocation itself and returns it, moving the drop to the
            // block's centre. The map entry keyed by that location was already removed.
            Location location = blockLocation.add(0.5, 0.5, 0.5);
            location.getWorld().dropItemNaturally(location, toDrop);
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        // Blocks holding a spawner cannot be set on fire.
        if (placedSpawners.containsKey(event.getBlock().getLocation()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onBurn(BlockBurnEvent event) {
        // Blocks holding a spawner cannot burn away.
        if (placedSpawners.containsKey(event.getBlock().getLocation()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onFace(BlockFadeEvent event) {
        // Blocks holding a spawner cannot fade, so the spawner's block is not lost to natural
        // decay.
        if (placedSpawners.containsKey(event.getBlock().getLocation()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled; air clicks and left-clicks return here.
        if (event.getClickedBlock() == null) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (!placedSpawners.containsKey(block.getLocation()))
            return;

        //Cancel the interaction and open the control menu instead.
        SchematicSpawner spawner = placedSpawners.get(block.getLocation());
        // Cancelling stops the block's own right-click behaviour so that only the control menu
        // opens. Anyone may open it here, while its buttons check build rights in
        // onSpawnerMenuClick.
        event.setCancelled(true);

        //Generate the GUI.
        GuiBuilder builder = generateGUIForSpawner(spawner, event.getPlayer());
        event.getPlayer().openInventory(builder.getBuiltInventory());
    }

    @EventHandler
    public void onSpawnerMenuClick(InventoryClickEvent event) {
        // A control menu is recognised by its GuiBuilderHolder together with the
        // kore.blueprint.spawner metadata that generateGUIForSpawner stores. Other GuiBuilder
        // menus fail the metadata check and are left alone.
        if (event.getWhoClicked().getOpenInventory() == null) return;
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        Inventory topInventory = event.getWhoClicked().getOpenInventory().getTopInventory();
        if (topInventory == null) return;
        if (!(topInventory.getHolder() instanceof GuiBuilderHolder)) return;

        if (ItemUtils.isAirOrNull(event.getCurrentItem())) return;

        GuiBuilder originalBuilder = ((GuiBuilderHolder) topInventory.getHolder()).getBuilder();
        if (originalBuilder == null) return;

        if (!originalBuilder.getMetadata().containsKey("kore.blueprint.spawner")) return;

        SchematicSpawner spawner = (SchematicSpawner) originalBuilder.getMetadata().get("kore.blueprint.spawner");
        // The spawner is re-checked on every click, because it may have been pasted or removed
        // while the menu stayed open. A stale menu is simply closed.
        if (!spawner.isValid()) {
            event.getWhoClicked().closeInventory();
            return;
        }

        // Build rights at the spawner's location are checked per click, so a viewer who lacks them
        // cannot change the spawner through the menu.
        if (!PlayerUtil.canPlayerBuildThere(player, spawner.getLocation())) {
            event.getWhoClicked().closeInventory();
            return;
        }


        // The button is identified by the boolean NBT flag that generateGUIForSpawner put on it;
        // at most one branch runs, and unflagged items return without refreshing.
        ReadableNBT nbt = NBT.readNbt(event.getCurrentItem());

        if (nbt.hasTag("kore.blueprint.pause")) {
            spawner.setPaused(!spawner.isPaused());
        } else if (nbt.hasTag("kore.blueprint.rotate")) {
            spawner.spinClockwise();
        } else if (nbt.hasTag("kore.blueprint.flip")) {
            spawner.flip(player);
        } else if (nbt.hasTag("kore.blueprint.remove")) {
            // The menu's remove button fires the same cancellable break event as breaking the
            // block. Here the blueprint item goes into the player's inventory instead of dropping,
            // and the map entry is left for tickCountdown to drop once isRemoved() is true.
            SchematicSpawnerBreakEvent breakEvent = new SchematicSpawnerBreakEvent(player, spawner);
            Bukkit.getPluginManager().callEvent(breakEvent);
            if (breakEvent.isCancelled()) return;

            spawner.onRemove();
            ItemStack toDrop = buildBlueprintItem(spawner.getBlueprint());
            PlayerUtil.givePlayerItemSafe(player, toDrop);
            Wait.until(0, event.getWhoClicked()::closeInventory);
        } else if (nbt.hasTag("kore.blueprint.reset")) {
            spawner.resetTransform();
        } else if (nbt.hasTag("kore.blueprint.paste")) {
            // The admin-only paste skips the countdown. The menu closes only when tryPaste
            // succeeds; after a failure it stays open and is refreshed.
            if (spawner.tryPaste()) {
                spawner.onRemoveAfterPaste();
                Wait.until(0, event.getWhoClicked()::closeInventory);
            }
        } else return;

        // Slow particle rates get an immediate outline so a rotate or flip shows at once. With a
        // speed of 5 ticks or less, the next scheduled outline is soon enough.
        if(particleTickSpeed > 5)
            spawner.visualize();

        // A fresh builder is generated and only its contents are copied into the open inventory.
        // The window stays open while its labels, such as pause status and rotation, are updated.
        GuiBuilder builder = generateGUIForSpawner(spawner, player);
        topInventory.setContents(builder.getBuiltInventory().getContents());
    }

    @EventHandler
    public void onManagementMenuClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        if (ItemUtils.isAirOrNull(event.getCurrentItem())) return;

        Inventory topInventory = player.getOpenInventory().getTopInventory();
        if (topInventory == null || !(topInventory.getHolder() instanceof SchematicSpawnerManagementHolder)) return;
        // Raw slots below the top inventory's size belong to the menu, so clicks in the player's
        // own inventory, or outside the window, which gives a negative raw slot, are ignored.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= topInventory.getSize()) return;

        ReadableNBT nbt = NBT.readNbt(event.getCurrentItem());
        if (!nbt.hasTag("kore.blueprint.id")) return;

        if (!FactionsKore.getIntegration().hasFaction(player)) return;
        String factionId = FactionsKore.getIntegration().getPlayerFactionId(player);

        // Items in this menu carry the spawner's UUID rather than a location. A spawner is found
        // only if it is also owned by the clicker's current faction.
        UUID blueprintId = UUID.fromString(nbt.getString("kore.blueprint.id"));
        Optional<SchematicSpawner> foundSpawner = placedSpawners.values().stream()
                .filter((spawner) -> spawner.getSpawnerUUID().equals(blueprintId) && spawner.getFactionOwner().equals(factionId))
                .findFirst();
        // A spawner that is gone or already removed triggers a redraw one tick later, so its item
        // disappears from the menu.
        if (!foundSpawner.isPresent() || foundSpawner.get().isRemoved()) {
            //Open the management menu again after at least one tick if the spawner isn't here.
            Wait.until(1, () -> openManagementMenu(player));
            return;
        }

        SchematicSpawner schematicSpawner = foundSpawner.get();
        if (event.getClick().isLeftClick()) {
            //Open control menu for the spawner
            player.openInventory(generateGUIForSpawner(schematicSpawner, player).getBuiltInventory());
            //Marks the player so the management menu reopens when the control menu closes.
            player.setMetadata("blueprint-reopen", new FixedMetadataValue(getPlugin(), true));
        } else if (event.getClick().isRightClick()) {
            // Right-click removes the spawner through the same cancellable break event. Unlike the
            // control-menu remove, it also deletes the map entry at once, so the redraw below no
            // longer lists it.
            SchematicSpawnerBreakEvent breakEvent = new SchematicSpawnerBreakEvent(player, schematicSpawner);
            Bukkit.getPluginManager().callEvent(breakEvent);
            if (breakEvent.isCancelled()) return;

            //Remove the spawner
            schematicSpawner.onRemove();
            placedSpawners.remove(schematicSpawner.getLocation());

            //Transform the blueprint back into its item counterpart.
            ItemStack toDrop = buildBlueprintItem(schematicSpawner.getBlueprint());
            PlayerUtil.givePlayerItemSafe(player, toDrop);
            openManagementMenu(player);
        }
    }

    @EventHandler
    public void onRpostReset(RaidingOutpostResetEvent event) {
        // Iterates a copy of the values and calls onRemove on every spawner in the reset world.
        // The map entries themselves are dropped later by tickCountdown through isRemoved().
        for (SchematicSpawner spawner : new ArrayList<>(placedSpawners.values())) {
            // Worlds are compared by reference, which Bukkit keeps stable for a loaded world.
            if (spawner.getLocation().getWorld() != event.getWorld()) continue;

            spawner.onRemove();
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!event.getPlayer().hasMetadata("blueprint-reopen")) return;

        // The flag is cleared before reopening so that closing the reopened management menu does
        // not loop back into itself. The one-tick wait lets the current close finish first.
        event.getPlayer().removeMetadata("blueprint-reopen", getPlugin());
        Wait.until(1, () -> openManagementMenu((Player) event.getPlayer()));
    }

    /**
     * Generate a GUI for a spawner.
     *
     * @param spawner the spawner.
     * @param viewer  the player that will view the menu, may be null.
     * @return the gui builder for the spawner.
     */
    public GuiBuilder generateGUIForSpawner(SchematicSpawner spawner, @Nullable Player viewer) {
        // Each call builds a new menu from the feature.control-menu config section. The spawner is
        // stored in the builder's metadata so a click can be traced back to it.
        GuiBuilder builder = new GuiBuilder("feature.control-menu", getConfig(), true);
        builder.getMetadata().put("kore.blueprint.spawner", spawner);

        builder.setName(builder.getName().replace("{SCHEMATIC_NAME}", spawner.getBlueprint().getDisplayName()));
        for (ItemBuilder itemBuilder : builder.getItemBuilders()) {
            // Buttons are recognised by custom keys in their config entries, and each one receives
            // the matching NBT flag that onSpawnerMenuClick tests. Items without any of these keys
            // are left as configured.
            if (itemBuilder.getCustomKey("is-pause-button") != null) {
                itemBuilder.placeholderMap("STATUS", spawner.isPaused() ? pausedStatus : unpausedStatus);
                ItemStack pauseButton = itemBuilder.getStack();
                NBT.modify(pauseButton, (nbt) -> {
                    nbt.setBoolean("kore.blueprint.pause", true);
                });
                itemBuilder.setItem(pauseButton);
            } else if (itemBuilder.getCustomKey("is-rotate-button") != null) {
                // Rotation is shown in degrees; for example, 3 quarter turns shows "270".
                itemBuilder.placeholderMap("ROTATION", String.valueOf(spawner.getRotations() * 90));
                ItemStack rotateButton = itemBuilder.getStack();
                NBT.modify(rotateButton, (nbt) -> {
                    nbt.setBoolean("kore.blueprint.rotate", true);
                });
                itemBuilder.setItem(rotateButton);
            } else if (itemBuilder.getCustomKey("is-remove-button") != null) {
                ItemStack removeButton = itemBuilder.getStack();
                NBT.modify(removeButton, (nbt) -> {
                    nbt.setBoolean("kore.blueprint.remove", true);
                });
                itemBuilder.setItem(removeButton);
            } else if (itemBuilder.getCustomKey("is-flip-button") != null) {
                ItemStack flipButton = itemBuilder.getStack();
                NBT.modify(flipButton, (nbt) -> {
                    nbt.setBoolean("kore.blueprint.flip", true);
                });
                itemBuilder.setItem(flipButton);
            } else if (itemBuilder.getCustomKey("is-reset-button") != null) {
                ItemStack resetButton = itemBuilder.getStack();
                NBT.modify(resetButton, (nbt) -> {
                    nbt.setBoolean("kore.blueprint.reset", true);
                });
                itemBuilder.setItem(resetButton);
            } else if (itemBuilder.getCustomKey("is-paste-button") != null) {
                // The paste button is removed for viewers without admin permission and when there
                // is no viewer, so the menu never offers a paste to ordinary players.
                if (viewer == null || !hasAdminPermission(viewer)) {
                    builder.removeBuilder(itemBuilder);
                    continue;
                }

                ItemStack pasteButton = itemBuilder.getStack();
                NBT.modify(pasteButton, (nbt) -> {
                    nbt.setBoolean("kore.blueprint.paste", true);
                });
                itemBuilder.setItem(pasteButton);
            }
        }

        // The built inventory is cleared and redrawn so that the changed item stacks and the
        // removed paste button replace what the builder first rendered.
        builder.getBuiltInventory().clear();
        builder.updateInventory();

        return builder;
    }

    /**
     * Gets the amount of blueprints placed for a faction of a blueprint type.
     *
     * @param factionId   the faction id.
     * @param blueprint the blueprint type. If null, will consider all types.
     * @return a count of all the blueprint types that are placed.
     */
    public int getPlacedBlueprints(@Nullable String factionId, @Nullable Blueprint blueprint) {
        // Null arguments widen the count: a null faction counts every owner, and a null blueprint
        // counts every type. Types are compared by reference to the loaded Blueprint objects.
        return (int) placedSpawners.values().stream()
                .filter((p) ->
                        (factionId == null || p.getFactionOwner().equals(factionId)) &&
                                (blueprint == null || p.getBlueprint() == blueprint))
                .count();
    }

    /**
     * Gets the amount of blueprints placed by a player of a blueprint type.
     *
     * @param player   the player
     * @param blueprint the blueprint type. If null, will consider all types.
     * @return a count of all the blueprint types that are placed.
     */
    public int getPlacedBlueprints(@Nullable Player player, @Nullable Blueprint blueprint) {
        // Same counting as the faction overload, but matching spawners whose recorded player is
        // this exact Player object.
        return (int) placedSpawners.values().stream()
                .filter((p) ->
                        (player == null || p.getPlayer() == player) &&
                                (blueprint == null || p.getBlueprint() == blueprint))
                .count();
    }

    /**
     * Gets the blueprint for an id.
     *
     * @param blueprintID the blueprint.
     * @return the blueprint for the given ID, or null.
     */
    public Blueprint getBlueprint(String blueprintID) {
        // Returns null for an id with no loaded blueprint, including one removed from the config
        // since the last enable.
        return loadedBlueprints.get(blueprintID);
    }

    /**
     * Gets all loaded blueprints.
     *
     * @return an immutable collection of all loaded blueprint types.
     */
    public Collection<Blueprint> getAllBlueprints() {
        // The view reflects loadedBlueprints as it is, so it changes when the feature is enabled
        // again; callers cannot modify it.
        return Collections.unmodifiableCollection(loadedBlueprints.values());
    }

    /**
     * Builds the blueprint item for a blueprint.
     *
     * @param blueprint the blueprint to build.
     * @return the built blueprint item.
     */
    public ItemStack buildBlueprintItem(Blueprint blueprint) {
        // One shared ItemBuilder is refilled with this blueprint's placeholders on every call. The
        // result depends only on the arguments of the current call.
        blueprintItemFormat.placeholderMap("SCHEMATIC_NAME", blueprint.getDisplayName(), "TIME",
                StringUtil.timeFormatted(blueprint.getPlaceTime(), true));
        blueprintItemFormat.placeholderMultiLine("SCHEMATIC_DESCRIPTION", blueprint.getBlueprintDescription(), true);
        ItemStack itemStack = blueprintItemFormat.getStack();

        // The stored id is what onPlace reads back from the item to find the blueprint again.
        return NBT.modify(itemStack, (nbt) -> {
            nbt.setString("kore.blueprint.name", blueprint.getId());
            return itemStack;
        });
    }

    /**
     * Opens the spawner management menu to the player.
     *
     * @param player the player.
     */
    public void openManagementMenu(Player player) {
        if (!FactionsKore.getIntegration().hasFaction(player)) return;

        //I want the items to be sorted by type, and the inventory rows changing with how many are placed.
        String factionId = FactionsKore.getIntegration().getPlayerFactionId(player);
        // Only live spawners owned by the player's faction are listed, sorted by blueprint so that
        // spawners of one type sit together.
        List<SchematicSpawner> factionSpawners = placedSpawners.values().stream()
                .filter(ss -> ss.getFactionOwner().equals(factionId) && !ss.isRemoved())
                .sorted(Comparator.comparing(SchematicSpawner::getBlueprint))
                .collect(Collectors.toList());

        // Rows grow with the count, one per 9 spawners, clamped to 1 through 6. For example, 0
        // spawners give 1 row, 10 give ceil(1.11) = 2 rows (18 slots), and 60 give 6 rows, of
        // which only the first 54 spawners fit.
        int inventoryRows = (int) Math.max(1, Math.min(6, Math.ceil(factionSpawners.size() / 9.0)));
        Inventory inventory = Bukkit.createInventory(new SchematicSpawnerManagementHolder(), inventoryRows * 9, MS.parseSingle(managementMenuTitle));

        for (int i = 0; i < Math.min(inventory.getSize(), factionSpawners.size()); i++) {
            SchematicSpawner schematicSpawner = factionSpawners.get(i);

            // The progress bar gets elapsed time over total. For example, max countdown 300 with
            // 120 left passes 180 of 300.
            managementItemFormat.placeholderMap("SCHEMATIC_NAME", schematicSpawner.getBlueprint().getDisplayName(),
                    "PLACED_LOCATION", LocationUtil.locationToFancyStringWithWorld(schematicSpawner.getLocation()),
                    "BLOCKED", schematicSpawner.getCurrentBlockedReason() == null ? "Not Blocked" : schematicSpawner.getCurrentBlockedReason().name(),
                    "TIME", StringUtil.timeFormatted(schematicSpawner.getCountdown(), true),
                    "PAUSED", schematicSpawner.isPaused() ? pausedStatus : unpausedStatus,
                    "PROGRESS_BAR", ProgressBar.getProgressBar(schematicSpawner.getMaxCountdown() - schematicSpawner.getCountdown(), schematicSpawner.getMaxCountdown(), '█', 10));
            ItemStack builtItem = managementItemFormat.getStack();

            // Tags each item with its spawner's UUID, which onManagementMenuClick uses to find the
            // spawner again.
            NBT.modify(builtItem, (nbt) -> {
                nbt.setString("kore.blueprint.id", schematicSpawner.getSpawnerUUID().toString());
            });

            inventory.setItem(i, builtItem);
        }

        // A new window opens only when the player has no management menu open or the open one is
        // smaller than needed. Otherwise the open window is reused so the menu refreshes in place
        // without reopening.
        if (player.getOpenInventory().getTopInventory() == null || !(player.getOpenInventory().getTopInventory().getHolder() instanceof SchematicSpawnerManagementHolder) ||
                player.getOpenInventory().getTopInventory().getSize() < inventory.getSize()) {
            player.openInventory(inventory);
            return;
        }

        // setContents fills the existing, possibly larger window from the new inventory, and
        // updateInventory pushes the change to the client.
        player.getOpenInventory().getTopInventory().setContents(inventory.getContents());
        player.updateInventory();
    }
}
