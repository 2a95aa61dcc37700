/*
 * Turns tagged items into running gen blocks. Placing a block, emptying a bucket or right-clicking
 * with an item whose NBT has a gen-block direction all go through tryPlaceGenAtLocation, which
 * checks permission, build rights, territory, combat and nearby enemies, builds a GenBlock, fires
 * GenBlockUseEvent and initiates it. Running gen blocks sit in a concurrent map keyed by source
 * location, and a task started in onEnable ticks every entry each server tick. The same map stops
 * burning and fading at those locations and lets an owner cancel a gen by left-clicking its source
 * block. A config-built shop sells items made by generateGenItemFromID, whose tags are the ones
 * the placement path reads. On disable, gen blocks can be saved to per-location data configs, and
 * onEnable restores them on the next tick.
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
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.world.NMSWorld;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.util.ArrayList;
import java.util.Collection;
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
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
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
 * Initiates a gen block handler.
 */
public class GenBlockFeature extends Feature {
    /**
     * Set in onEnable; each successful placement, MAGIC ones included, logs a placement with the
     * user string "#gb " followed by the player name.
     */
    private CoreProtectAPI coreProtectAPI;
    //The horizontal distance of horizontal gen blocks...
    private int horizDistance;
    /**
     * Built in onEnable: AIR always comes first, then each configured ignored type, plus the 1.8
     * stationary fluid materials when water or lava is listed. Only restored GenBlocks receive it,
     * and getIgnoredTypes returns this same list, not a copy.
     */
    private List<Material> ignoredTypes;
    //Whether or not a gen block should be canceled at placement when an enemy is nearby.
    @ConfigValue (name = "just-cancel-at-start", path = "feature.enemy-check") private boolean justCancelIfNearbyEnemy;
    /**
     * When false, players with the admin permission are skipped by the placement-time enemy scan,
     * so a nearby admin does not block another player's gen.
     */
    @ConfigValue (name = "admins-cancel-gen-blocks", path = "feature.enemy-check", isDefault = true) private boolean adminsCancelGenBlocks = true;
    //Only allow gen blocks to be placed in your own territory
    private boolean onlyAllowInOwn;
    /**
     * Half-sizes of the box searched for enemies. The horizontal value is 0.0 when
     * feature.enemy-check.enabled is false; the vertical value falls back to the horizontal one
     * unless both the enabled and radius-vertical keys exist.
     */
    private double enemyCheckRadius, enemyCheckRadiusVertical;
    /**
     * 0 unless the enemy check is enabled, otherwise the check-every-nth-generation value; it is
     * passed unchanged to restored GenBlocks.
     */
    private int checkPerGenerations;
    /**
     * A nearby player whose relation to the placer is greater than this is not treated as an
     * enemy. It is loaded with TranslatedRelation.valueOf, so the config string must match a
     * constant name exactly or onEnable throws.
     */
    private TranslatedRelation minRelation;
    //The settings for handling of a gen-block used while in combat.
    private boolean handleInCombat;
    //Whether or not to build to the block where you placed the gen.
    private boolean shouldUseSourceBlock;
    @ConfigValue (name = "reverse-on-cancel") private boolean reverse;
    //Whether or not gen blocks should stop when they hit a block that is 1 below the build height limit.
    @ConfigValue (name = "gen-blocks-stop-one-below-height-limit", isDefault = true) private boolean stopGenBlocksOneBelowHeightLimit = true;

    /**
     * {DIRECTION} is a placeholder; the text is only handed out through getToggleDirectionMessage.
     */
    @ConfigValue (name = "toggle-direction-message", isDefault = true) private String toggleDirectionMessage = "&aToggled smart gen direction to {DIRECTION}!";
    @ConfigValue (name = "cancel-due-to-enemy-message", isDefault = true)
    public String cancelEnemyMessage = "&cYour gen bucket at {LOCATION} stopped because of an nearby enemy player!";
    @ConfigValue (name = "cancel-at-placement-message", isDefault = true)
    private String cancelAtPlacementMessage = "&cAn enemy is nearby so you can't use gen blocks!";

    @ConfigValue (name = "source-block-is-wool") private boolean sourceBlockIsWool;
    /**
     * Checked first in onOpenGenShop; while it is off, left clicks never open the shop.
     */
    @ConfigValue (name = "left-click-opens-gen-shop", isDefault = true) private boolean leftClickOpensGenShop = false;
    //Buckets only, makes sure that when you buy a gen block, it replaces your old one.
    @ConfigValue(name = "replace-old-gen-bucket-when-purchasing", isDefault = true) private boolean replaceOldGenBucket = false;

    /**
     * Flat price of one shop purchase, checked with has() before the item is given. When it is 0
     * or less, no money is withdrawn and no bought message is sent.
     */
    @ConfigValue (name = "cost-to-buy-genblock", isDefault = true) private double costToBuyGenblock = 500;
    @ConfigValue (name = "cant-buy-from-shop-message", isDefault = true) private String cantBuyFromShop = "&cYou can't afford $500 to buy this gen block!";
    @ConfigValue (name = "bought-from-shop-message", isDefault = true) private String boughtFromShop = "&aBought a gen block for $500.";
    @ConfigValue (name = "reverse-genblock-message", isDefault = true) private String reverseGenblockMessage = "&cSuccessfully reversing that gen-block!";

    //Whether or not gen blocks can be placed in allied territory.
    @ConfigValue (name = "allow-in-allied-territory") private boolean allowInAllied;
    @ConfigValue (name = "no-genning-in-combat-message", isDefault = true) private String noGenningInCombat = "&cYou cannot use gen blocks in combat!";
    @ConfigValue (name = "cant-use-there-message", isDefault = true) private String cantUseBlockThere = "&cYou can't use genblocks there!";
    @ConfigValue (name = "no-permission-message", isDefault = true) private String noPermission = "&cYou don't have permission to use gen blocks!";
    @ConfigValue (name = "requires-faction-message", isDefault = true) private String requiresFactionMessage = "&cYou must have a faction to use gen blocks!";
    @ConfigValue (name = "only-in-own-territory-message", isDefault = true) private String onlyInOwnTerritoryMessage = "&cYou can only use gen blocks in your own territory!";
    @ConfigValue (name = "cant-gen-horizontal-on-top-message", isDefault = true) private String cantGenHorizontalOnTopMessage = "&cYou can't place horizontal gen blocks on top of, or on the bottom of blocks.";

    //If true, gen blocks are given and used as bucket items.
    @ConfigValue private boolean bucketBased;
    /**
     * {PRICE} is replaced by the comma-formatted price, and the text goes to the action bar after
     * a MAGIC gen is used.
     */
    @ConfigValue (name = "used-gen-message", isDefault = true) public String usedGenMessage = "&aSuccessfully used a gen block for ${PRICE}!";
    @ConfigValue (name = "not-enough-money-message", isDefault = true) public String tooPoorMessage = "&cYou don't have enough money to use this gen-block!";

    /**
     * Fallback speed for items without a kore.gen-block.speed tag and for saved gen blocks without
     * a gen-speed entry.
     */
    @ConfigValue (name = "speed") private int genBlockDefaultSpeed;
    //A map of a location to the actual gen block.
    private Map<Location, GenBlock> genBlockList;
    //The bukkit task which is cancelable.
    private BukkitTask bukkitTask;
    //The inventory that goes with the shops.
    private Inventory genShop;
    //A list of player toggles.
    private Set<UUID> toggles = new HashSet<>();

    /**
     * Declares soft dependencies on three combat plugins and sets up the data folder that holds
     * the per-location configs written in onDisable and read in onEnable.
     */
    public GenBlockFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setSoftDependencies("CombatTagPlus", "DeluxeCombat", "CombatLogX");
        setDataFolder();
    }

    /**
     * Toggles a value for a UUID, setting to true or false depending
     * on if it already had it or not.
     * @param uuid the uuid.
     * @return the new value.
     */
    public boolean toggle(UUID uuid) {
        // The toggle decides the heading of SMART gens in tryPlaceGenAtLocation: a UUID in the set
        // gens up (V_U), otherwise down (V_D). Example: the first call for a UUID adds it and
        // returns true; a second call removes it and returns false.
        if (toggles.contains(uuid)) {
            toggles.remove(uuid);
            return false;
        } else {
            toggles.add(uuid);
            return true;
        }
    }

    /**
     * Checks whether or not the click location is in the gen block list and/or if the
     * player is able to use the gen block.
     *
     * @param player the player.
     * @param block the block.
     * @param e the event.
     */
    private void checkCancel(Player player, Block block, PlayerInteractEvent e) {
        //If it doesnt contain the location, spare the iteration.
        if (!genBlockList.containsKey(block.getLocation()))
            return;
        //Only gen blocks using a source block can be cancelled by clicking it.
        if (!shouldUseSourceBlock)
            return;
        //We clicked on a source block, so we want to cancel it!
        GenBlock genBlock = genBlockList.get(block.getLocation());
        //If the player is the one who placed it, we cancel it!
        if (genBlock.getUuid().equals(player.getUniqueId())) {
            // Cancelling the interact event keeps the click from doing anything further before the
            // gen block is told to cancel; only the owner whose UUID matches gets here.
            e.setCancelled(true);
            genBlock.cancel();
        }
    }

    /**
     * Attempts to load a gen block from a config.
     *
     * @param startingLocation the starting location.
     * @param id the id of the gen block.
     * @param placer the player who placed the gen block.
     * @return the gen block, if there is one. Null if there is any error.
     */
    @Nullable
    public GenBlock loadGenBlock(@NotNull Location startingLocation, @NotNull String id, @NotNull Player placer) {
        //They don't have the permission to use gen blocks.
        if (!hasPermission(placer))
            return null;

        //If there's no id, or the id doesn't exist
        if (!getConfig().contains("feature.gen-shop.items." + id))
            return null;

        //Don't allow you to start building where your not allowed to.
        if (!PlayerUtil.canPlayerBuildThere(placer, startingLocation)) {
            // Build rights are checked before any config section is read, so a refused location
            // returns null without touching the config.
            return null;
        }

        ConfigurationSection section = getConfig().getConfigurationSection("feature.gen-shop.items." + id);

        // The NMS world supplies the minimum build height used for the default vertical distance
        // below.
        NMSWorld nmsWorld = NMS.getTheNMS().getWorld(startingLocation.getWorld());
        String stringDirection = section.getString("direction");
        GenBlockDirection direction;
        int distance;

        boolean isPseudo = section.getBoolean("is-pseudo");
        boolean useSourceBlock = section.getBoolean("use-source-block", shouldUseSourceBlock);
        // The direction key must be present, because switching on a null String throws
        // NullPointerException.
        switch(stringDirection) {
            case "VERTICAL":
            case "VERTICAL:DOWN":
                direction = GenBlockDirection.V_D;
                if (section.contains("distance")) {
                    distance = section.getInt("distance");
                } else {
                    // With no distance key the span is the world's full height. Example: max
                    // height 256 and min height 0 give 256; max 320 and min -64 give 384.
                    distance = startingLocation.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                }
                break;
            case "VERTICAL:UP":
                direction = GenBlockDirection.V_U;
                if (section.contains("distance")) {
                    distance = section.getInt("distance");
                } else {
                    distance = startingLocation.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                }
                break;
            // Only the vertical spellings are recognised here; any other value, HORIZONTAL or
            // SINGLE included, yields a null direction and a distance of 0.
            default:
                direction = null;
                distance = 0;
                break;
        }

        // gen-type takes precedence over type when both are set. The Optional from matchXMaterial
        // is unwrapped with get(), so the name has to resolve to a material.
        String materialStr = section.contains("gen-type") ? section.getString("gen-type") : section.getString("type");
        XMaterial material = XMaterial.matchXMaterial(materialStr).get();
        // A damage entry in the section overrides the material's own data value.
        short damage = section.contains("damage") ? (short) section.getInt("damage") : (short) material.getData();

        // The price comes from price-per-use; the pseudo flag and the source-block setting are
        // read from the section, and the source-block setting falls back to
        // should-do-source-block.
        GenBlock genBlock = new GenBlock(placer, material.parseMaterial(), damage, direction, startingLocation, distance, section.getInt("price-per-use"), isPseudo, useSourceBlock);
        // The gen block receives the feature's own-territory and allied-territory settings.
        genBlock.setOnlyInOwn(onlyAllowInOwn);
        genBlock.setAllowInAllied(allowInAllied);
        return genBlock;
    }

    /**
     * Attempts to place a gen at the target location.
     *
     * @param genItem the gen item in hand. If this is NBT tag'd a gen-block, this will become active for that location.
     * @param location the location the gen block would go at.
     * @return true if the item is a gen item and the triggering event should be cancelled, false if not.
     */
    private boolean tryPlaceGenAtLocation(Player player, ItemStack genItem, Location location, BlockFace placedAgainst) {
        // Returning false lets the triggering place, bucket or interact event go ahead unchanged;
        // true makes the caller cancel it, whether or not a gen actually started.
        if (ItemUtils.isAirOrNull(genItem))
            return false;

        ReadableNBT nbtItem = NBT.readNbt(genItem);
        String direction = nbtItem.getString("kore.gen-block.direction");

        // An item without a non-empty direction tag is not a gen item, so the event is left alone.
        if (direction == null || direction.isEmpty())
            return false;

        // For non-block items such as buckets, a target that is not air, not replaceable and not
        // liquid cancels the event silently, with no message and no gen.
        if (!genItem.getType().isBlock()) {
            Block block = location.getBlock();

            if (block.getType() != XMaterial.AIR.parseMaterial() && !NMS.getTheNMS().getMagicBlocks().isReplaceable(block) && !block.isLiquid()) {
                return true;
            }
        }

        // Both permissions are read once. The admin permission skips the territory, combat and
        // enemy checks below, but not the base permission or build checks.
        boolean basePermission = hasPermission(player);
        boolean adminPermission = hasAdminPermission(player);

        //They don't have the permission to use gen blocks.
        if (!basePermission) {
            msg(player, noPermission);
            return true;
        }

        if (!PlayerUtil.canPlayerBuildThere(player, location)) {
            msg(player, cantUseBlockThere);
            return true;
        }

        // Territory rules apply only to non-admins and only while only-allow-in-own-territory is
        // on; a player without a faction is refused outright.
        if (onlyAllowInOwn && !adminPermission) {
            if (!FactionsKore.getIntegration().hasFaction(player)) {
                msg(player, requiresFactionMessage);
                return true;
            }

            String playerId = FactionsKore.getIntegration().getPlayerFactionId(player);
            RaidingOutpostFeature feature;
            // When the raiding-outpost feature exists and is on, a player whose faction owns the
            // outpost may gen anywhere inside its raid area; anywhere else the normal territory
            // test still runs.
            if (FactionsKore.get().featureExists("raiding-outpost") && (feature = FactionsKore.get().getFeature(RaidingOutpostFeature.class)).isOn()) {
                //If their target is an outpost.
                if (feature.getOutpost().getOwner() != null && feature.getOutpost().getOwner().equals(playerId) && feature.getOutpost().isInRaidArea(location)) {
                    //Do nothing.
                } else {
                    String idAt = FactionsKore.getIntegration().getFactionsIdAt(location);
                    TranslatedRelation relation = FactionsKore.getIntegration().getFactionRelationToFaction(playerId, idAt);
                    // Allowed only on the player's own land, where ids are compared ignoring case,
                    // or on an ally's land while allow-in-allied-territory is on. Example: the
                    // land is an ally's and allowInAllied is false, so the message is sent and the
                    // event cancelled.
                    if ((relation != TranslatedRelation.ALLY || !allowInAllied) && !idAt.equalsIgnoreCase(playerId)) {
                        msg(player, onlyInOwnTerritoryMessage);
                        return true;
                    }
                }
            } else {
                // Without an active outpost feature, the same own-or-ally test runs
                // unconditionally.
                String idAt = FactionsKore.getIntegration().getFactionsIdAt(location);
                TranslatedRelation relation = FactionsKore.getIntegration().getFactionRelationToFaction(playerId, idAt);
                if ((relation != TranslatedRelation.ALLY || !allowInAllied) && !idAt.equalsIgnoreCase(playerId)) {
                    msg(player, onlyInOwnTerritoryMessage);
                    return true;
                }
            }
        }

        // A gen block already registered under this location cancels the event, so the item is
        // neither placed nor emptied again.
        if (genBlockList.containsKey(location)) {
            // We already have a genblock there, return.
            return true;
        }

        //The item's own setting overrides the global combat setting.
        boolean combatCheck = nbtItem.hasTag("kore.gen-block.deny-use-in-combat") ? nbtItem.getBoolean("kore.gen-block.deny-use-in-combat") : handleInCombat;
        // A deny-use-in-combat tag on the item decides the check even when the global rule is off.
        // When no combat dependency is available, the check lets the player through.
        if (!adminPermission && combatCheck) {
            //If they're in combat, and they're not an admin.
            CombatDependency combatDependency = getCombatDependency();
            if (combatDependency != null) {
                if (combatDependency.isInCombat(player)) {
                    msg(player, noGenningInCombat);
                    return true;
                }
            }
        }

        //They can place this one!
        GenBlockDirection genDirection = null;
        int distance = 0;
        NMSWorld nmsWorld = NMS.getTheNMS().getWorld(player.getWorld());

        // The material tag must name a known material, since the Optional is unwrapped with get().
        XMaterial genMaterial = XMaterial.matchXMaterial(nbtItem.getString("kore.gen-block.material")).get();
        int price = nbtItem.getInteger("kore.gen-block.price");

        GenBlock genBlock = null;
        // Each case either builds a specialised gen block or sets genDirection and distance for
        // the generic GenBlock built after the switch. MAGIC, and horizontal kinds placed against
        // a top or bottom face, return early.
        switch (direction) {
            case "SINGLE":
                // With a replacement tag, the SingleGenBlock also gets the replacement material
                // and the replace-delay value.
                if (nbtItem.hasTag("kore.gen-block.replacement")) {
                    genBlock = new SingleGenBlock(player, genMaterial.parseMaterial(), (short) genMaterial.getData(), location, price,
                            XMaterial.matchXMaterial(nbtItem.getString("kore.gen-block.replacement")).get(), nbtItem.getInteger("kore.gen-block.replace-delay"));
                } else {
                    genBlock = new SingleGenBlock(player, genMaterial.parseMaterial(), (short) genMaterial.getData(), location, price);
                }
                break;
            case "COMPOUND":
                // The face placed against sets the horizontal heading; UP, DOWN and any other face
                // are refused with a message. Example: placing on the north side of a wall gives
                // NORTH, then H_N, which setupNext walks toward negative z.
                switch (placedAgainst) {
                    case NORTH: genDirection = GenBlockDirection.H_N; break;
                    case SOUTH: genDirection = GenBlockDirection.H_S; break;
                    case EAST: genDirection = GenBlockDirection.H_E; break;
                    case WEST: genDirection = GenBlockDirection.H_W; break;
                    default:
                        msg(player, cantGenHorizontalOnTopMessage);
                        return true;
                }
                // compound-type holds another shop gen id and compound-generations a count; both
                // come from generateGenItemFromID.
                genBlock = new CompoundGenBlock(player, location, genDirection, price,
                        nbtItem.getString("kore.gen-block.compound-type"), nbtItem.getInteger("kore.gen-block.compound-generations"));
                break;
            case "SMART":
                //The player's toggle picks the direction; without a distance tag, default to the world height.
                genDirection = toggles.contains(player.getUniqueId()) ? GenBlockDirection.V_U : GenBlockDirection.V_D;
                // Example: with no distance tag, max height 256 and min height 0, the distance is
                // 256; a distance tag of 40 gives 40.
                distance = nbtItem.hasTag("distance") ? nbtItem.getInteger("distance") : player.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                break;
            case "VERTICAL":
            case "VERTICAL:DOWN":
                genDirection = GenBlockDirection.V_D;
                distance = nbtItem.hasTag("distance") ? nbtItem.getInteger("distance") : player.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                break;
            case "VERTICAL:UP":
                genDirection = GenBlockDirection.V_U;
                distance = nbtItem.hasTag("distance") ? nbtItem.getInteger("distance") : player.getWorld().getMaxHeight() - nmsWorld.getMinHeight();
                break;
            case "HORIZONTAL":
                // Horizontal gens always use the feature-wide horizontal distance; a distance tag
                // on the item is not read in this case.
                distance = horizDistance;
                switch (placedAgainst) {
                    case NORTH: genDirection = GenBlockDirection.H_N; break;
                    case SOUTH: genDirection = GenBlockDirection.H_S; break;
                    case EAST: genDirection = GenBlockDirection.H_E; break;
                    case WEST: genDirection = GenBlockDirection.H_W; break;
                    default:
                        msg(player, cantGenHorizontalOnTopMessage);
                        return true;
                }
                break;
            case "MAGIC":
                // MAGIC is a one-shot fill. No GenBlock is built, no GenBlockUseEvent fires and
                // the enemy scan never runs, but the balance must cover the price first.
                if (FactionsKore.getEconomy().getBalance(player) < price) {
                    msg(player, tooPoorMessage);
                    return true;
                }

                // Bucket materials turn into their fluid, so a WATER_BUCKET tag puts water at the
                // target.
                if (genMaterial == XMaterial.WATER_BUCKET) {
                    genMaterial = XMaterial.WATER;
                } else if (genMaterial == XMaterial.LAVA_BUCKET) {
                    genMaterial = XMaterial.LAVA;
                } else if (bucketBased != genItem.getType().toString().contains("BUCKET")) {
                    //Only try to gen if the item type matches the bucket-based setting.
                    return true;
                }

                // The lambda needs an effectively final copy, because genMaterial may have been
                // reassigned above.
                XMaterial finalGenMaterial = genMaterial;
                // The block change goes through Wait.until(0, ...), while the message, the
                // withdrawal and the log all happen during this call.
                Wait.until(0, () -> location.getBlock().setType(finalGenMaterial.parseMaterial()));
                PlayerUtil.sendActionBarUncolored(MS.parseSingle(usedGenMessage, "PRICE", StringUtil.parseCommas(price)), player);
                FactionsKore.getEconomy().withdrawPlayer(player, price);
                // The log reads the material tag again, so a bucket-tagged MAGIC gen is logged
                // with the bucket material, not the fluid that is placed.
                coreProtectAPI.logPlacement("#gb " + player.getName(), location,
                        XMaterial.matchXMaterial(nbtItem.getString("kore.gen-block.material")).get().parseMaterial(), (byte) 0);
                return true;
        }

        // Reached for SMART, VERTICAL, HORIZONTAL and unrecognised directions; an unmatched
        // direction string leaves genDirection null and distance 0. The pseudo and source-block
        // values come from the item, and source-block falls back to should-do-source-block.
        if (genBlock == null) {
            genBlock = new GenBlock(player, genMaterial.parseMaterial(), (short) genMaterial.getData(), genDirection,
                    location, distance, nbtItem.getInteger("kore.gen-block.price"),
                    nbtItem.getBoolean("kore.gen-block.pseudo"),
                    nbtItem.getOrDefault("kore.gen-block.use-source-block", shouldUseSourceBlock));
        }

        // A speed tag or id tag on the item overrides the default speed and the id "unknown".
        genBlock.setGenSpeed(nbtItem.getOrDefault("kore.gen-block.speed", genBlockDefaultSpeed));
        genBlock.setOnlyInOwn(onlyAllowInOwn);
        genBlock.setAllowInAllied(allowInAllied);
        genBlock.setId(nbtItem.getOrDefault("kore.gen-block.id", "unknown"));
        //Setup and then instantly run the check to make sure they didn't run into some weird player.
        if (!adminPermission && justCancelIfNearbyEnemy && !direction.equals("SINGLE")) {
            // SINGLE gens skip this scan. With the enemy check disabled, the horizontal radius is
            // 0.0, so only the vertical extent of the box is nonzero.
            Collection<Entity> potentialEnemies = location.getWorld().getNearbyEntities(location, enemyCheckRadius, enemyCheckRadiusVertical, enemyCheckRadius);
            for (Entity entity : potentialEnemies) {
                // Only real players other than the placer count; entities carrying NPC metadata
                // are skipped, and spectators are skipped just below.
                if (!(entity instanceof Player) || entity == player || entity.hasMetadata("NPC"))
                    continue;
                Player pl = (Player) entity;
                if (pl.getGameMode() == GameMode.SPECTATOR)
                    continue;

                if (!adminsCancelGenBlocks && hasAdminPermission(pl))
                    continue;

                //The people who are a threat to this.
                if (FactionsKore.getIntegration().getRelationToPlayer(pl, player).isGreaterThan(minRelation) || FactionsKore.isPlayerVanishedOrInStaff(pl))
                    continue;

                // One qualifying player is enough: the first one found cancels the placement and
                // ends the scan.
                msg(player, cancelAtPlacementMessage, "LOCATION", LocationUtil.locationToFancyString(location));
                return true;
            }
        }

        // Other listeners can still veto here; a cancelled use event also cancels the triggering
        // event, so the item is not used.
        GenBlockUseEvent genBlockUseEvent = new GenBlockUseEvent(player, genBlock, location);
        Bukkit.getPluginManager().callEvent(genBlockUseEvent);

        if (genBlockUseEvent.isCancelled())
            return true;

        //Gen block use event was not cancelled, so now it would be a good time to initiate the block!
        genBlock.initiate();

        // Logged only after initiate, so refused or vetoed placements leave no log entry.
        coreProtectAPI.logPlacement("#gb " + player.getName(), location,
                XMaterial.matchXMaterial(nbtItem.getString("kore.gen-block.material")).get().parseMaterial(), (byte) 0);
        return true;
    }

    /**
     * Generates an item from the config that can be placed into a players inventory.
     *
     * @param genBlockID the ID of the gen block from the config.
     * @return the stack, or null if the ID is empty or not configured.
     */
    public ItemStack generateGenItemFromID(String genBlockID) {
        // Both an empty id and an id without a shop section return null; onShopClick checks both
        // before calling, so it always gets a stack back.
        if (StringUtil.isEmpty(genBlockID))
            return null;

        if (!getConfig().contains("feature.gen-shop.items." + genBlockID)) {
            return null;
        }

        ItemBuilder itemBuilder = new ItemBuilder("feature.gen-shop.items." + genBlockID, getConfig());

        ItemStack baseGive = itemBuilder.getStack();
        // In bucket mode every gen item becomes a lava bucket with durability 0, so it is used
        // through the bucket-empty and right-click handlers rather than BlockPlaceEvent.
        if (bucketBased) {
            baseGive.setType(Material.LAVA_BUCKET);
            baseGive.setDurability((short) 0);
        }

        //Put some NBT onto it
        NBT.modify(baseGive, (nbt) -> {
            // The direction string is stored as written, and tryPlaceGenAtLocation switches on it
            // case-sensitively, so its spelling must match one of the cases there exactly.
            String directions = getConfig().getString("feature.gen-shop.items." + genBlockID + ".direction");
            boolean isPseudo = getConfig().getBoolean("feature.gen-shop.items." + genBlockID + ".is-pseudo");
            boolean useSourceBlock = getConfig().getBoolean("feature.gen-shop.items." + genBlockID + ".use-source-block", shouldUseSourceBlock);

            nbt.setString("kore.gen-block.id", genBlockID);
            // price-per-use is stored on each item; MAGIC gens charge it on use, and onOpenGenShop
            // and the shop's replacement loop use this tag to recognise gen items.
            nbt.setInteger("kore.gen-block.price", getConfig().getInt("feature.gen-shop.items." + genBlockID + ".price-per-use"));
            nbt.setString("kore.gen-block.direction", directions);
            nbt.setBoolean("kore.gen-block.pseudo", isPseudo);
            if (getConfig().contains("feature.gen-shop.items." + genBlockID + ".distance")) {
                // The distance tag has no prefix, matching the key read by the SMART and VERTICAL
                // cases.
                nbt.setInteger("distance", getConfig().getInt("feature.gen-shop.items." + genBlockID + ".distance"));
            }
            nbt.setBoolean("kore.gen-block.use-source-block", useSourceBlock);
            nbt.setString("kore.gen-block.material", getConfig().contains("feature.gen-shop.items." + genBlockID + ".gen-type") ? getConfig().getString("feature.gen-shop.items." + genBlockID + ".gen-type") : getConfig().getString("feature.gen-shop.items." + genBlockID + ".type"));
            // Every item gets a speed, using the feature default at creation time when the section
            // has none.
            nbt.setInteger("kore.gen-block.speed", getConfig().getInt("feature.gen-shop.items." + genBlockID + ".speed", genBlockDefaultSpeed));

            // Written only when configured, so placement can tell an explicit false apart from no
            // setting and fall back to the global combat rule.
            if (getConfig().contains("feature.gen-shop.items." + genBlockID + ".deny-use-in-combat")) {
                nbt.setBoolean("kore.gen-block.deny-use-in-combat", getConfig().getBoolean("feature.gen-shop.items." + genBlockID + ".deny-use-in-combat"));
            }

            // A compound item points to another gen id. otherGen is used without a null check, so
            // a compound entry needs compound-gb, and pointing at its own id throws
            // IllegalStateException.
            if (directions.equalsIgnoreCase("compound")) {
                String otherGen = getConfig().getString("feature.gen-shop.items." + genBlockID + ".compound-gb");
                if (otherGen.equals(genBlockID)) {
                    throw new IllegalStateException("Compound gen-block cannot use itself!");
                }
                nbt.setString("kore.gen-block.compound-type", otherGen);

                //If compound-gens is set, use it. If there's no specification, use the horizontal distance by default.
                nbt.setInteger("kore.gen-block.compound-generations", getConfig().getInt("feature.gen-shop.items." + genBlockID + ".compound-gens", horizDistance));
            } else if (directions.equalsIgnoreCase("single") &&
                    getConfig().contains("feature.gen-shop.items." + genBlockID + ".replacement")) {
                // Replacement tags are written only for SINGLE items that configure one;
                // replace-delay is 0 when the key is absent, because getInt defaults to 0.
                nbt.setString("kore.gen-block.replacement", getConfig().getString("feature.gen-shop.items." + genBlockID + ".replacement"));
                nbt.setInteger("kore.gen-block.replace-delay", getConfig().getInt("feature.gen-shop.items." + genBlockID + ".replace-delay"));
            }
        });

        return baseGive;
    }

    /**
     * Only active in bucket mode. The target is the block next to the clicked face, the same spot
     * onClick1 uses.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick2(PlayerInteractEvent e) {
        if (!bucketBased) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        if (e.getClickedBlock() == null)
            return;
        if (tryPlaceGenAtLocation(e.getPlayer(), e.getItem(), e.getClickedBlock().getRelative(e.getBlockFace()).getLocation(), e.getBlockFace())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick1(PlayerBucketEmptyEvent e) {
        // Runs whether or not bucket mode is on, and reads the item from getItemInHand rather than
        // from the event.
        if (e.getBlockClicked() == null)
            return;
        if (tryPlaceGenAtLocation(e.getPlayer(), e.getPlayer().getItemInHand(), e.getBlockClicked().getRelative(e.getBlockFace()).getLocation(), e.getBlockFace())) {
            e.setCancelled(true);
        }
    }

    /**
     * A left click on a registered source block by its owner cancels that gen; checkCancel does
     * the lookup.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClickBucket(PlayerInteractEvent e) {
        final Player player = e.getPlayer();
        //Only want left clicks for the bucket.
        if (e.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        //They don't have the permission to use gen blocks.
        if (!hasPermission(player)) {
            return;
        }
        //Actually check the cancel
        checkCancel(player, e.getClickedBlock(), e);
    }

    /**
     * Fire cannot remove a block registered as a gen source.
     */
    @EventHandler
    public void onBurn(BlockBurnEvent event) {
        if (genBlockList.containsKey(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Fading is also blocked at registered gen source locations.
     */
    @EventHandler
    public void onFace(BlockFadeEvent event) {
        if (genBlockList.containsKey(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Left-clicking with any item carrying the price tag makes the player run the genblock
     * command; what that command shows is decided elsewhere.
     */
    @EventHandler
    public void onOpenGenShop(PlayerInteractEvent e) {
        if (!leftClickOpensGenShop)
            return;

        if (e.getAction() != Action.LEFT_CLICK_BLOCK && e.getAction() != Action.LEFT_CLICK_AIR)
            return;

        if (!hasPermission(e.getPlayer()))
            return;

        if (ItemUtils.isAirOrNull(e.getItem()))
            return;

        //If it's not a gen item, then don't worry about it.
        ReadableNBT nbt = NBT.readNbt(e.getItem());
        if (!nbt.hasTag("kore.gen-block.price"))
            return;

        //Open the gen block shop if it passes all of the checks.
        e.getPlayer().performCommand("genblock");
    }

    /**
     * The normal block placement path. The face goes from the block placed against toward the new
     * block, and cancelling keeps a gen item from being placed as an ordinary block.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onGenPlace(BlockPlaceEvent e) {
        if (tryPlaceGenAtLocation(e.getPlayer(), e.getItemInHand(), e.getBlock().getLocation(), e.getBlockAgainst().getFace(e.getBlockPlaced()))) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onShopClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) e.getWhoClicked();
        if (player.getOpenInventory() == null) return;
        if (player.getOpenInventory().getTopInventory() == null) return;
        // The shop is recognised only by the open view's title matching the colour-translated
        // gen-shop name, ignoring case.
        if (!player.getOpenInventory().getTitle().equalsIgnoreCase(FactionsKore.c(getConfig().getString("feature.gen-shop.name"))))
            return;

        // Every click in that view is cancelled, empty slots and the player's own inventory
        // included, so nothing can be moved in or out.
        e.setCancelled(true);
        if (e.getCurrentItem() == null) return;
        if (e.getCurrentItem().getItemMeta() == null) return;

        //Invalid item to click.
        ReadableNBT nbt = NBT.readNbt(e.getCurrentItem());
        // Only items tagged with shop-item by genInv can be bought; any other click stops here.
        if (nbt.getString("kore.gen-block.shop-item") == null || nbt.getString("kore.gen-block.shop-item").isEmpty()) {
            return;
        }

        //Purchase gen blocks
        if (!FactionsKore.getEconomy().has(player, costToBuyGenblock)) {
            msg(player, cantBuyFromShop);
            return;
        }

        //The GENBLOCK ID to give.
        String gen = nbt.getString("kore.gen-block.shop-item");
        if (StringUtil.isEmpty(gen) || !getConfig().contains("feature.gen-shop.items." + gen)) {
            return;
        }

        //The base thing to give.
        ItemStack baseGive = generateGenItemFromID(gen);

        // Replacement mode overwrites the first slot holding any gen item, found by its price tag.
        // Example: gen items in slots 3 and 7 mean slot 3 is overwritten; with none found, the
        // item is given normally.
        if (bucketBased && replaceOldGenBucket) {
            //Find and replace an old gen bucket, if present.
            boolean given = false;
            for (int i = 0; i < player.getInventory().getSize(); ++i) {
                ItemStack itemStack = player.getInventory().getItem(i);
                if (ItemUtils.isAirOrNull(itemStack))
                    continue;

                ReadableNBT itemNBT = NBT.readNbt(itemStack);
                if (!itemNBT.hasTag("kore.gen-block.price"))
                    continue;

                //Found a previous bucket, replace it and stop iteration!
                player.getInventory().setItem(i, baseGive);
                given = true;
                break;
            }

            if (!given) {
                PlayerUtil.givePlayerItemSafe(player, baseGive);
            }
        } else {
            PlayerUtil.givePlayerItemSafe(player, baseGive);
        }

        // The money is withdrawn only after the item has been handed over.
        if (costToBuyGenblock > 0) {
            FactionsKore.getEconomy().withdrawPlayer(player, costToBuyGenblock);
            msg(player, boughtFromShop);
        }
    }

    public Inventory getGenBlockInventory() {
        return genShop;
    }

    @Override
    public void onDisable() {
        // When cancelTask(bukkitTask) returns false, the method returns here, before closing the
        // shop or saving anything.
        if (!cancelTask(bukkitTask))
            return;
        //Copy the human entities (so we don't get a concurrent modification exe.)
        List<HumanEntity> list = new ArrayList<>(genShop.getViewers());
        //Close the inventory for every viewer.
        list.forEach(HumanEntity::closeInventory);

        // Without persist-genblock, running gen blocks are neither saved nor removed here.
        if (!getConfig().getBoolean("feature.persist-genblock")) {
            return;
        }

        //Save the GenBlockFeature data.
        for (GenBlock genBlock : new HashSet<>(genBlockList.values())) {
            // Each gen gets its own data config named after its active location, which onEnable
            // parses back as the restart point. The loop works on a HashSet copy of the values, so
            // changes to the map during remove do not affect it.
            Config config = createDataConfig(LocationUtil.parseToFilename(genBlock.getActiveLocation()));

            config.set("feature.cached.source-location", LocationUtil.parseToString(genBlock.getSource()));
            // Saved as the remaining generations plus one. Example: 9 remaining is stored as 10,
            // and onEnable passes 10 back unchanged.
            config.set("feature.cached.remaining-distance", genBlock.getRemainingGenerations() + 1);
            config.set("feature.cached.material", genBlock.getMaterial().toString());
            config.set("feature.cached.direction", genBlock.getGenDirection().toString());
            config.set("feature.cached.uuid-owner", genBlock.getUuid().toString());
            config.set("feature.cached.damage", genBlock.getDamage());
            config.set("feature.cached.gen-speed", genBlock.getGenSpeed());
            config.set("feature.cached.faction-id", genBlock.getFactionId());
            config.set("feature.cached.bypass", genBlock.willBypass());
            config.set("feature.cached.pseudo", genBlock.isPseudoGenBlock());
            // The cancelling flag and the original block type and data are put back by
            // setCancelling, setOriginalData and setOriginalType on restore.
            config.set("feature.cached.cancelled", genBlock.isCancelling());
            config.set("feature.cached.o-material", genBlock.getOriginalType().toString());
            config.set("feature.cached.o-damage", genBlock.getOriginalData());
            config.set("feature.cached.use-source-block", genBlock.isUseSource());
            config.set("feature.cached.id", genBlock.getId());

            // remove() runs after every value has been read into the config and before the file is
            // written.
            genBlock.remove();

            config.saveConfig();
        }
    }

    @Override
    public void onEnable() {
        coreProtectAPI = CoreProtect.getInstance().getAPI();

        // Built once here; getGenBlockInventory returns it and onDisable closes it for its
        // viewers.
        genShop = genInv();

        ignoredTypes = new ArrayList<>(Collections.singleton(XMaterial.AIR.parseMaterial()));
        onlyAllowInOwn = getConfig().getBoolean("feature.only-allow-in-own-territory");
        // Each configured name must match a material, since the Optional is unwrapped with get().
        getConfig().getStringList("feature.ignored-block-types").forEach(z ->  ignoredTypes.add(XMaterial.matchXMaterial(z).get().parseMaterial()));
        //On 1.8 stationary fluids are separate materials, so they are ignored too.
        if (ignoredTypes.contains(XMaterial.WATER.parseMaterial()) && FactionsKore.get().getNmsVersion().majorEquals(NMSVersion.v1_8)) {
            // Listing WATER on 1.8 also ignores STATIONARY_WATER.
            ignoredTypes.add(Material.getMaterial("STATIONARY_WATER"));
        }

        // The same applies to lava: listing LAVA on 1.8 also ignores STATIONARY_LAVA.
        if (ignoredTypes.contains(XMaterial.LAVA.parseMaterial()) && FactionsKore.get().getNmsVersion().majorEquals(NMSVersion.v1_8)) {
            ignoredTypes.add(Material.getMaterial("STATIONARY_LAVA"));
        }

        this.horizDistance = getConfig().getInt("feature.horizontal-distance");
        // The map is created here, so the listeners and the tick task rely on onEnable having run.
        this.genBlockList = new ConcurrentHashMap<>();

        minRelation = TranslatedRelation.valueOf(getConfig().getString("feature.enemy-check.disable-if-below-or-at-relation"));
        enemyCheckRadius = getConfig().getBoolean("feature.enemy-check.enabled") ? getConfig().getDouble("feature.enemy-check.radius") : 0.0;
        enemyCheckRadiusVertical = getConfig().contains("feature.enemy-check.enabled") && getConfig().contains("feature.enemy-check.radius-vertical") ? getConfig().getDouble("feature.enemy-check.radius-vertical") : enemyCheckRadius;
        checkPerGenerations = getConfig().getBoolean("feature.enemy-check.enabled") ? getConfig().getInt("feature.enemy-check.check-every-nth-generation") : 0;

        // Global default for using the source block; item tags and shop sections can override it.
        shouldUseSourceBlock = getConfig().getBoolean("feature.should-do-source-block");

        // The combat rule is switched on only when a combat dependency is active; otherwise
        // warnNoSoftDepend is called and handleInCombat stays false.
        if (getConfig().getBoolean("feature.deny-use-in-combat")) {
            if (isCombatDependencyActive()) {
                handleInCombat = true;
            } else {
                warnNoSoftDepend("deny-use-in-combat", "Combat Dependency");
            }
        }

        // The tick task starts before the saved gens are rebuilt, which happens a tick later.
        startGenBlockPlacing();

        // Inside the anonymous runnable, this means the runnable, so the feature is captured here
        // for the GenBlock constructor.
        GenBlockFeature self = this;
        new BukkitRunnable() {
            @Override
            public void run() {
                //Restore the gen blocks saved on disable, iterating over a copy.
                for (Config config : new HashSet<>(getDataConfigs().values())) {
                    // getPlayer returns null when the owner is offline; the owner UUID is passed
                    // to the constructor separately.
                    Player player = Bukkit.getPlayer(UUID.fromString(config.getString("feature.cached.uuid-owner")));
                    // The start point comes from the config file name written by parseToFilename
                    // in onDisable; source-location holds the original source block.
                    Location starting = LocationUtil.parseToLocationFromFileName(config.getFileName());
                    Block source = starting.getWorld().getBlockAt(LocationUtil.parseToLocation(config.getString("feature.cached.source-location")));
                    // This already includes the plus one added in onDisable.
                    int remaining = config.getInt("feature.cached.remaining-distance");
                    short data = (short) config.getInt("feature.cached.damage");
                    boolean bypass = config.getBoolean("feature.cached.bypass");
                    boolean pseudo = config.getBoolean("feature.cached.pseudo");
                    boolean useSourceBlock = config.getBoolean("feature.cached.use-source-block", shouldUseSourceBlock);
                    String factionId = config.getString("feature.cached.faction-id");
                    Material value = XMaterial.matchXMaterial(config.getString("feature.cached.material")).get().parseMaterial();
                    String string = config.getString("feature.cached.direction");
                    int genSpeed = config.getInt("feature.cached.gen-speed", genBlockDefaultSpeed);

                    // valueOf needs the exact enum name, which onDisable wrote with toString.
                    GenBlockDirection genBlockDirection = GenBlockDirection.valueOf(string);
                    // The feature's current enemy-check settings, ignored types and relation
                    // threshold are used here, not values from the save.
                    GenBlock genBlock = new GenBlock(player, value, genBlockDirection, starting, remaining, -1, source, factionId,
                    enemyCheckRadius, enemyCheckRadiusVertical, checkPerGenerations, data, minRelation, ignoredTypes,
                            bypass, pseudo, useSourceBlock, UUID.fromString(config.getString("feature.cached.uuid-owner")), getPlugin(), self);
                    genBlock.setId(config.getString("feature.cached.id", "unknown"));
                    genBlock.setGenSpeed(genSpeed);
                    genBlock.setOnlyInOwn(onlyAllowInOwn);
                    genBlock.setAllowInAllied(allowInAllied);
                    genBlock.setCancelling(config.getBoolean("feature.cached.cancelled"));
                    genBlock.setOriginalData(config.getInt("feature.cached.o-damage"));
                    genBlock.setOriginalType(XMaterial.matchXMaterial(config.getString("feature.cached.o-material")).get().parseMaterial());

                    genBlock.initiate();
                    // The data config is removed after initiate, so the same gen is not rebuilt on
                    // a later enable.
                    removeDataConfig(config.getFileName());
                }

            }
        }.runTask(getPlugin());
    }

    /**
     * Builds the gen shop inventory.
     *
     * @return the gen shop.
     */
    private Inventory genInv() {
        GuiBuilder builder = new GuiBuilder("feature.gen-shop", getConfig());
        //Tag each shop item with its gen block id and configured damage value.
        for (ItemBuilder itemBuilder : builder.getItemBuilders()) {
            ItemStack itemStack = itemBuilder.getStack();
            // In bucket mode the shop icons also become lava buckets with durability 0, like the
            // items made by generateGenItemFromID.
            if (bucketBased) {
                itemStack.setType(Material.LAVA_BUCKET);
                itemStack.setDurability((short) 0);
            }

            NBT.modify(itemStack, nbt -> {
                // shop-damage holds the configured damage or 0; shop-item holds the id that
                // onShopClick sells.
                nbt.setShort("kore.gen-block.shop-damage", getConfig().contains("feature.gen-shop.items." + itemBuilder.getId() + ".damage") ?
                        (short) getConfig().getInt("feature.gen-shop.items." + itemBuilder.getId() + ".damage") : 0);
                nbt.setString("kore.gen-block.shop-item", itemBuilder.getId());
            });

            // The tagged stack is set back on the builder so that updateInventory uses it.
            itemBuilder.setItem(itemStack);
        }

        builder.updateInventory();
        return builder.getBuiltInventory();
    }

    /**
     * Removes a gen block list from the iteration set.
     * @param genBlock the gen block.
     */
    public void removeGenBlockFromIteration(GenBlock genBlock) {
        // Entries are keyed by source location, so removal looks up the same getSource() value the
        // add stored.
        this.genBlockList.remove(genBlock.getSource());
    }

    /**
     * Adds a gen block to the iteration set.
     *
     * @param genBlock the gen block.
     */
    public void addGenBlockToIteration(GenBlock genBlock) {
        // A second gen with an equal source location replaces the first in the map.
        this.genBlockList.put(genBlock.getSource(), genBlock);
    }

    /**
     * Starts gen block placing
     */
    private void startGenBlockPlacing() {
        // Every registered gen is ticked once per server tick (delay 0, period 1).
        // ConcurrentHashMap iteration is weakly consistent, so gens added or removed during a pass
        // do not throw ConcurrentModificationException.
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
                @Override public void run() {
                    for (GenBlock genBlock : genBlockList.values()) {
                        genBlock.tick();
                    }
                }
            };

        this.bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0L, 1L);
    }

    public int getHorizDistance() {
        return this.horizDistance;
    }

    public double getEnemyCheckRadius() {
        return this.enemyCheckRadius;
    }

    public double getEnemyCheckRadiusVertical() {
        return this.enemyCheckRadiusVertical;
    }

    public boolean isJustCancelIfNearbyEnemy() {
        return this.justCancelIfNearbyEnemy;
    }

    public boolean isAdminsCancelGenBlocks() {
        return this.adminsCancelGenBlocks;
    }

    public int getCheckPerGenerations() {
        return this.checkPerGenerations;
    }

    public TranslatedRelation getMinRelation() {
        return this.minRelation;
    }

    public List<Material> getIgnoredTypes() {
        return this.ignoredTypes;
    }

    public boolean isReverse() {
        return this.reverse;
    }

    public String getToggleDirectionMessage() {
        return this.toggleDirectionMessage;
    }

    public boolean isSourceBlockIsWool() {
        return this.sourceBlockIsWool;
    }

    public CoreProtectAPI getCoreProtectAPI() {
        return this.coreProtectAPI;
    }

    public boolean isStopGenBlocksOneBelowHeightLimit() {
        return this.stopGenBlocksOneBelowHeightLimit;
    }

    public String getReverseGenblockMessage() {
        return this.reverseGenblockMessage;
    }

    public boolean isBucketBased() {
        return this.bucketBased;
    }

    public int getGenBlockDefaultSpeed() {
        return this.genBlockDefaultSpeed;
    }

    /**
     * Pairs each gen heading with a BlockFace: V_U and V_D are vertical, the H_ constants are the
     * four horizontal compass directions.
     */
    public enum GenBlockDirection {
        V_U(BlockFace.UP), V_D(BlockFace.DOWN), H_N(BlockFace.NORTH), H_S(BlockFace.SOUTH),
        H_E(BlockFace.EAST), H_W(BlockFace.WEST);

        private BlockFace value;
        GenBlockDirection(BlockFace value) {
            this.value = value;
        }

        public BlockFace getDirection() {
            return value;
        }

        /**
         * Moves the given Location by one block and changes that object itself. Example: (5, 64,
         * 5) with V_D becomes (5, 63, 5); with H_E it becomes (6, 64, 5).
         */
        public void setupNext(Location in) {
            switch(this) {
                case V_U: in.add(0, 1, 0); return;
                case V_D: in.subtract(0, 1, 0); return;
                case H_N: in.subtract(0, 0, 1); return;
                case H_S: in.add(0, 0, 1); return;
                case H_E: in.add(1, 0, 0); return;
                case H_W: in.subtract(1, 0, 0); return;
            }
        }

        /**
         * Each of the six constants maps to its reverse inside the switch, so the trailing V_U
         * return is never reached for them.
         */
        public GenBlockDirection opposite() {
            switch (this) {
                case V_U: return V_D;
                case V_D: return V_U;
                case H_N: return H_S;
                case H_S: return H_N;
                case H_E: return H_W;
                case H_W: return H_E;
            }

            return V_U;
        }

        /**
         * The result does not depend on the constant it is called on; faces other than the six
         * axis faces, such as NORTH_EAST, return null.
         */
        public GenBlockDirection parseFromBlockFace(BlockFace blockFace) {
            switch(blockFace) {
                case UP: return V_U;
                case DOWN:  return V_D;
                case NORTH: return H_N;
                case SOUTH: return H_S;
                case EAST: return H_E;
                case WEST: return H_W;
            }

            return null;
        }
    }
}
