/*
 * Turns one configured world into a capturable outpost that is held by a system faction and owned
 * by whichever faction last captured it. The constructor reads bounds, messages and timers from
 * config and restores the owner, grace time and capture time from a separate data config. It also
 * makes sure the system faction exists, copies the bundled schematic if none is present, starts a
 * per-minute grace countdown, resumes an interrupted reset and registers the listeners. A TNT or
 * wither-skull explosion inside the base region calls claim, which moves the ally relation to the
 * new owner, saves it, expels players and calls clearWorld. clearWorld staggers one ChunkResetter
 * per chunk inside the world border, then a final task pastes the schematic. The join, teleport,
 * explosion and land-claim handlers read owner, graceTime and resetting to decide who may enter or
 * act.
 */
package com.fenvalin.kore.routpost;

import com.earth2me.essentials.User;
import com.earth2me.essentials.UserMap;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.event.RaidingOutpostExpelPlayersEvent;
import com.fenvalin.kore.event.RaidingOutpostResetEvent;
import com.fenvalin.kore.feature.RaidClaimFeature;
import com.fenvalin.kore.feature.RaidingOutpostFeature;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.event.KLandClaimEvent;
import com.fenvalin.kore.integration.shield.FactionRaidIntegration;
import com.fenvalin.kore.object.Raid;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.chunks.NMSChunk;
import com.fenvalin.nms.chunks.NMSChunkProvider;
import com.fenvalin.nms.chunks.NMSChunkSection;
import com.fenvalin.nms.world.NMSWorld;

import de.tr7zw.kore.nbtapi.NBT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import net.ess3.api.IEssentials;

import org.bukkit.Bukkit;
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
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class RaidOutpost implements Listener {
    /**
     * Faction id of the current owner, or null when unowned. It is compared with player faction
     * ids and with faction ids carried by events.
     */
    @Getter private String owner;
    @Getter private final org.bukkit.World world;
    @Getter private final BaseRegion baseArea;
    @Getter @Setter private boolean accessible;
    /**
     * True between a natural capture and its delayed clear. While set, onEntityExplode cancels
     * every qualifying explosion in the world. clearWorld, shutdown and resetOwnership set it back
     * to false.
     */
    @Getter private boolean isInert;
    private final String claimMessage, stealMessage, completeResetMessage, personalWinMessage;
    private final Location expelLocation;
    private final Location pasteLocation;
    private final int maxClaims;
    /**
     * Index 0 holds the smaller x and z and index 1 the larger, both at y 0. Only x and z are
     * read, for the system-faction claims and the raid-area checks.
     */
    private final Location[] claimCorners;
    private final Config dataConfig;
    /**
     * True from the start of clearWorld until its final task finishes. While set, teleports into
     * the world are cancelled, joining players are sent to the expel location and explosions are
     * cancelled.
     */
    @Getter private boolean resetting = false;
    @Getter private final int raidMinutes;
    private final int maxGrace;
    private final String sysFac;
    private final RaidingOutpostFeature feature;
    private final RaidClaimFeature claimFeature;
    @Getter private final Location tpLocation;
    private final String raidEndedMessage;
    @Getter @Setter private Raid raid;
    /**
     * Grace minutes left. The runThing timer lowers it by one per minute. While it is positive,
     * players who are neither admins nor owner members are kept out, and explosions on
     * system-faction land are cancelled.
     */
    @Getter @Setter private int graceTime;
    private boolean clearAfterFailedRaid;
    /**
     * Epoch milliseconds of the last ownership change, or 0 when nothing was captured and nothing
     * was stored.
     */
    @Getter private long lastCapturedAt;
    private final String graceEndMessage;
    /**
     * The grace countdown timer started by runThing. shutdown cancels it.
     */
    private BukkitTask bukkitTask;
    /**
     * Looked up lazily inside claim, separately from claimFeature, which is resolved once in the
     * constructor.
     */
    private RaidClaimFeature raidClaimFeature;

    /**
     * Stamps the capture time on every call, including when the owner is cleared to null.
     */
    public void setOwner(String owner) {
        this.owner = owner;
        this.lastCapturedAt = System.currentTimeMillis();
    }

    /**
     * Saves owner, grace and capture time, then stops the countdown. bukkitTask is only assigned
     * by runThing, which the constructor calls, so this needs a fully constructed instance.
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
     * Throws IllegalArgumentException when the world or any of the three parsed locations has no
     * loaded world. IOException from the schematic copy propagates to the caller.
     */
    @SuppressWarnings("ConstantConditions")
    public RaidOutpost(Config config, Config dataConfig, RaidingOutpostFeature feature) throws IOException {
        this.feature = feature;
        world = Bukkit.getWorld(config.getString("feature.world"));
        if (world == null) {
            throw new IllegalArgumentException("World doesn't exist!");
        }
        WorldBorder worldBorder = world.getWorldBorder();
        // The border is changed only for a positive size, and its center is forced to 0,0.
        // clearWorld later derives its chunk range from this border.
        if (feature.getWorldBorderSize() > 0) {
            worldBorder.setSize(feature.getWorldBorderSize());
            worldBorder.setCenter(0, 0);
        }

        // Base region bounds
        double x = config.getInt("feature.base-region.x1");
        double x2 = config.getInt("feature.base-region.x2");
        double y = config.getInt("feature.base-region.y1");
        double y2 = config.getInt("feature.base-region.y2");
        double z = config.getInt("feature.base-region.z1");
        double z2 = config.getInt("feature.base-region.z2");

        Location[] positions = new Location[2];
        // Normalizes the corners so index 0 is the minimum. For example x1=50 and x2=-10 give x
        // -10 in positions[0] and 50 in positions[1].
        positions[0] = new Location(world, Math.min(x, x2), Math.min(y, y2), Math.min(z, z2));
        positions[1] = new Location(world, Math.max(x, x2), Math.max(y, y2), Math.max(z, z2));

        x = config.getInt("feature.claim-corner.x1");
        x2 = config.getInt("feature.claim-corner.x2");
        z = config.getInt("feature.claim-corner.z1");
        z2 = config.getInt("feature.claim-corner.z2");
        Location[] claimPositions = new Location[2];
        claimPositions[0] = new Location(world,Math.min(x, x2), 0, Math.min(z, z2));
        claimPositions[1] = new Location(world, Math.max(x, x2), 0, Math.max(z, z2));

        this.claimCorners = claimPositions;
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
        this.owner = dataConfig.getString("owner");
        this.graceTime = dataConfig.getInt("grace");
        // A stored capture time is parsed from its string form. Without one, the time is now when
        // an owner was loaded and 0 otherwise.
        this.lastCapturedAt = dataConfig.contains("lastCapturedAt") ? Long.parseLong(dataConfig.getString("lastCapturedAt")) : this.owner != null ? System.currentTimeMillis() : 0;
        this.completeResetMessage = config.getString("feature.complete-reset-message");
        this.graceEndMessage = config.getString("feature.grace-end-message");
        this.dataConfig = dataConfig;
        this.maxClaims = config.getInt("feature.max-faction-claims-in-world");
        this.clearAfterFailedRaid = config.getBoolean("feature.clear-after-failed-raid");

        //Ensure world exists
        if (tpLocation.getWorld() == null || pasteLocation.getWorld() == null || expelLocation.getWorld() == null) {
            throw new IllegalArgumentException();
        }

        // When the tag is not available, the faction already exists and its id is reused.
        // Otherwise the faction is created with very high power, and allies get build, container,
        // fly, warp and item rights, since the owner is made an ally.
        if (!FactionsKore.getIntegration().isTagAvailable("RaidOutpost")) {
            sysFac = FactionsKore.getIntegration().getIdFromTag("RaidOutpost");
        } else {
            sysFac = FactionsKore.getIntegration().createFaction("RaidOutpost");
            FactionsKore.getIntegration().setFactionPower(sysFac, 100000000.0);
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
        this.claimFeature = (RaidClaimFeature) FactionsKore.get().getFeature("raid-claim");
        // A raid in progress for the system faction is restored only when the raid-claim feature
        // is present and on.
        if (claimFeature != null && claimFeature.isOn()) {
            this.raid = claimFeature.getRaid(sysFac);
        }

        if (owner != null) {
            // Restores the mutual ally relation with the saved owner. A NullPointerException from
            // the integration is taken to mean the owner can no longer be resolved, so the owner
            // is dropped from memory and from the data file.
            try {
                FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.ALLY);
                FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.ALLY);
            } catch (NullPointerException exc) {
                this.setOwner(null);
                this.dataConfig.removeKey("owner");
                this.dataConfig.saveConfig();
            }
        }

        Path schemDir = Paths.get(FactionsKore.get().getDataFolder().getPath(), "raiding-outpost");
        boolean fileExists = false;
        if (Files.exists(schemDir)) {
            try(Stream<Path> stream = Files.list(schemDir)) {
                // The ".schem" substring also matches ".schematic" files, so either extension
                // counts as an existing schematic.
                fileExists = stream.anyMatch(schemPath -> schemPath.toString().contains(".schem"));
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }

        if (!fileExists) {
            // We copy the bundled schematic to the data folder if none exists yet.
            File file = schemDir.resolve("base-schematic.schematic").toFile();
            Bukkit.getLogger().info("[FactionsKore] - No base schematic found for raiding-outpost, parsing native one...");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            file.createNewFile();
            FileOutputStream fileWriter = new FileOutputStream(file);
            InputStream inputStream = getClass().getResourceAsStream("/base-schematic.schematic");
            byte[] buff = new byte[(int) 4096];
            int i;
            while((i = inputStream.read(buff)) != -1) {
                fileWriter.write(buff, 0, i);
            }
            Bukkit.getLogger().info("[FactionsKore] - Done!");
        }
        // The countdown starts before the resume check, so grace keeps ticking while a resumed
        // reset runs.
        runThing();
        // Checks if the world was saved in the middle of a cleanup.
        if (dataConfig.getBoolean("resetting")) {
            dataConfig.removeKey("resetting");
            dataConfig.saveConfig();
            clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
        }

        Bukkit.getServer().getPluginManager().registerEvents(this, FactionsKore.get());
    }

    /**
     * The timer has a 0-tick delay and a 1200-tick period, about one minute at 20 ticks per
     * second. A loaded grace of 1 therefore reaches 0 on the first run and broadcasts the
     * grace-end message. The message is sent only when the count drops from a positive value to
     * zero; values already at or below zero are left alone.
     */
    public void runThing() {
        bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (graceTime > 0) {
                    graceTime--;
                    if(graceTime <= 0) {
                        feature.broadcast(graceEndMessage);
                    }
                }
            }
        }.runTaskTimer(FactionsKore.get(), 0L, 1200L);
    }

    /**
     * Ends the raid prematurely, callers of this should be cautious.
     */
    public void endRaidPrematurely() {
        // The raiding faction's tag is announced before the raid is dropped. Grace then restarts
        // at the full configured length.
        if (raid != null) {
            feature.broadcast(raidEndedMessage, "FACTION_TO", FactionsKore.getIntegration().getTagFromId(raid.getFaction()));
        }
        this.raid = null;
        this.graceTime = maxGrace;
        // A full reset happens only with clear-after-failed-raid. Even then, blocks are wiped only
        // when clear-on-capture is also on.
        if (clearAfterFailedRaid) {
            expelPlayers();
            resetClaims();
            clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
        }
    }

    public String getSysFac() {
        return sysFac;
    }

    /**
     * Pastes at a clone of the paste location the first matching file the directory stream yields.
     * If listing the folder fails, the stack trace is printed and nothing is pasted.
     */
    public void pasteSchematic() {
        Location actualPasteLocation = pasteLocation.clone();
        try(Stream<Path> stream = Files.list(Paths.get(FactionsKore.get().getDataFolder().getPath(), "raiding-outpost"))) {
            stream.filter(path -> path.toString().contains(".schem")).findAny().ifPresent(path -> {
                NMS.getTheNMS().getWorldEditHook().pasteSchematic(actualPasteLocation, path, false);
            });
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * True when a raid-aware integration reports the system faction as raided, or when a raid is
     * held locally.
     */
    public boolean isBeingRaided() {
        if (FactionsKore.getIntegration() instanceof FactionRaidIntegration) {
            if (((FactionRaidIntegration) FactionsKore.getIntegration()).isBeingRaided(sysFac)) {
                return true;
            }
        }
        return raid != null;
    }

    /**
     * Unlike shutdown, this leaves grace out of the save and keeps the countdown running.
     */
    public void invokeSave() {
        this.dataConfig.set("owner", owner);
        this.dataConfig.set("lastCapturedAt", lastCapturedAt);
        this.dataConfig.saveConfig();
    }

    /**
     * Resets relations between this outpost and the current owner.
     */
    public void resetRelations() {
        // The owner field itself is left unchanged; only the two relation wishes change.
        if (owner != null) {
            FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.NEUTRAL);
            FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.NEUTRAL);
        }
    }

    /**
     * Sets the relations between this outpost and the current owner
     */
    public void setRelations() {
        if (owner == null)
            // Do nothing if the owner is null.
            return;

        FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.ALLY);
        FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.ALLY);
    }

    /**
     * Captures the raiding outpost for the faction which infiltrated it.
     *
     * @param claimer The faction that claimed the raiding outpost.
     * @param natural If this was a natural capture through an explosion inside the base area.
     */
    public void claim(String claimer, boolean natural) {
        // Evaluated before owner is replaced, to pick between the first-claim message and the
        // steal message.
        boolean first = owner == null;
        if (first) {
            feature.broadcast(claimMessage, "FACTION_TO", FactionsKore.getIntegration().getTagFromId(claimer));
        } else {
            feature.broadcast(stealMessage,"FACTION_TO", FactionsKore.getIntegration().getTagFromId(claimer), "FACTION_FROM", FactionsKore.getIntegration().getTagFromId(owner));
        }
        if (raidClaimFeature == null) {
            raidClaimFeature = (RaidClaimFeature) FactionsKore.get().getFeature("raid-claim");
        }

        // Closes the raid-claim raid only when that feature is on and holds a raid on the system
        // faction. endRaid is used when there was no previous owner, and endRaidOutpost receives
        // the previous owner otherwise.
        if (raidClaimFeature != null && raidClaimFeature.isOn() && raidClaimFeature.getRaid(sysFac) != null) {
            if (owner == null) {
                raidClaimFeature.endRaid(claimer, sysFac);
            } else {
                raidClaimFeature.endRaidOutpost(claimer, sysFac, owner);
            }
        }

        // The new claimer is allied first, then the previous owner (still in the owner field) is
        // set to neutral.
        if (claimer != null) {
            FactionsKore.getIntegration().setRelationWish(sysFac, claimer, TranslatedRelation.ALLY);
            FactionsKore.getIntegration().setRelationWish(claimer, sysFac, TranslatedRelation.ALLY);
        }

        if (owner != null) {
            FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.NEUTRAL);
            FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.NEUTRAL);
        }
        raid = null;
        // Runs while owner still names the previous owner, so it is the old owner's members whose
        // max health is reset.
        resetPotions();
        this.owner = claimer;
        feature.executeOnClaim(claimer);
        // The owner, grace and capture time are written only for a non-null claimer. The in-memory
        // grace is reset to the maximum either way just below.
        if (owner != null) {
            dataConfig.set("owner", owner);
            dataConfig.set("grace", maxGrace);
            dataConfig.removeKey("pending-commands");
            lastCapturedAt = System.currentTimeMillis();
            dataConfig.set("lastCapturedAt", lastCapturedAt);
            graceTime = maxGrace;
        }
        dataConfig.saveConfig();
        graceTime = maxGrace;
        // A natural capture marks the world inert and saves the resetting key, so a restart before
        // the delayed clear still resumes it. The delay is worldClearsAfterSeconds times 20 ticks,
        // with negative values treated as 0; for example 30 seconds gives 600 ticks.
        if (natural) {
            isInert = true;
            dataConfig.set("resetting", true);
            dataConfig.saveConfig();
            Bukkit.getScheduler().runTaskLater(FactionsKore.get(), () -> {
                isInert = false;
                expelPlayers();
                if (feature.isClearOnCapture()) {
                    resetClaims();
                }
                this.clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
            }, feature.getWorldClearsAfterSeconds() < 0 ? 0 : feature.getWorldClearsAfterSeconds() * 20L);
        } else {
            // A non-natural capture expels players and clears the world straight away, with no
            // inert window.
            isInert = false;
            expelPlayers();
            if (feature.isClearOnCapture()) {
                resetClaims();
            }
            this.clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
        }
    }

    /**
     * Resets ownership of this capture point, and sets the relations between this capture point and the current owner to
     * be neutral.
     */
    public void resetOwnership() {
        // Only relations, potions, owner and saved data change here. Claims, grace and the world's
        // blocks are left as they are.
        if (owner != null) {
            FactionsKore.getIntegration().setRelationWish(sysFac, owner, TranslatedRelation.NEUTRAL);
            FactionsKore.getIntegration().setRelationWish(owner, sysFac, TranslatedRelation.NEUTRAL);
        }
        resetPotions();
        this.owner = null;
        this.isInert = false;
        dataConfig.set("owner", owner);
        dataConfig.removeKey("pending-commands");
        dataConfig.saveConfig();
    }

    /**
     * Clears all claims in this world and claims the raid area for the system faction.
     */
    public void resetClaims() {
        // Block coordinates become chunk coordinates with >>4, which rounds toward negative
        // infinity, so partly covered chunks are included. For example x from -20 to 40 gives
        // chunks -2 through 2, and each chunk in the x by z rectangle is assigned to the system
        // faction.
        FactionsKore.getIntegration().clearAllClaimsInWorld(world.getName());
        for(int cx = claimCorners[0].getBlockX() >> 4; cx <= claimCorners[1].getBlockX() >> 4; cx++)
        for(int cz = claimCorners[0].getBlockZ() >> 4; cz <= claimCorners[1].getBlockZ() >> 4; cz++) {
            FactionsKore.getIntegration().setFactionAt(cx, cz, world.getName(), sysFac);
        }
    }

    /**
     * @param location The location to check.
     * @return If that location is in the raid area.
     */
    public boolean isInRaidArea(Location location) {
        // The worlds are compared by reference. The bounds check is inclusive and uses exact
        // coordinates, not block coordinates.
        if (location.getWorld() != world) {
            return false;
        }

        return location.getX() >= claimCorners[0].getX() && location.getZ() >= claimCorners[0].getZ() && location.getX() <= claimCorners[1].getX() && location.getZ() <= claimCorners[1].getZ();
    }

    public void expelPlayers() {
        expelPlayers(false);
    }

    /**
     * Expels all non-NPC players from this raiding outpost.
     *
     * @param force   If players should be forcibly expelled.
     */
    public void expelPlayers(boolean force) {
        // The event fires before anyone is moved. Players marked with NPC metadata and players
        // without a faction are skipped.
        Bukkit.getPluginManager().callEvent(new RaidingOutpostExpelPlayersEvent());
        for (Player player : world.getPlayers()) {
            if (player == null || player.hasMetadata("NPC"))
                continue;

            String id = FactionsKore.getIntegration().getPlayerFactionId(player);
            if (id == null)
                continue;

            // With force, every remaining player is teleported and nothing else is done for them.
            // Otherwise, owner members get the win message with the grace minutes, and the other
            // players are handled by the last check.
            if (force || feature.isClearOnCapture())
                player.teleport(expelLocation);
            if (force)
                continue;
            if (id.equals(owner)) {
                feature.msg(player, personalWinMessage, "MINUTES_GRACE", graceTime);
                // Strict comparisons against block coordinates, so an owner member standing
                // exactly on a corner's x or z value is not counted as inside.
                if (player.getLocation().getX() > claimCorners[0].getBlockX() && player.getLocation().getX() < claimCorners[1].getBlockX() && player.getLocation().getZ() > claimCorners[0].getBlockZ() && player.getLocation().getZ() < claimCorners[1].getBlockZ())
                    player.teleport(expelLocation);
                continue;
            }
            // Non-owners are sent out either everywhere in the world when clear-on-capture is on,
            // or only when strictly inside the claim box.
            if (feature.isClearOnCapture() || (player.getLocation().getX() > claimCorners[0].getBlockX() && player.getLocation().getX() < claimCorners[1].getBlockX() && player.getLocation().getZ() > claimCorners[0].getBlockZ() && player.getLocation().getZ() < claimCorners[1].getBlockZ())) {
                feature.msg(player, feature.currentlyResettingMessage);
                player.teleport(expelLocation);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTp(PlayerTeleportEvent e) {
        if(e.getFrom().getWorld().getName().equals(world.getName())) return;
        if (e.getTo().getWorld().getName().equals(world.getName()) && e.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            // Checks run in order: a reset blocks everyone; grace blocks non-admins outside the
            // owner faction; otherwise non-owner non-admins landing on system-faction land are
            // redirected to tpLocation.
            if (resetting) {
                e.setCancelled(true);
                feature.msg(e.getPlayer(), feature.currentlyResettingMessage);
            } else if (graceTime > 0 && !feature.hasAdminPermission(e.getPlayer()) && (owner == null || !owner.equals(FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer())))) {
                e.setCancelled(true);
                feature.msg(e.getPlayer(), feature.getOnGraceMessage(), "TIME", graceTime);
            } else {
                boolean atSysFac = FactionsKore.getIntegration().getFactionsIdAt(e.getTo()).equals(sysFac);
                boolean isAdmin = feature.hasAdminPermission(e.getPlayer());
                boolean notOwner = owner == null || !owner.equals(FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer()));
                if (notOwner && !isAdmin && atSysFac) {
                    e.setTo(tpLocation);
                }
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Applies the same three ordered checks as onTp to players who log in inside this world,
        // but teleports them because a join cannot be cancelled.
        if (e.getPlayer().getLocation().getWorld().getName().equals(world.getName())) {
            if (resetting) {
                e.getPlayer().teleport(expelLocation);
                feature.msg(e.getPlayer(), feature.currentlyResettingMessage);
            } else if(graceTime > 0 && !feature.hasAdminPermission(e.getPlayer()) && (owner == null || !owner.equals(FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer())))) {
                e.getPlayer().teleport(expelLocation);
                feature.msg(e.getPlayer(), feature.getOnGraceMessage(), "TIME", graceTime);
            } else if ((owner == null || !owner.equals(FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer()))) && !feature.hasAdminPermission(e.getPlayer()) && FactionsKore.getIntegration().getFactionsIdAt(e.getPlayer().getLocation()).equals(sysFac)) {
                e.getPlayer().teleport(tpLocation);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityExplode(ExplosionPrimeEvent e) {
        // Only primed TNT counts, plus wither skulls when wither raiding is allowed. Other
        // explosions, and any explosion in another world, are ignored.
        if (e.getEntityType() != EntityType.PRIMED_TNT && (!feature.isAllowWitherRaiding() || e.getEntityType() != EntityType.WITHER_SKULL))
            return;

        if (!e.getEntity().getWorld().getName().equals(world.getName()))
            return;

        if(isInert || resetting) {
            e.setCancelled(true);
            return;
        }

        String id;
        if (e.getEntityType() == EntityType.WITHER_SKULL) {
            WitherSkull skull = (WitherSkull) e.getEntity();
            // The skull's shooter is cast to Wither, whose "wither-creator" NBT string holds the
            // creating player's UUID. The player's faction becomes the attacker.
            Wither shooter = (Wither) skull.getShooter();
            String creatorUUID = NBT.get(shooter, nbt -> {
                return nbt.getString("wither-creator");
            });
            if (creatorUUID == null || creatorUUID.isEmpty())
                // No wither creator found, just return.
                return;
            UUID playerUUID = UUID.fromString(creatorUUID);
            if (!FactionsKore.getIntegration().hasFaction(playerUUID))
                // Player has no faction, so we just return here.
                return;
            id = FactionsKore.getIntegration().getPlayerFactionId(Bukkit.getOfflinePlayer(playerUUID));
        } else {
            // For TNT, the attacker is the faction owning the TNT's source location. Sources on
            // system-faction land or in wilderness are ignored.
            Location sourceLocation = ((TNTPrimed) e.getEntity()).getSourceLoc();
            // Source location may be null, then we just return.
            if (sourceLocation == null)
                return;

            if (FactionsKore.getIntegration().getFactionsIdAt(sourceLocation).equals(sysFac))
                return;

            if (FactionsKore.getIntegration().isWildernessAt(sourceLocation))
                return;

            id = FactionsKore.getIntegration().getFactionsIdAt(sourceLocation);
        }

        // The owning faction's own explosions never start a capture.
        if (id.equals(owner)) {
            return;
        }

        // Grace protects only system-faction land, so explosions elsewhere in the world go ahead.
        if (graceTime > 0 && FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation()).equals(sysFac)) {
            e.setCancelled(true);
            return;
        }

        // A capture happens only when the exploding entity is inside the base region; other
        // explosions go ahead without a claim.
        if (baseArea.insideRegion(e.getEntity().getLocation())) {
            claim(id, true);
        }
    }

    /**
     * Only when there is an owner and the configured effects include health boost, each online
     * member of the owner faction is reset to a max health of 20. Callers run this before changing
     * owner.
     */
    private void resetPotions() {
        if (owner == null) {
            return;
        }

        if (!feature.getEffects().containsKey(PotionEffectType.HEALTH_BOOST)) {
            return;
        }

        for (Player p : FactionsKore.getIntegration().getOnlineMembers(owner)) {
            p.setMaxHealth(20);
        }
    }

    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        // Disbanding the owner faction fully resets the outpost. Grace is set to 0, so the world
        // opens at once.
        if (e.getFaction().equals(this.owner)) {
            resetPotions();
            owner = null;
            expelPlayers();
            graceTime = 0;
            resetClaims();
            clearWorld(() -> feature.broadcast(completeResetMessage), feature.isClearOnCapture());
        }
    }

    @EventHandler
    public void onClaim(KLandClaimEvent e) {
        // Only claims in this world are checked. The owner faction may claim only when the feature
        // allows it.
        if (e.getWorld().equals(world.getName())) {
            if (e.getFaction().equals(owner)) {
                if (!feature.isAllowOwningFactionToClaim()) {
                    e.setCancelled(true);
                    if (e.hasClaimer()) {
                        feature.msg(e.getClaimer(), feature.getCantClaimOwner());
                    }
                }
            } else {
                // Other factions may hold at most maxClaims chunks here. For example, with
                // maxClaims 3, a faction already holding 3 gets 4 > 3 and the claim is cancelled.
                if (!((FactionsKore.getIntegration().getClaimsInWorld(e.getFaction(), world) + 1) <= maxClaims)) {
                    e.setCancelled(true);
                    if (e.hasClaimer()) {
                        feature.msg(e.getClaimer(), feature.getCantClaimMaxClaims(), "MAX_CLAIMS", maxClaims);
                    }
                }
            }
        }
    }



    /**
     * Deletes every Essentials user's homes located in this world, comparing worlds by reference.
     * Errors for single homes are ignored, linkage errors are logged, and any other exception is
     * rethrown wrapped in a RuntimeException.
     */
    private void clearEssentialsHomesInWorld() {
        if (!Bukkit.getPluginManager().isPluginEnabled("Essentials")) {
            return;
        }
        IEssentials essentials = (IEssentials) Bukkit.getPluginManager().getPlugin("Essentials");
        try {
            UserMap map = essentials.getUserMap();
            for (UUID uuid : map.getAllUniqueUsers()) {
                User user = map.getUser(uuid);
                if (user == null)
                    continue;
                for (String home : user.getHomes()) {
                    try {
                        Location loc = user.getHome(home);
                        if (loc != null) {
                            if (loc.getWorld() == world) {
                                user.delHome(home);
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        } catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError err) {
            FactionsKore.get().getLogger().info("Failed to reset homes for raiding outpost. Make sure your Essentials is up to date!");
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Defaults to wiping blocks and entities as well.
     */
    public int clearWorld(Runnable onComplete) {
        return clearWorld(onComplete, true);
    }

    /**
     * Returns the number of tasks scheduled: one per chunk resetter plus the final task. The chunk
     * range is the border's half-size around its center. For example, center 0,0 and size 1000
     * give blocks -500..500, so chunks -32..31 on each axis, or 64 by 64 resetters.
     */
    public int clearWorld(Runnable onComplete, boolean removeBlocks) {
        isInert = false;
        dataConfig.set("resetting", true);
        dataConfig.saveConfig();
        RaidingOutpostResetEvent event = new RaidingOutpostResetEvent(world);
        Bukkit.getPluginManager().callEvent(event);
        WorldBorder worldBorder = world.getWorldBorder();
        int x = worldBorder.getCenter().getBlockX();
        int z = worldBorder.getCenter().getBlockZ();
        double size = worldBorder.getSize();
        int minX = (x - (int) (size / 2)) >> 4;
        int maxX = (x + (int) (size / 2)) >> 4;
        int minZ = (z - (int) (size / 2)) >> 4;
        int maxZ = (z + (int) (size / 2)) >> 4;
        NMSWorld nmsWorld = NMS.getTheNMS().getWorld(world);
        NMSChunkProvider provider = nmsWorld.getChunkProvider();
        // Forced chunk loading stays on until the final task turns it off.
        provider.setForceChunkLoad(true);
        int count = 0;
        resetting = true;
        {
            if (feature.isClearEssentialsHomesOnReset()) {
                clearEssentialsHomesInWorld();
            }
            if (removeBlocks) {
                // Removes every entity except human entities and armor stands, and only when
                // blocks are being removed.
                for (int w = 0; w < world.getEntities().size(); w++) {
                    Entity entity = world.getEntities().get(w);
                    if (entity instanceof HumanEntity || entity instanceof ArmorStand) continue;
                    entity.remove();
                }
            }
            // Falls back to sandstone when the configured name is not a Material constant.
            Material floorMaterial = Material.SANDSTONE;
            try {
                floorMaterial = Material.valueOf(feature.getFloorMaterial());
            } catch (IllegalArgumentException exc) {
                FactionsKore.get().getLogger().warning(String.format("Raiding Outpost material %s doesn't exist!", feature.getFloorMaterial()));
            }

            if (removeBlocks) {
                NMSBlockData blockData = NMS.getTheNMS().getBlock(floorMaterial).getBlockData();
                for (int cx = minX; cx <= maxX; cx++) {
                    for (int cz = minZ; cz <= maxZ; cz++) {
                        ChunkResetter resetter = new ChunkResetter(world, cx, cz, provider, nmsWorld, feature, blockData);
                        FactionsKore kore = FactionsKore.get();
                        ++count;
                        // Delays use integer division. With 4 chunks per tick, resetters 1 to 3
                        // run after 0 ticks, 4 to 7 after 1 tick, and so on.
                        resetter.runTaskLater(kore, (long) count / feature.getResetXChunksPerTick());
                    }
                }
            }
        }
        // Runs asynchronously. Removing the resetting key is queued back on the main thread, and
        // the finally block clears the flag even if the paste or the callback throws.
        BukkitRunnable clearTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    provider.setForceChunkLoad(false);
                    pasteSchematic();
                    if (onComplete != null) {
                        onComplete.run();
                    }
                    resetting = false;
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
        };
        FactionsKore kore = FactionsKore.get();
        ++count;
        // Scheduled one tick beyond the last resetter's delay. When removeBlocks is false, count
        // is 1 and the delay is 1/perTick + 1.
        clearTask.runTaskLaterAsynchronously(kore, (long) count / feature.getResetXChunksPerTick() + 1);
        return count;
    }

    /**
     * Rebuilds one chunk column: bedrock at the world's lowest layer, the floor material up to the
     * floor Y, and air above it.
     */
    public static class ChunkResetter extends BukkitRunnable {
        private static final NMSBlockData BEDROCK_BLOCK_DATA = NMS.getTheNMS().getBlock(Material.BEDROCK).getBlockData();
        private static final NMSBlockData AIR_BLOCK_DATA = NMS.getTheNMS().getBlock(Material.AIR).getBlockData();
        private final World world;
        private final int cex;
        private final int cez;
        private final NMSChunkProvider provider;
        private final NMSWorld nmsWorld;
        private final RaidingOutpostFeature feature;
        private final NMSBlockData floorBlockData;
        @Override
        public void run() {
            Location location = new Location(world, this.cex << 4, 0, this.cez << 4);
            // The chunk is skipped when the block at its corner at y 0 is in a warzone or
            // safezone.
            if (FactionsKore.getIntegration().isWarzoneAt(location) || FactionsKore.getIntegration().isSafezoneAt(location))
                return;
            world.getChunkAtAsync(cex, cez, chunk -> {
                NMSChunk nmsChunk = provider.wrap(chunk);
                // Clear tile entities before wiping the blocks.
                nmsChunk.clearTileEntities();
                // Sections run from minHeight>>4 up to maxHeight>>4, the upper bound excluded. For
                // example, min -64 and max 320 give sections -4 through 19.
                int minimumSectionY = nmsWorld.getMinHeight() >> 4;
                int maximumSectionY = world.getMaxHeight() >> 4;
                int outpostFloorSectionY = feature.getRaidingOutpostFloorY() >> 4;
                for(int sectionY = minimumSectionY; sectionY < maximumSectionY; sectionY++) {
                    NMSChunkSection chunkSection = nmsChunk.getOrCreateSection(sectionY);
                    // Only rewrite sections that hold blocks or lie at or below the floor.
                    if (!chunkSection.isEmpty() || sectionY <= outpostFloorSectionY) {
                        for (int i = 0; i <= 15; i++) {
                            for (int h = 0; h <= 15; h++) {
                                for (int k = 0; k <= 15; k++) {
                                    int currentY = (sectionY * 16) + i;
                                    // Only the bottom layer of the lowest section becomes bedrock.
                                    // Its local Y is minHeight&0xF; for -64 that is 0.
                                    if (sectionY == nmsWorld.getMinHeight() >> 4 && i == 0) {
                                        chunkSection.setType(h, nmsWorld.getMinHeight() & 0xF, k, BEDROCK_BLOCK_DATA);
                                    } else {
                                        // For example, with floor Y 60, section 3 covers y 48..63:
                                        // y 48..60 get the floor block and 61..63 get air.
                                        if (currentY <= feature.getRaidingOutpostFloorY()) {
                                            chunkSection.setType(h, i, k, floorBlockData);
                                        } else {
                                            chunkSection.setType(h, i, k, AIR_BLOCK_DATA);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Resends the chunk to clients, then unloads it. The chunk is saved on unload only
                // for server versions at or before 1.16.
                world.refreshChunk(cex, cez);
                chunk.unload(FactionsKore.get().getNmsVersion().isAtOrBefore(NMSVersion.v1_16));
            });
        }

        public ChunkResetter(World world, int cex, int cez, NMSChunkProvider provider, NMSWorld nmsWorld, RaidingOutpostFeature feature, NMSBlockData floorBlockData) {
            this.world = world;
            this.cex = cex;
            this.cez = cez;
            this.provider = provider;
            this.nmsWorld = nmsWorld;
            this.feature = feature;
            this.floorBlockData = floorBlockData;
        }
    }

}
