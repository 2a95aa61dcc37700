/*
 * Runs the gen-block feature: it sells gen items from a shop inventory built from config, turns a
 * placed or emptied gen item into a running gen block, and drives every running block from one
 * task that fires each tick. The shop click writes NBT tags onto the item it gives. Placement
 * events pass the item to tryPlaceGenAtLocation, which reads those tags, checks permission,
 * territory and combat, builds the right GenBlock type, fires GenBlockUseEvent and then starts it.
 * genBlockList, keyed by source location, is the shared state that the tick task walks. onDisable
 * writes each running block to its own data config, and onEnable rebuilds them one tick after
 * startup.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.dependencies.CombatDependency;
import com.fenvalin.kore.event.GenBlockUseEvent;
import com.fenvalin.kore.object.CompoundGenBlock;
import com.fenvalin.kore.object.GenBlock;
import com.fenvalin.kore.object.SingleGenBlock;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.world.NMSWorld;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Feature holding gen-block settings read from config and annotated fields, the toggle set for
 * smart gens, and the live map of running gen blocks; onEnable must run before any listener,
 * because it creates that map and the shop inventory.
 */
public class GenBlockFeature extends Feature {
    /**
     * The inventory to represent the gen block shop.
     */
    private Inventory genShop;
    /**
     * The horizontal distance of gen blocks
     */
    private int horizDistance;
    /**
     * The radius around each gen block to check for enemy players
     */
    private double enemyCheckRadius;
    /**
     * If true, gen blocks must be used in own territory.
     */
    private boolean onlyAllowInOwn;
    /**
     * The amount of generations to wait before checking if there are enemies nearby.
     */
    private int checkPerGenerations;
    /**
     * Handle gen-blocks in combat
     */
    private boolean handleInCombat;
    /**
     * The minimum relation for gen blocks to continue
     */
    private TranslatedRelation minRelation;
    /**
     * Blocks that the gen must replace before cancelling itself.
     */
    private List<Material> ignoredTypes;
    /**
     * Whether to use the source block for #gb or not.
     */
    private boolean shouldUseSourceBlock;
    /**
     * Whether or not to reverse gen blocks
     */
    @ConfigValue(name = "reverse-on-cancel")
    private boolean reverse;
    /**
     * The message when toggling the direction of a smart gen block
     */
    @ConfigValue(name = "toggle-direction-message", isDefault = true)
    private String toggleDirectionMessage = "&aToggled smart gen direction to {DIRECTION}!";
    /**
     * The message sent to the owner of the gen when it is cancelled due to an enemy nearby
     */
    @ConfigValue(name = "cancel-due-to-enemy-message", isDefault = true)
    public String cancelEnemyMessage = "&cYour gen bucket at {LOCATION} stopped because of an nearby enemy player!";
    /**
     * If true, a wool block will disable the vertical gen block at the source block.
     */
    @ConfigValue(name = "source-block-is-wool")
    private boolean sourceBlockIsWool;
    /**
     * If true, left-clicking a block with a gen block opens the shop.
     */
    @ConfigValue(name = "left-click-opens-gen-shop", isDefault = true)
    private boolean leftClickOpensGenShop = false;
    /**
     * If true, it will replace your old gen bucket if you buy a new one when you have an existing one.
     */
    @ConfigValue(name = "replace-old-gen-bucket-when-purchasing", isDefault = true)
    private boolean replaceOldGenBucket = false;
    /**
     * The CoreProtect API instance.
     */
    private CoreProtectAPI coreProtectAPI;
    /**
     * The toggles for the gen-blocks.
     */
    private Set<UUID> toggles = new HashSet<>();
    /**
     * If true, all gen blocks that are one below height limit will not continue to fill down.
     */
    @ConfigValue(name = "gen-blocks-stop-one-below-height-limit", isDefault = true)
    private boolean stopGenBlocksOneBelowHeightLimit = true;
    /**
     * The cost to buy a genblock from the shop
     */
    @ConfigValue(name = "cost-to-buy-genblock", isDefault = true)
    private double costToBuyGenblock = 500;
    /**
     * The message when you can't afford to buy a gen block from the shop
     */
    @ConfigValue(name = "cant-buy-from-shop-message", isDefault = true)
    private String cantBuyFromShop = "&cYou can't afford $500 to buy this gen block!";
    /**
     * The message when you bought a gen block
     */
    @ConfigValue(name = "bought-from-shop-message", isDefault = true)
    private String boughtFromShop = "&aBought a gen block for $500.";
    /**
     * The message sent to the player when they reverse the genblock
     */
    @ConfigValue(name = "reverse-genblock-message", isDefault = true)
    private String reverseGenblockMessage = "&cSuccessfully reversing that gen-block!";
    /**
     * Whether or not gen-blocks may be placed in your ally territory.
     */
    @ConfigValue(name = "allow-in-allied-territory")
    private boolean allowInAllied;
    /**
     * Message for when gen blocks can't be used in combat.
     */
    @ConfigValue(name = "no-genning-in-combat-message", isDefault = true)
    private String noGenningInCombat = "&cYou cannot use gen blocks in combat!";
    /**
     * The message for when gen blocks can't be placed in a location
     */
    @ConfigValue(name = "cant-use-there-message", isDefault = true)
    private String cantUseBlockThere = "&cYou can't use genblocks there!";
    /**
     * The message that shows when you don't have permission to place a gen-block
     */
    @ConfigValue(name = "no-permission-message", isDefault = true)
    private String noPermission = "&cYou don't have permission to use gen blocks!";
    /**
     * The message that shows when you don't have a faction.
     */
    @ConfigValue(name = "requires-faction-message", isDefault = true)
    private String requiresFactionMessage = "&cYou must have a faction to use gen blocks!";
    /**
     * The message that shows when gen blocks can only be used in own territory.
     */
    @ConfigValue(name = "only-in-own-territory-message", isDefault = true)
    private String onlyInOwnTerritoryMessage = "&cYou can only use gen blocks in your own territory!";
    /**
     * The message that shows when a horizontal gen block is attempted to be placed on top or bottom of blocks.
     */
    @ConfigValue(name = "cant-gen-horizontal-on-top-message", isDefault = true)
    private String cantGenHorizontalOnTopMessage = "&cYou can't place horizontal gen blocks on top of, or on the bottom of blocks.";
    /**
     * If this is true, gen-blocks work in a different way where a simple gen bucket that could be magical is required.
     * <p>
     * This can be any bucket that will work off a lava bucket
     */
    @ConfigValue
    private boolean bucketBased;
    /**
     * The message sent when a genbucket is used
     */
    @ConfigValue(name = "used-gen-message", isDefault = true)
    public String usedGenMessage = "&aSuccessfully used a gen block for ${PRICE}!";
    /**
     * The message sent when the player can't afford to use a genbucket
     */
    @ConfigValue(name = "not-enough-money-message", isDefault = true)
    public String tooPoorMessage = "&cYou don't have enough money to use this gen-block!";
    /**
     * The default speed of gen blocks
     */
    @ConfigValue(name = "speed")
    private int genBlockDefaultSpeed;
    /**
     * The list of all active gen blocks.
     */
    private Map<Location, GenBlock> genBlockList;
    /**
     * The task used to place all gen blocks
     */
    private BukkitTask bukkitTask;

    /**
     * Combat plugins are only soft dependencies, so the feature still loads without them, and
     * onEnable then just warns when combat denial is configured.
     */
    public GenBlockFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setSoftDependencies("CombatTagPlus", "DeluxeCombat", "CombatLogX");

        setDataFolder();
    }

    /**
     * Toggles a player's direction with smart gen blocks.
     *
     * @param uuid The uuid of the player.
     * @return The new direction. Returns true if the direction is Vertical up.
     */
    public boolean toggle(UUID uuid) {
        // Flips membership: a UUID in the set means smart gens placed by that player go up (V_U),
        // and a UUID not in the set means they go down (V_D). Calling it twice returns the player
        // to down.
        if (toggles.contains(uuid)) {
            toggles.remove(uuid);
            return false;
        } else {
            toggles.add(uuid);
            return true;
        }
    }


    /**
     * Checks if a gen block should be cancelled or not.
     *
     * @param player The player to check.
     * @param block  The block to check
     * @param e      The event to cancel
     */
    private void checkCancel(Player player, Block block, PlayerInteractEvent e) {
        // Only a block whose location is a key in genBlockList counts, so clicking any other block
        // of a running gen column does nothing here.
        if (genBlockList.containsKey(block.getLocation())) {
            // Reads the feature-wide source-block setting, not the block's own use-source flag, so
            // turning it off disables left-click cancelling for every gen.
            if (!shouldUseSourceBlock)
                return;

            GenBlock genBlock = genBlockList.get(block.getLocation());

            // Only the owner, matched by UUID, can stop a gen this way; other players' left-clicks
            // pass through uncancelled.
            if (genBlock.getUuid().equals(player.getUniqueId())) {
                e.setCancelled(true);
                genBlock.cancel();
            }
        }
    }

    /**
     * Builds a gen block from a shop entry id without needing an item; it returns null when the
     * placer lacks permission, when the id has no config section, or when the placer may not build
     * at the location.
     */
    @Nullable
    public GenBlock loadGenBlock(@NotNull Location startingLocation,
                                 @NotNull String id,
                                 @NotNull Player placer) {
        if (!hasPermission(placer)) {
            return null;
        }

        if (!getConfig().contains("feature.gen-shop.items." + id)) return null;

        if (!PlayerUtil.canPlayerBuildThere(placer, startingLocation)) return null;

        ConfigurationSection section = getConfig().getConfigurationSection("feature.gen-shop.items." + id);

        NMSWorld nmsWorld = NMS.getTheNMS().getWorld(startingLocation.getWorld());

        String stringDirection = section.getString("direction");

        boolean isPseudo = section.getBoolean("is-pseudo");
        // A per-item use-source-block key overrides the feature-wide default.
        boolean useSourceBlock = section.getBoolean("use-source-block", shouldUseSourceBlock);

        GenBlockDirection direction;
        int distance;
        switch (stringDirection) {
            case "VERTICAL":
            case "VERTICAL:DOWN":
                direction = GenBlockDirection.V_D;
                // Vertical gens get the full world height as distance, for example a max height of
                // 320 and a min height of -64 give 384 generations, so they can cross the whole
                // column.
                distance = startingLocation.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                break;
            case "VERTICAL:UP":
                direction = GenBlockDirection.V_U;
                distance = startingLocation.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                break;
            // Only the three vertical spellings are handled here, so any other direction yields a
            // null direction and a distance of 0.
            default:
                direction = null;
                distance = 0;
                break;
        }

        // gen-type, when present, sets the placed material, so the shop icon (type) can differ
        // from what is generated.
        String materialStr = section.contains("gen-type") ? section.getString("gen-type") : section.getString("type");

        XMaterial material = XMaterial.matchXMaterial(materialStr).get();

        // Without an explicit damage key, the legacy data value of the matched material is used.
        short damage = section.contains("damage") ? (short) section.getInt("damage") : (short) material.getData();

        GenBlock genBlock = new GenBlock(placer,
                material.parseMaterial(),
                damage,
                direction,
                startingLocation,
                distance,
                section.getInt("price-per-use"),
                isPseudo,
                useSourceBlock);

        // Territory rules are copied onto the block so it can keep checking them while it runs.
        genBlock.setOnlyInOwn(onlyAllowInOwn);
        genBlock.setAllowInAllied(allowInAllied);

        return genBlock;
    }

    /**
     * Returns false only when the item is not a gen item, which leaves the event alone. Any true
     * result means the event should be cancelled, whether the gen started, was refused with a
     * message, or was skipped silently.
     */
    private boolean tryPlaceGenAtLocation(Player player, ItemStack genItem, Location location, BlockFace placedAgainst) {
        // Necessary checks
        if (genItem == null || genItem.getType() == XMaterial.AIR.parseMaterial()) return false; // No item
        // The direction tag is written only by the shop, so an item with no meta cannot be a gen
        // item.
        if (!genItem.hasItemMeta()) return false;

        NBTItem nbtItem = new NBTItem(genItem);
        String direction = nbtItem.getString("kore.gen-block.direction");
        // The direction tag is what marks a gen item; its value selects the gen type in the switch
        // below.
        if (direction == null || direction.isEmpty()) return false; // Not a gen-block item

        boolean basePermission = hasPermission(player);
        boolean adminPermission = hasAdminPermission(player);

        // If the player doesn't have gen block permission and they're trying to place a genblock, deny.
        if (!basePermission) {
            // Returns true even on refusal so that the caller cancels the event and the tagged
            // item is not placed as a normal block or liquid.
            msg(player, noPermission);
            return true;
        }

        if (!PlayerUtil.canPlayerBuildThere(player, location)) {
            msg(player, cantUseBlockThere);
            return true;
        }

        // If the player has to gen in their own territory to place gen, and doesn't have admin permission to bypass, continue to check
        if (onlyAllowInOwn && !hasAdminPermission(player)) {
            if (!FactionsKore.getIntegration().hasFaction(player)) {
                msg(player, requiresFactionMessage);
                return true;
            }

            String playerId = FactionsKore.getIntegration().getPlayerFactionId(player);
            RaidingOutpostFeature feature;

            // If raiding outposts exist and the location is an outpost raid area for their own outpost, ignore.
            if (FactionsKore.get().featureExists("raiding-outpost")
                    && (feature = FactionsKore.get().getFeature(RaidingOutpostFeature.class)).isOn()
                    && feature.getOutpost().getOwner() != null
                    && feature.getOutpost().getOwner().equals(playerId)
                    && feature.getOutpost().isInRaidArea(location)) {
                // Pass, on success of owning outpost
            } else {
                // If the player is trying to use the gen block outside of their territory
                String idAt = FactionsKore.getIntegration().getFactionsIdAt(location);
                TranslatedRelation relation = FactionsKore.getIntegration().getFactionRelationToFaction(playerId, idAt);

                // Allowed when the claim id at the location equals the player's faction id,
                // ignoring case, or when the relation is ALLY and allied use is enabled; every
                // other claim, wilderness included unless it matches, is refused.
                if ((!(relation == TranslatedRelation.ALLY && allowInAllied))
                        && !idAt.equalsIgnoreCase(playerId)) {
                    msg(player, onlyInOwnTerritoryMessage);
                    return true;
                }
            }
        }

        // If a gen block already exists here, don't try to place it again
        if (genBlockList.containsKey(location)) return true;

        // Combat denial is active only when onEnable found a combat dependency, and admins bypass
        // it.
        if (!adminPermission && handleInCombat) {
            CombatDependency combatDependency = getCombatDependency();

            if (combatDependency != null && combatDependency.isInCombat(player)) {
                msg(player, noGenningInCombat);
                return true;
            }
        }

        GenBlockFeature.GenBlockDirection genDirection = null;
        int distance = 0;
        NMSWorld nmsWorld = NMS.getTheNMS().getWorld(player.getWorld());

        // The material tag holds the shop item's gen-type or type string, so it always resolves
        // against the same config that built the item.
        Material genMaterial = XMaterial.matchXMaterial(nbtItem.getString("kore.gen-block.material")).get().parseMaterial();

        int price = nbtItem.getInteger("kore.gen-block.price");
        GenBlock genBlock = null;
        switch (direction) {
            case "SINGLE":
                // A replacement tag is only written for single gens whose config has a replacement
                // entry, together with its replace delay.
                if (nbtItem.hasTag("kore.gen-block.replacement")) {
                    genBlock = new SingleGenBlock(player,
                            genMaterial,
                            nbtItem.getShort("kore.gen-block.damage"),
                            location,
                            price,
                            XMaterial.matchXMaterial(nbtItem.getString("kore.gen-block.replacement")).get(),
                            nbtItem.getInteger("kore.gen-block.replace-delay"));
                    break;
                }

                genBlock = new SingleGenBlock(player,
                        genMaterial,
                        nbtItem.getShort("kore.gen-block.damage"),
                        location,
                        price);
                break;
            case "COMPOUND":
                // Compound gens take their horizontal direction from the clicked face, like
                // HORIZONTAL below, but carry no distance; their length comes from the
                // compound-generations tag.
                switch (placedAgainst) {
                    case NORTH:
                        genDirection = GenBlockFeature.GenBlockDirection.H_N;
                        break;
                    case SOUTH:
                        genDirection = GenBlockFeature.GenBlockDirection.H_S;
                        break;
                    case EAST:
                        genDirection = GenBlockFeature.GenBlockDirection.H_E;
                        break;
                    case WEST:
                        genDirection = GenBlockFeature.GenBlockDirection.H_W;
                        break;
                    default:
                        msg(player, cantGenHorizontalOnTopMessage);
                        return true;
                }

                // The compound-type tag names another shop entry, which the shop click keeps
                // distinct from this one.
                genBlock = new CompoundGenBlock(player,
                        location,
                        genDirection,
                        price,
                        nbtItem.getString("kore.gen-block.compound-type"),
                        nbtItem.getInteger("kore.gen-block.compound-generations"));
                break;
            case "SMART":
                // Uses the per-player toggle, so the same smart item can fill up or down depending
                // on the player's last toggle.
                genDirection = toggles.contains(player.getUniqueId()) ?
                        GenBlockFeature.GenBlockDirection.V_U
                        : GenBlockFeature.GenBlockDirection.V_D;
                distance = player.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                break;
            case "VERTICAL":
            case "VERTICAL:DOWN":
                genDirection = GenBlockFeature.GenBlockDirection.V_D;
                distance = player.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                break;
            case "VERTICAL:UP":
                genDirection = GenBlockFeature.GenBlockDirection.V_U;
                distance = player.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                break;
            case "HORIZONTAL":
                // Horizontal gens use the configured horizontal distance rather than world height.
                distance = horizDistance;

                // The face is the side of the clicked block that faces the new block, so placing
                // against the north side of a wall gives NORTH, H_N, and the gen runs further
                // north. Faces such as UP or DOWN are refused.
                switch (placedAgainst) {
                    case NORTH:
                        genDirection = GenBlockFeature.GenBlockDirection.H_N;
                        break;
                    case SOUTH:
                        genDirection = GenBlockFeature.GenBlockDirection.H_S;
                        break;
                    case EAST:
                        genDirection = GenBlockFeature.GenBlockDirection.H_E;
                        break;
                    case WEST:
                        genDirection = GenBlockFeature.GenBlockDirection.H_W;
                        break;
                    default:
                        msg(player, cantGenHorizontalOnTopMessage);
                        return true;
                }
                break;
            // Magic gens set a single block immediately; they never create a GenBlock, never fire
            // GenBlockUseEvent and are never added to genBlockList.
            case "MAGIC":
                if (FactionsKore.getEconomy().getBalance(player) < price) {
                    msg(player, tooPoorMessage);
                    return true;
                }

                // Bucket materials become their liquid so the placed block is water or lava, not
                // an item-only material.
                if (genMaterial == XMaterial.WATER_BUCKET.parseMaterial())
                    genMaterial = XMaterial.WATER.parseMaterial();
                else if (genMaterial == XMaterial.LAVA_BUCKET.parseMaterial()) {
                    genMaterial = XMaterial.LAVA.parseMaterial();
                } else if (bucketBased != genItem.getType().toString().contains("BUCKET")){
                    return true;
                }

                Material finalGenMaterial = genMaterial;
                // The block change goes to Wait.until with a delay of 0 instead of running inline
                // inside the event handler.
                Wait.until(0, () -> location.getBlock().setType(finalGenMaterial));

                PlayerUtil.sendActionBarUncolored(MS.parseSingle(usedGenMessage, "PRICE", StringUtil.parseCommas(price)), player);
                // The price is withdrawn after the balance check above, and the action bar shows
                // the price formatted with commas.
                FactionsKore.getEconomy().withdrawPlayer(player, price);
                // The CoreProtect user is logged as "#gb " plus the player name, so gen placements
                // can be told apart from hand placements.
                coreProtectAPI.logPlacement("#gb " + player.getName(), location, XMaterial.matchXMaterial(nbtItem.getString("kore.gen-block.material")).get().parseMaterial(), (byte) 0);
                return true;
        }

        // If it didn't get initialized as an extension of gen block, just initialize it normally.
        if (genBlock == null) {
            genBlock = new GenBlock(player,
                    genMaterial,
                    nbtItem.getShort("kore.gen-block.damage"),
                    genDirection,
                    location,
                    distance,
                    nbtItem.getInteger("kore.gen-block.price"),
                    nbtItem.getBoolean("kore.gen-block.pseudo"),
                    nbtItem.getOrDefault("kore.gen-block.use-source-block", shouldUseSourceBlock));
        }

        // Speed falls back to the configured default when the item has no speed tag.
        genBlock.setGenSpeed(nbtItem.getOrDefault("kore.gen-block.speed", genBlockDefaultSpeed));
        genBlock.setOnlyInOwn(onlyAllowInOwn);
        genBlock.setAllowInAllied(allowInAllied);

        GenBlockUseEvent genBlockUseEvent = new GenBlockUseEvent(player,
                FactionsKore.getIntegration().getPlayerFactionId(player),
                genBlock,
                location);

        Bukkit.getPluginManager().callEvent(genBlockUseEvent);

        // A listener that cancels the use event stops the gen, but the placement event is still
        // cancelled, so nothing is placed at all.
        if (genBlockUseEvent.isCancelled()) return true;

        // The placement is logged only after initiate, so a gen cancelled by a listener leaves no
        // CoreProtect entry.
        genBlock.initiate();
        coreProtectAPI.logPlacement("#gb " + player.getName(), location, XMaterial.matchXMaterial(nbtItem.getString("kore.gen-block.material")).get().parseMaterial(), (byte) 0);

        return true;
    }

    /**
     * Listen for placement of regular buckets.
     *
     * @param e The event to listen for
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick2(PlayerInteractEvent e) {
        // Only bucket-based mode needs this path; in that mode gen items are lava buckets, which
        // do not produce a BlockPlaceEvent.
        if (!bucketBased) return;

        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        if (e.getClickedBlock() == null) return;

        // The target is the block next to the clicked face, the same cell a bucket would fill.
        if (tryPlaceGenAtLocation(e.getPlayer(), e.getItem(), e.getClickedBlock().getRelative(e.getBlockFace()).getLocation(), e.getBlockFace())) {
            e.setCancelled(true);
        }
    }

    /**
     * Listen for placement of regular buckets.
     *
     * @param e The event to listen for
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick1(PlayerBucketEmptyEvent e) {
        // Bucket emptying against no block gives no target location, so nothing is attempted.
        if (e.getBlockClicked() == null) return;
        // The bucket event carries no item, so the item in the player's hand is read instead.
        if (tryPlaceGenAtLocation(e.getPlayer(), e.getPlayer().getItemInHand(), e.getBlockClicked().getRelative(e.getBlockFace()).getLocation(), e.getBlockFace())) {
            e.setCancelled(true);
        }
    }

    /**
     * Cancels gen-blocks.
     *
     * @param e The event.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClickBucket(PlayerInteractEvent e) {
        Player player = e.getPlayer();

        // Left-clicking the source block of one's own running gen stops it; the interaction is
        // cancelled so the block is not broken.
        if (e.getAction() != Action.LEFT_CLICK_BLOCK) return;

        if (!hasPermission(player)) return;

        // checkCancel ignores blocks that are not a gen source.
        checkCancel(player, e.getClickedBlock(), e);
    }

    /**
     * Opens the gen shop
     */
    @EventHandler
    public void onOpenGenShop(PlayerInteractEvent e) {
        // Any item carrying a price tag counts, so left-clicking any block with a gen item opens
        // the shop via the genblock command.
        if (!leftClickOpensGenShop) return;

        if (e.getAction() != Action.LEFT_CLICK_BLOCK) return;

        if (!hasPermission(e.getPlayer())) return;

        // If it does not have a gen-block price, it is not a genblock.
        if (e.getItem() == null || !e.getItem().hasItemMeta())
            return;

        NBTItem nbtItem = new NBTItem(e.getItem());
        if (!nbtItem.hasTag("kore.gen-block.price")) return;

        e.getPlayer().performCommand("genblock");
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onGenPlace(BlockPlaceEvent e) {
        // The face from the against-block to the placed block sets the horizontal direction, for
        // example placing on top of a block gives UP, which horizontal gens reject.
        if (tryPlaceGenAtLocation(e.getPlayer(), e.getItemInHand(), e.getBlock().getLocation(), e.getBlockAgainst().getFace(e.getBlockPlaced()))) {
            e.setCancelled(true);
        }
    }

    /**
     * When the player clicks in the gen block shop.
     *
     * @param e The event.
     */
    @EventHandler
    public void onShopClick(InventoryClickEvent e) {
        // Only players can buy, because economy calls and item delivery need a Player.
        if (!(e.getWhoClicked() instanceof Player)) return;

        Player player = (Player) e.getWhoClicked();

        if (player.getOpenInventory() == null) return;
        if (player.getOpenInventory().getTopInventory() == null) return;

        // The shop is recognised by title, compared with the colour-translated configured name,
        // ignoring case; any view with that title is treated as the shop.
        if (!player.getOpenInventory().getTitle().equalsIgnoreCase(FactionsKore.c(getConfig().getString("feature.gen-shop.name"))))
            return;

        // Every click in the shop view is cancelled, including clicks in the player's own
        // inventory below, so items cannot be moved while it is open.
        e.setCancelled(true);

        if (e.getCurrentItem() == null) return;

        if (e.getCurrentItem().getItemMeta() == null) return;

        NBTItem nbtContainer = new NBTItem(e.getCurrentItem());

        // Only icons built by genInv carry the shop-item tag; filler and other items are ignored.
        if (nbtContainer.getString("kore.gen-block.shop-item") == null
                || nbtContainer.getString("kore.gen-block.shop-item").equals("")) {
            return;
        }

        // The balance is checked against the flat shop cost, not the item's per-use price.
        if(!FactionsKore.getEconomy().has(player, costToBuyGenblock)){
            msg(player, cantBuyFromShop);
            return;
        }

        String gen = nbtContainer.getString("kore.gen-block.shop-item");
        ItemBuilder itemBuilder = new ItemBuilder("feature.gen-shop.items." + gen, getConfig());
        ItemStack baseGive = itemBuilder.getStack();

        // In bucket-based mode the delivered item becomes a lava bucket with data 0, so that
        // bucket events fire when it is used.
        if(bucketBased) {
            baseGive.setType(Material.LAVA_BUCKET);
            baseGive.setDurability((short) 0);
        }

        NBTItem genCon = new NBTItem(baseGive);

        String directions = getConfig().getString("feature.gen-shop.items." + gen + ".direction");
        boolean isPseudo = getConfig().getBoolean("feature.gen-shop.items." + gen + ".is-pseudo");
        boolean useSourceBlock = getConfig().getBoolean("feature.gen-shop.items." + gen + ".use-source-block", shouldUseSourceBlock);

        // These tags are what tryPlaceGenAtLocation later reads; the direction tag is the marker
        // that makes the item a gen item.
        genCon.setInteger("kore.gen-block.price", getConfig().getInt("feature.gen-shop.items." + gen + ".price-per-use"));
        genCon.setString("kore.gen-block.direction", directions);
        genCon.setBoolean("kore.gen-block.pseudo", isPseudo);
        genCon.setBoolean("kore.gen-block.use-source-block", useSourceBlock);
        genCon.setString("kore.gen-block.material", getConfig().contains("feature.gen-shop.items." + gen + ".gen-type") ? getConfig().getString("feature.gen-shop.items." + gen + ".gen-type") : getConfig().getString("feature.gen-shop.items." + gen + ".type"));
        // The damage is copied from the shop icon's shop-damage tag, which genInv set from config
        // or to 0.
        genCon.setShort("kore.gen-block.damage", nbtContainer.getShort("kore.gen-block.shop-damage"));
        genCon.setInteger("kore.gen-block.speed", getConfig().getInt("feature.gen-shop.items." + gen + ".speed", genBlockDefaultSpeed));

        // A compound gen stores which other shop entry it spawns and how many generations it
        // spans, defaulting to the horizontal distance; naming itself is rejected with an
        // exception.
        if (directions.equalsIgnoreCase("compound")) {
            String otherGen = getConfig().getString("feature.gen-shop.items." + gen + ".compound-gb");

            if (otherGen.equals(gen)) {
                throw new IllegalStateException("Compound gen-block cannot use itself!");
            }

            genCon.setString("kore.gen-block.compound-type", otherGen);
            genCon.setInteger("kore.gen-block.compound-generations", getConfig().getInt("feature.gen-shop.items." + gen + ".compound-gens", horizDistance));
        } else if (directions.equalsIgnoreCase("single")) {
            if (getConfig().contains("feature.gen-shop.items." + gen + ".replacement")) {
                genCon.setString("kore.gen-block.replacement", getConfig().getString("feature.gen-shop.items." + gen + ".replacement"));
                genCon.setInteger("kore.gen-block.replace-delay", getConfig().getInt("feature.gen-shop.items." + gen + ".replace-delay"));
            }
        }

        // When replacing, the first slot holding any gen item, meaning any item with a price tag,
        // is overwritten, so the old gen is lost. Only if none is found is the new item added.
        if (bucketBased && replaceOldGenBucket) {
            boolean given = false;
            for (int i = 0; i < player.getInventory().getSize(); i++) {
                ItemStack itemStack = player.getInventory().getItem(i);
                if (itemStack == null || !itemStack.hasItemMeta()) continue;
                NBTItem nbtItem = new NBTItem(itemStack);
                if (nbtItem.hasTag("kore.gen-block.price")) {
                    player.getInventory().setItem(i, genCon.getItem());
                    given = true;
                    break;
                }
            }

            if (!given) {
                // addItem returns what did not fit, and each leftover stack is dropped at the
                // player's feet so a full inventory still gets the item.
                player.getInventory().addItem(genCon.getItem()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            }
        } else {
            player.getInventory().addItem(genCon.getItem()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }

        // With a cost of 0 or less nothing is withdrawn and no purchase message is sent.
        if(costToBuyGenblock > 0) {
            FactionsKore.getEconomy().withdrawPlayer(player, costToBuyGenblock);
            msg(player, boughtFromShop);
        }
    }

    /**
     * Get the shop inventory.
     *
     * @return The inventory.
     */
    public Inventory getGenBlockInventory() {
        return genShop;
    }

    @Override
    public void onDisable() {
        // When cancelTask reports failure, the method returns before closing the shop or saving
        // any gen blocks.
        if (!cancelTask(bukkitTask)) return;

        // Viewers are copied first because closing an inventory removes that viewer from the live
        // list being walked.
        List<HumanEntity> list = new ArrayList<>(genShop.getViewers());
        list.forEach(HumanEntity::closeInventory);

        // Without the persist flag, running gens are left as they are and not saved.
        if (!getConfig().getBoolean("feature.persist-genblock")) return;

        // A copy of the values is walked, so the loop does not depend on the live map while each
        // block is removed.
        for (GenBlock genBlock : new HashSet<>(genBlockList.values())) {
            // The file name encodes the active location, which onEnable parses back as the
            // starting point.
            Config config = createDataConfig(LocationUtil.parseToFilename(genBlock.getActiveLocation()));

            config.set("feature.cached.source-location", LocationUtil.parseToString(genBlock.getSource()));
            // One is added to the remaining generations, and the stored value is handed back as
            // the distance on restore.
            config.set("feature.cached.remaining-distance", genBlock.getRemainingGenerations() + 1);
            config.set("feature.cached.material", genBlock.getMaterial().toString());
            config.set("feature.cached.direction", genBlock.getGenDirection().toString());
            config.set("feature.cached.uuid-owner", genBlock.getUuid().toString());
            config.set("feature.cached.damage", genBlock.getDamage());
            config.set("feature.cached.gen-speed", genBlock.getGenSpeed());
            config.set("feature.cached.faction-id", genBlock.getId());
            config.set("feature.cached.bypass", genBlock.willBypass());
            config.set("feature.cached.pseudo", genBlock.isPseudoGenBlock());
            config.set("feature.cached.cancelled", genBlock.isCancelling());
            config.set("feature.cached.o-material", genBlock.getOriginalType().toString());
            config.set("feature.cached.o-damage", genBlock.getOriginalData());
            config.set("feature.cached.use-source-block", genBlock.isUseSource());

            // The block is removed before its config is written to disk; both happen once per gen.
            genBlock.remove();

            config.saveConfig();
        }
    }

    @Override
    public void onEnable() {
        // The CoreProtect API is fetched first, since both placement paths log through it.
        coreProtectAPI = CoreProtect.getInstance().getAPI();

        genShop = genInv();

        // AIR is always the first ignored type, and config entries are added after it.
        ignoredTypes = new ArrayList<>(Collections.singleton(XMaterial.AIR.parseMaterial()));
        onlyAllowInOwn = getConfig().getBoolean("feature.only-allow-in-own-territory");

        getConfig().getStringList("feature.ignored-block-types").forEach(s -> {
            ignoredTypes.add(XMaterial.matchXMaterial(s).get().parseMaterial());
        });

        // On 1.8 still water and lava are separate materials, so they are added when the flowing
        // variant is ignored.
        if (ignoredTypes.contains(XMaterial.WATER.parseMaterial()) && FactionsKore.get().getNmsVersion() == NMSVersion.v1_8) {
            ignoredTypes.add(Material.getMaterial("STATIONARY_WATER"));
        }

        if (ignoredTypes.contains(XMaterial.LAVA.parseMaterial()) && FactionsKore.get().getNmsVersion() == NMSVersion.v1_8) {
            ignoredTypes.add(Material.getMaterial("STATIONARY_LAVA"));
        }

        horizDistance = getConfig().getInt("feature.horizontal-distance");

        // A concurrent map lets the per-tick loop walk it while gen blocks are added or removed.
        genBlockList = new ConcurrentHashMap<>();

        minRelation = TranslatedRelation.valueOf(getConfig()
                .getString("feature.enemy-check.disable-if-below-or-at-relation"));
        // A disabled enemy check leaves both radius and interval at 0.
        enemyCheckRadius = getConfig().getBoolean("feature.enemy-check.enabled") ? getConfig().getDouble("feature.enemy-check.radius") : 0;
        checkPerGenerations = getConfig().getBoolean("feature.enemy-check.enabled") ? getConfig().getInt("feature.enemy-check.check-every-nth-generation") : 0;

        shouldUseSourceBlock = getConfig().getBoolean("feature.should-do-source-block");

        // Combat denial turns on only when a combat dependency is active; otherwise a warning is
        // logged and combat is never checked.
        if (getConfig().getBoolean("feature.deny-use-in-combat")) {
            if (isCombatDependencyActive()) {
                handleInCombat = true;
            } else {
                warnNoSoftDepend("deny-use-in-combat", "Combat Dependency");
            }
        }

        // The tick task starts before the restore below runs, so restored gens join the loop as
        // soon as they are initiated.
        startGenBlockPlacing();

        GenBlockFeature self = this;
        // Restoring is done with runTask, one tick after enable, rather than inside onEnable.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Config config : new HashSet<>(getDataConfigs().values())) {
                    // The owner may be offline, which makes player null; the owner UUID is
                    // therefore also passed separately to the constructor.
                    Player player = Bukkit.getPlayer(UUID.fromString(config.getString("feature.cached.uuid-owner")));

                    // The starting point comes from the file name, while the source comes from the
                    // stored string, so a gen resumes from where it stopped and still knows its
                    // origin.
                    Location starting = LocationUtil.parseToLocationFromFileName(config.getFileName());
                    Block source = starting.getWorld().getBlockAt(LocationUtil.parseToLocation(config.getString("feature.cached.source-location")));
                    int remaining = config.getInt("feature.cached.remaining-distance");
                    short data = (short) config.getInt("feature.cached.damage");
                    boolean bypass = config.getBoolean("feature.cached.bypass");
                    boolean pseudo = config.getBoolean("feature.cached.pseudo");
                    boolean useSourceBlock = config.getBoolean("feature.cached.use-source-block", shouldUseSourceBlock);

                    String factionId = config.getString("feature.cached.faction-id");
                    Material material = XMaterial.matchXMaterial(config.getString("feature.cached.material")).get().parseMaterial();
                    String directionName = config.getString("feature.cached.direction");
                    int genSpeed = config.getInt("feature.cached.gen-speed", genBlockDefaultSpeed);

                    GenBlockFeature.GenBlockDirection genBlockDirection = GenBlockFeature.GenBlockDirection.valueOf(directionName);

                    GenBlock genBlock = new GenBlock(player, material, genBlockDirection, starting, remaining, -1, source, factionId, enemyCheckRadius, checkPerGenerations, data, minRelation, ignoredTypes, bypass, pseudo, useSourceBlock, UUID.fromString(config.getString("feature.cached.uuid-owner")), getPlugin(), self);

                    genBlock.setGenSpeed(genSpeed);
                    genBlock.setOnlyInOwn(onlyAllowInOwn);
                    genBlock.setAllowInAllied(allowInAllied);
                    genBlock.setCancelling(config.getBoolean("feature.cached.cancelled"));
                    genBlock.setOriginalData(config.getInt("feature.cached.o-damage"));
                    // The original block type and data are restored after construction so that
                    // reversing or cancelling can still put back what the gen replaced.
                    genBlock.setOriginalType(XMaterial.matchXMaterial(config.getString("feature.cached.o-material")).get().parseMaterial());

                    genBlock.initiate();

                    // Each data config is deleted once its gen is initiated, so a gen is restored
                    // only once.
                    removeDataConfig(config.getFileName());
                }
            }
        }.runTask(getPlugin());
    }

    /**
     * Builds the shop from the gen-shop config section and tags each icon with its entry id and a
     * shop damage, which onShopClick reads to build the item it sells.
     */
    private Inventory genInv() {
        GuiBuilder builder = new GuiBuilder("feature.gen-shop", getConfig());

        for(ItemBuilder itemBuilder : builder.getItemBuilders()){
            ItemStack itemStack = itemBuilder.getStack();
            if(bucketBased) {
                itemStack.setType(Material.LAVA_BUCKET);
                itemStack.setDurability((short) 0);
            }

            NBTItem nbtContainer = new NBTItem(itemStack);

            // The shop damage is 0 unless the entry sets damage.
            nbtContainer.setShort("kore.gen-block.shop-damage", getConfig().contains("feature.gen-shop.items." + itemBuilder.getId() + ".damage") ? (short) getConfig().getInt("feature.gen-shop.items." + itemBuilder.getId() + ".damage") : (short) 0);
            nbtContainer.setString("kore.gen-block.shop-item", itemBuilder.getId());

            // The tagged NBT item is handed back to the builder before updateInventory, so the
            // built inventory shows the tagged icons.
            itemBuilder.setNBTItem(nbtContainer);
        }

        builder.updateInventory();

        return builder.getBuiltInventory();
    }

    /**
     * Remove a gen-block from the iteration of gen-blocks to place.
     *
     * @param genBlock The genblock to remove.
     */
    public void removeGenBlockFromIteration(GenBlock genBlock) {
        // Entries are keyed by source location, so removal uses the source and not the current
        // position.
        genBlockList.remove(genBlock.getSource());
    }

    /**
     * Add a gen-block to the iteration of gen-blocks to place.
     *
     * @param genBlock The genblock to put.
     */
    public void addGenBlockToIteration(GenBlock genBlock) {
        // Putting a block under a source key already in use replaces the earlier entry.
        genBlockList.put(genBlock.getSource(), genBlock);
    }

    private void startGenBlockPlacing() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // Runs every tick with no delay; each active gen's tick decides for itself whether
                // to place, and the map's iterator tolerates changes made during the loop.
                for (GenBlock genBlock : genBlockList.values()) {
                    genBlock.tick();
                }
            }
        };

        bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 1);
    }

    public int getHorizDistance() {
        return horizDistance;
    }

    public double getEnemyCheckRadius() {
        return enemyCheckRadius;
    }

    public int getCheckPerGenerations() {
        return checkPerGenerations;
    }

    public TranslatedRelation getMinRelation() {
        return minRelation;
    }

    public List<Material> getIgnoredTypes() {
        return ignoredTypes;
    }

    public boolean isReverse() {
        return reverse;
    }

    public String getToggleDirectionMessage() {
        return toggleDirectionMessage;
    }

    public boolean isSourceBlockIsWool() {
        return sourceBlockIsWool;
    }

    public CoreProtectAPI getCoreProtectAPI() {
        return coreProtectAPI;
    }

    public boolean isStopGenBlocksOneBelowHeightLimit() {
        return stopGenBlocksOneBelowHeightLimit;
    }

    public String getReverseGenblockMessage() {
        return reverseGenblockMessage;
    }

    public boolean isBucketBased() {
        return bucketBased;
    }

    public int getGenBlockDefaultSpeed() {
        return genBlockDefaultSpeed;
    }

    /**
     * Maps each gen direction to its block face: V_U and V_D are vertical up and down, and the H_
     * constants are horizontal north, south, east and west.
     */
    public enum GenBlockDirection {
        V_U(BlockFace.UP),
        V_D(BlockFace.DOWN),
        H_N(BlockFace.NORTH),
        H_S(BlockFace.SOUTH),
        H_E(BlockFace.EAST),
        H_W(BlockFace.WEST);

        private BlockFace value;

        GenBlockDirection(BlockFace value) {
            this.value = value;
        }

        public BlockFace getDirection() {
            return value;
        }

        /**
         * Moves the given location one block in place; for example, H_N from z = 10 gives z = 9,
         * since north is negative z.
         */
        public void setupNext(Location in) {
            switch (this) {
                case H_E:
                    in.add(1.0, 0.0, 0.0);
                    break;
                case H_N:
                    in.subtract(0.0, 0.0, 1.0);
                    break;
                case H_S:
                    in.add(0.0, 0, 1);
                    break;
                case H_W:
                    in.subtract(1.0, 0.0, 0.0);
                    break;
                case V_D:
                    in.subtract(0.0, 1.0, 0.0);
                    break;
                case V_U:
                    in.add(0.0, 1.0, 0.0);
                    break;
            }
        }

        public GenBlockDirection opposite() {
            switch (this) {
                case H_E:
                    return GenBlockDirection.H_W;
                case H_N:
                    return GenBlockDirection.H_S;
                case H_S:
                    return GenBlockDirection.H_N;
                case H_W:
                    return GenBlockDirection.H_E;
                case V_D:
                    return GenBlockDirection.V_U;
                case V_U:
                    return GenBlockDirection.V_D;
            }

            // Reached only if a constant has no case above; all six current constants return
            // earlier.
            return GenBlockDirection.V_U;
        }

        /**
         * Ignores the constant it is called on; faces other than the six axis faces, such as
         * NORTH_EAST, return null.
         */
        public GenBlockDirection parseFromBlockFace(BlockFace blockFace) {
            switch (blockFace) {
                case UP:
                    return V_U;
                case DOWN:
                    return V_D;
                case NORTH:
                    return H_N;
                case SOUTH:
                    return H_S;
                case EAST:
                    return H_E;
                case WEST:
                    return H_W;
            }

            return null;
        }
    }
}
