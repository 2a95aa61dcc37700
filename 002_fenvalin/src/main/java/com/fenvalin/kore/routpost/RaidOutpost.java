/*
 * Runs one raiding-outpost world. It loads the outpost's regions, locations and messages from the
 * feature config, and keeps owner, grace and capture time in a separate data config. It listens to
 * teleport, join, TNT, disband and land-claim events. TNT primed inside the base region from
 * another faction's land calls claim, which hands ownership over, swaps the alliance with the
 * system faction, restarts grace, then expels players, re-claims the outpost chunks and rebuilds
 * the world through clearWorld, either at once or after a delay. A one-minute timer started by
 * runThing counts grace down. A persisted "resetting" key lets the constructor resume a world
 * reset that a restart interrupted.
 */
package com.fenvalin.kore.routpost;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.event.RaidingOutpostExpelPlayersEvent;
import com.fenvalin.kore.event.RaidingOutpostResetEvent;
import com.fenvalin.kore.feature.RaidClaimFeature;
import com.fenvalin.kore.feature.RaidingOutpostFeature;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.event.KLandClaimEvent;
import com.fenvalin.kore.object.Raid;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.nms.chunks.NMSChunk;
import com.fenvalin.nms.chunks.NMSChunkProvider;
import com.fenvalin.nms.chunks.NMSChunkSection;
import com.fenvalin.nms.world.NMSWorld;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The handlers are registered only at the very end of the constructor, so they never see a
 * half-built outpost.
 */
public class RaidOutpost implements Listener {
    @Getter @Setter
    private boolean accessible;
    /**
     * Faction id of the current owner, or null when the outpost is unowned.
     */
    @Getter
    private String owner;
    @Getter
    private final World world;
    /**
     * Built from the base-region corners after min/max ordering; TNT primed inside it is what
     * captures the outpost.
     */
    private final BaseRegion baseArea;

    /**
     * Set between a natural capture and its delayed world clear; while it is set, onEntityExplode
     * ignores TNT, so a second capture can't start during that window.
     */
    private boolean isInert;

    private final String claimMessage;
    private final String stealMessage;
    private final String completeResetMessage;

    private final String personalWinMessage;
    private final Location expelLocation;
    private final Location pasteLocation;
    private final int maxClaims;

    /**
     * Index 0 holds the smaller x/z and index 1 the larger; y is always 0 because only x and z are
     * used, for chunk claims and area tests.
     */
    private final Location[] claimCorners;

    /**
     * Holds the persisted keys "owner", "grace", "lastCapturedAt", "resetting" and
     * "pending-commands".
     */
    private final Config dataConfig;
    /**
     * True while clearWorld is rebuilding chunks; teleports into the world are cancelled, joiners
     * are expelled and TNT is cancelled meanwhile.
     */
    @Getter
    private boolean resetting = false;

    @Getter
    private final int raidMinutes;

    /**
     * Measured in minutes, because runThing lowers graceTime once every 1200 ticks.
     */
    private final int maxGrace;

    /**
     * Id of the faction tagged "RaidOutpost", which holds the outpost chunks and is allied with
     * whoever owns the outpost.
     */
    @Getter
    private final String sysFac;
    private final RaidingOutpostFeature feature;
    private final RaidClaimFeature claimFeature;
    private final Location tpLocation;
    private final String raidEndedMessage;
    @Getter @Setter
    private Raid raid;
    /**
     * Remaining grace in minutes; while above zero, non-owners without admin permission are kept
     * out and TNT exploding on system land is cancelled.
     */
    @Getter
    private int graceTime;
    private boolean clearAfterFailedRaid;
    @Getter
    private long lastCapturedAt;

    private final String graceEndMessage;
    /**
     * The grace countdown task created by runThing; shutdown cancels it.
     */
    private BukkitTask bukkitTask;
    /**
     * Looked up lazily in claim, separately from claimFeature, which the constructor fetches once.
     */
    private RaidClaimFeature raidClaimFeature;
    private Field isDirty;

    /**
     * The capture time is stamped even when the owner is cleared to null, so it marks the last
     * change of ownership.
     */
    public void setOwner(String owner) {
        this.owner = owner;
        this.lastCapturedAt = System.currentTimeMillis();
    }

    /**
     * Writes the three persisted values and saves once before stopping the timer, so grace
     * survives a restart.
     */
    public void shutdown() {
        dataConfig.set("owner", owner);
        dataConfig.set("grace", graceTime);
        dataConfig.set("lastCapturedAt", lastCapturedAt);
        dataConfig.saveConfig();
        bukkitTask.cancel();

        isInert = false;
    }

    /**
     * Reads the config, resolves or creates the system faction, restores the owner alliance, makes
     * sure a schematic exists, starts the grace timer, resumes an interrupted reset, and finally
     * registers the listener.
     */
    public RaidOutpost(final Config config, Config dataconfig, final RaidingOutpostFeature feature) throws IOException {
        this.feature = feature;
        this.world = Bukkit.getWorld(config.getString("feature.world"));
        if (world == null)
            throw new IllegalArgumentException("World doesn't exist!");

        // Coordinates are read as ints and ordered with min/max, so the config may list corners in
        // any order; for example x1=100 and x2=-50 give -50 for the low corner and 100 for the
        // high one.
        double x1 = config.getInt("feature.base-region.x1");
        double x2 = config.getInt("feature.base-region.x2");
        double y1 = config.getInt("feature.base-region.y1");
        double y2 = config.getInt("feature.base-region.y2");
        double z1 = config.getInt("feature.base-region.z1");
        double z2 = config.getInt("feature.base-region.z2");
        Location[] positions = new Location[2];
        positions[0] = new Location(world, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
        positions[1] = new Location(world, Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));

        // The same variables are reused for the claim corners; y is pinned to 0 since claims are
        // per chunk column.
        x1 = config.getInt("feature.claim-corner.x1");
        x2 = config.getInt("feature.claim-corner.x2");
        y1 = 0;
        y2 = 0;
        z1 = config.getInt("feature.claim-corner.z1");
        z2 = config.getInt("feature.claim-corner.z2");
        Location[] pos = new Location[2];
        pos[0] = new Location(world, Math.min(x1, x2), y1, Math.min(z1, z2));
        pos[1] = new Location(world, Math.max(x1, x2), y2, Math.max(z1, z2));

        this.claimCorners = pos;
        this.baseArea = new BaseRegion(positions);
        this.maxGrace = config.getInt("feature.grace-period-minutes");
        this.raidEndedMessage = config.getString("feature.raid-expired-message");
        this.raidMinutes = config.getInt("feature.raid-time-minutes");
        this.expelLocation = LocationUtil.parseToLocation(config.getString("feature.expel-location"));
        this.claimMessage = config.getString("feature.claim-message");
        this.pasteLocation = LocationUtil.parseToLocation(config.getString("feature.base-paste-location"));
        this.personalWinMessage = config.getString("feature.personal-win-message");
        this.tpLocation = LocationUtil.parseToLocation(config.getString("feature.tp-location"));
        this.stealMessage = config.getString("feature.steal-message");
        this.owner = dataconfig.getString("owner");
        this.graceTime = dataconfig.getInt("grace");
        // A stored value is parsed from its string form; if the key is missing, an existing owner
        // counts as captured now and no owner gives 0.
        this.lastCapturedAt = dataconfig.contains("lastCapturedAt") ? Long.parseLong(dataconfig.getString("lastCapturedAt")) : this.owner != null ? System.currentTimeMillis() : 0;
        this.completeResetMessage = config.getString("feature.complete-reset-message");
        this.graceEndMessage = config.getString("feature.grace-end-message");
        this.dataConfig = dataconfig;
        this.maxClaims = config.getInt("feature.max-faction-claims-in-world");

        this.clearAfterFailedRaid = config.getBoolean("feature.clear-after-failed-raid");

        // All three parsed locations must have a world, otherwise the outpost can't be built.
        if (tpLocation.getWorld() == null || pasteLocation.getWorld() == null || expelLocation.getWorld() == null) {
            throw new IllegalArgumentException();
        }

        // If the tag is already in use, the existing faction's id is reused; otherwise a new
        // faction is created with very high power, and allies get build, container, fly and warp
        // rights, so the owner can use the base.
        if (!FactionsKore.getIntegration().isTagAvailable("RaidOutpost")) {
            this.sysFac = FactionsKore.getIntegration().getIdFromTag("RaidOutpost");
        } else {
            this.sysFac = FactionsKore.getIntegration().createFaction("RaidOutpost");
            FactionsKore.getIntegration().setFactionPower(sysFac, 100000000);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "BUILD", true);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "DESTROY", true);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "BUTTON", true);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "LEVER", true);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "CONTAINER", true);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "FLY", true);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "WARP", true);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "SETWARP", true);
            FactionsKore.getIntegration().setPermission(sysFac, TranslatedRelation.ALLY, "ITEM", true);
        }
        // The raid is looked up only when the raid-claim feature is on; otherwise it stays null.
        this.claimFeature = (RaidClaimFeature) FactionsKore.get().getFeature("raid-claim");
        if (claimFeature != null && claimFeature.isOn())
            this.raid = claimFeature.getRaid(sysFac);

        if (owner != null)
            try {
                FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.ALLY);
                FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.ALLY);
            } catch (NullPointerException exc) {
                // The stored owner faction no longer exists
                setOwner(null);
                this.dataConfig.removeKey("owner");
                this.dataConfig.saveConfig();
            }

        // Any file whose path contains ".schem" counts, so both .schem and .schematic files are
        // found; if listing fails, fileExists stays false and the bundled copy is written.
        Path schemDir = Paths.get(FactionsKore.get().getDataFolder().getPath(), "raiding-outpost");
        boolean fileExists = false;
        if (Files.exists(schemDir)) {
            try (Stream<Path> stream = Files.list(schemDir)) {
                fileExists = stream.anyMatch(schemPath -> schemPath.toString().contains(".schem"));
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }

        // The bundled resource is copied in 4096-byte chunks into base-schematic.schematic; mkdir
        // creates only the last missing directory.
        if (!fileExists) {
            File file = schemDir.resolve("base-schematic.schematic").toFile();
            Bukkit.getLogger().info("[FactionsKore] - No base schematic found for raiding-outpost, parsing native one...");
            if (!file.getParentFile().exists())
                file.getParentFile().mkdir();
            file.createNewFile();

            FileOutputStream fileWriter = new FileOutputStream(file);
            InputStream inputStream = getClass().getResourceAsStream("/base-schematic.schematic");
            byte[] buff = new byte[4096];

            int i;
            while ((i = inputStream.read(buff)) != -1)
                fileWriter.write(buff, 0, i);

            Bukkit.getLogger().info("[FactionsKore] - Done!");
        }

        runThing();

        // The "resetting" key is set by clearWorld and removed when it finishes, so finding it
        // here means a reset was cut short; the key is dropped and the world is cleared again.
        if (dataconfig.getBoolean("resetting")) {
            dataconfig.removeKey("resetting");
            dataconfig.saveConfig();
            clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
        }

        Bukkit.getServer().getPluginManager().registerEvents(this, FactionsKore.get());
    }

    /**
     * Repeats every 1200 ticks starting at once. It lowers graceTime only while it is positive and
     * broadcasts the end exactly when it reaches zero; for example, grace 2 becomes 1 on the first
     * run and 0 with the broadcast on the second, after which runs do nothing.
     */
    public void runThing() {
        this.bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (graceTime > 0) {
                    graceTime--;
                    if (graceTime <= 0) {
                        feature.broadcast(graceEndMessage);
                    }
                }
            }
        }.runTaskTimer(FactionsKore.get(), 0, 1200);
    }

    /**
     * Names the raiding faction if there is a raid, drops the raid and restarts full grace; with
     * clear-after-failed-raid it also expels players, re-claims and rebuilds the world.
     */
    public void endRaidPrematurely() {
        if (raid != null)
            feature.broadcast(raidEndedMessage, "FACTION_TO", FactionsKore.getIntegration().getTagFromId(raid.getFaction()));
        raid = null;
        graceTime = maxGrace;

        if (clearAfterFailedRaid) {
            expelPlayers();
            resetClaims();
            clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
        }
    }

    /**
     * Pastes a copy of the location so the hook can't move the stored one; the first matching file
     * found is used, and nothing is pasted if none exists.
     */
    public void pasteSchematic() {
        Location actualPasteLocation = pasteLocation.clone();
        try (Stream<Path> stream = Files.list(Paths.get(FactionsKore.get().getDataFolder().getPath(), "raiding-outpost"))) {
            stream.filter(path -> path.toString().contains(".schem"))
                    .findAny().ifPresent(path -> NMS.getTheNMS().getWorldEditHook().pasteSchematic(actualPasteLocation, path, feature.fixSchematicOffset));
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Persists owner and capture time only; grace is left as last saved.
     */
    public void invokeSave() {
        this.dataConfig.set("owner", owner);
        this.dataConfig.set("lastcappedat", lastCapturedAt);
        this.dataConfig.saveConfig();
    }

    /**
     * Relation wishes are set on both sides, since each faction holds its own wish toward the
     * other.
     */
    public void resetRelations() {
        if (owner != null) {
            FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.NEUTRAL);
            FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.NEUTRAL);
        }
    }

    public void setRelations() {
        if (owner != null) {
            FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.ALLY);
            FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.ALLY);
        }
    }

    /**
     * Moves ownership to claimer; natural marks a TNT capture, which delays the world reset, while
     * other calls reset at once.
     */
    public void claim(String claimer, boolean natural) {
        // Decided before owner changes, to choose between the first-claim and the steal message.
        boolean first = owner == null;
        if (first) feature.broadcast(claimMessage, "FACTION_TO", FactionsKore.getIntegration().getTagFromId(claimer));
        else feature.broadcast(stealMessage, "FACTION_TO", FactionsKore.getIntegration().getTagFromId(claimer), "FACTION_FROM", FactionsKore.getIntegration().getTagFromId(owner));

        if (raidClaimFeature == null)
            this.raidClaimFeature = (RaidClaimFeature) FactionsKore.get().getFeature("raid-claim");
        // An active raid on the system faction is closed, with the previous owner passed along
        // when there was one.
        if (raidClaimFeature != null && raidClaimFeature.isOn() && raidClaimFeature.getRaid(sysFac) != null) {
            if (owner == null)
                raidClaimFeature.endRaid(claimer, sysFac);
            else raidClaimFeature.endRaidOutpost(claimer, sysFac, owner);
        }

        // A null claimer means ownership is simply cleared, so no new alliance is made.
        if (claimer != null) {
            // Preliminarily set relations
            FactionsKore.getIntegration().setRelationWish(sysFac, claimer, TranslatedRelation.ALLY);
            FactionsKore.getIntegration().setRelationWish(claimer, sysFac, TranslatedRelation.ALLY);
        }

        if (owner != null) {
            // Remove old relations
            FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.NEUTRAL);
            FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.NEUTRAL);
        }

        this.raid = null;
        // Runs while owner is still the old faction, so the previous owner's online members get
        // their max health back before the swap.
        resetPotions();
        this.owner = claimer;
        feature.executeOnClaim(owner);
        // The new owner, fresh grace and capture time are persisted, and pending commands are
        // dropped.
        if (owner != null) {
            this.dataConfig.set("owner", owner);
            this.dataConfig.set("grace", maxGrace);
            this.dataConfig.removeKey("pending-commands");
            this.lastCapturedAt = System.currentTimeMillis();
            this.dataConfig.set("lastcappedat", lastCapturedAt);
            this.graceTime = maxGrace;
        }
        this.dataConfig.saveConfig();

        // Grace restarts even when the claimer is null.
        this.graceTime = this.maxGrace;
        // For a TNT capture, "resetting" is persisted right away so a restart during the delay
        // still clears the world; the delay is seconds times 20 ticks, with negatives treated as
        // 0, so 30 seconds gives 600 ticks.
        if (natural) {
            this.isInert = true;
            this.dataConfig.set("resetting", true);
            this.dataConfig.saveConfig();
            Bukkit.getScheduler().runTaskLater(FactionsKore.get(), () -> {
                isInert = false;
                expelPlayers();
                if (feature.isClearOnCapture()) resetClaims();
                clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
            }, feature.getWorldClearsAfterSeconds() < 0 ? 0L : feature.getWorldClearsAfterSeconds() * 20L);
        } else {
            this.isInert = false;
            expelPlayers();
            if (feature.isClearOnCapture()) resetClaims();
            clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
        }
    }

    /**
     * Clears ownership and alliances but leaves the world, claims and grace time as they are.
     */
    public void resetOwnership() {
        if (owner != null) {
            FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.NEUTRAL);
            FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.NEUTRAL);
        }

        resetPotions();
        this.owner = null;
        this.isInert = false;
        this.dataConfig.set("owner", null);
        this.dataConfig.removeKey("pending-commands");
        this.dataConfig.saveConfig();
    }

    /**
     * Wipes every claim in the world, then claims each chunk spanned by the corners for the system
     * faction; the shift floors block to chunk coordinates, so x from -20 to 40 covers chunks -2
     * to 2.
     */
    public void resetClaims() {
        FactionsKore.getIntegration().clearAllClaimsInWorld(world.getName());
        for (int cx = claimCorners[0].getBlockX() >> 4; cx <= claimCorners[1].getBlockX() >> 4; cx++)
            for (int cz = claimCorners[0].getBlockZ() >> 4; cz <= claimCorners[1].getBlockZ() >> 4; cz++) {
                FactionsKore.getIntegration().setFactionAt(cx, cz, world.getName(), sysFac);
            }
    }

    /**
     * Bounds are inclusive on x and z, y is ignored, and worlds are compared by reference.
     */
    public boolean isInRaidArea(Location location) {
        if (location.getWorld() != world)
            return false;

        return location.getX() >= claimCorners[0].getX() &&
                location.getZ() >= claimCorners[0].getZ() &&
                location.getX() <= claimCorners[1].getX() &&
                location.getZ() <= claimCorners[1].getZ();
    }

    public void expelPlayers() {
        expelPlayers(false);
    }

    /**
     * Players without a faction are always skipped, even when forced. A forced call only teleports
     * and sends no messages. Owner members get the win message and are moved only when inside the
     * corners; others are moved when the capture clears the world or when they are inside.
     */
    public void expelPlayers(boolean force) {
        Bukkit.getPluginManager().callEvent(new RaidingOutpostExpelPlayersEvent());
        for (Player player : world.getPlayers()) {
            if (player == null) continue;

            if (player.hasMetadata("NPC")) continue;

            String id = FactionsKore.getIntegration().getPlayerFactionId(player);
            if (id == null)
                continue;
            if (force || feature.isClearOnCapture()) {
                player.teleport(expelLocation);
            }

            if (force)
                continue;

            if (id.equals(owner)) {
                feature.msg(player, personalWinMessage, "MINUTES_GRACE", graceTime);

                // The comparisons are strict against block coordinates, so a player standing on
                // the edge line is not counted as inside.
                if (player.getLocation().getX() > claimCorners[0].getBlockX() && player.getLocation().getX() < claimCorners[1].getBlockX()
                        && player.getLocation().getZ() > claimCorners[0].getBlockZ() && player.getLocation().getZ() < claimCorners[1].getBlockZ()) {
                    player.teleport(expelLocation);
                }
                continue;
            }

            if (feature.isClearOnCapture() || (player.getLocation().getX() > claimCorners[0].getBlockX() && player.getLocation().getX() < claimCorners[1].getBlockX()
                    && player.getLocation().getZ() > claimCorners[0].getBlockZ() && player.getLocation().getZ() < claimCorners[1].getBlockZ())) {
                feature.msg(player, feature.currentlyResettingMessage);
                player.teleport(expelLocation);
            }

        }
    }

    /**
     * Runs at MONITOR on uncancelled teleports. It only acts on arrivals from another world and
     * lets ender pearls through. A reset blocks everyone; grace blocks non-owners without admin;
     * otherwise such players landing on system land are redirected to tpLocation.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onTp(PlayerTeleportEvent e) {
        if (e.getFrom().getWorld().getName().equals(world.getName()))
            return;

        if (!e.getTo().getWorld().getName().equals(world.getName()))
            return;
        else if (e.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;

        if (resetting) {
            e.setCancelled(true);
            feature.msg(e.getPlayer(), feature.currentlyResettingMessage);
        } else if (graceTime > 0 && !feature.hasAdminPermission(e.getPlayer()) && (owner == null || !owner.equals(FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer())))) {
            e.setCancelled(true);
            feature.msg(e.getPlayer(), feature.getOnGraceMessage(), "TIME", graceTime);
        } else {
            boolean equals = FactionsKore.getIntegration().getFactionsIdAt(e.getTo()).equals(sysFac);
            boolean hasAdmin = feature.hasAdminPermission(e.getPlayer());
            boolean notOwner = owner == null || !owner.equals(FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer()));
            if (notOwner && !hasAdmin && equals) {
                e.setTo(tpLocation);
            }
        }
    }

    /**
     * Applies the same checks as onTp to players who log in inside the world, but teleports them
     * because a join can't be cancelled.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!e.getPlayer().getLocation().getWorld().getName().equals(world.getName()))
            return;

        if (resetting) {
            e.getPlayer().teleport(expelLocation);
            feature.msg(e.getPlayer(), feature.currentlyResettingMessage);
        } else if (graceTime > 0 && !feature.hasAdminPermission(e.getPlayer()) && (owner == null || !owner.equals(FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer())))) {
            e.getPlayer().teleport(expelLocation);
            feature.msg(e.getPlayer(), feature.getOnGraceMessage(), "TIME", graceTime);
        } else {
            if ((owner == null || !owner.equals(FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer()))) && !feature.hasAdminPermission(e.getPlayer())) {
                if (FactionsKore.getIntegration().getFactionsIdAt(e.getPlayer().getLocation()).equals(sysFac))
                    e.getPlayer().teleport(tpLocation);
            }
        }
    }

    /**
     * Only primed TNT in this world counts. TNT from system land, from wilderness or from the
     * owner's own land can't capture. During grace, only explosions on system land are cancelled.
     * TNT primed inside the base region captures the outpost for the faction owning the source
     * land.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.LOW)
    public void onEntityExplode(ExplosionPrimeEvent e) {
        if (e.getEntityType() != EntityType.PRIMED_TNT) return;

        if (!e.getEntity().getWorld().getName().equals(world.getName()))
            return;

        // Checked before resetting, so during the capture delay TNT is neither cancelled nor able
        // to capture again.
        if (isInert) return;

        if (resetting) {
            e.setCancelled(true);
            return;
        }
        Location sourceLocation = ((TNTPrimed) e.getEntity()).getSourceLoc();
        if (sourceLocation == null) return;
        if (FactionsKore.getIntegration().getFactionsIdAt(sourceLocation).equals(sysFac))
            return;

        if (FactionsKore.getIntegration().isWildernessAt(sourceLocation))
            return;

        String id = FactionsKore.getIntegration().getFactionsIdAt(sourceLocation);
        if (id.equals(owner))
            return;

        if (graceTime > 0 && FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation()).equals(sysFac)) {
            e.setCancelled(true);
            return;
        }

        if (baseArea.insideRegion(e.getEntity().getLocation()))
            claim(id, true);
    }

    /**
     * Does nothing without an owner or when health boost is not among the configured effects;
     * otherwise it restores max health 20 for the owner's online members.
     */
    private void resetPotions() {
        if (owner == null)
            return;

        if (!feature.getEffects().containsKey(PotionEffectType.HEALTH_BOOST))
            return;

        for (Player player : FactionsKore.getIntegration().getOnlineMembers(owner)) {
            player.setMaxHealth(20.0);
        }
    }

    /**
     * Losing the owning faction clears the outpost and sets grace to 0, so the world opens
     * straight after the rebuild.
     */
    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        if (e.getFaction().equals(owner)) {
            resetPotions();
            this.owner = null;
            expelPlayers();
            this.graceTime = 0;
            resetClaims();
            clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
        }
    }

    /**
     * Only claims in the outpost world are checked. The owner may claim only if allowed; other
     * factions are capped, so with a cap of 4 and 4 existing claims, 4+1 > 4 cancels the claim.
     */
    @EventHandler
    public void onClaim(KLandClaimEvent e) {
        if (!e.getWorld().equals(world.getName()))
            return;

        if (e.getFaction().equals(owner)) {
            if (feature.isAllowOwningFactionToClaim()) return;

            e.setCancelled(true);
            if (e.hasClaimer())
                feature.msg(e.getClaimer(), feature.getCantClaimOwner());
        } else {
            if (FactionsKore.getIntegration().getClaimsInWorld( e.getFaction(), world) + 1 > maxClaims) {
                e.setCancelled(true);
                if (e.hasClaimer())
                    feature.msg(e.getClaimer(), feature.getCantClaimMaxClaims(), "MAX_CLAIMS", maxClaims);
            }
        }
    }

    /**
     * Also removes entities and rebuilds chunks.
     */
    public int clearWorld(Runnable onComplete) {
        return clearWorld(onComplete, true);
    }

    /**
     * Persists "resetting", fires the reset event, then schedules a rebuild for every chunk within
     * the world border and a final task that pastes the schematic and clears the flag. The return
     * value is the number of scheduled chunk tasks plus one.
     */
    @SuppressWarnings("all")
    public int clearWorld(Runnable onComplete, boolean removeBlocks) {
        this.isInert = false;
        this.dataConfig.set("resetting", true);
        this.dataConfig.saveConfig();
        RaidingOutpostResetEvent event = new RaidingOutpostResetEvent(world);
        Bukkit.getPluginManager().callEvent(event);

        WorldBorder worldBorder = world.getWorldBorder();
        // The border centre plus or minus half its size, shifted to chunk coordinates; a centre at
        // 0 and size 1000 gives chunks -32 to 31.
        int x = worldBorder.getCenter().getBlockX(), z = worldBorder.getCenter().getBlockZ();

        double size = worldBorder.getSize();
        int minX = (x - (int) (size / 2)) >> 4;
        int maxX = (x + (int) (size / 2)) >> 4;
        int minZ = (z - (int) (size / 2)) >> 4;
        int maxZ = (z + (int) (size / 2)) >> 4;

        NMSWorld nmsWorld = NMS.getTheNMS().getWorld(world);
        NMSChunkProvider provider = nmsWorld.getChunkProvider();
        // Chunk loading is forced for the whole rebuild and released in the final task.
        provider.setForceChunkLoad(true);

        int count = 0;
        this.resetting = true;
        // Players and armor stands are kept; every other entity is removed, but only when blocks
        // are removed too.
        if (removeBlocks)
            for (int w = 0; w < world.getEntities().size(); w++) {
                Entity entity = world.getEntities().get(w);
                if (entity instanceof HumanEntity || entity instanceof ArmorStand)
                    continue;

                entity.remove();
            }

        // Sandstone is used when the configured material name is not a valid Material.
        Material floorMaterial = Material.SANDSTONE;
        try {
            floorMaterial = Material.valueOf(feature.getFloorMaterial());
        } catch (IllegalArgumentException exc) {
            FactionsKore.get().getLogger().warning(String.format("Raiding Outpost material %s doesn't exist!", feature.getFloorMaterial()));
        }

        Material finalFloorMaterial = floorMaterial;
        // Each chunk gets its own task with a delay of ++count divided by chunks-per-tick, so
        // batches share a tick; with 4 per tick, counts 1 to 3 run at tick 0 and 4 to 7 at tick 1.
        if (removeBlocks)
            for (int cx = minX; cx <= maxX; cx++)
                for (int cz = minZ; cz <= maxZ; cz++) {
                    int cex = cx;
                    int cez = cz;
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            Location location = new Location(world, cex << 4, 0, cez << 4);
                            // Warzone and safezone are tested only at the chunk's corner block,
                            // and matching chunks are left untouched.
                            if (FactionsKore.getIntegration().isWarzoneAt(location))
                                return;

                            if (FactionsKore.getIntegration().isSafezoneAt(location))
                                return;

                            Chunk chunk = world.getChunkAt(cex, cez);
                            NMSChunk nmsChunk = provider.wrap(chunk);
                            nmsChunk.clearTileEntities();
                            // For each column, the lowest y becomes bedrock, everything up to the
                            // floor height becomes the floor material and the rest becomes air;
                            // empty sections above the floor are skipped since they already hold
                            // only air.
                            for (int h = 0; h <= 15; h++)
                                for (int k = 0; k <= 15; k++)
                                    for (int i = nmsWorld.getMinHeight(); i < world.getMaxHeight(); i++) {
                                        NMSChunkSection chunkSection = nmsChunk.getOrCreateSection(i >> 4);
                                        if (chunkSection == null) continue;
                                        if (chunkSection.isEmpty() && i > feature.getRaidingOutpostFloorY()) continue;

                                        if (i == nmsWorld.getMinHeight())
                                            chunkSection.setType(h & 15, nmsWorld.getMinHeight() & 15, k & 15, Material.BEDROCK);
                                        else if (i <= feature.getRaidingOutpostFloorY())
                                            chunkSection.setType(h & 15, i & 15, k & 15, finalFloorMaterial);
                                        else chunkSection.setType(h & 15, i & 15, k & 15, Material.AIR);
                                    }

                            // The chunk is resent to clients and then saved, so the changes are
                            // both shown and kept.
                            world.refreshChunk(cex, cez);
                            provider.saveChunk(nmsChunk);
                        }
                    }.runTaskLater(FactionsKore.get(), ++count / feature.getResetXChunksPerTick());
                }

        // Runs asynchronously one tick after the last chunk batch. The data-config key is removed
        // back on the main thread, and finally resets the flag even if the paste throws.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    provider.setForceChunkLoad(false);
                    pasteSchematic();
                    if (onComplete != null)
                        onComplete.run();
                    resetting = false;
                    // Return to the main thread
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            dataConfig.removeKey("resetting");
                            dataConfig.saveConfig();
                        }
                    }.runTask(FactionsKore.get());
                } finally {
                    resetting = false;
                }
            }
        }.runTaskLaterAsynchronously(FactionsKore.get(), ++count / feature.getResetXChunksPerTick() + 1);
        return count;
    }

    /**
     * The new value is persisted only by a later shutdown or claim.
     */
    public void setGraceTime(int graceTime) {
        this.graceTime = graceTime;
    }
}
