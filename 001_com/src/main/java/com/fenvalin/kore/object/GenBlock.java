package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.event.GenBlockEndEvent;
import com.fenvalin.kore.feature.GenBlockFeature;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.world.NMSWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Represents a generator block that is controlled by players.
 */
public class GenBlock {
    //Type of material being turned to
    private Material type;
    //The direction that the generator is moving.
    private GenBlockFeature.GenBlockDirection genDirection;
    //The maximum distance that the block will stretch out
    private int maxDistance;
    //The distance the block has already stretched
    private int completedGenerations;
    //The radius at which the block will stop if players are nearby horizontally (if checked per generations)
    private double enemyCheckRadius;
    //The vertical radius at which the block will stop if players are nearby (if checked per generations)
    private double enemyCheckRadiusVertical;
    //The amount of completed generations before checking for enemies nearby and stopping the block.
    private int checkPerGenerations;
    //The location that the GenBlock is currently at
    private Location memLocation;
    //The source location
    protected Location source;
    //The player that is controlling the GenBlock
    private Player player;
    //The faction ID that owns the GenBlock
    private String factionId;
    //The ID of the GenBlock
    private String id;
    //The UUID of the player owning the GenBlock
    private UUID uuid;
    //Whether or not this skips the enemy, protection and world border checks.
    private boolean bypass;
    //Whether or not this is just going to "pretend" to turn blocks into the set type.
    private boolean isPseudo;
    //The data (of the block) that this is going to fill things with.
    private short data;
    // the world this is located in
    private World world;
    //The cost, in dollars, to start this GenBlock
    private int cost;
    //Whether or not to use the source as the first block surrounded by the wool and paste
    private boolean useSource;
    //The number of ticks this has been running for
    private int ticksRunning;
    //The speed of the GenBlock, in ticks
    private int genSpeed;
    //The list of ignored types
    private List<Material> ignoredTypes;
    // the relation a nearby player must exceed to not cancel the genblock
    private TranslatedRelation translatedRelation;
    //Whether or not to override the build permissions check with this block.
    private boolean overrideBuildCheck;
    //The plugin that owns this GenBlock
    private Plugin plugin;
    //The backing GBF
    private GenBlockFeature genBlockFeature;
    // whether the genblock is currently cancelling
    private boolean cancelling;
    //Whether or not the material being set is a falling block or not
    private boolean typeIsFalling;
    //The data and blockid of the original block
    private Material originalType;
    private int originalData;
    // the feature
    protected final GenBlockFeature feature;
    // if the source block is wool
    private boolean sourceIsWool;

    public void setOriginalData(int originalData) {
        this.originalData = originalData;
    }

    public void setOriginalType(Material originalType) {
        this.originalType = originalType;
    }

    public Material getOriginalType() {
        return originalType;
    }

    public int getOriginalData() {
        return originalData;
    }

    /**
     * Sets whether or not this can only operate in the owning faction's land, instead of wherever
     * the player is allowed to build.
     *
     * @param onlyInOwn the only in owner's land.
     */
    public void setOnlyInOwn(boolean onlyInOwn) {
        this.onlyInOwn = onlyInOwn;
    }

    private double xMax = Double.MAX_VALUE, xMin = Double.MIN_VALUE, zMax = Double.MAX_VALUE, zMin = Double.MIN_VALUE;

    /**
     * Creates a new GenBlock generator object. These are used to control the generation of blocks
     * that the player can both control and cancel.
     *
     * @param owner the owner of the GenBlock.
     * @param type the type to generate, or to use to erase.
     * @param data the damage of the type.
     * @param direction the direction to go in.
     * @param memLocation the original memory location of the source
     */
    public GenBlock(Player owner, Material type, short data,
                    GenBlockFeature.GenBlockDirection direction, Location memLocation, int maxDistance, int cost, boolean isPseudo, boolean useSource) {
        this(
                owner,
                type,
                direction,
                memLocation,
                maxDistance,
                cost,
                memLocation.getBlock(),
                FactionsKore.getIntegration().getPlayerFactionId(owner),
                FactionsKore.get().getFeature(GenBlockFeature.class).getEnemyCheckRadius(),
                FactionsKore.get().getFeature(GenBlockFeature.class).getEnemyCheckRadiusVertical(),
                FactionsKore.get().getFeature(GenBlockFeature.class).getCheckPerGenerations(),
                data,
                FactionsKore.get().getFeature(GenBlockFeature.class).getMinRelation(),
                FactionsKore.get().getFeature(GenBlockFeature.class).getIgnoredTypes(),
                FactionsKore.get().getFeature(GenBlockFeature.class).hasAdminPermission(owner),
                isPseudo,
                useSource,
                owner.getUniqueId(),
                FactionsKore.get(),
                FactionsKore.get().getFeature(GenBlockFeature.class));
    }

    private boolean onlyInOwn = false;
    private boolean allowInAllied = false;

    /**
     * The constructor for the GenBlock, make sure to initiate it!
     *
     * @param player should be the player that is being bound to the genblock.
     * @param type the type to use
     * @param direction the direction this gb goes
     * @param memLocation the location that this gb perpetually is in memory (first block and last block synced)
     * @param maxDistance the maximum distance
     * @param source the source block
     * @param checkPerGenerations the number of generations between checks for nearby enemies
     */
    public GenBlock(Player player, Material type,
                    GenBlockFeature.GenBlockDirection direction,
                    Location memLocation,
                    int maxDistance, int cost, Block source, String factionID, double checkRadius,
                    double checkRadiusVertical, int checkPerGenerations,
                    short data, TranslatedRelation minRelation,
                    List<Material> ignoredTypes, boolean bypass, boolean isPseudo, boolean useSource, UUID uuid, Plugin plugin, GenBlockFeature genBlockFeature) {
        this.plugin = plugin;
        this.feature = genBlockFeature;
        this.genSpeed = feature.getGenBlockDefaultSpeed();
        this.sourceIsWool = genBlockFeature.isSourceBlockIsWool();
        this.cost = cost;
        this.typeIsFalling = type == Material.SAND || type == Material.DRAGON_EGG || type == Material.ANVIL
                || type == Material.GRAVEL || XMaterial.RED_SAND.parseMaterial() == type;
        this.data = data;
        this.originalData = data;
        this.originalType = type;
        // Copied so that later changes to the list passed in do not affect this GenBlock.
        this.ignoredTypes = new ArrayList<>();
        this.ignoredTypes.addAll(ignoredTypes);
        this.enemyCheckRadius = checkRadius;
        this.enemyCheckRadiusVertical = checkRadiusVertical;
        this.translatedRelation = minRelation;
        this.checkPerGenerations = checkPerGenerations;
        this.type = type;
        this.genDirection = direction;
        this.maxDistance = maxDistance;
        this.memLocation = memLocation;
        // The source block counts as the first generation, so a new GenBlock starts at 1 and
        // getRemainingGenerations() starts at maxDistance - 1.
        this.completedGenerations++;
        this.source = source.getLocation();
        this.player = player;
        this.factionId = factionID;
        this.bypass = bypass;
        this.isPseudo = isPseudo;
        this.useSource = useSource;
        this.uuid = uuid;
        this.world = source.getWorld();
        this.nmsWorld = NMS.getTheNMS().getWorld(this.world);
        this.genBlockFeature = genBlockFeature;

        overrideBuildCheck = genDirection.equals(GenBlockFeature.GenBlockDirection.V_U) ||
                genDirection.equals(GenBlockFeature.GenBlockDirection.V_D);

        WorldBorder worldBorder = world.getWorldBorder();
        double radius = worldBorder.getSize() / 2;

        // World border bounds in block coordinates. For a border of size 200 centred at x=0, the
        // radius is 100, which gives xMin -100 and xMax 99. A block at x=99 passes and one at
        // x=100 is rejected. The defaults on the field declarations are always replaced here.
        this.xMin = worldBorder.getCenter().getX() - radius;
        this.xMax = worldBorder.getCenter().getX() + radius - 1;
        this.zMin = worldBorder.getCenter().getZ() - radius;
        this.zMax = worldBorder.getCenter().getZ() + radius - 1;
    }

    /**
     * Initiates the GenBlock so that it can be used
     */
    public void initiate() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the next server tick. If the source fails the checks, nothing is charged
                // or registered.
                if (!canGenerateAtLocation(memLocation, Collections.emptyList()))
                    return;

                // a cost of -1 means the genblock is free
                if(cost != -1) {
                    // Return before anything is placed or registered, so a player who cannot pay
                    // gets no GenBlock.
                    if (FactionsKore.getEconomy().getBalance(player) < cost) {
                        feature.msg(player, feature.tooPoorMessage);
                        return;
                    }

                    FactionsKore.getEconomy().withdrawPlayer(player, cost);
                    PlayerUtil.sendActionBarUncolored(MS.parseSingle(feature.usedGenMessage, "PRICE", StringUtil.parseCommas(cost + "")), player);
                }

                if(useSource) {
                    if (cancelling) {
                        nmsWorld.setTypeQuickly(source, XMaterial.RED_WOOL.parseMaterial(), XMaterial.RED_WOOL.getData());
                    }else if(typeIsFalling && genDirection == GenBlockFeature.GenBlockDirection.V_D && !sourceIsWool) {
                        nmsWorld.setTypeQuickly(source, Material.GLASS, (byte) 0);
                    } else {
                        ItemStack stack = XMaterial.LIME_WOOL.parseItem();
                        nmsWorld.setTypeQuickly(source, sourceIsWool ? stack.getType() : type, (byte) (sourceIsWool ? stack.getDurability() : 0));
                    }
                }else {
                    attemptPlaceBlockAt(source);
                }

                // Registered before the first look-ahead, so a rejected first step is handled by
                // the first performGeneration.
                genBlockFeature.addGenBlockToIteration(GenBlock.this);

                // A fresh block-aligned copy, since setupNext moves the location it is given and
                // the source must not move.
                Location next = source.getBlock().getLocation();

                genDirection.setupNext(next);
                check(next, Collections.emptyList());
            }
        }.runTask(plugin);
    }

    /**
     * Set whether to start cancelling at this gen block.
     *
     * @param cancelling whether to start cancelling or not
     */
    public void setCancelling(boolean cancelling) {
        this.cancelling = cancelling;
    }

    protected void partTwo(Location genLocation) {
        Block gen = genLocation.getBlock();
        Material typeId = gen.getType();

        // Stops only when not cancelling and the next block is occupied. A real GenBlock stops at
        // any non-air block that is not ignored. A pseudo one also passes through blocks that are
        // already its own type. While cancelling it never stops here, so reverse clearing goes
        // through anything.
        if (!cancelling && ((!ignoredTypes.contains(typeId) && !isPseudo && typeId != XMaterial.AIR.parseMaterial())
                || (typeId != XMaterial.AIR.parseMaterial()
                && typeId != type && isPseudo && !ignoredTypes.contains(typeId)))) {


            remove();
            return;
        }

        Chunk chunk = gen.getChunk();

        if (!chunk.isLoaded())
            chunk.load();

        attemptPlaceBlockAt(genLocation);

        this.completedGenerations++;

        // Updated before the distance check so that remove() resets the block that was just
        // placed.
        memLocation = genLocation;

        // With maxDistance 5, the constructor's 1 plus four placements reach 5, so four blocks
        // beyond the source are placed before the GenBlock ends.
        if(this.completedGenerations >= this.maxDistance) {
            if(!cancelling) {
                remove();
            }else {
                removeAfterCancel();
            }
            return;
        }

        memLocation = genLocation;
    }

    protected void attemptPlaceBlockAt(Location location) {
        // Falling types moving downward always have glass underneath them. The new location gets
        // glass, and the previous location, now resting on it, is turned into the real type. The
        // source is left as it is.
        if(this.typeIsFalling && genDirection == GenBlockFeature.GenBlockDirection.V_D && !cancelling && maxDistance > 0) {
            if(!memLocation.equals(source)) {
                nmsWorld.setTypeQuickly(memLocation, type, (byte) data);

                if(player != null) {
                    feature.getCoreProtectAPI().logPlacement("#gb " + player.getName(), memLocation, type, (byte) data);
                }
            }

            nmsWorld.setTypeQuickly(location, Material.GLASS, (byte) 0);
            if(player != null) {
                feature.getCoreProtectAPI().logPlacement("#gb " + player.getName(), location, Material.GLASS, (byte) 0);
            }
        }else {
            nmsWorld.setTypeQuickly(location, type, (byte) data);
            if(player != null) {
                feature.getCoreProtectAPI().logPlacement("#gb " + player.getName(), location, type, (byte) data);
            }
        }
    }

    /**
     * Handles the next tick of this GenBlock. Is called by the GenBlockFeature internal tick.
     */
    public void tick() {
        ++this.ticksRunning;

        // genSpeed must be non-zero, or the modulo throws. With genSpeed 4, a generation runs on
        // every 4th tick, and the counter is reset after each one.
        if(this.ticksRunning % genSpeed != 0)
            return;

        ticksRunning = 0;
        performGeneration();
    }

    private final AtomicBoolean toRemove = new AtomicBoolean(false);
    private final NMSWorld nmsWorld;

    /**
     * Handles a singular tick of performing the generation for this genblock.
     * This will clone the current location and move it one step in the generation direction.
     * If there is room for a further generation, the location after it is checked, and if it
     * cannot be generated at, the genblock is marked for removal on its next generation.
     *
     * The block is then placed at the next location.
     */
    public void performGeneration() {
        //They are removing it, or it has no distance to generate.
        if(toRemove.get() || maxDistance == 0) {
            remove();
            return;
        }

        final Location nextAbove = memLocation.clone();

        //move one step in the generation direction
        genDirection.setupNext(nextAbove);

        // Only look ahead when the block after this one will also be placed. With maxDistance 5,
        // completedGenerations 3 gives 5 <= 5 and the check runs. At 4 it is skipped, because this
        // step is the last one.
        if(completedGenerations+2 <= maxDistance) {
            //The location that will be checked on next gen.
            Location nextLocation = nextAbove.clone();
            genDirection.setupNext(nextLocation);

            // Nearby players are scanned only every checkPerGenerations generations, and never
            // when it is 0 or when the feature's isJustCancelIfNearbyEnemy is set. The horizontal
            // radius is used for both x and z, and the vertical radius for y.
            List<Entity> toIterate = checkPerGenerations != 0 && this.completedGenerations % checkPerGenerations == 0 && !feature.isJustCancelIfNearbyEnemy() ?
                    nextAbove.getWorld().getNearbyEntities(nextLocation, enemyCheckRadius, enemyCheckRadiusVertical, enemyCheckRadius).stream()
                            .filter(z -> z instanceof Player)
                            .collect(Collectors.toList()) :
                    Collections.emptyList();

            // The check looks one block past nextAbove and only sets toRemove. nextAbove is still
            // placed below, and the GenBlock ends on the following generation, one block short of
            // the rejected location.
            check(nextLocation, toIterate);
        }

        partTwo(nextAbove);
    }

    /**
     * Checks if the GenBlock can be generated at a specific given location with the given criteria
     *
     * @param checkLocation the check location
     * @param potentialEnemies the potential enemies
     * @return if the result of the GenBlock can be generated at the location
     */
    protected boolean canGenerateAtLocation(Location checkLocation, List<Entity> potentialEnemies) {
        // Bypassing or cancelling GenBlocks skip the enemy, land and world border checks. The
        // height limits below still apply to them.
        if(!bypass && !cancelling) {
            if (player != null) {
                boolean playerOnline = player.isOnline();

                if (playerOnline) {
                    //Check if a player is nearby
                    for (Entity e : potentialEnemies) {
                        // The cast to Player holds because callers pass either an empty list or
                        // one filtered to players.
                        if(e == player)
                            continue;

                        if(e.hasMetadata("NPC"))
                            continue;

                        //Don't cancel if in spectator mode, or vanished, or is in staff chat
                        if(((Player)e).getGameMode() == GameMode.SPECTATOR ||
                                FactionsKore.isPlayerVanishedOrInStaff((Player)e))
                            continue;

                        if(!genBlockFeature.isAdminsCancelGenBlocks() && genBlockFeature.hasAdminPermission(e)) {
                            continue;
                        }

                        // The relation must be strictly greater than the minimum, so a player at
                        // exactly the minimum relation stops the GenBlock.
                        if(!FactionsKore.getIntegration().getRelationToPlayer((Player)e, player).isGreaterThan(translatedRelation)) {
                            feature.msg(player, genBlockFeature.cancelEnemyMessage, "LOCATION", LocationUtil.locationToFancyString(this.memLocation));
                            return false;
                        }
                    }
                }
            }

            // The build permission check is used only while the owner is online and onlyInOwn is
            // off. Otherwise, the land must belong to the owning faction, or with allowInAllied,
            // to a faction at least ALLY to it.
            if (player != null && player.isOnline() && !onlyInOwn) {
                if (!PlayerUtil.canPlayerBuildThere(player, checkLocation)) {
                    return false;
                }
            } else {
                if (!allowInAllied && !FactionsKore.getIntegration().getFactionsIdAt(checkLocation).equals(factionId)) {
                    return false;
                } else if (allowInAllied && FactionsKore.getIntegration().getFactionRelationToFaction(FactionsKore.getIntegration().getFactionsIdAt(checkLocation), factionId).isLessThan(TranslatedRelation.ALLY)) {
                    return false;
                }
            }

            if (checkLocation.getX() > xMax || checkLocation.getX() < xMin)
                return false;

            if (checkLocation.getZ() > zMax || checkLocation.getZ() < zMin)
                return false;
        }

        if(!(this instanceof SingleGenBlock)) {
            if (genDirection == GenBlockFeature.GenBlockDirection.V_U) {
                // With a max height of 256, y 256 is rejected, or y 255 when the one-below option
                // is set. SingleGenBlock is exempt from this check.
                if (checkLocation.getY() >= world.getMaxHeight() - (feature.isStopGenBlocksOneBelowHeightLimit() ? 1 : 0))
                    return false;
            }
        }

        // The minimum height check applies to every GenBlock, including bypassing and cancelling
        // ones.
        return checkLocation.getY() >= nmsWorld.getMinHeight();
    }

    protected void check(Location checkLocation, List<Entity> toIterate) {
        if(!canGenerateAtLocation(checkLocation, toIterate)) {
            toRemove.set(true);
        }
    }

    public short getDamage() {
        return data;
    }

    /**
     * @return the uuid of the gen block
     */
    public UUID getUuid() {
        return uuid;
    }

    public int getRemainingGenerations() {
        return maxDistance - completedGenerations;
    }

    public Material getMaterial() {
        return this.type;
    }

    public GenBlockFeature.GenBlockDirection getGenDirection() {
        return genDirection;
    }

    /**
     * @return the active location
     */
    public Location getActiveLocation() {
        return this.memLocation;
    }

    /**
     * @return the player
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * @return pseudo gen block
     */
    public boolean isPseudoGenBlock() {
        return this.isPseudo;
    }

    /**
     * @return will bypass protection
     */
    public boolean willBypass() {
        return this.bypass;
    }

    public void remove() {
        this.genBlockFeature.removeGenBlockFromIteration(this);
        // The end event is fired after the GenBlock leaves iteration. Both the source and the
        // current block are then reset to originalType and originalData.
        GenBlockEndEvent genBlockEndEvent = new GenBlockEndEvent(player, this.id, this);
        Bukkit.getPluginManager().callEvent(genBlockEndEvent);
        nmsWorld.setTypeQuickly(getSource(), originalType, (byte) originalData);

        nmsWorld.setTypeQuickly(this.memLocation, originalType, (byte) originalData);
    }

    public void removeAfterCancel() {
        this.genBlockFeature.removeGenBlockFromIteration(this);
        // Set without physics, and unlike remove() no end event is fired.
        getSource().getBlock().setType(Material.AIR, false);
    }


    /**
     * Cancels the gen block
     */
    public void cancel() {
        // Only GenBlocks that use the source can be cancelled. Cancelling twice does nothing.
        if(cancelling)
            return;

        if(!this.useSource) {
            return;
        }

        // The source chunk is loaded before the red wool or the reset is written to it.
        world.getChunkAt(getSource().getBlock()).load();

        if (!feature.isReverse()) {
            this.remove();
            return;
        }

        nmsWorld.setTypeQuickly(getSource(), XMaterial.RED_WOOL.parseMaterial(), XMaterial.RED_WOOL.getData());
        // From here on, the GenBlock walks back toward the source, placing air.
        genDirection = genDirection.opposite();
        this.type = Material.AIR;
        data = 0;
        this.memLocation.getBlock().setType(Material.AIR, false);

        //immediately remove if distance is 0
        if(memLocation.equals(this.source)) {
            this.removeAfterCancel();
            return;
        }

        //the maximum distance, no diagonal crapola
        int vertDist = memLocation.getBlockY() - getSource().getBlockY();
        int horzDist = memLocation.getBlockX() - getSource().getBlockX();
        horzDist += memLocation.getBlockZ() - getSource().getBlockZ();
        int totalDist = Math.abs(horzDist + vertDist);

        this.completedGenerations = 1;
        this.maxDistance = totalDist;

        if(player != null && player.isOnline()) {
            feature.msg(player, feature.getReverseGenblockMessage());
        }

        // Set last, so an early return above leaves the GenBlock still able to be cancelled.
        this.cancelling = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenBlock genBlock = (GenBlock) o;
        // memLocation and completedGenerations change on each generation, so equality and the hash
        // change as the GenBlock moves.
        return maxDistance == genBlock.maxDistance && completedGenerations == genBlock.completedGenerations && Double.compare(genBlock.enemyCheckRadius, enemyCheckRadius) == 0 && checkPerGenerations == genBlock.checkPerGenerations && bypass == genBlock.bypass && isPseudo == genBlock.isPseudo && data == genBlock.data && type == genBlock.type && genDirection == genBlock.genDirection && Objects.equals(memLocation, genBlock.memLocation) && Objects.equals(source, genBlock.source) && Objects.equals(player, genBlock.player) && Objects.equals(factionId, genBlock.factionId) && Objects.equals(world, genBlock.world) && Objects.equals(ignoredTypes, genBlock.ignoredTypes) && translatedRelation == genBlock.translatedRelation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, genDirection, maxDistance, completedGenerations, enemyCheckRadius, checkPerGenerations, memLocation, source, player, factionId, bypass, isPseudo, data, world, ignoredTypes, translatedRelation);
    }

    /**
     * @return the source
     */
    public Location getSource() {
        return source;
    }

    /**
     * @return the factionID
     */
    public String getFactionId() {
        return this.factionId;
    }

    /**
     * @return the ID of the gen block
     */
    public String getId() {
        return this.id;
    }

    /**
     * Sets the ID of the gen block
     *
     * @param id the id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the cost of the gen block
     */
    public int getCost() {
        return cost;
    }

    /**
     * Sets the cost
     *
     * @param cost the cost
     */
    public void setCost(int cost) {
        this.cost = cost;
    }

    /**
     * @return this genblock uses the source block as part of it's path
     */
    public boolean isUseSource() {
        return useSource;
    }

    public int getTicksRunning() {
        return this.ticksRunning;
    }

    public int getGenSpeed() {
        return genSpeed;
    }

    public void setGenSpeed(int genSpeed) {
        this.genSpeed = genSpeed;
    }

    /**
     * @return whether the genblock is currently cancelling
     */
    public boolean isCancelling() {
        return cancelling;
    }

    /**
     * @param allowInAllied the allow in ally to set
     */
    public void setAllowInAllied(boolean allowInAllied) {
        this.allowInAllied = allowInAllied;
    }
}
