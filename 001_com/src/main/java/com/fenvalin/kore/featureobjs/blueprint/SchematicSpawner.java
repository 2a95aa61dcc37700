package com.fenvalin.kore.featureobjs.blueprint;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.event.blueprint.SchematicSpawnerBlockByEnemyFactionEvent;
import com.fenvalin.kore.event.blueprint.SchematicSpawnerBlockByEnemyPlayerEvent;
import com.fenvalin.kore.event.blueprint.SchematicSpawnerBlockByOverlapEvent;
import com.fenvalin.kore.event.blueprint.SchematicSpawnerPasteEvent;
import com.fenvalin.kore.feature.BlueprintFeature;
import com.fenvalin.kore.featureobjs.blueprint.decal.BlueprintDecal;
import com.fenvalin.kore.integration.hologram.Hologram;
import com.fenvalin.kore.object.AffineTransform;
import com.fenvalin.kore.object.CompassDirection;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.Pair;
import com.fenvalin.kore.util.ProgressBar;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.VectorUtil;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.world.NMSWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import net.coreprotect.CoreProtect;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an instance where a schematic has been placed.
 */
@Getter
public class SchematicSpawner {
    /** The unique id of the spawner. */
    private final UUID spawnerUUID = UUID.randomUUID();
    /** The feature that this spawner is associated to. */
    private final BlueprintFeature feature;
    /** The schematic being spawned. */
    private final Blueprint blueprint;
    /** The player that placed the schematic. */
    @Nullable
    private transient Player player;
    /** The uuid of the player. */
    @NotNull
    private final UUID playerUUID;
    /** The faction owner (if any) of the spawner. */
    private final String factionOwner;
    /** The location of the schematic spawner. */
    private final Location location;
    /** The max countdown this schematic spawner can have. */
    private final int maxCountdown;
    /** If the spawner is paused. */
    @Setter private boolean paused = true;
    /** The remaining countdown for the spawner. */
    @Setter
    private int countdown;
    /** The number of 90 degree rotations in the placement. */
    private int rotations;
    /** The rotation for the built location. */
    private AffineTransform builtTransformation;
    /** If the spawner has been removed yet. */
    private boolean removed;
    /** The reason the spawner is blocked, null if not blocked. */
    private BlockedReason currentBlockedReason;
    /** The actual spawned hologram instance. */
    private Hologram spawnedHologram;

    /**
     * @return The player that placed the schematic, null if offline.
     */
    @Nullable
    public Player getPlayer() {
        if (player == null)
            player = Bukkit.getPlayer(playerUUID);
        return player;
    }

    /**
     * Creates a new spawner instance.
     *
     * @param feature The feature it's associated with.
     * @param blueprint The blueprint being spawned.
     * @param playerUUID The player placing it.
     * @param factionOwner The faction that owns it.
     * @param location The location of the spawner.
     * @param countdown The countdown remaining.
     */
    private SchematicSpawner(BlueprintFeature feature, Blueprint blueprint, @NotNull UUID playerUUID,
                             String factionOwner, Location location, int countdown, int rotations) {
        this.feature = feature;
        this.blueprint = blueprint;
        this.player = null;
        this.playerUUID = playerUUID;
        this.location = location;
        this.countdown = countdown;
        this.maxCountdown = countdown;
        this.factionOwner = factionOwner;
        this.builtTransformation = new AffineTransform();
        this.rotations = rotations;
    }

    /**
     * Creates a new spawner instance.
     *
     * @param feature The feature it's associated with.
     * @param blueprint The blueprint to spawn.
     * @param player The player placing it.
     * @param location The location it was placed at.
     * @param countdown The max countdown for the instance.
     */
    public SchematicSpawner(BlueprintFeature feature, Blueprint blueprint, @NotNull Player player, Location location, int countdown) {
        this(feature, blueprint, player.getUniqueId(), FactionsKore.getIntegration().getPlayerFactionId(player),
                location, countdown, 0);
    }

    /**
     * @return True if the spawner is still valid, false otherwise.
     */
    public boolean isValid() {
        return !removed;
    }

    /**
     * Draws the outline of the schematic.
     */
    public void visualize() {
        double range = feature.getOutlineToPlayersWithinRange();

        boolean foundAny = false;
        for (Entity entity : location.getWorld().getNearbyEntities(location, range, range, range)) {
            if (!(entity instanceof Player) || entity.hasMetadata("NPC"))
                continue;
            foundAny = true;
            break;
        }

        if (!foundAny)
            return;

        for (BlueprintDecal decal : getBlueprint().getBlueprintDecals())
            decal.drawAt(this);

        if (schematicDimensions == null)
            schematicDimensions = NMS.getTheNMS().getWorldEditHook().getSchematicDimensions(blueprint.getSchematicPath(), builtTransformation.toWorldEdit());

        Pair<Vector, Vector> schematicDimPair = getSchematicDimensions();
        Vector min = schematicDimPair.getA();
        Vector max = schematicDimPair.getB().clone().add(new Vector(1, 1, 1));

        World world = location.getWorld();
        drawLineSection(world, d -> new Vector(d, min.getY(), min.getZ()), min.getX(), max.getX());
        drawLineSection(world, d -> new Vector(d, min.getY(), max.getZ()), min.getX(), max.getX());
        drawLineSection(world, d -> new Vector(d, max.getY(), min.getZ()), min.getX(), max.getX());
        drawLineSection(world, d -> new Vector(d, max.getY(), max.getZ()), min.getX(), max.getX());
        drawLineSection(world, d -> new Vector(min.getX(), d, min.getZ()), min.getY(), max.getY());
        drawLineSection(world, d -> new Vector(min.getX(), d, max.getZ()), min.getY(), max.getY());
        drawLineSection(world, d -> new Vector(max.getX(), d, min.getZ()), min.getY(), max.getY());
        drawLineSection(world, d -> new Vector(max.getX(), d, max.getZ()), min.getY(), max.getY());
        drawLineSection(world, d -> new Vector(min.getX(), min.getY(), d), min.getZ(), max.getZ());
        drawLineSection(world, d -> new Vector(min.getX(), max.getY(), d), min.getZ(), max.getZ());
        drawLineSection(world, d -> new Vector(max.getX(), min.getY(), d), min.getZ(), max.getZ());
        drawLineSection(world, d -> new Vector(max.getX(), max.getY(), d), min.getZ(), max.getZ());
    }

    /*
     * Cache for schematic dimensions.
     */
    private transient Vector[] schematicDimensions;

    /**
     * @return The pair of dimensions of the schematic represented by this spawner.
     */
    public Pair<Vector, Vector> getSchematicDimensions() {
        if (schematicDimensions == null)
            schematicDimensions = NMS.getTheNMS().getWorldEditHook().getSchematicDimensions(blueprint.getSchematicPath(), builtTransformation.toWorldEdit());
        return new Pair<>(
                schematicDimensions[0].clone().add(location.toVector()),
                schematicDimensions[1].clone().add(location.toVector()));
    }

    /**
     * Checks if the spawner is viable to place.
     *
     * @return The reason as to why the bp cannot be placed, null if it can.
     */
    public BlockedReason checkBuildPermissions() {
        Pair<Vector, Vector> schematicDimPair = getSchematicDimensions();
        Vector min = schematicDimPair.getA();
        Vector max = schematicDimPair.getB();

        Player player = getPlayer();
        for (int chunkX = min.getBlockX() >> 4; chunkX <= max.getBlockX() >> 4; chunkX++) {
            for (int chunkZ = min.getBlockZ() >> 4; chunkZ <= max.getBlockZ() >> 4; chunkZ++) {
                if (FactionsKore.getIntegration().isWildernessAt(new Location(location.getWorld(), 16 * chunkX, 0, 16 * chunkZ)))
                    continue;

                String factionsIdAt = FactionsKore.getIntegration().getFactionsIdAt(new Integer[] {chunkX, chunkZ}, location.getWorld());
                if (Objects.equals(factionOwner, factionsIdAt))
                    continue;

                SchematicSpawnerBlockByEnemyFactionEvent event = new SchematicSpawnerBlockByEnemyFactionEvent(this, factionsIdAt);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled())
                    return BlockedReason.ENEMY_FACTION;
            }
        }

        WorldBorder worldBorder = location.getWorld().getWorldBorder();

        Location center = worldBorder.getCenter();
        double minWBX = center.getX() - worldBorder.getSize() / 2;
        double maxWBX = center.getX() + worldBorder.getSize() / 2;

        double minWBZ = center.getZ() - worldBorder.getSize() / 2;
        double maxWBZ = center.getZ() + worldBorder.getSize() / 2;

        if (min.getX() < minWBX || min.getZ() < minWBZ || max.getX() >= maxWBX || max.getZ() >= maxWBZ)
            return BlockedReason.WORLD_BORDER;

        if (feature.getBlockWhenEnemyPlayersWithinRange() > 0) {
            double range = feature.getBlockWhenEnemyPlayersWithinRange();
            for (Entity entity : location.getWorld().getNearbyEntities(location.clone().add(0.5, 0.5, 0.5), range, range, range)) {
                if (!(entity instanceof Player) || entity == player || entity.hasMetadata("NPC"))
                    continue;

                Player other = (Player) entity;
                if (player != null && !player.canSee(other))
                    continue;

                if (other.getGameMode() != GameMode.SURVIVAL)
                    continue;

                if (factionOwner != null && !Objects.equals(FactionsKore.getIntegration().getWilderness(), factionOwner)) {
                    TranslatedRelation relation = FactionsKore.getIntegration().getRelationToFaction(other, factionOwner);
                    if (!relation.isLessThan(TranslatedRelation.TRUCE))
                        continue;
                }

                SchematicSpawnerBlockByEnemyPlayerEvent event = new SchematicSpawnerBlockByEnemyPlayerEvent(this, other);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled())
                    return BlockedReason.ENEMY_PLAYER;
            }
        }

        if (!blueprint.isAllowOverlap())
        for (SchematicSpawner spawner : feature.getPlacedSpawners().values()) {
            if (spawner == this)
                continue;
            if (spawner.currentBlockedReason == BlockedReason.ENEMY_FACTION)
                continue;

            if (VectorUtil.regionOverlaps(spawner.getSchematicDimensions(), getSchematicDimensions())) {
                SchematicSpawnerBlockByOverlapEvent event = new SchematicSpawnerBlockByOverlapEvent(this, spawner);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled())
                    return BlockedReason.OVERLAP;
            }
        }

        return null;
    }

    /**
     * Draws a line section.
     *
     * @param bWorld The world.
     * @param base The base vector function.
     * @param min The min start on the line.
     * @param max The max end on the line.
     */
    private void drawLineSection(World bWorld, Function<Double, Vector> base, double min, double max) {
        NMSWorld world = NMS.getTheNMS().getWorld(bWorld);
        while (min < max) {
            min += 1.0;
            world.spawnDustParticle(base.apply(min).toLocation(bWorld), Color.BLUE);
        }
    }

    /**
     * Method invoked when a spawner is placed.
     */
    public void onPlace() {
        spawnedHologram = FactionsKore.get().getHologramProvider().createHologram(location.clone().add(0.5, 2.5, 0.5));

        location.getBlock().setType(blueprint.getPlacedType().parseMaterial());
        updateHologram(checkBuildPermissions());

        currentBlockedReason = checkBuildPermissions();
    }

    /**
     * Method invoked when a spawner is ticked.
     *
     * @return True if it is time to paste, false if it is not.
     */
    public boolean tick() {
        if (removed)
            return false;

        if (countdown <= 0) {
            return true;
        }

        location.getBlock().setType(blueprint.getPlacedType().parseMaterial());

        BlockedReason blockedReason = checkBuildPermissions();
        if (blockedReason != null) {
            updateHologram(blockedReason);
            if (feature.isResetTimerWhenBlocked())
                countdown = maxCountdown;

            Player player = getPlayer();
            if (player != null && currentBlockedReason != blockedReason) {
                feature.msg(player, feature.getBlueprintBlockedMessage(),
                        "BLOCKED_REASON", StringUtil.capitalize(blockedReason.name()), "SCHEMATIC", blueprint.getDisplayName(),
                        "LOCATION", LocationUtil.locationToFancyString(location));
            }

            currentBlockedReason = blockedReason;
            return false;
        }
        currentBlockedReason = null;

        if (paused) {
            updateHologram(null);
            return false;
        }

        countdown--;
        updateHologram(null);
        return false;
    }

    /**
     * Tries to paste the spawner.
     *
     * @return True if pasting should continue, false if not.
     */
    public boolean tryPaste() {
        SchematicSpawnerPasteEvent pasteEvent = new SchematicSpawnerPasteEvent(this);
        Bukkit.getPluginManager().callEvent(pasteEvent);
        if (pasteEvent.isCancelled())
            return false;

        location.getBlock().setType(XMaterial.AIR.parseMaterial());
        paste();
        return true;
    }

    /**
     * Pastes the block and logs with CoreProtect.
     */
    public void paste() {
        blueprint.paste(location, builtTransformation);
        if (!feature.isLogPastesToCoreProtect() || getPlayer() == null)
            return;

        Pair<Vector, Vector> dimensions = getSchematicDimensions();
        for (int x = dimensions.getA().getBlockX(); x <= dimensions.getB().getBlockX(); x++) {
            for (int y = dimensions.getA().getBlockY(); y <= dimensions.getB().getBlockY(); y++) {
                for (int z = dimensions.getA().getBlockZ(); z <= dimensions.getB().getBlockZ(); z++) {
                    Block blockAt = location.getWorld().getBlockAt(x, y, z);
                    if (blockAt.getType() == Material.AIR)
                        continue;
                    CoreProtect.getInstance().getAPI().logPlacement(getPlayer().getName(), blockAt.getLocation(), blockAt.getType(), blockAt.getData());
                }
            }
        }
    }

    /**
     * Method invoked when a spawner is removed after being pasted.
     */
    public void onRemoveAfterPaste() {
        spawnedHologram.delete();
        removed = true;
    }

    /**
     * Method invoked when a spawner is removed before being pasted.
     */
    public void onRemove() {
        location.getBlock().setType(XMaterial.AIR.parseMaterial());
        spawnedHologram.delete();
        removed = true;
    }

    /**
     * Updates the hologram lines.
     *
     * @param blockedReason The blocked reason.
     */
    private void updateHologram(BlockedReason blockedReason) {
        List<String> formattedHologram = new ArrayList<>();
        List<String> format = blockedReason == null ? feature.getUnblockedBlueprintHologram() : feature.getBlockedBlueprintHologram();

        for (String line : format) {
            String formattedLine = MS.parseSingle(line,
                    "SCHEMATIC_NAME", blueprint.getDisplayName(),
                    "TIME", StringUtil.timeFormatted(countdown, true),
                    "PAUSED", paused ? feature.getPausedStatus() : feature.getUnpausedStatus(),
                    "BLOCKED_REASON", blockedReason == null ? "Not Blocked" : StringUtil.capitalize(blockedReason.name()),
                    "PROGRESS_BAR", ProgressBar.getProgressBar(maxCountdown - countdown, maxCountdown, '\u2588', 10));
            formattedHologram.add(formattedLine);
        }
        spawnedHologram.setLines(formattedHologram);
    }

    /**
     * Flips the schematic spawner in the direction the player is looking.
     *
     * @param player The player.
     */
    public void flip(Player player) {
        CompassDirection playerFacing = CompassDirection.fromYaw(player.getEyeLocation().getYaw());
        flip(playerFacing);
    }

    public void flip(CompassDirection direction) {
        this.builtTransformation = new AffineTransform()
                .scale(VectorUtil.positive(direction.getDirection()).multiply(-2).add(VectorUtil.ONE))
                .combine(builtTransformation);
        schematicDimensions = null;
    }

    /**
     * Resets the built transformation.
     */
    public void resetTransform() {
        this.builtTransformation = new AffineTransform();
        this.rotations = 0;
        schematicDimensions = null;
    }

    /**
     * Spins the schematic clockwise.
     */
    public void spinClockwise() {
        this.rotations = (this.rotations + 1) % 4;

        this.builtTransformation = new AffineTransform().rotateY(-90).rotateX(-0).rotateZ(-0).combine(builtTransformation);
        schematicDimensions = null;
    }

    /**
     * Serializes the schematic spawner.
     *
     * @param config The config to store in.
     */
    public void serialize(Config config) {
        config.set("blueprint", getBlueprint().getId());
        config.set("player-uuid", getPlayerUUID().toString());
        config.set("faction", getFactionOwner());
        config.set("countdown", getCountdown());
        config.set("rotations", getRotations());

        getBuiltTransformation().serialize(config);
    }

    /**
     * Deserializes a schematic spawner.
     *
     * @param feature The feature associated.
     * @param config The config to use.
     * @return The parsed schematic spawner.
     */
    public static SchematicSpawner deserialize(BlueprintFeature feature, Config config) {
        String blueprintID = config.getString("blueprint");
        Blueprint blueprint = feature.getBlueprint(blueprintID);
        if (blueprint == null)
            return null;

        UUID playerUUID = UUID.fromString(config.getString("player-uuid"));
        String faction = config.getString("faction");
        int countdown = config.getInt("countdown");
        int rotations = config.getInt("rotations");
        AffineTransform affineTransform = AffineTransform.fromSection(config);

        Location location = LocationUtil.parseToLocationFromFileName(config.getFileName());
        SchematicSpawner value = new SchematicSpawner(feature, blueprint, playerUUID, faction, location, countdown, rotations);
        value.builtTransformation = affineTransform;
        return value;
    }

    /**
     * Enum describing possible reasons for a spawner to be blocked.
     */
    public enum BlockedReason {
        OVERLAP, ENEMY_FACTION, ENEMY_PLAYER, WORLD_BORDER
    }
}
