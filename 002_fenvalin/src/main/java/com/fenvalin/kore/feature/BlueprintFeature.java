/*
 * Turns blueprint items, marked by a `kore.blueprint.name` NBT tag, into schematic spawners
 * tracked by block location, and pastes their schematic when the countdown finishes. `onEnable`
 * loads blueprint definitions from config and restores saved spawners. It then starts a timer that
 * counts down every 20 server ticks and draws particles every `particleTickSpeed` ticks.
 * `onDisable` stops that timer and writes each spawner back to its own data config. The event
 * handlers check placement against permission, faction, base region and count limits, and they
 * shield spawner blocks from breaking, fire and fading. A right-click opens a control GUI whose
 * buttons act on the spawner stored in that GUI's metadata, and removing a spawner hands back the
 * item built by `buildBlueprintItem`.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.blueprint.SchematicSpawnerBreakEvent;
import com.fenvalin.kore.event.blueprint.SchematicSpawnerPlaceEvent;
import com.fenvalin.kore.featureobjs.blueprint.Blueprint;
import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;
import com.fenvalin.kore.integration.shield.ShieldIntegration;
import com.fenvalin.kore.object.GuiBuilderHolder;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.nms.struct.Hand;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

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
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Lets players place blueprint items as schematic spawners, which paste their
 * schematic once their countdown runs out.
 */
public class BlueprintFeature extends Feature {
    /**
     * Spawners keyed by their block's location; handlers look them up with
     * `getBlock().getLocation()`, so keys hold whole-number block coordinates. Both maps are
     * created in `onEnable`, so they are null before it runs.
     */
    private Map<Location, SchematicSpawner> placedSpawners;
    /**
     * Keyed by each child key of `feature.blueprints`, which is the same id stored under
     * `kore.blueprint.name` on items. Each key maps to one `Blueprint` object, which lets the
     * counting methods compare blueprints by reference.
     */
    private Map<String, Blueprint> loadedBlueprints;

    /**
     * Shared item template that `buildBlueprintItem` fills with a blueprint's placeholders on
     * every call.
     */
    @ConfigValue(name = "blueprint-item")
    private ItemBuilder blueprintItemFormat;

    @ConfigValue(name = "blocked", path = "feature.blueprint-hologram")
    private List<String> blockedBlueprintHologram;

    @ConfigValue(name = "unblocked", path = "feature.blueprint-hologram")
    private List<String> unblockedBlueprintHologram;

    @ConfigValue(name = "reset-timer-when-blocked")
    private boolean resetTimerWhenBlocked;

    @ConfigValue(name = "block-when-enemy-players-within-range")
    private double blockWhenEnemyPlayersWithinRange;

    @ConfigValue(name = "outline-to-players-within-range")
    private double outlineToPlayersWithinRange;

    /**
     * Used as a modulus of the current server tick in the timer, so it must be above zero.
     * `onClick` also redraws particles at once only when this is above 5.
     */
    @ConfigValue(name = "particle-tick-speed")
    private int particleTickSpeed;

    @ConfigValue(name = "log-pastes-to-coreprotect")
    private boolean logPastesToCoreProtect;

    @ConfigValue(name = "require-faction")
    private boolean requireFaction;

    /**
     * A value of zero or below turns the faction-wide cap off; see the check in `onPlace`.
     */
    @ConfigValue(name = "max-faction-blueprints-placed")
    private int maxFactionBlueprintPlaced;

    @ConfigValue(name = "no-permission-message", isDefault = true)
    private String noPermissionMessage = "&cYou don't have permission to use this.";

    @ConfigValue(name = "blueprint-was-removed-message", isDefault = true)
    private String blueprintWasRemovedMessage = "&cThat blueprint is no longer usable!";

    @ConfigValue(name = "blueprint-cant-place-outside-base-region-message", isDefault = true)
    private String blueprintCantPlaceOutsideBaseRegionMessage = "&cYou can't place that blueprint outside of a base region!";

    @ConfigValue(name = "blueprint-doesnt-exist-message", isDefault = true)
    private String blueprintDoesntExistMsg = "&cThat blueprint doesn't exist!";

    @ConfigValue(name = "gave-blueprint-message", isDefault = true)
    private String gaveBlueprintMessage = "&aGave &e{PLAYER} {AMOUNT} &aof the &e{SCHEMATIC} &ablueprint.";

    @ConfigValue(name = "given-blueprint-message", isDefault = true)
    private String givenBlueprintMessage = "&aReceived &e{AMOUNT} &aof the &e{SCHEMATIC} &ablueprint.";

    @ConfigValue(name = "list-blueprints-none-message", isDefault = true)
    private String listBlueprintsNoneMessage = "&cThere are no loaded blueprints.";

    @ConfigValue(name = "list-blueprints-format", isDefault = true)
    private String listBlueprintsFormat = "&e- &a{SCHEMATIC_NAME} &7({SCHEMATIC_ID})";

    @ConfigValue(name = "faction-required-message", isDefault = true)
    private String factionRequiredMessage = "&cYou must have a faction to place a blueprint.";

    @ConfigValue(name = "max-simultaneous-specific-message", isDefault = true)
    private String specificReachedMaxSimultaneousMessage = "&cYour faction cannot place any more blueprints of that type!";

    @ConfigValue(name = "max-simultaneous-global-message", isDefault = true)
    private String globalReachedMaxSimultaneousMessage = "&cYour faction cannot place any more blueprints!";

    @ConfigValue(name = "blueprint-blocked-message", isDefault = true)
    private String blueprintBlockedMessage = "&cYour {SCHEMATIC} &cnear &e{LOCATION} &cis blocked because of &e{BLOCKED_REASON}";

    @ConfigValue(name = "status-unpaused", isDefault = true)
    private String unpausedStatus = "&aUnpaused";

    @ConfigValue(name = "status-paused", isDefault = true)
    private String pausedStatus = "&cPaused";

    /**
     * Handle of the per-tick timer started in `onEnable`, kept so `onDisable` can cancel it.
     */
    private BukkitTask blueprintTickTask;

    public BlueprintFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();
    }

    @Override
    public void onDisable() {
        // The timer is stopped first so no spawner pastes or is pruned from the map while spawners
        // are being saved.
        cancelTask(blueprintTickTask);

        for (SchematicSpawner spawner : placedSpawners.values()) {
            spawner.onRemove();

            // Each spawner gets one data config named after its location; `onEnable` reads these
            // back and then deletes them.
            Config config = createDataConfig(LocationUtil.parseToFilename(spawner.getLocation()));
            spawner.serialize(config);
            config.saveConfig();
        }
    }

    @Override
    public void onEnable() {
        this.placedSpawners = new HashMap<>();
        this.loadedBlueprints = new HashMap<>();

        // Without a `feature.blueprints` section there is nothing to load, so the whole feature
        // turns itself off.
        if (!this.getConfig().contains("feature.blueprints")) {
            disable();
            Bukkit.getLogger().info("[FactionsKore] - The blueprints feature has a malformed config. You may want to reset it!");
            return;
        }

        // On first run the folder is created and the bundled schematic resource is copied into it
        // in 4 KiB chunks. If the folder already exists nothing is copied, even if that file is
        // gone.
        Path blueprintDirectory = getPlugin().getDataFolder().toPath().resolve("blueprint");
        if (!Files.exists(blueprintDirectory)) {
            try {
                Files.createDirectories(blueprintDirectory);
                File file = blueprintDirectory.resolve("255_quickprint.schematic").toFile();
                file.createNewFile();

                try (FileOutputStream fileWriter = new FileOutputStream(file);
                     InputStream inputStream = getClass().getResourceAsStream("/255_quickprint.schematic")) {
                    byte[] buff = new byte[1024 * 4];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buff)) != -1){
                        fileWriter.write(buff, 0, bytesRead);
                    }
                }
            } catch (IOException exc) {
                Bukkit.getLogger().log(Level.SEVERE, "Failed to create blueprint directory", exc);
                // Any I/O failure while creating the folder or copying leaves the feature
                // disabled.
                disable();
                return;
            }
        }

        // `getKeys(false)` returns only the direct children, so each child becomes one blueprint
        // id. One bad entry disables the feature, and blueprints loaded before it stay in the map.
        for (String blueprintKey : getConfig().getConfigurationSection("feature.blueprints").getKeys(false)) {
            try {
                this.loadedBlueprints.put(blueprintKey, Blueprint.fromConfig(getConfig().getConfigurationSection("feature.blueprints." + blueprintKey)));
            } catch (RuntimeException exc) {
                disable();
                Bukkit.getLogger().log(Level.SEVERE, "[FactionsKore] - There was an error in the config.", exc);
                return;
            }
        }

        for (Config config : getDataConfigs().values()) {
            // Saved configs that fail to deserialize to a spawner are skipped.
            SchematicSpawner deserialized = SchematicSpawner.deserialize(this, config);
            if (deserialized == null)
                continue;

            // Each restored spawner gets `onPlace` before it is registered under its location.
            deserialized.onPlace();
            this.placedSpawners.put(deserialized.getLocation(), deserialized);
        }
        // After loading, the saved files are removed, so spawners live only in memory until
        // `onDisable` writes them again.
        removeDataConfigs();

        // Runs every tick starting from tick 0; `run` decides from the server's tick count which
        // work to do.
        blueprintTickTask = new BukkitRunnable() {
            private void tickCountdown() {
                // An explicit iterator is used so entries can be removed during the loop without a
                // `ConcurrentModificationException`.
                Iterator<Map.Entry<Location, SchematicSpawner>> iterator = placedSpawners.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Location, SchematicSpawner> entry = iterator.next();

                    // The GUI remove and paste buttons leave the map untouched, so entries that
                    // report themselves removed are pruned here.
                    if (entry.getValue().isRemoved()) {
                        iterator.remove();
                    } else if (entry.getValue().tick()) {
                        if (entry.getValue().tryPaste()) {
                            entry.getValue().onRemoveAfterPaste();
                            iterator.remove();
                        }
                    }
                }
            }

            private void tickParticles() {
                for (SchematicSpawner spawner : placedSpawners.values())
                    spawner.visualize();
            }

            @Override
            public void run() {
                // Example: with `particleTickSpeed` set to 10, particles are drawn on ticks 0, 10,
                // 20 and so on, and ticks 0, 20 and 40 also count down. The countdown runs once
                // per 20 server ticks, however often particles are drawn.
                if (NMS.getTheNMS().getCurrentTick() % 20 == 0) tickCountdown();
                if (NMS.getTheNMS().getCurrentTick() % particleTickSpeed == 0) tickParticles();
            }
        }.runTaskTimer(getPlugin(), 0L, 1L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Items without meta are passed over before any NBT wrapper is built.
        if (event.getItemInHand() == null || !event.getItemInHand().hasItemMeta())
            return;

        NBTItem nbtItem = new NBTItem(event.getItemInHand());
        if (!nbtItem.hasTag("kore.blueprint.name"))
            return;

        // The event is cancelled as soon as the item is known to be a blueprint, so a blueprint
        // item never leaves its own block, whether or not a spawner results.
        event.setCancelled(true);

        if (!hasPermission(event.getPlayer())) {
            msg(event.getPlayer(), noPermissionMessage);
            return;
        }

        String blueprintID = nbtItem.getString("kore.blueprint.name");
        // The item carries an id that is no longer among the blueprints loaded from config.
        if (!loadedBlueprints.containsKey(blueprintID)) {
            msg(event.getPlayer(), blueprintWasRemovedMessage);
            return;
        }

        if (requireFaction && !FactionsKore.getIntegration().hasFaction(event.getPlayer())) {
            msg(event.getPlayer(), factionRequiredMessage);
            return;
        }

        Blueprint blueprint = loadedBlueprints.get(blueprintID);
        // A base-region-only blueprint is refused on wilderness land, and also on land that is not
        // a base region of the faction that owns it.
        if (blueprint.isOnlyInBaseRegions() &&
                (FactionsKore.getIntegration().isWildernessAt(event.getBlock().getLocation()) ||
                !ShieldIntegration.isInBaseRegion(
                        FactionsKore.getIntegration().getFactionsIdAt(event.getBlock().getLocation()),
                        event.getBlock().getLocation()))) {
            msg(event.getPlayer(), blueprintCantPlaceOutsideBaseRegionMessage);
            return;
        }

        // Counts are taken by faction id when the player has a faction, and otherwise by the
        // `Player` object itself. Example: with a cap of 3 and 3 spawners already placed, the
        // check below refuses the placement.
        int totalFaction, specificFaction;
        if (FactionsKore.getIntegration().hasFaction(event.getPlayer())) {
            String factionId = FactionsKore.getIntegration().getPlayerFactionId(event.getPlayer());
            totalFaction = getPlacedBlueprints(factionId, null);
            specificFaction = getPlacedBlueprints(factionId, blueprint);
        } else {
            totalFaction = getPlacedBlueprints(event.getPlayer(), null);
            specificFaction = getPlacedBlueprints(event.getPlayer(), blueprint);
        }

        // The `>=` comparison means a cap of 3 allows the third spawner but refuses the fourth.
        if (maxFactionBlueprintPlaced > 0 && totalFaction >= maxFactionBlueprintPlaced) {
            msg(event.getPlayer(), globalReachedMaxSimultaneousMessage);
            return;
        }

        // Same rule as the global cap, but it counts only spawners of this blueprint against that
        // blueprint's own limit.
        if (blueprint.getMaxSimultaneous() > 0 && specificFaction >= blueprint.getMaxSimultaneous()) {
            msg(event.getPlayer(), specificReachedMaxSimultaneousMessage, "BLUEPRINT", blueprint.getDisplayName());
            return;
        }

        SchematicSpawner spawner = new SchematicSpawner(this, blueprint, event.getPlayer(),
                event.getBlock().getLocation(), blueprint.getPlaceTime());

        // Other plugins can veto the placement after every check has passed; in that case the item
        // is not used up.
        SchematicSpawnerPlaceEvent placeEvent = new SchematicSpawnerPlaceEvent(event.getPlayer(), spawner);
        Bukkit.getPluginManager().callEvent(placeEvent);
        if (placeEvent.isCancelled())
            return;

        // Take one item from the hand, clearing the hand if it was the last one.
        if (event.getItemInHand().getAmount() > 1)
            event.getItemInHand().setAmount(event.getItemInHand().getAmount() - 1);
        else {
            // The hand is taken from the event, so a blueprint placed from the off hand clears
            // that hand.
            Hand hand = NMS.getTheNMS().getMagicEvents().getHand(event);
            NMS.getTheNMS().getMagicItems().setItemInHand(event.getPlayer(), hand, null);
        }

        // The spawner is registered at once so counts and lookups see it. Its `onPlace` runs on
        // the next tick, after the server has handled the cancelled placement.
        placedSpawners.put(event.getBlock().getLocation(), spawner);
        Bukkit.getScheduler().runTask(getPlugin(), spawner::onPlace);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Location blockLocation = event.getBlock().getLocation();
        if (!this.placedSpawners.containsKey(blockLocation))
            return;

        // Breaking a spawner block is always cancelled, so the block stays. Only the spawner is
        // removed, and only if the custom break event goes through.
        event.setCancelled(true);

        SchematicSpawner spawner = this.placedSpawners.get(blockLocation);

        SchematicSpawnerBreakEvent breakEvent = new SchematicSpawnerBreakEvent(event.getPlayer(), spawner);
        Bukkit.getPluginManager().callEvent(breakEvent);
        if (breakEvent.isCancelled())
            return;

        // The entry leaves the map right away. `onRemove` and the item drop run on the next tick.
        this.placedSpawners.remove(blockLocation);
        Bukkit.getScheduler().runTask(getPlugin(), () -> {
            spawner.onRemove();

            ItemStack toDrop = buildBlueprintItem(spawner.getBlueprint());
            // `add` changes `blockLocation` itself, which is fine here because it was already
            // removed as a map key; the half-block offset centres the drop.
            Location location = blockLocation.add(0.5, 0.5, 0.5);

            location.getWorld().dropItemNaturally(location, toDrop);
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    // Keep placed spawner blocks from being set alight.
    public void onIgnite(BlockIgniteEvent event) {
        if (placedSpawners.containsKey(event.getBlock().getLocation()))
            event.setCancelled(true);
    }

    /**
     * Burning gets the same protection at default priority, and this handler also runs for events
     * that are already cancelled.
     */
    @EventHandler
    public void onBurn(BlockBurnEvent event) {
        if (placedSpawners.containsKey(event.getBlock().getLocation()))
            event.setCancelled(true);
    }

    /**
     * Fading of a spawner block is cancelled the same way.
     */
    @EventHandler
    public void onFace(BlockFadeEvent event) {
        if (placedSpawners.containsKey(event.getBlock().getLocation()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block open the control menu.
        if (event.getClickedBlock() == null || event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        
        Block block = event.getClickedBlock();
        if (!placedSpawners.containsKey(block.getLocation()))
            return;
        
        SchematicSpawner spawner = placedSpawners.get(block.getLocation());

        // Cancelling stops the normal block interaction. The GUI is built for this viewer, so the
        // paste button depends on their admin permission.
        event.setCancelled(true);
        GuiBuilder builder = generateGUIForSpawner(spawner, event.getPlayer());
        event.getPlayer().openInventory(builder.getBuiltInventory());
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getWhoClicked().getOpenInventory() == null || !(event.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) event.getWhoClicked();
        final Inventory topInventory = event.getWhoClicked().getOpenInventory().getTopInventory();
        // Only inventories held by a `GuiBuilderHolder` are handled; the metadata check below
        // narrows this to spawner menus.
        if (topInventory == null || !(topInventory.getHolder() instanceof GuiBuilderHolder))
            return;

        // Clicks on empty slots or on items without meta are ignored.
        if (event.getCurrentItem() == null || !event.getCurrentItem().hasItemMeta())
            return;

        GuiBuilder originalBuilder = ((GuiBuilderHolder) topInventory.getHolder()).getBuilder();
        if (originalBuilder == null)
            return;

        if (!originalBuilder.getMetadata().containsKey("kore.blueprint.spawner"))
            return;

        // The spawner was put in the metadata by `generateGUIForSpawner`, so the cast matches what
        // was stored.
        SchematicSpawner spawner = (SchematicSpawner)originalBuilder.getMetadata().get("kore.blueprint.spawner");
        // A menu left open for a spawner that is no longer valid is closed instead of acted on.
        if (!spawner.isValid()) {
            event.getWhoClicked().closeInventory();
            return;
        }

        // Every button requires build rights at the spawner's location, so a viewer who cannot
        // build there gets the menu closed on any click.
        if (!PlayerUtil.canPlayerBuildThere(player, spawner.getLocation())) {
            event.getWhoClicked().closeInventory();
            return;
        }

        // Buttons are recognised by the boolean NBT tags that `generateGUIForSpawner` set on them,
        // checked in this order.
        NBTItem nbtItem = new NBTItem(event.getCurrentItem());
        if (nbtItem.hasTag("kore.blueprint.pause")) {
            spawner.setPaused(!spawner.isPaused());
        } else if (nbtItem.hasTag("kore.blueprint.rotate")) {
            spawner.spinClockwise();
        } else if (nbtItem.hasTag("kore.blueprint.flip")) {
            spawner.flip(player);
        } else if (nbtItem.hasTag("kore.blueprint.remove")) {
            // Removal can be vetoed by listeners just like a block break. If it goes through, the
            // item goes straight into the player's inventory rather than being dropped, and the
            // map entry is left for the countdown pass to prune.
            SchematicSpawnerBreakEvent breakEvent = new SchematicSpawnerBreakEvent(player, spawner);
            Bukkit.getPluginManager().callEvent(breakEvent);
            if (breakEvent.isCancelled())
                return;

            spawner.onRemove();

            ItemStack toDrop = buildBlueprintItem(spawner.getBlueprint());
            PlayerUtil.givePlayerItemSafe(player, toDrop);

            player.closeInventory();
        } else if (nbtItem.hasTag("kore.blueprint.reset")) {
            spawner.resetTransform();
        } else if (nbtItem.hasTag("kore.blueprint.paste")) {
            // Require the blueprint to be ready for paste.
            if (spawner.tryPaste()) {
                spawner.onRemoveAfterPaste();
                player.closeInventory();
            }
        } else {
            // Items without a button tag end the handler with no redraw.
            return;
        }

        // Re-visualize the spawner.
        if (particleTickSpeed > 5)
            spawner.visualize();
        
        // A fresh GUI is built and only its contents are copied into the open window. The holder
        // keeps the original builder, which still refers to the same spawner, so later clicks keep
        // working.
        GuiBuilder builder = generateGUIForSpawner(spawner, player);
        
        // Update the contents of the top inventory.
        topInventory.setContents(builder.getBuiltInventory().getContents());
    }

    /**
     * Builds the control menu from the `feature.control-menu` config section. It stores the
     * spawner in the metadata for `onClick` and tags each button whose custom key marks its role.
     */
    public GuiBuilder generateGUIForSpawner(SchematicSpawner spawner, @Nullable Player viewer) {
        GuiBuilder builder = new GuiBuilder("feature.control-menu", getConfig(), true);
        builder.getMetadata().put("kore.blueprint.spawner", spawner);
        builder.setName(builder.getName().replace("{SCHEMATIC_NAME}", spawner.getBlueprint().getDisplayName()));

        for (ItemBuilder itemBuilder : builder.getItemBuilders()) {
            if (itemBuilder.getCustomKey("is-pause-button") != null) {
                itemBuilder.placeholderMap("STATUS", spawner.isPaused() ? pausedStatus : unpausedStatus);

                NBTItem nbtItem = new NBTItem(itemBuilder.getStack());
                nbtItem.setBoolean("kore.blueprint.pause", true);
                itemBuilder.setNBTItem(nbtItem);
            } else if (itemBuilder.getCustomKey("is-rotate-button") != null) {
                // Shows the rotation in degrees; for example, 3 clockwise turns give 3 * 90, shown
                // as "270".
                itemBuilder.placeholderMap("ROTATION", String.valueOf(spawner.getRotations() * 90));

                NBTItem nbtItem = new NBTItem(itemBuilder.getStack());
                nbtItem.setBoolean("kore.blueprint.rotate", true);
                itemBuilder.setNBTItem(nbtItem);
            } else if (itemBuilder.getCustomKey("is-remove-button") != null) {
                NBTItem nbtItem = new NBTItem(itemBuilder.getStack());
                nbtItem.setBoolean("kore.blueprint.remove", true);
                itemBuilder.setNBTItem(nbtItem);
            } else if (itemBuilder.getCustomKey("is-flip-button") != null) {
                NBTItem nbtItem = new NBTItem(itemBuilder.getStack());
                nbtItem.setBoolean("kore.blueprint.flip", true);
                itemBuilder.setNBTItem(nbtItem);
            } else if (itemBuilder.getCustomKey("is-reset-button") != null) {
                NBTItem nbtItem = new NBTItem(itemBuilder.getStack());
                nbtItem.setBoolean("kore.blueprint.reset", true);
                itemBuilder.setNBTItem(nbtItem);
            } else if (itemBuilder.getCustomKey("is-paste-button") != null) {
                // Remove the paste button if the viewer doesn't have the admin permission.
                if (viewer == null || !hasAdminPermission(viewer)) {
                    builder.removeBuilder(itemBuilder);
                    continue;
                }

                NBTItem nbtItem = new NBTItem(itemBuilder.getStack());
                nbtItem.setBoolean("kore.blueprint.paste", true);
                itemBuilder.setNBTItem(nbtItem);
            }
        }

        // The inventory is emptied before the rebuild, so it starts from the current item builders
        // only, without the removed paste button.
        builder.getBuiltInventory().clear();
        builder.updateInventory();
        return builder;
    }

    /**
     * Gets the number of blueprints placed for a given faction
     *
     * @param factionId the faction id
     * @param blueprint the type of blueprint. use null to get ALL blueprints placed
     * @return the number
     */
    public int getPlacedBlueprints(@Nullable String factionId, @Nullable Blueprint blueprint) {
        // A null argument matches everything. Faction ids are compared with `equals`, but
        // blueprints are compared by reference, so only the loaded `Blueprint` objects from
        // `loadedBlueprints` match.
        return (int) placedSpawners.values().stream()
                .filter(spawner -> (factionId == null || spawner.getFactionOwner().equals(factionId)) &&
                        (blueprint == null || spawner.getBlueprint() == blueprint))
                .count();
    }

    /**
     * Gets the number of blueprints placed for a given player
     *
     * @param player the player
     * @param blueprint the type of blueprint. use null to get ALL blueprints placed
     * @return the number
     */
    public int getPlacedBlueprints(@Nullable Player player, @Nullable Blueprint blueprint) {
        // The player is matched by object reference, the same `Player` instance that was given
        // when the spawner was created.
        return (int) placedSpawners.values().stream()
                .filter(spawner -> (player == null || spawner.getPlayer() == player) &&
                        (blueprint == null || spawner.getBlueprint() == blueprint))
                .count();
    }

    /**
     * Gets a blueprint by its id.
     *
     * @param blueprintID the blueprint's ID
     * @return the blueprint
     */
    public Blueprint getBlueprint(String blueprintID) {
        // Returns null for ids that are not loaded.
        return loadedBlueprints.get(blueprintID);
    }

    /**
     * @return Gets an immutable collection of all registered blueprints
     */
    public Collection<Blueprint> getAllBlueprints() {
        // A read-only view over the current map's values. It reflects later additions to that map,
        // but not a new map created by a later `onEnable`.
        return Collections.unmodifiableCollection(loadedBlueprints.values());
    }

    /**
     * Builds an ItemStack for a given blueprint
     *
     * @param blueprint the blueprint
     * @return the blueprint item
     */
    public ItemStack buildBlueprintItem(Blueprint blueprint) {
        // Fills the shared template in place on each call; the time placeholder is the blueprint's
        // place time formatted by `StringUtil`.
        blueprintItemFormat.placeholderMap("SCHEMATIC_NAME", blueprint.getDisplayName(),
                "TIME", StringUtil.timeFormatted(blueprint.getPlaceTime(), true));
        blueprintItemFormat.placeholderMultiLine("SCHEMATIC_DESCRIPTION", blueprint.getBlueprintDescription(), true);

        NBTItem nbtItem = new NBTItem(blueprintItemFormat.getStack());
        // This id tag is what `onPlace` reads back to find the blueprint when the item is placed
        // again.
        nbtItem.setString("kore.blueprint.name", blueprint.getId());

        return nbtItem.getItem();
    }

    public Map<Location, SchematicSpawner> getPlacedSpawners() {
        // Returns the live map rather than a copy, so changes made through it affect the timer and
        // every handler.
        return placedSpawners;
    }

    public List<String> getBlockedBlueprintHologram() {
        return blockedBlueprintHologram;
    }

    public List<String> getUnblockedBlueprintHologram() {
        return unblockedBlueprintHologram;
    }

    public boolean isResetTimerWhenBlocked() {
        return resetTimerWhenBlocked;
    }

    public double getBlockWhenEnemyPlayersWithinRange() {
        return blockWhenEnemyPlayersWithinRange;
    }

    public double getOutlineToPlayersWithinRange() {
        return outlineToPlayersWithinRange;
    }

    public boolean isLogPastesToCoreProtect() {
        return logPastesToCoreProtect;
    }

    public boolean isRequireFaction() {
        return requireFaction;
    }

    public int getMaxFactionBlueprintPlaced() {
        return maxFactionBlueprintPlaced;
    }

    public String getBlueprintDoesntExistMsg() {
        return blueprintDoesntExistMsg;
    }

    public String getGaveBlueprintMessage() {
        return gaveBlueprintMessage;
    }

    public String getGivenBlueprintMessage() {
        return givenBlueprintMessage;
    }

    public String getListBlueprintsNoneMessage() {
        return listBlueprintsNoneMessage;
    }

    public String getListBlueprintsFormat() {
        return listBlueprintsFormat;
    }

    public String getBlueprintBlockedMessage() {
        return blueprintBlockedMessage;
    }

    public String getUnpausedStatus() {
        return unpausedStatus;
    }

    public String getPausedStatus() {
        return pausedStatus;
    }
}
