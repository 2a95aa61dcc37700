/*
 * Detects faction raids from primed TNT and restricts what raided, raiding and uninvolved players
 * may do while raids and grace periods last. onTnTExplode counts TNT fired from one faction's land
 * into another's in factionAmountsMap, calls startRaid once the count passes amountToStart, and
 * refreshes the raid through extendRaid on later shots by the raider. runRaidTimer runs once a
 * minute. It counts down raidingFactions and grace and calls endRaid or endGrace, which fire
 * RaidEndEvent for the announcement and history listeners. The command, block, gen block, pickup,
 * attack and placeholder handlers read those maps without changing them. onDisable writes raids
 * and grace to per-faction data configs, and loadAllData reads them back after onEnable.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.ChunkBusterUseEvent;
import com.fenvalin.kore.event.ExplosiveRodUseEvent;
import com.fenvalin.kore.event.GenBlockUseEvent;
import com.fenvalin.kore.event.RaidEndEvent;
import com.fenvalin.kore.event.RaidStartEvent;
import com.fenvalin.kore.event.StackedSpawnerRemoveEvent;
import com.fenvalin.kore.event.ThrowableCeggThrowEvent;
import com.fenvalin.kore.integration.event.JerryGenEvent;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.shield.ShieldIntegration;
import com.fenvalin.kore.object.Raid;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.kore.util.XSound;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every map here is keyed by faction ID strings from the factions integration. raidingFactions and
 * grace are keyed by the raided faction, so a faction can be the target of at most one raid at a
 * time. Nothing limits how many raids one raiding faction appears in.
 */
public class RaidClaimFeature extends Feature {
    // Map containing raid amounts.
    private Map<String, Map<String, Integer>> factionAmountsMap; // ID of raiding -> ID of raided -> amount of TNT primed
    /**
     * Active raids keyed by the raided faction's ID. The raiding side is only reachable through
     * Raid.getFaction(), so onCommand, onUse and the raid-time placeholder scan the values to find
     * raids by raider.
     */
    private Map<String, Raid> raidingFactions;
    /**
     * Maps a raided faction ID to a mutable pair of (ID of the faction that raided it, grace
     * minutes left). runRaidTimer lowers the minutes in place and calls endGrace when they reach
     * zero.
     */
    private Map<String, Pair<String, Integer>> grace; // Map containing grace amounts.
    /**
     * IDs of factions whose on-grace or already-raided message was already shown to nearby
     * players. runClear empties it every 10 seconds, so each message repeats at most once per
     * faction per window. IDs are added whether or not they are already present, so entries can
     * repeat until the next clear.
     */
    private List<String> notified; // Factions already notified since the last clear.
    // Whether gen blocks are blocked in raided claims.
    private boolean blockGenBlocks;
    // Whether other claims than raid way should be using shield data when determining if TNT should go off.
    private boolean useShieldData;
    // The time limit before a raid ends.
    private int timeLimit;

    /**
     * When false, endRaid never starts grace and onTnTExplode skips the grace checks for TNT and
     * for other explosions alike.
     */
    @ConfigValue(path = "feature.grace.", name = "enabled")
    private boolean graceEnabled;

    /**
     * Default grace length in minutes. worldSpecificGrace overrides it when the ended raid's world
     * has its own entry.
     */
    @ConfigValue(path = "feature.grace.")
    private int graceMinutes;

    /**
     * Compared with the per-pair TNT counter in onTnTExplode. The raid starts on the first prime
     * that finds the counter already at or above this value, so a value of 3 starts it on the
     * fourth prime inside one clear window.
     */
    @ConfigValue(name = "amount-to-start")
    private int amountToStart;

    @ConfigValue(name = "prevent-chunkbuster-while-raided")
    private boolean preventChunkbusterWhileRaided;

    @ConfigValue(name = "prevent-chunkbuster-while-raided-message", isDefault = true)
    private String preventChunkbusterWhileRaidedMessage = "&cYou can't chunkbust that land! They're being raided!";

    /**
     * Worlds where TNT never counts toward or refreshes a raid, and where both gen block handlers
     * let every use through.
     */
    @ConfigValue(name = "disabled-worlds")
    private List<String> disabledWorlds;

    /**
     * Worlds where both isThirdParty variants return false. This turns off pickup, throwable,
     * explosive rod and attack blocking in those worlds.
     */
    @ConfigValue(name = "disabled-worlds" , path = "feature.third-party-raids")
    private List<String> thirdPartyDisabledWorlds;

    /**
     * Gates the raided faction's start messages and start commands in startRaid, and the raid
     * placeholder, which returns an empty string when this is false.
     */
    @ConfigValue(name = "visible-for-raided")
    private boolean visibleRaids;

    /**
     * A TNT must prime above this Y for the raid it starts or refreshes to grant grace when it
     * ends. Explosions at or below it still start or refresh the raid.
     */
    @ConfigValue(name = "dont-start-grace-below-y")
    private double dontStart;

    /**
     * TNT primed below this Y neither starts nor refreshes a raid. A raider's low shot still
     * updates the raid's discovery state and last locations first.
     */
    @ConfigValue(name = "dont-start-raid-below-y")
    private double dontStartRaid;

    /**
     * Command patterns blocked for members of a faction under raid. Entries are matched in
     * onCommand as a bare *, a prefix ending in *, or an exact command without the slash.
     */
    @ConfigValue(name = "disabled-commands-while-raided", isDefault = true)
    private List<String> disabledCommands = Arrays.asList("f unclaimall *", "f disband *");

    /**
     * Command patterns blocked for members of a faction that is currently raiding another, matched
     * the same way as the raided list.
     */
    @ConfigValue(name = "disabled-commands-while-raider", isDefault = true)
    private List<String> disabledCommandsRaider = Arrays.asList("f unclaimall *", "f disband *");

    @ConfigValue(name = "cant-use-that-command-message", isDefault = true)
    private String cantUseThatCommand = "&cYou can't use that command while being raided!";

    @ConfigValue(path = "feature.raid-history-message", name = "header", isDefault = true)
    private String raidHistoryMessageHeader = "&ePrevious raids on &c{FACTION}&e.";

    @ConfigValue(path = "feature.raid-history-message", name = "no-raids", isDefault = true)
    private String raidHistoryNoRaids = "&c{FACTION} has never been raided!";

    @ConfigValue(path = "feature.raid-history-message", name = "list-format", isDefault = true)
    private String raidHistoryFormat = "&eRaided By: {RAIDING_FACTION} \\n" +
            "  &8- &eRaid Lasted &c{TIME} minutes&e. \\n" +
            "   &8- &eRaiding Faction Killed &c{RAIDING_KILLS} players&e. \\n" +
            "   &8- &eRaided Faction Killed &c{RAIDED_KILLS} players&e.";

    /**
     * Console commands run at raid start for each online raided member in the raid's world, with
     * {PLAYER} and {FACTION} replaced. They only run when visibleRaids is true.
     */
    @ConfigValue(path = "commands-to-run-on-raid-start", name = "run-for-raided-in-world-when-starting", isDefault = true)
    private List<String> runOnStartForRaided = Lists.newArrayList();

    /**
     * Console commands run at raid start for each online raiding member in the raid's world, with
     * {PLAYER} and {FACTION} replaced.
     */
    @ConfigValue(path = "commands-to-run-on-raid-start", name = "run-for-raiding-in-world-when-starting", isDefault = true)
    private List<String> runOnStartForRaiding = Lists.newArrayList();

    @ConfigValue(path = "feature.active-raids-message", name = "no-active-raids", isDefault = true)
    private String noActiveRaids = "&cThere are no active raids.";

    @ConfigValue(path = "feature.active-raids-message", name = "header", isDefault = true)
    private String activeRaidsHeader = "&7&m-----&r &c&lActive Raids &7&m-----&r";

    @ConfigValue(path = "feature.active-raids-message", name = "active-format", isDefault = true)
    private String activeRaidsActiveFormat = "&a{PLACE}. &d{RAIDER} &eraiding &d{RAIDED} &esince &a{RAID_MINUTES} minutes &ewith &a{RAID_MINUTES_LEFT} minutes &eleft.";

    @ConfigValue(path = "feature.active-raids-message", name = "active-format", isDefault = true)
    private String activeRaidsPausedFormat = "&a{PLACE}. &d{RAIDER} &eraiding &d{RAIDED} &esince &a{RAID_MINUTES} minutes &ewith &a{RAID_MINUTES_LEFT} minutes &eleft. &8(PAUSED)";

    @ConfigValue(path = "feature.faction-raid-info", name = "raiding-other-paused-format", isDefault = true)
    private String factionRaidingOtherActiveFormat = "&a{PLACE}. &d{RAIDER} &eraiding &d{RAIDED} &esince &a{RAID_MINUTES} minutes &ewith &a{RAID_MINUTES_LEFT} minutes &eleft.";

    @ConfigValue(path = "feature.faction-raid-info", name = "raiding-other-paused-format", isDefault = true)
    private String factionRaidingOtherPausedFormat = "&a{PLACE}. &d{RAIDER} &eraiding &d{RAIDED} &esince &a{RAID_MINUTES} minutes &ewith &a{RAID_MINUTES_LEFT} minutes &eleft. &8(PAUSED)";

    @ConfigValue(path = "feature.faction-raid-info", name = "being-raided-active-format", isDefault = true)
    private String factionBeingRaidedActiveFormat = "&a{PLACE}. &d{RAIDER} &eraiding &d{RAIDED} &esince &a{RAID_MINUTES} minutes &ewith &a{RAID_MINUTES_LEFT} minutes &eleft.";

    @ConfigValue(path = "feature.faction-raid-info", name = "being-raided-paused-format", isDefault = true)
    private String factionBeingRaidedPausedFormat = "&a{PLACE}. &d{RAIDER} &eraiding &d{RAIDED} &esince &a{RAID_MINUTES} minutes &ewith &a{RAID_MINUTES_LEFT} minutes &eleft. &8(PAUSED)";

    @ConfigValue(path = "feature.faction-raid-info", name = "raid-info-for-faction-header", isDefault = true)
    private String factionRaidInfoHeader = "&7&m-----&r &c&lRaid Info For {FACTION} &7&m-----&r";

    /**
     * When true, onAttack cancels any hit where the attacker or the victim stands inside the
     * shield area of a faction on grace.
     */
    @ConfigValue(name = "prevent-pvp-while-on-grace", isDefault = true)
    private boolean blockPVPWhileOnGrace = true;

    /**
     * Looked up by name in onEnable and cast to ShieldFeature. It is used by isInShieldArea and by
     * the external-shield branch of onTnTExplode.
     */
    private ShieldFeature shieldFeature;
    /**
     * Raiding outpost feature, looked up in onEnable. Uses either check that it is non-null and
     * on, or follow an isRaidingOutpost check that has already required both.
     */
    private RaidingOutpostFeature routpost;

    /**
     * World name to grace minutes, filled from feature.grace.world-specific in onEnable and read
     * by endRaid.
     */
    private Map<String, Integer> worldSpecificGrace;

    /**
     * Enables both spawner handlers, which refuse spawner removal on land of a faction under raid.
     */
    @ConfigValue(name = "prevent-spawner-breaking-while-raided", isDefault = true)
    private boolean preventSpawnerBreaking = true;

    @ConfigValue(name = "prevent-spawner-breaking-message", isDefault = true)
    private String preventSpawnerBreakingMessage = "&cYou can't break spawners while being raided!";

    /**
     * Set after the first spawner break so the spawner-stacking feature is looked up only once. A
     * missing feature stays null and is not looked up again.
     */
    private boolean spawnerFeatureInit = false;
    private Feature spawnerStackingFeature;

    @ConfigValue(name = "cant-use-genblocks-near-claims-message", isDefault = true)
    private String cantUseGenblocksNearClaims = "&cYou can't use gen blocks near claims where you are raiding!";

    @ConfigValue(name = "cant-use-genblocks-while-raided-message", isDefault = true)
    private String cantUseGenblocksWhileRaided = "&cYou can't use gen blocks! You're currently being raided!";

    /**
     * Enables the counter rule. Once a raid is marked countered in onTnTExplode, gen blocks used
     * in the raider's own land near the raid's last TNT source are refused.
     */
    @ConfigValue(name = "block-gen-blocks-on-raiding-faction")
    private boolean blockGensOnRaider;

    /**
     * Gen block IDs exempt from every gen block rule. Only the GenBlockUseEvent handler consults
     * this list.
     */
    @ConfigValue(name = "always-allow-gen-block-ids", isDefault = true)
    private List<String> alwaysAllowGenBlockIDs = Lists.newArrayList();

    /**
     * Half-width of the square around a raid's last source location, compared on each axis with
     * >=. With 10, a spot 9 blocks away on both X and Z is inside, and a spot 10 blocks away on
     * either axis is outside; Y is ignored.
     */
    @ConfigValue(name = "block-gen-blocks-in-radius-of-raiding-faction")
    private int blockRadius;

    /**
     * This switch and the next three enable the third-party checks in onPlayerPickup,
     * onThrowableCeggUse, explosiveRod and onAttack, in that order.
     */
    @ConfigValue(name = "block-pickups", path = "feature.third-party-raids")
    private boolean blockPickups;

    @ConfigValue(name = "block-throwables", path = "feature.third-party-raids")
    private boolean blockThirdPartyThrowables;

    @ConfigValue(name = "block-explosive-rods", path = "feature.third-party-raids")
    private boolean blockThirdPartyExplosiveRods;

    @ConfigValue(name = "block-attacks", path = "feature.third-party-raids")
    private boolean blockThirdPartyAttacks;

    @ConfigValue(name = "cant-pickup-item-message", isDefault = true)
    private String cantPickupItems = "&cYou can't pickup that item while that faction is being raided!";

    @ConfigValue(name = "cant-throw-cegg-message", isDefault = true)
    private String cantThrowCegg = "&cYou can't use a throwable cegg while that faction is being raided!";

    @ConfigValue(name = "cant-use-explosive-rod-message", isDefault = true)
    private String cantUseExplosiveRod = "&cYou can't use an explosive rod while that faction is being raided!";

    @ConfigValue(name = "cant-attack-not-involved-message", isDefault = true)
    private String cantAttackNotInvolved = "&cYou can't attack them while they are involved in a raid!";

    @ConfigValue(name = "cant-attack-on-grace-message", isDefault = true)
    private String cantAttackOnGrace = "&cYou can't attack them right now! The faction whose land you're in is on grace!";

    /**
     * Lines sent to players near TNT fired at land already raided by another faction. They fill
     * {FACTION_RAIDED}, {FACTION_RAIDING} and {RAID_TIME} with the raid's minutes left.
     */
    @ConfigValue(isDefault = true)
    private List<String> alreadyRaided = Collections.singletonList("&c{FACTION_RAIDED} &eis already being raided by &c{FACTION_RAIDING} &efor another &c{RAID_TIME} &eminutes!");

    /**
     * Lines sent to players near blocked explosions on grace land. {GRACE_TIME} is the grace
     * minutes left.
     */
    @ConfigValue(isDefault = true)
    private List<String> onGrace = Collections.singletonList("&d{FACTION_RAIDED} &eis on grace period for another &d{GRACE_TIME} &eminutes!");

    /**
     * Only read when the factions integration supplies an active shield. True cancels and removes
     * enemy TNT in the shield area. False returns early, so the TNT goes off without counting
     * toward any raid.
     */
    @ConfigValue(isDefault = true, name = "cancel-if-on-shield")
    private boolean cancelIfShield = true;

    @ConfigValue(name = "staff-raid-started-message", isDefault = true)
    private String staffRaidStartedMessage = "&c{FACTION_RAIDING} &ebegan a raid on &c{FACTION_RAIDED}&e!";

    /**
     * Sent to the raiding side at start, and to the raided side when raids are visible.
     * {RAID_TIME} is the raid's initial minutes.
     */
    @ConfigValue(isDefault = true)
    private List<String> raidStartedMessage = Arrays.asList("", "&c&lRAID STARTED", "", "&c{FACTION_RAIDING} &ebegan a raid on &c{FACTION_RAIDED}&e!", "&eThis raid will last &c{RAID_TIME} &eminutes!", "&eEvery shot resets this timer!", "");

    /**
     * Broadcast by onRaidEnd. Values come from the Raid and from a fresh faction value lookup at
     * the moment the raid ends.
     */
    @ConfigValue(name = "raid-end-announcement-format", isDefault = true)
    private List<String> announceValueChangeFormat = Arrays.asList("&8&m------------------------------", "&c{FACTION_RAIDING}&7's raid on &c{FACTION_RAIDED} &7ended!", "&7This raid lasted &c{RAID_TIME}&7!", "&c{FACTION_RAIDED} &7lost &c{PERCENT_VALUE_LOST} &7of their value! &8({VALUE_BEFORE} -> {VALUE_AFTER})", "&c{FACTION_RAIDED} &7killed &c{RAIDED_KILLS} &7members of &c{FACTION_RAIDING}&7.", "&c{FACTION_RAIDING} &7killed &c{RAIDING_KILLS} &7members of &c{FACTION_RAIDED}&7.", "&8&m------------------------------");

    /**
     * Worlds where onRaidEnd skips the broadcast. The history records from onRaidEndHistory are
     * still written there.
     */
    @ConfigValue(name = "raid-end-announcement-disabled-in-worlds", isDefault = true)
    private List<String> disabledInWorlds = Arrays.asList("raid-world");

    @ConfigValue(isDefault = true)
    private List<String> factionRaidEndedMessage = Arrays.asList("", "&c&lRAID ENDED", "", "&c{FACTION_RAIDING} &efinished a raid on &c{FACTION_RAIDED}&e!", "");

    @ConfigValue(isDefault = true)
    private List<String> graceStartMessage = Arrays.asList("", "&d&lGRACE STARTED", "", "&c{FACTION_RAIDED} is now on grace for &c{GRACE_TIME}&e minutes!", "");

    @ConfigValue(isDefault = true)
    private List<String> graceEndMessage = Arrays.asList("", "&d&lGRACE ENDED", "", "&c{FACTION_RAIDED} &eis no longer on grace!", "");

    /**
     * Handles for the minute timer and the 10-second clear timer. onDisable cancels both.
     */
    private BukkitTask bukkitTask;
    private BukkitTask clearTask;

    @ConfigValue(isDefault = true)
    private List<String> currentlyRaiding = Collections.singletonList("&c{FACTION_RAIDING} &eis currently raiding &c{FACTION_RAIDED} &ewith &c{RAID_TIME} &eminutes left!");

    /**
     * Divisor applied to the server minute in runRaidTimer. 1 sends the line on every timer run,
     * and 0 makes the modulo throw ArithmeticException.
     */
    @ConfigValue(isDefault = true)
    private int sendCurrentlyRaidingMessageEveryMinutes = 1;

    /**
     * Placeholder texts for the grace and raid placeholders. {TIME_LEFT} is filled with the
     * minutes left.
     */
    @ConfigValue(isDefault = true, name = "on-grace", path = "feature.placeholders")
    private String onGracePlaceholder = "On Grace ({TIME_LEFT} minutes)";

    @ConfigValue(isDefault = true, name = "not-on-grace", path = "feature.placeholders")
    private String notonGracePlaceholder = "Not On Grace";

    @ConfigValue(isDefault = true, name = "on-grace-short", path = "feature.placeholders")
    private String onGracePlaceholderShort = "On Grace";

    @ConfigValue(isDefault = true, name = "not-being-raided", path = "feature.placeholders")
    private String notRaidedPlaceholder = "Not Being Raided";

    @ConfigValue(isDefault = true, name = "being-raided", path = "feature.placeholders")
    private String raidedPlaceholder = "Being Raided ({TIME_LEFT} minutes)";

    /**
     * Blocks configured commands for members of a faction that is raided, raiding or both; the
     * last case checks both lists. Admins and players without a faction are never blocked.
     */
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (hasAdminPermission(e.getPlayer()))
            return;

        // Lower-cased so the prefix test does not depend on how the player typed the command. The
        // configured patterns are used as written.
        String message = e.getMessage().toLowerCase();
        Player player = e.getPlayer();

        if (!FactionsKore.getIntegration().hasFaction(player))
            return;

        String playerId = FactionsKore.getIntegration().getPlayerFactionId(player);
        List<String> disabledCommands = Lists.newArrayList();

        // raidingFactions is keyed by raided faction, so a key hit means the player's own faction
        // is under raid.
        if (raidingFactions.containsKey(playerId))
            disabledCommands.addAll(this.disabledCommands);

        Raid myRaid = null;

        // Raiders are not keys, so the values are scanned for a raid led by the player's faction.
        for (Raid raid : raidingFactions.values()) {
            if (raid.getFaction().equals(playerId)) {
                myRaid = raid;
                break;
            }
        }

        if (myRaid != null)
            disabledCommands.addAll(this.disabledCommandsRaider);

        for (String command : disabledCommands) {
            // A bare * blocks every command.
            if (command.equals("*")) {
                msg(player, cantUseThatCommand);
                e.setCancelled(true);
                return;
            } else if (command.endsWith("*")) { // Starts with, like /hello *
                if (!message.startsWith("/" + command.split("\\*")[0]) && !message.equalsIgnoreCase("/" + command.split(" \\*")[0]))
                    continue;

                msg(player, cantUseThatCommand);
                e.setCancelled(true);
                return;
            } else {
                // Without a wildcard, the whole command must match, ignoring case.
                if (!message.equalsIgnoreCase("/" + command))
                    continue;

                msg(player, cantUseThatCommand);
                e.setCancelled(true);
                return;
            }
        }
    }

    public boolean isVisibleRaids() {
        return visibleRaids;
    }

    /**
     * Returns the live map, so changes a caller makes also change the grace countdowns.
     */
    public Map<String, Pair<String, Integer>> getGrace() {
        return grace;
    }

    /**
     * Registers placeholders. Names with a <faction>_ prefix are resolved in onPlaceholderRequest
     * from a faction tag before the underscore; the rest use the requesting player's faction.
     */
    public RaidClaimFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        this.setDataFolder();

        this.addPlaceholder(new Placeholder(this, "<faction>_grace", "Returns the faction's grace"));
        this.addPlaceholder(new Placeholder(this, "<faction>_graceshort", "Returns the faction's grace without time"));
        this.addPlaceholder(new Placeholder(this, "<faction>_raid", "Returns the faction's raiding status"));
        this.addPlaceholder(new Placeholder(this, "raid-time", "Returns the player's faction's raiding time."));
        this.addPlaceholder(new Placeholder(this, "grace", "Returns the player's grace"));
        this.addPlaceholder(new Placeholder(this, "graceshort", "Returns the player's grace without time"));
        this.addPlaceholder(new Placeholder(this, "raid", "Returns the player's raiding status"));
        this.addPlaceholder(new Placeholder(this,"raided_faction_enemy","Gives the enemy of your faction when you're the raided party"));
        this.addPlaceholder(new Placeholder(this,"raiding_faction_enemy","Gives the enemy of your faction when you're the raiding party"));
    }

    /**
     * Read outside this class as well as by endRaid and onTnTExplode.
     */
    public boolean isGraceEnabled() {
        return graceEnabled;
    }

    /**
     * Cancels both timers, then saves each active raid and each grace entry into the data config
     * of the raided faction, for loadAllData to restore.
     */
    @Override
    public void onDisable() {
        cancelTask(bukkitTask);
        cancelTask(clearTask);
        for (Raid raid : raidingFactions.values()) {
            // Reuses an existing file when there is one, so history lists already stored in it
            // stay.
            Config config = hasDataOn(raid.getRaided()) ? getDataConfig(raid.getRaided()) : createDataConfig(raid.getRaided());
            config.set("last-resort", raid.isLastResort());
            config.set("raiding", raid.getFaction());
            config.set("minutes-left", raid.getTimeLeft());
            config.set("world", raid.getWorld().getName());
            config.set("time-elapsed", raid.getTimeSinceStart());
            config.set("raiding-kills", raid.getRaidingKills());
            config.set("raided-kills", raid.getRaidedKills());
            if (raid.getFirstExplosionLocation() != null)
                config.set("first-location", LocationUtil.parseToString(raid.getFirstExplosionLocation()));
            config.set("paused", raid.isPaused());
            config.saveConfig();
        }

        // A faction both under raid and on grace gets both sets of keys. loadAllData checks grace
        // first, so such a file loads only as grace.
        for (String grace : this.grace.keySet()) {
            Config config = hasDataOn(grace) ? getDataConfig(grace) : createDataConfig(grace);
            Pair<String, Integer> pair = this.grace.get(grace);
            config.set("grace", pair.getB());
            config.set("put-on-grace-by", pair.getA());
            config.saveConfig();
        }
    }

    /**
     * Looks up by raided faction ID. It returns null when that faction is not being raided,
     * including when the ID belongs to a faction that is only raiding.
     */
    public Raid getRaid(String id) {
        return raidingFactions.getOrDefault(id, null);
    }

    /**
     * Replaces every map with an empty one. Raids and grace come back only through loadAllData,
     * from what onDisable saved.
     */
    @Override
    public void onEnable() {
        notified = new ArrayList<>();
        factionAmountsMap = new HashMap<>();
        raidingFactions = new HashMap<>();
        worldSpecificGrace = new HashMap<>();
        grace = new HashMap<>();

        useShieldData = getConfig().getBoolean("feature.use-shield-data");
        blockGenBlocks = getConfig().getBoolean("feature.block-gen-blocks");
        // -1 disables the hard cap in runRaidTimer. Otherwise a raid ends once its elapsed minutes
        // reach this value, however many minutes it has left.
        timeLimit = getConfig().getInt("feature.forcefully-end-after-minutes");
        shieldFeature = (ShieldFeature) FactionsKore.get().getFeature("shield");

        // Start timer that counts down raids.
        this.runRaidTimer();
        this.runClear();

        // Each key under feature.grace.world-specific is a world name whose integer value is that
        // world's grace length in minutes.
        if (getConfig().contains("feature.grace.world-specific")) {
            for (String worldName : getConfig().getConfigurationSection("feature.grace.world-specific").getKeys(false))
                worldSpecificGrace.put(worldName, getConfig().getInt("feature.grace.world-specific." + worldName));
        }
        
        routpost = (RaidingOutpostFeature) FactionsKore.get().getFeature("raiding-outpost");

        // Loading goes through Wait.wait instead of running inline in onEnable.
        Wait.wait(() -> {
            loadAllData();
        });
    }

    /**
     * Rebuilds raids and grace from the per-faction data configs. It loops over a copy of the keys
     * because removeDataConfig changes the underlying map during the loop. Raid files are deleted
     * once loaded, so a raid then exists only in memory until onDisable writes it again. Grace
     * files are kept.
     */
    private void loadAllData() {
        // Add active raids.
        for (String id : new HashSet<>(getDataConfigs().keySet())) {
            Config config = getDataConfig(id);

            // If it contains grace, use grace, else use raiding data.
            if (config.contains("grace")) {
                // Grace wins over raid keys, and the loop moves on, leaving the file in place.
                grace.put(id, new Pair<>(config.getString("put-on-grace-by"), config.getInt("grace")));
                continue;
            }

            // Invalid config.
            if (!config.contains("world")) {
                // Any file with neither a grace key nor a world key is deleted here, whatever else
                // it holds.
                this.removeDataConfig(id);
                continue;
            }

            Location firstExplosion = null;
            // Check for first location.
            if (config.contains("first-location")) {
                // Parsed back from the string LocationUtil.parseToString wrote in onDisable.
                firstExplosion = LocationUtil.parseToLocation(config.getString("first-location"));
            }

            // Containing raid data.
            Raid raid = new Raid(Bukkit.getWorld(config.getString("world")), config.getString("raiding"), id, config.getInt("minutes-left"), config.getInt("time-elapsed"));
            // Unlike a new raid from startRaid, a reloaded raid keeps its elapsed minutes, kill
            // counts, pause state and last-resort flag.
            raid.setFirstExplosionLocation(firstExplosion);
            raid.setPaused(config.getBoolean("paused"));
            raid.setRaidedKills(config.getInt("raided-kills"));
            raid.setRaidingKills(config.getInt("raiding-kills"));
            raid.setLastResort(config.getBoolean("last-resort"));
            // Read as a string and parsed to a long, so a present but non-numeric value throws
            // NumberFormatException.
            if (config.contains("value-before"))
                raid.setValueAtStart(Long.parseLong(config.getString("value-before")));
            raidingFactions.put(id, raid);

            // Reattaches the raid to the outpost when the raided ID is the outpost's system
            // faction, as startRaid does for new raids.
            if (routpost != null && routpost.isOn() && routpost.getOutpost().getSysFac().equals(id)) {
                routpost.getOutpost().setRaid(raid);
            }

            // The raid's data file is removed now that the raid is held in raidingFactions.
            this.removeDataConfig(id);
        }
    }

    /**
     * Drops the disbanded faction's grace and every raid it takes part in on either side. It also
     * deletes the data file keyed by each removed raid's raided faction.
     */
    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        grace.remove(e.getFaction());

        // IDs are gathered first so raidingFactions is not changed while its key set is being
        // iterated.
        Set<String> toRemove = new HashSet<>();
        for (String id : raidingFactions.keySet()) {
            Raid raid = raidingFactions.get(id);
            if (raid.getRaided().equals(e.getFaction()) || raid.getFaction().equals(e.getFaction())) {
                toRemove.add(id);
            }
        }

        toRemove.forEach(z -> {
            raidingFactions.remove(z);
            removeDataConfig(z);
        });
    }

    /**
     * Cancels breaking a spawner on land of a faction under raid, unless the player is bypassing.
     * When the spawner-stacking feature is on, this handler leaves the break to
     * onStackedSpawnerBreak. It runs at LOW priority and ignores already-cancelled events.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (preventSpawnerBreaking && event.getBlock().getType() == XMaterial.SPAWNER.parseMaterial()) {
            if (FactionsKore.getIntegration().isBypassing(event.getPlayer())) return;
            String idAt = FactionsKore.getIntegration().getFactionsIdAt(event.getBlock().getLocation());
            if (!raidingFactions.containsKey(idAt)) return;
            // Handle spawner stacking on this end.
            if (!spawnerFeatureInit) {
                spawnerStackingFeature = FactionsKore.get().getFeature("spawner-stacking");
                spawnerFeatureInit = true;
            }

            // Ignore if spawner stacking feature is enabled.
            if (spawnerStackingFeature != null && spawnerStackingFeature.isOn())
                return;
            event.setCancelled(true);
            msg(event.getPlayer(), preventSpawnerBreakingMessage);
        }
    }

    @EventHandler
    public void onStackedSpawnerBreak(StackedSpawnerRemoveEvent event) {
        // A null player means the stacked spawner is being removed without a player, and that
        // removal is allowed.
        if (!preventSpawnerBreaking) return;
        if (event.getPlayer() == null) return;
        if (FactionsKore.getIntegration().isBypassing(event.getPlayer())) return;
        String idAt = FactionsKore.getIntegration().getFactionsIdAt(event.getStackedSpawner().getLocation());
        if (!raidingFactions.containsKey(idAt)) return;
        event.setCancelled(true);
        msg(event.getPlayer(), preventSpawnerBreakingMessage);
    }

    /**
     * Cancels chunk busters used on land of a faction under raid. A null faction ID at the
     * location is allowed through.
     */
    @EventHandler
    public void onChunkBust(ChunkBusterUseEvent event) {
        if (!preventChunkbusterWhileRaided) return;
        Location at = event.getLocation();
        String facId = FactionsKore.getIntegration().getFactionsIdAt(at);
        if (facId != null && raidingFactions.containsKey(facId)) {
            event.setCancelled(true);
            msg(event.getPlayer(), preventChunkbusterWhileRaidedMessage);
        }
    }

    /**
     * Applies the gen block rules to JerryGen events: first the countered-raider radius rule, then
     * the raided-land rule. Unlike the GenBlockUseEvent handler, it has no always-allow list and
     * no last-resort exemption.
     */
    @EventHandler
    public void onUse(JerryGenEvent e) {
        // So, if the player is null it's likely to be an external request to regen a block, like through a plugin
        // So let's just not break stuff.
        if (e.getPlayer() == null) return;
        // Ignore infinite blocks.
        if (e.isInfiniteBlock()) return;
        // Cancel event if blocking gen blocks.
        if (blockGenBlocks && !hasAdminPermission(e.getPlayer())) {
            Location location = e.getUsedAt();
            // Check if a world is disabled.
            if (disabledWorlds.contains(location.getWorld().getName())) return;
            // Wilderness use is always allowed, since no faction's raid state applies there.
            if (FactionsKore.getIntegration().isWildernessAt(location)) return;
            String factionId = FactionsKore.getIntegration().getFactionsIdAt(location);
            // Only raids led by this land's faction, already countered and with a last source
            // location in the same world are checked. Gen blocks within blockRadius of that
            // location are refused.
            if (blockGensOnRaider) {
                for (Raid raid : raidingFactions.values()) {
                    if (!raid.getFaction().equals(factionId)) continue;
                    if (!raid.isCountered()) continue;
                    Location lsl = raid.getLastSourceLocation();
                    if (lsl == null) continue;
                    if (!lsl.getWorld().getName().equals(e.getUsedAt().getWorld().getName())) continue;
                    // Example: with the source at (200, 64, -50) and a use at (195, 70, -41),
                    // xDist is 5 and zDist is 9. Both are below a radius of 10, so the use is
                    // cancelled.
                    int xDist = Math.abs(lsl.getBlockX() - e.getUsedAt().getBlockX());
                    int zDist = Math.abs(lsl.getBlockZ() - e.getUsedAt().getBlockZ());

                    if (xDist >= blockRadius || zDist >= blockRadius)
                        continue;

                    e.setCancelled(true);
                    msg(e.getPlayer(), cantUseGenblocksNearClaims);
                    return;
                }
            }

            // Handle third-party gen blocks.
            if (useShieldData) {
                if (isInShieldArea(e.getUsedAt(), factionId)) {
                    for (Raid raid : raidingFactions.values()) {
                        if (raid.getRaided().equals(factionId)) {
                            e.setCancelled(true);
                            msg(e.getPlayer(), cantUseGenblocksWhileRaided);
                            return;
                        }
                    }
                }
            } else {
                for (Raid raid : raidingFactions.values()) {
                    if (raid.getRaided().equals(factionId)) {
                        e.setCancelled(true);
                        msg(e.getPlayer(), cantUseGenblocksWhileRaided);
                    }
                }
            }
        }
    }

    /**
     * Same two rules as the JerryGen handler, with the event's owner as the player. It adds the
     * always-allow gen block IDs and lets raids marked last resort through.
     */
    @EventHandler
    public void onUse(GenBlockUseEvent e) {
        // So, if the player is null it's likely to be an external request to regen a block, like through a plugin
        // So let's just not break stuff.
        if (e.getOwner() == null) return;
        // Cancel event if blocking gen blocks.
        if (blockGenBlocks && !hasAdminPermission(e.getOwner())) {
            Location location = e.getUsedAt();
            // Listed gen block IDs skip every rule below, including the world and wilderness
            // checks.
            if (alwaysAllowGenBlockIDs.contains(e.genBlock().getId())) return;
            // Check if a world is disabled.
            if (disabledWorlds.contains(location.getWorld().getName())) return;
            if (FactionsKore.getIntegration().isWildernessAt(location)) return;
            String factionId = FactionsKore.getIntegration().getFactionsIdAt(location);
            if (blockGensOnRaider) {
                for (Raid raid : raidingFactions.values()) {
                    if (!raid.getFaction().equals(factionId)) continue;
                    if (!raid.isCountered()) continue;
                    Location lsl = raid.getLastSourceLocation();
                    if (lsl == null) continue;
                    if (!lsl.getWorld().getName().equals(e.getUsedAt().getWorld().getName())) continue;
                    int xDist = Math.abs(lsl.getBlockX() - e.getUsedAt().getBlockX());
                    int zDist = Math.abs(lsl.getBlockZ() - e.getUsedAt().getBlockZ());

                    if (xDist >= blockRadius || zDist >= blockRadius)
                        continue;

                    e.setCancelled(true);
                    msg(e.getOwner(), cantUseGenblocksNearClaims);
                    return;
                }
            }

            // Handle third-party gen blocks.
            if (useShieldData) {
                if (isInShieldArea(e.getUsedAt(), factionId)) {
                    for (Raid raid : raidingFactions.values()) {
                        if (raid.getRaided().equals(factionId)) {
                            // A raid marked last resort lets gen blocks on the raided faction's
                            // land through, with or without shield data.
                            if (raid.isLastResort()) return;
                            e.setCancelled(true);
                            msg(e.getOwner(), cantUseGenblocksWhileRaided);
                            return;
                        }
                    }
                }
            } else {
                for (Raid raid : raidingFactions.values()) {
                    if (raid.getRaided().equals(factionId)) {
                        if (raid.isLastResort()) return;
                        e.setCancelled(true);
                        msg(e.getOwner(), cantUseGenblocksWhileRaided);
                    }
                }
            }
        }
    }

    /**
     * Refuses pickups by uninvolved players on land under raid. The item's location decides which
     * land applies. It runs at HIGHEST priority and skips cancelled events.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerPickup(PlayerPickupItemEvent e) {
        if (!blockPickups) return;
        if (isThirdParty(e.getPlayer(), e.getItem().getLocation())) {
            msg(e.getPlayer(), cantPickupItems);
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onThrowableCeggUse(ThrowableCeggThrowEvent e) {
        if (!blockThirdPartyThrowables) return;
        // Throwables and explosive rods are judged by where the player stands, not where the
        // projectile lands.
        if (isThirdParty(e.getPlayer(), e.getPlayer().getLocation())) {
            msg(e.getPlayer(), cantThrowCegg);
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void explosiveRod(ExplosiveRodUseEvent e) {
        if (!blockThirdPartyExplosiveRods) return;
        if (isThirdParty(e.getPlayer(), e.getPlayer().getLocation())) {
            msg(e.getPlayer(), cantUseExplosiveRod);
            e.setCancelled(true);
        }
    }

    /**
     * Resolves the attacker from a melee hit or a player-shot projectile, then applies the
     * third-party rule and the grace rule. The third-party cancel does not return, so the grace
     * loop can still run and message both players.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player))
            return;
        Player damaged = (Player) e.getEntity();
        Player player;
        if (e.getDamager() instanceof Player)
            player = (Player) e.getDamager();
        else if (e.getDamager() instanceof Projectile && ((Projectile) e.getDamager()).getShooter() instanceof Player)
            player = (Player) ((Projectile) e.getDamager()).getShooter();
        else
            return;

        // Hitting oneself, for example with one's own arrow, is never restricted.
        if (player == damaged) return;

        if (isThirdParty(player, damaged) && blockThirdPartyAttacks) {
            msg(player, cantAttackNotInvolved);
            e.setCancelled(true);
        }

        if (blockPVPWhileOnGrace) {
            // Each player's location is tested against the faction owning the land under them. If
            // either one stands inside the shield area of a faction on grace, the hit is
            // cancelled.
            for (Player toHandle : new Player[] {player, damaged}) {
                String factionId = FactionsKore.getIntegration().getFactionsIdAt(toHandle.getLocation());
                if (factionId == null) continue;
                Pair<String, Integer> graceTime = grace.get(factionId);
                if (graceTime == null) continue;
                if (isInShieldArea(toHandle.getLocation(), factionId)) {
                    e.setCancelled(true);
                    msg(player, cantAttackOnGrace);
                    msg(damaged, cantAttackOnGrace);
                    return;
                }
            }
        }
    }

    /**
     * Credits a kill to the raid when a member of one side is killed by a member of the other.
     * Deaths without a killer, and deaths of players without a faction, are ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onKill(PlayerDeathEvent e) {
        if (!FactionsKore.getIntegration().hasFaction(e.getEntity()))
            return;
        if (e.getEntity().getKiller() == null)
            return;
        String faction = FactionsKore.getIntegration().getPlayerFactionId(e.getEntity());
        String killerFac = FactionsKore.getIntegration().getPlayerFactionId(e.getEntity().getKiller());
        // The raid is found first by the dead player's faction as the raided side, then by the
        // land where they died. The second lookup covers raiders dying in the raided faction's
        // claims.
        Raid raid = getRaid(faction);
        String factionAt = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
        if (raid == null)
            raid = getRaid(factionAt);

        if (raid == null)
            return;

        // A player involved in a raid has died, count it.
        if (raid.getRaided().equals(faction) && killerFac.equals(raid.getFaction())) {
            raid.setRaidingKills(raid.getRaidingKills() + 1);
        } else if (raid.getFaction().equals(faction) && killerFac.equals(raid.getRaided())) {
            raid.setRaidedKills(raid.getRaidedKills() + 1);
        }
    }

    /**
     * Decides whether a player is an outsider at a location under raid. Disabled worlds,
     * wilderness, the player's own land and land with no raid all give false. Members of either
     * raid side count as outsiders only inside the raiding-outpost area, and only when their
     * faction owns the outpost. Anyone else is an outsider anywhere on the land, or only in its
     * shield area when shield data is used.
     */
    private boolean isThirdParty(Player player, Location location) {
        if (thirdPartyDisabledWorlds.contains(location.getWorld().getName()))
            return false;
        if (FactionsKore.getIntegration().isWildernessAt(location))
            return false;
        String id = FactionsKore.getIntegration().getFactionsIdAt(location);
        String playerId = FactionsKore.getIntegration().getPlayerFactionId(player);
        boolean matches = id.equals(playerId);
        if (matches)
            return false;
        // getOrDefault with null behaves like get here; the land's faction must be the raided side
        // for a raid to be found.
        Raid raid = raidingFactions.getOrDefault(id, null);
        if (raid == null)
            return false;
        if (raid.getFaction().equals(playerId) || raid.getRaided().equals(playerId)) {
            if (isRaidingOutpost(location))
                return Objects.equals(routpost.getOutpost().getOwner(), playerId);
            else
                return false;
        } else if (useShieldData) {
            return isInShieldArea(location, id);
        } else {
            return true;
        }
    }

    /**
     * Decides whether an attack comes from an outsider, judged by the land under the victim. A
     * raider is handled as in the location variant, using the attacker's position. Anyone else is
     * an outsider when the victim belongs to either side, unless shield data is used and the
     * attacker stands outside that land's shield area.
     */
    private boolean isThirdParty(Player player, Player otherPlayer) {
        if (thirdPartyDisabledWorlds.contains(player.getLocation().getWorld().getName()))
            return false;
        if (FactionsKore.getIntegration().isWildernessAt(otherPlayer.getLocation()))
            return false;
        String id = FactionsKore.getIntegration().getFactionsIdAt(otherPlayer.getLocation());
        String otherPlayerId = FactionsKore.getIntegration().getPlayerFactionId(otherPlayer);
        String playerId = FactionsKore.getIntegration().getPlayerFactionId(player);
        // An attacker on their own faction's land is never an outsider, which also covers raided
        // members defending at home.
        boolean matches = id.equals(playerId);
        if (matches)
            return false;
        Raid raid = raidingFactions.getOrDefault(id, null);
        if (raid == null)
            return false;
        if (raid.getFaction().equals(playerId)) {
            if (isRaidingOutpost(player.getLocation()))
                return Objects.equals(routpost.getOutpost().getOwner(), playerId);
            else
                return false;
        } else if (useShieldData && !isInShieldArea(player.getLocation(), id)) {
            return false;
        } else
            return raid.getFaction().equals(otherPlayerId) || raid.getRaided().equals(otherPlayerId);
    }

    /**
     * Raiding-outpost areas always count as shield area. With the shield feature off and the
     * integration providing shields, the integration's base region decides. Otherwise the shield
     * feature is asked with a chunk key, so a location in chunk (12, -4) gives "12:-4".
     */
    private boolean isInShieldArea(Location location, String id) {
        if (isRaidingOutpost(location))
            return true;

        if (!shieldFeature.isOn() && FactionsKore.getIntegration() instanceof ShieldIntegration)
            return FactionsKore.getIntegration().isBaseRegion(location, id);

        return shieldFeature.isInShieldArea(location.getChunk().getX() + ":" + location.getChunk().getZ(),
                location.getWorld(), id);
    }

    /**
     * True only when the outpost feature exists, is on and its outpost reports the location inside
     * its raid area.
     */
    private boolean isRaidingOutpost(Location location) {
        if (routpost != null && routpost.isOn())
            return routpost.getOutpost().isInRaidArea(location);
        return false;
    }

    /**
     * Central raid logic, run at HIGHEST priority and skipping cancelled primes. Non-TNT
     * explosions only get the grace check. For TNT, the land faction id and the source faction
     * idFrom go through a fixed chain: external shield, outpost, grace, same or friendly faction,
     * shield area and counter detection, then raid refresh or TNT counting. Each step may return
     * early, so the order decides which rule wins.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTnTExplode(ExplosionPrimeEvent e) {
        if (e.getEntityType() != EntityType.PRIMED_TNT) {
            // Creepers and other non-TNT explosions on grace land are cancelled, inside the shield
            // area only when shield data is used. They never start or extend a raid.
            if (!graceEnabled) return;
            String id = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
            if (grace.containsKey(id)) {
                if (useShieldData && !isInShieldArea(e.getEntity().getLocation(), id)) return;
                e.setCancelled(true);
                // Besides cancelling the prime, any primed TNT within 0.25 blocks of that point is
                // removed.
                Collection<Entity> tnts = e.getEntity().getWorld().getNearbyEntities(e.getEntity().getLocation(), 0.25D, 0.25D, 0.25D);
                tnts.forEach(z -> {
                    if (z.getType() == EntityType.PRIMED_TNT)
                        z.remove();
                });

                // Players within 48 blocks get the on-grace lines at most once per faction until
                // runClear empties notified.
                if (!notified.contains(id)) {
                    String tag = FactionsKore.getIntegration().getTagFromId(id);
                    for (Entity target : e.getEntity().getNearbyEntities(48.0D, 48.0D, 48.0D)
                            .stream()
                            .filter(z -> z instanceof Player)
                            .collect(Collectors.toList())) {
                        for (String message : onGrace) {
                            msg(target, message, "FACTION_RAIDED", tag, "GRACE_TIME", grace.get(id).getB());
                        }
                    }
                }

                notified.add(id);
            }
            return;
        }

        // TNT in wilderness or in a system faction's land never takes part in raids.
        if (FactionsKore.getIntegration().isWildernessAt(e.getEntity().getLocation()) ||
                FactionsKore.getIntegration().isSystemFacAt(e.getEntity().getLocation()))
            return;

        TNTPrimed tntPrimed = (TNTPrimed) e.getEntity();

        if (disabledWorlds.contains(tntPrimed.getWorld().getName()))
            return;

        // The source location is where the TNT was primed. Without it the shot cannot be tied to a
        // firing faction, so it is ignored.
        Location sourceLocation = tntPrimed.getSourceLoc();

        if (sourceLocation == null)
            return;

        String id = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
        String idFrom = FactionsKore.getIntegration().getFactionsIdAt(sourceLocation);

        // External shield path, taken only when shield data is used, the shield feature is off and
        // the integration supplies shields. While a shield is active, a faction's own TNT passes,
        // and other TNT is cancelled and removed when cancelIfShield is set.
        if (useShieldData && isInShieldArea(tntPrimed.getLocation(), id)) {
            if (!shieldFeature.isOn()) {
                if (FactionsKore.getIntegration() instanceof ShieldIntegration) {
                    if (FactionsKore.getIntegration().isShieldActiveNow(id)) {
                        if (Objects.equals(id, idFrom))
                            return;

                        if (!cancelIfShield) return;

                        e.setCancelled(true);
                        Collection<Entity> tnts = e.getEntity().getWorld().getNearbyEntities(tntPrimed.getLocation(), 0.25D, 0.25D, 0.25D);
                        tnts.forEach(z -> {
                            if (z.getType() == EntityType.PRIMED_TNT)
                                z.remove();
                        });
                        return;
                    }
                }
            }
        }

        // In a raiding-outpost area, TNT from the outpost's owner is ignored. When
        // dontStartRaidIfNoOwner is set, all TNT is ignored while the outpost has no owner.
        boolean raidingOutpost = isRaidingOutpost(tntPrimed.getLocation());
        if (raidingOutpost && routpost.isDontStartRaidIfNoOwner() && routpost.getOutpost().getOwner() == null) return;
        if (raidingOutpost && Objects.equals(routpost.getOutpost().getOwner(), idFrom)) return;

        // Grace cancels and removes enemy TNT on the graced land. A faction's own TNT, and with
        // shield data any TNT outside the shield area, goes off with no raid effect.
        if (graceEnabled) {
            if (grace.containsKey(id)) {

                if (useShieldData && !isInShieldArea(e.getEntity().getLocation(), id)) return;

                if (Objects.equals(id, idFrom))
                    return;

                e.setCancelled(true);
                Collection<Entity> tnts = e.getEntity().getWorld().getNearbyEntities(tntPrimed.getLocation(), 0.25D, 0.25D, 0.25D);
                tnts.forEach(z -> {
                    if (z.getType() == EntityType.PRIMED_TNT)
                        z.remove();
                });
                if (!notified.contains(id)) {
                    String tag = FactionsKore.getIntegration().getTagFromId(id);
                    for (Entity target : tntPrimed.getNearbyEntities(48.0D, 48.0D, 48.0D)
                            .stream()
                            .filter(z -> z instanceof Player)
                            .collect(Collectors.toList())) {
                        for (String message : onGrace) {
                            msg(target, message, "FACTION_RAIDED", tag, "GRACE_TIME", grace.get(id).getB());
                        }
                    }
                }
                notified.add(id);
                return;
            }
        }

        // If same faction or they're allies, return
        if (id.equals(idFrom))
            return;

        // Relations above NEUTRAL, such as allies, never count as raiding.
        if (FactionsKore.getIntegration().getFactionRelationToFaction(id, idFrom).isGreaterThan(TranslatedRelation.NEUTRAL))
            return;

        // With shield data, TNT outside the target's shield area never counts toward a raid. It
        // can still mark a raid countered: the raided faction's TNT landing in its raider's land
        // within blockRadius of the raider's last source location turns on the gen block ban in
        // the onUse handlers.
        if (useShieldData) {
            if (!isInShieldArea(e.getEntity().getLocation(), id)) {
                if (blockGensOnRaider) {
                    for (Raid raid : raidingFactions.values()) {
                        if (raid.isCountered() || !raid.getRaided().equals(idFrom) || !raid.getFaction().equals(id)) continue;
                        Location lsl = raid.getLastSourceLocation();
                        // A matching raid with no last source location ends the whole handler here
                        // rather than moving on to the next raid.
                        if (lsl == null) return;
                        if (!lsl.getWorld().getName().equals(tntPrimed.getWorld().getName())) continue;
                        Location location = tntPrimed.getLocation();
                        int xDist = Math.abs(lsl.getBlockX() - location.getBlockX());
                        int zDist = Math.abs(lsl.getBlockZ() - location.getBlockZ());

                        if (xDist >= blockRadius || zDist >= blockRadius)
                            continue;

                        raid.setCountered(true);
                    }
                }

                return;
            } else {
                // Inside the target's shield, TNT fired from within the firing faction's own
                // shield area is cancelled outright.
                if (isInShieldArea(sourceLocation, idFrom)) {
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // Only claimed source land can start or refresh a raid. TNT from wilderness is ignored, or
        // cancelled and removed if the target is already under raid.
        boolean isWilderness = FactionsKore.getIntegration().isWildernessAt(sourceLocation);

        if (isWilderness) {
            if (raidingFactions.containsKey(id)) {
                Collection<Entity> tnts = e.getEntity().getWorld().getNearbyEntities(tntPrimed.getLocation(), 0.25D, 0.25D, 0.25D);
                tnts.forEach(z -> {
                    if (z.getType() == EntityType.PRIMED_TNT)
                        z.remove();
                });
                e.setCancelled(true);
            }
        } else {
            if (raidingFactions.containsKey(id)) {
                Raid raid = raidingFactions.get(id);
                // A third faction firing at land already under raid is cancelled and shown the
                // already-raided lines, once per firing faction per clear window. Both factions'
                // TNT counters are reset.
                if (!raid.getFaction().equals(idFrom)) {
                    e.setCancelled(true);
                    Collection<Entity> tnts = e.getEntity().getWorld().getNearbyEntities(tntPrimed.getLocation(), 0.25D, 0.25D, 0.25D);
                    tnts.forEach(z -> {
                        if (z.getType() == EntityType.PRIMED_TNT)
                            z.remove();
                    });
                    if (!notified.contains(idFrom)) {
                        String tagFromId = FactionsKore.getIntegration().getTagFromId(id);
                        String raidingFaction = FactionsKore.getIntegration().getTagFromId(raid.getFaction());
                        for (Entity target : tntPrimed.getNearbyEntities(48.0D, 48.0D, 48.0D)
                                .stream()
                                .filter(z -> z instanceof Player)
                                .collect(Collectors.toList())) {
                            for (String message : alreadyRaided) {
                                msg(target, message, "FACTION_RAIDED", tagFromId, "FACTION_RAIDING", raidingFaction, "RAID_TIME", raid.getTimeLeft());
                            }
                        }
                    }
                    notified.add(idFrom);
                    factionAmountsMap.remove(id);
                    factionAmountsMap.remove(idFrom);
                } else {
                    // The raid is marked discovered the first time a raider's TNT primes within 32
                    // blocks of a member or ally of the raided faction.
                    if (!raid.isDiscovered()) {
                        for (Entity entity : e.getEntity().getWorld().getNearbyEntities(e.getEntity().getLocation(), 32.0, 32.0, 32.0)) {
                            if (!(entity instanceof Player))
                                continue;
                            Player player = (Player) entity;
                            String playerFaction = FactionsKore.getIntegration().getPlayerFactionId(player);
                            if (playerFaction.equals(raid.getRaided()) || FactionsKore.getIntegration().getRelationToFaction(player, raid.getRaided()).isEqualTo(TranslatedRelation.ALLY)) {
                                raid.setDiscovered(true);
                                break;
                            }
                        }
                    }
                    // Stored before the Y check, so even low shots update where the raid last
                    // fired from. The counter detection above reads this location.
                    raid.setLastSourceLocation(sourceLocation);
                    raid.setLastLocation(e.getEntity().getLocation());
                    if (tntPrimed.getLocation().getY() < dontStartRaid)
                        return;

                    // Every qualifying shot resets the time left to the full limit. A shot above
                    // dontStart also makes the raid grant grace at its end, while extendRaid(id)
                    // leaves that flag as it was.
                    if (tntPrimed.getLocation().getY() > dontStart) {
                        this.extendRaid(id, true);
                    } else {
                        this.extendRaid(id);
                    }
                }
            } else {
                if (tntPrimed.getLocation().getY() < dontStartRaid)
                    return;

                // Counters are kept per pair of firing faction and target faction. With
                // amountToStart 3, primes one to three store 1, 2 and 3, and the fourth sees 3 >=
                // 3 and starts the raid, with grace if that TNT is above dontStart. runClear
                // empties counters every 10 seconds, so the primes must all fall inside one
                // window.
                if (factionAmountsMap.containsKey(idFrom)) {
                    Map<String, Integer> amounts = factionAmountsMap.get(idFrom);
                    int amountOfTnt = amounts.getOrDefault(id, 0);
                    if (amountOfTnt >= amountToStart) {
                        startRaid(e.getEntity().getWorld(), idFrom, id, tntPrimed.getLocation().getY() > dontStart, e.getEntity(), -1);
                        factionAmountsMap.remove(idFrom);
                    } else {
                        amounts.put(id, amountOfTnt + 1);
                        factionAmountsMap.replace(idFrom, amounts);
                    }
                } else {
                    Map<String, Integer> amounts = new HashMap<>();
                    amounts.put(id, 1);
                    factionAmountsMap.put(idFrom, amounts);
                }
            }
        }
    }

    /**
     * Starts a raid with the configured length that grants grace when it ends.
     */
    public void startRaid(World world, String raiding, String raided) {
        this.startRaid(world, raiding, raided, true);
    }

    /**
     * Reads the faction's value from the factionstop feature through reflection, so no
     * compile-time reference to that class is made. Any failure, including a missing class or
     * feature, gives -1.
     */
    private long getFactionValue(String id) {
        try {
            Method getCompletedValue = Class.forName("com.fenvalin.kore.topexpansion.feature.FactionsTopFeature").getMethod("getCompletedValue", String.class);
            return (long) getCompletedValue.invoke(FactionsKore.get().getFeature("factionstop"), id);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Same as the full overload, with no causing entity and the configured length.
     */
    public void startRaid(World world, String raiding, String raided, boolean startGrace) {
        this.startRaid(world, raiding, raided, startGrace, null, -1);
    }

    /**
     * Method used to start a raid on a faction.
     *
     * @param raiding The raiding faction.
     * @param raided  The raided faction.
     * @param minutes How long the raid lasts, or -1 for the configured time limit.
     */
    public void startRaid(World world, String raiding, String raided, boolean startGrace, Entity entityCause, int minutes) {
        // Time limit for all worlds.
        int raidMinutes = minutes > 0 ? minutes : getConfig().contains("feature.raid-time-limit-by-world." + world.getName()) ? getConfig().getInt("feature.raid-time-limit-by-world." + world.getName()) : getConfig().getInt("feature.raid-time-limit");
        // Create a new raid.
        Raid raid = new Raid(world, raiding, raided, raidMinutes, 0);
        // raidMinutes uses a positive minutes argument if given, otherwise the per-world limit,
        // otherwise feature.raid-time-limit; onTnTExplode passes -1, so TNT-started raids use the
        // config. The first explosion location is only known when a causing entity is passed.
        if (entityCause != null)
            raid.setFirstExplosionLocation(entityCause.getLocation());

        raid.setStartGrace(startGrace);

        // A raid on the outpost's system faction is linked to the outpost so the outpost can track
        // it.
        if (routpost != null && routpost.isOn() && raided.equals(routpost.getOutpost().getSysFac())) {
            routpost.getOutpost().setRaid(raid);
        }

        // Listeners may cancel the start. At that point the raid has not been announced or put
        // into raidingFactions.
        RaidStartEvent raidStartEvent = new RaidStartEvent(raided, raiding, raid);
        Bukkit.getPluginManager().callEvent(raidStartEvent);

        if (raidStartEvent.isCancelled())
            return;

        String tagRaiding = FactionsKore.getIntegration().getTagFromId(raiding);
        String tagRaided = FactionsKore.getIntegration().getTagFromId(raided);
        Bukkit.getLogger().info(String.format("Faction %s started a raid on %s lasting %s minutes!", tagRaiding, tagRaided, raidMinutes));
        // Raiders are always told, hear a sound, and get the start commands if they are in the
        // raid's world.
        for (Player player : FactionsKore.getIntegration().getOnlineMembers(raiding)) {
            for (String message : raidStartedMessage) {
                msg(player, message, "FACTION_RAIDING", tagRaiding, "FACTION_RAIDED", tagRaided, "RAID_TIME", raidMinutes);
            }
            player.playSound(player.getLocation(), XSound.BLOCK_NOTE_BLOCK_PLING.parseSound(), 3, 2);
            if (player.getWorld() == world)
                for (String command : runOnStartForRaiding)
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{PLAYER}", player.getName()).replace("{FACTION}", tagRaiding));
        }
        if (isVisibleRaids()) {
            for (Player player : FactionsKore.getIntegration().getOnlineMembers(raided)) {
                for (String message : raidStartedMessage) {
                    msg(player, message, "FACTION_RAIDING", tagRaiding, "FACTION_RAIDED", tagRaided, "RAID_TIME", raidMinutes);
                }
                player.playSound(player.getLocation(), XSound.BLOCK_NOTE_BLOCK_PLING.parseSound(), 3, 2);
                if (player.getWorld() == world)
                    for (String command : runOnStartForRaided)
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{PLAYER}", player.getName()).replace("{FACTION}", tagRaided));
            }
        }

        // Notify staff of raid.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!hasAdminPermission(player)) continue;
            msg(player, staffRaidStartedMessage, "FACTION_RAIDING", tagRaiding, "FACTION_RAIDED", tagRaided, "RAID_TIME", raidMinutes);
        }

        // The value at start is only looked up when the factionstop feature exists; otherwise it
        // keeps the Raid's default.
        if (FactionsKore.get().featureExists("factionstop"))
            raid.setValueAtStart(this.getFactionValue(raided));

        // A data file is created only when none exists for the raided faction. It holds the basic
        // raid keys and is saved asynchronously; onDisable rewrites the full set.
        if (!hasDataOn(raided)) {
            Config config = createDataConfig(raided);
            config.set("raiding", raiding);
            config.set("minutes-left", raidMinutes);
            config.set("world", world != null ? world.getName() : "none");
            config.set("time-elapsed", 0);
            config.saveConfigAsync();
        }

        // Begin raid.
        raidingFactions.put(raided, raid);
    }

    /**
     * Ends a raid normally. It fires RaidEndEvent first, so the announcement and history listeners
     * still see the stored Raid. Then it messages both sides and either starts grace or strips the
     * raid keys from the raided faction's file. The raid is removed from the map last. With no
     * stored raid it still runs, but grace is skipped.
     */
    public void endRaid(String raiding, String raided) {
        Raid raid = raidingFactions.get(raided);
        RaidEndEvent raidEndEvent = new RaidEndEvent(raided, raiding, raid);
        Bukkit.getPluginManager().callEvent(raidEndEvent);
        // List of players part of the raid
        List<Player> playerList = new ArrayList<>();
        if (raiding != null)
            playerList.addAll(FactionsKore.getIntegration().getOnlineMembers(raiding));
        if (raided != null)
            playerList.addAll(FactionsKore.getIntegration().getOnlineMembers(raided));
        String tagFromId = FactionsKore.getIntegration().getTagFromId(raided);
        String raiderTag = FactionsKore.getIntegration().getTagFromId(raiding);
        // Grace needs a stored raid flagged to start grace, grace enabled, and a raided faction
        // other than the outpost's system faction.
        boolean startGrace = raid != null && raid.isStartGrace() && graceEnabled && (routpost == null || !routpost.isOn() || !routpost.getOutpost().getSysFac().equals(raided));
        int toGrace = graceMinutes;
        // The raid's world can replace the default grace length, for example 60 minutes in one
        // world and graceMinutes elsewhere.
        if (startGrace && raid.getWorld() != null && worldSpecificGrace.containsKey(raid.getWorld().getName()))
            toGrace = worldSpecificGrace.get(raid.getWorld().getName());
        // Notify players.
        for (Player player : playerList) {
            for (String message : factionRaidEndedMessage) {
                msg(player, message, "FACTION_RAIDING", raiderTag, "FACTION_RAIDED", tagFromId);
            }
            if (startGrace) {
                for (String message : graceStartMessage) {
                    msg(player, message, "FACTION_RAIDED", tagFromId, "FACTION_RAIDING", raiderTag, "GRACE_TIME", toGrace);
                }
            }
            player.playSound(player.getLocation(), XSound.BLOCK_NOTE_BLOCK_PLING.parseSound(), 3, 2);
        }
        // The raider's ID is kept with the grace so it can be saved as put-on-grace-by. The raid
        // keys are removed so the file loads as grace.
        if (startGrace) {
            // Start grace period.
            grace.put(raided, new Pair<>(raiding, toGrace));
            Config config = hasDataOn(raided) ? getDataConfig(raided) : createDataConfig(raided);
            config.set("grace", graceMinutes);
            config.set("put-on-grace-by", raiding);
            config.removeKey("raiding");
            config.removeKey("minutes-left");
            config.removeKey("time-elapsed");
            config.saveConfig();
        } else if (hasDataOn(raided)) {
            Config config = getDataConfig(raided);
            config.removeKey("raiding");
            config.removeKey("minutes-left");
            config.removeKey("world");
            config.removeKey("time-elapsed");
            config.saveConfig();
        }
        // Remove raid.
        raidingFactions.remove(raided);
    }

    /**
     * Broadcasts the end summary, comparing the value at start with a fresh lookup now. It is
     * skipped for an empty format, a missing raid or a world in disabledInWorlds.
     */
    @EventHandler
    public void onRaidEnd(RaidEndEvent event) {
        if (announceValueChangeFormat.isEmpty()) return;
        if (event.getRaid() == null) return;
        if (event.getRaid().getWorld() != null && disabledInWorlds.contains(event.getRaid().getWorld().getName()))
            return;
        Raid raid = event.getRaid();
        // Looked up again at end time, so value lost covers everything that changed during the
        // raid.
        long factionValue = this.getFactionValue(raid.getRaided());
        for (String line : announceValueChangeFormat)
            this.broadcast(line, "FACTION_RAIDING", FactionsKore.getIntegration().getTagFromId(raid.getFaction()),
                    "FACTION_RAIDED", FactionsKore.getIntegration().getTagFromId(raid.getRaided()),
                    "PERCENT_VALUE_LOST", getPercent(raid.getValueAtStart(), factionValue),
                    "VALUE_BEFORE", StringUtil.parseCommas(raid.getValueAtStart() < 0 ? 0 : raid.getValueAtStart()),
                    "VALUE_AFTER", StringUtil.parseCommas(factionValue), "RAID_TIME", StringUtil.timeFormattedNoSecondsExtended(raid.getTimeSinceStart(), true), "RAIDED_KILLS", raid.getRaidedKills(),
                    "RAIDING_KILLS", raid.getRaidingKills());
    }

    // Registers raid data to each faction for history purposes.
    @EventHandler
    public void onRaidEndHistory(RaidEndEvent event) {
        // Appends one JSON record to each side's data file: raided-by on the raided faction and
        // raided-factions on the raider. Both records hold the same values and differ only in the
        // key that names the raider.
        Raid raid = event.getRaid();
        long factionValue = this.getFactionValue(raid.getRaided());
        Config factionRaidedData = hasDataOn(event.getFactionRaided()) ? getDataConfig(event.getFactionRaided()) : createDataConfig(event.getFactionRaided());
        Config factionRaidingData = hasDataOn(event.getFactionRaiding()) ? getDataConfig(event.getFactionRaiding()) : createDataConfig(event.getFactionRaiding());

        JsonObject raidedDataSerialized = new JsonObject();
        raidedDataSerialized.addProperty("raided-by", event.getFactionRaiding());
        raidedDataSerialized.addProperty("percent-value-lost", getPercent(raid.getValueAtStart(), factionValue));
        raidedDataSerialized.addProperty("value-before", raid.getValueAtStart());
        raidedDataSerialized.addProperty("value-after", factionValue);
        raidedDataSerialized.addProperty("raid-time", raid.getTimeSinceStart());
        raidedDataSerialized.addProperty("raided-kills", raid.getRaidedKills());
        raidedDataSerialized.addProperty("raiding-kills", raid.getRaidingKills());

        JsonObject raidingDataSerialized = new JsonObject();
        raidingDataSerialized.addProperty("raiding", event.getFactionRaiding());
        raidingDataSerialized.addProperty("percent-value-lost", getPercent(raid.getValueAtStart(), factionValue));
        raidingDataSerialized.addProperty("value-before", raid.getValueAtStart());
        raidingDataSerialized.addProperty("value-after", factionValue);
        raidingDataSerialized.addProperty("raid-time", raid.getTimeSinceStart());
        raidingDataSerialized.addProperty("raided-kills", raid.getRaidedKills());
        raidingDataSerialized.addProperty("raiding-kills", raid.getRaidingKills());

        // Each list is read, extended by one entry and written back whole, so repeated raids build
        // up a history.
        List<String> raidedDataList = factionRaidedData.contains("raided-by") ? factionRaidedData.getStringList("raided-by") : Lists.newArrayList();
        raidedDataList.add(FactionsKore.GSON.toJson(raidedDataSerialized));
        factionRaidedData.set("raided-by", raidedDataList);
        List<String> raidingDataList = factionRaidingData.contains("raided-factions") ? factionRaidingData.getStringList("raided-factions") : Lists.newArrayList();
        raidingDataList.add(FactionsKore.GSON.toJson(raidingDataSerialized));
        factionRaidingData.set("raided-factions", raidingDataList);

        factionRaidedData.saveConfig();
        factionRaidingData.saveConfig();
    }

    /**
     * Rebuilds Raid objects from the raided-by list only. Each has no world, zero time left, the
     * stored raid time as elapsed minutes, and the value after. Kills and value before are not
     * restored.
     */
    public List<Raid> getRaidHistoryForFaction(String id) {
        if (!hasDataOn(id)) return Collections.emptyList();
        Config config = getDataConfig(id);
        if (!config.contains("raided-by")) {
            return Collections.emptyList();
        }

        JsonParser parser = new JsonParser();
        List<String> strings = config.getStringList("raided-by");
        // Each entry was written by onRaidEndHistory as a JSON object string, which is why the
        // cast to JsonObject below holds for those entries.
        List<JsonElement> jsonObjects = strings.stream().map(parser::parse).collect(Collectors.toList());

        List<Raid> raids = new ArrayList<>();
        for (JsonElement element : jsonObjects) {
            JsonObject object = (JsonObject) element;
            Raid raid = new Raid(null, object.get("raided-by").getAsString(), id, 0, object.get("raid-time").getAsInt());
            raid.setValueAtEnd(object.get("value-after").getAsLong());
            raids.add(raid);
        }

        return raids;
    }

    /**
     * Returns the share of value lost as a whole percentage. For example, 1000 before and 750
     * after gives 0.75, then (0.75 - 1) * -100 = 25, so "25%". A non-positive before value or any
     * gain gives "None"; fractions are truncated, so a 33.3% loss shows as "33%".
     */
    public String getPercent(long valueBefore, long valueAfter) {
        if (valueBefore <= 0)
            return "None";
        double percent = valueAfter / (double) valueBefore;
        if (percent > 1)
            return "None";
        double finalPercent = (percent - 1.0) * -100;
        return (int) finalPercent + "%";
    }

    /**
     * Ends a raid on the outpost system faction while the outpost has an owner. It messages the
     * raider and the owner's faction instead of the raided side, starts no grace, and strips the
     * raid keys from the file.
     */
    public void endRaidOutpost(String raiding, String raided, String informant) {
        Raid raid = raidingFactions.get(raided);
        RaidEndEvent raidEndEvent = new RaidEndEvent(raided, raiding, raid);
        Bukkit.getPluginManager().callEvent(raidEndEvent);
        // List of players part of the raid
        List<Player> playerList = new ArrayList<>();
        playerList.addAll(FactionsKore.getIntegration().getOnlineMembers(raiding));
        playerList.addAll(FactionsKore.getIntegration().getOnlineMembers(informant));
        String tagFromId = FactionsKore.getIntegration().getTagFromId(raided);
        String raiderTag = FactionsKore.getIntegration().getTagFromId(raiding);
        // Notify players.
        for (Player player : playerList) {
            for (String message : factionRaidEndedMessage) {
                msg(player, message, "FACTION_RAIDING", raiderTag, "FACTION_RAIDED", tagFromId);
            }
            player.playSound(player.getLocation(), XSound.BLOCK_NOTE_BLOCK_PLING.parseSound(), 3, 2);
        }
        if (hasDataOn(raided)) {
            Config config = getDataConfig(raided);
            config.removeKey("raiding");
            config.removeKey("minutes-left");
            config.removeKey("world");
            config.removeKey("time-elapsed");
            config.saveConfig();
        }
        // Remove raid.
        raidingFactions.remove(raided);
    }

    /**
     * Messages the faction's online members, then deletes its whole data file rather than only the
     * grace keys.
     */
    public void endGrace(String inGrace) {
        String tag = FactionsKore.getIntegration().getTagFromId(inGrace);
        for (Player player : FactionsKore.getIntegration().getOnlineMembers(inGrace)) {
            for (String message : graceEndMessage) {
                msg(player, message, "FACTION_RAIDED", tag);
            }
        }
        this.removeDataConfig(inGrace);
        grace.remove(inGrace);
    }

    /**
     * Resets time left to the full limit rather than adding to it, so with a 15 minute limit a
     * raid at 3 minutes goes back to 15. A raid must already exist for the ID and have a world.
     */
    public void extendRaid(String raided) {
        Raid raid = raidingFactions.get(raided);
        raid.setTimeLeft(getConfig().contains("feature.raid-time-limit-by-world." + raid.getWorld().getName()) ? getConfig().getInt("feature.raid-time-limit-by-world." + raid.getWorld().getName()) : getConfig().getInt("feature.raid-time-limit"));
    }

    /**
     * Same reset, also setting whether the raid grants grace when it ends.
     */
    public void extendRaid(String raided, boolean grace) {
        Raid raid = raidingFactions.get(raided);
        raid.setStartGrace(grace);
        raid.setTimeLeft(getConfig().contains("feature.raid-time-limit-by-world." + raid.getWorld().getName()) ? getConfig().getInt("feature.raid-time-limit-by-world." + raid.getWorld().getName()) : getConfig().getInt("feature.raid-time-limit"));
    }

    /**
     * Method used to clear all information on a faction.
     *
     * @param id The ID to clear.
     */
    public void clearDataFromId(String id) {
        // Clears a faction as raider. It ends and removes every raid it leads, plus any raid with
        // no raider, detaches the outpost, deletes those raided factions' files and its own, and
        // drops its grace and notified entry. Raids where it is the raided side stay;
        // clearDataFromDefender handles those.
        factionAmountsMap.remove(id);
        Set<String> toRemove = new HashSet<>();
        for (Raid raid : raidingFactions.values()) {
            if (raid.getFaction() == null) {
                toRemove.add(raid.getRaided());
                continue;
            }
            if (raid.getFaction().equals(id)) {
                // RaidEndEvent fires only for raids led by this ID, not for the raids with no
                // raider.
                RaidEndEvent raidEndEvent = new RaidEndEvent(raid.getRaided(), raid.getFaction(), raid);
                Bukkit.getPluginManager().callEvent(raidEndEvent);
                toRemove.add(raid.getRaided());
                if (hasDataOn(raid.getRaided()))
                    removeDataConfig(raid.getRaided());
                if (routpost != null && routpost.isOn() && routpost.getOutpost().getSysFac().equals(raid.getRaided()))
                    routpost.getOutpost().setRaid(null);
            }
        }

        toRemove.forEach(z -> {
            raidingFactions.remove(z);
            removeDataConfig(z);
        });

        removeDataConfig(id);
        grace.remove(id);
        notified.remove(id);
    }

    /**
     * Method used to clear all information on a faction.
     *
     * @param id The ID to clear.
     */
    public void clearDataFromDefender(String id) {
        // Clears a faction as the raided side. RaidEndEvent fires only if a raid on it exists,
        // then its counters, raid, grace, notified entry and data file are dropped.
        if (id == null)
            return;

        if (raidingFactions.containsKey(id)) {
            Raid raid = raidingFactions.get(id);
            RaidEndEvent raidEndEvent = new RaidEndEvent(raid.getRaided(), raid.getFaction(), raid);
            Bukkit.getPluginManager().callEvent(raidEndEvent);
        }

        factionAmountsMap.remove(id);
        raidingFactions.remove(id);
        grace.remove(id);
        notified.remove(id);
        removeDataConfig(id);
        if (routpost != null && routpost.isOn() && id.equals(routpost.getOutpost().getSysFac()))
            routpost.getOutpost().setRaid(null);
    }

    /**
     * Ends every raid with a RaidEndEvent each and deletes every data file, grace files included.
     * The grace map in memory is left as it is.
     */
    public void clearAllRaids() {
        for (Raid raid : raidingFactions.values()) {
            RaidEndEvent raidEndEvent = new RaidEndEvent(raid.getRaided(), raid.getFaction(), raid);
            Bukkit.getPluginManager().callEvent(raidEndEvent);
        }

        raidingFactions.clear();
        factionAmountsMap.clear();
        notified.clear();
        if (routpost != null && routpost.isOn())
            routpost.getOutpost().setRaid(null);
        // Iterates over a copy because removeDataConfig changes the map being read.
        for (Config config : new HashSet<>(getDataConfigs().values()))
            removeDataConfig(config.getFileName());
    }

    /**
     * A copy, so callers may iterate it while timers or handlers change the map.
     */
    public List<Raid> getActiveRaids() {
        return new ArrayList<>(raidingFactions.values());
    }

    /**
     * Minute timer. It clears TNT counters, counts down every unpaused raid and every grace entry,
     * and ends the ones that run out. It loops over a copy of the keys because endRaid removes
     * from raidingFactions inside the loop.
     */
    public void runRaidTimer() {
        // Start a timer that subtracts minutes from all raids.
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                factionAmountsMap.clear();
                // List of part to remove at end of timer.
                List<String> toRemove = new ArrayList<>();

                // Process raids.
                for (String key : new HashSet<>(raidingFactions.keySet())) {
                    Raid raid = raidingFactions.get(key);

                    // Paused raids don't count down.
                    if (raid.isPaused())
                        continue;

                    int timeleft = raid.getTimeLeft();
                    // Ends when the decremented value reaches zero, so a raid with 1 minute left
                    // ends on the next run. It also ends when timeLimit is set and elapsed minutes
                    // reach it; with 60, even a raid refreshed by every shot ends on the first run
                    // that finds 60 minutes elapsed.
                    if (--timeleft <= 0 || (timeLimit != -1 && raid.getTimeSinceStart() >= timeLimit)) {
                        // A raid on the outpost's system faction ends as an outpost raid when the
                        // outpost has an owner, and always tells the outpost its raid ended early.
                        if (routpost != null && routpost.isOn()) {
                            if (routpost.getOutpost().getSysFac().equals(raid.getRaided())) {
                                if (routpost.getOutpost().getOwner() != null)
                                    endRaidOutpost(raid.getFaction(), raid.getRaided(), routpost.getOutpost().getOwner());
                                else
                                    endRaid(raid.getFaction(), raid.getRaided());
                                routpost.getOutpost().endRaidPrematurely();
                                continue;
                            } else
                                endRaid(raid.getFaction(), key);
                        } else
                            endRaid(raid.getFaction(), key);
                    } else {
                        // Save the next time left amount.
                        raid.setTimeLeft(timeleft);
                        // Increase the amount of time since the start of the raid.
                        raid.setTimeSinceStart(raid.getTimeSinceStart()+1);

                        // Drop raids whose factions no longer exist.
                        if (!FactionsKore.getIntegration().isFaction(raid.getFaction()) || !FactionsKore.getIntegration().isFaction(raid.getRaided())) {
                            toRemove.add(key);
                            continue;
                        }

                        String raiding = FactionsKore.getIntegration().getTagFromId(raid.getFaction());
                        String raided = FactionsKore.getIntegration().getTagFromId(raid.getRaided());

                        // Let the player know they're currently raiding and the time left.
                        long currentMinute = NMS.getTheNMS().getCurrentTick() / 1200;
                        if (currentMinute % sendCurrentlyRaidingMessageEveryMinutes == 0) {
                            for (Player player : FactionsKore.getIntegration().getOnlineMembers(raid.getFaction())) {
                                for (String message : currentlyRaiding) {
                                    msg(player, message, "FACTION_RAIDING", raiding, "FACTION_RAIDED", raided, "RAID_TIME", timeleft);
                                }
                            }
                        }

                        // Outpost raids also end once their elapsed minutes pass the outpost's own
                        // raid length, unless that length is -1.
                        if (routpost != null && routpost.isOn() && routpost.getOutpost().getRaidMinutes() != -1 && raid.getTimeSinceStart().intValue() > routpost.getOutpost().getRaidMinutes() && raid.getRaided().equals(routpost.getOutpost().getSysFac())) {
                            toRemove.add(key);
                            if (routpost.getOutpost().getOwner() != null)
                                endRaidOutpost(raid.getFaction(), raid.getRaided(), routpost.getOutpost().getOwner());
                            else
                                endRaid(raid.getFaction(), raid.getRaided());
                            routpost.getOutpost().endRaidPrematurely();
                        }
                    }
                }

                // Remove all raids to remove.
                toRemove.forEach(raidingFactions::remove);

                // Grace is decremented in place through the mutable Pair, and endGrace runs after
                // the loop because it removes from grace. Grace of 30 minutes ends on the 30th run
                // after it starts.
                Set<String> removeGrace = new HashSet<>();
                for (String graceId : grace.keySet()) {
                    Pair<String, Integer> pair = grace.get(graceId);
                    if (pair == null) continue;
                    pair.setB(pair.getB() - 1);

                    if (pair.getB() <= 0)
                        removeGrace.add(graceId);
                }

                removeGrace.forEach(RaidClaimFeature.this::endGrace);
            }
        };

        // Starts with no delay and repeats every 1200 ticks, one minute at 20 ticks per second.
        bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 20 * 60);
    }

    /**
     * Every 200 ticks, 10 seconds at 20 ticks per second, this empties the TNT counters and the
     * notified list. That window limits how fast TNT must prime to start a raid and how often
     * grace and already-raided messages repeat.
     */
    public void runClear() {
        // Periodically reset TNT counters and notified factions.
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                factionAmountsMap.clear();
                notified.clear();
            }
        };

        clearTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 20 * 10);
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Single-part names such as grace or raid-time use the player's faction. Names starting
        // with raided or raiding are used whole. Anything else is split into a faction tag and a
        // name.
        String[] split = params.split("_");

        String placeholder = params.toLowerCase(Locale.ROOT);
        String id = null;

        if (split.length == 1) {
            if (!FactionsKore.getIntegration().hasFaction(player))
                return "";

            placeholder = params.toLowerCase(Locale.ROOT);
            id = FactionsKore.getIntegration().getPlayerFactionId(player);
        } else if (split[0].equalsIgnoreCase("raided") || split[0].equalsIgnoreCase("raiding")) {
            // just continue so it goes to the switch case
        } else {
            // For "Warriors_grace", the ID comes from the tag "Warriors" and the name becomes
            // "grace". An unknown tag is used as a raw ID.
            id = FactionsKore.getIntegration().getIdFromTag(split[0]);

            if (id == null)
                id = split[0];

            placeholder = split[1].toLowerCase(Locale.ROOT);
        }

        switch (placeholder) {
            // Scans raids for one led by the player's faction and returns the raided faction's
            // tag, if that faction still exists.
            case "raiding_faction_enemy" -> {
                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    return "Not in a faction";
                }

                String playerRaidingFac = FactionsKore.getIntegration().getPlayerFactionId(player);

                for (Raid raided : raidingFactions.values()) {
                    if (raided.getFaction().equals(playerRaidingFac)) {
                        return FactionsKore.getIntegration().isFaction(raided.getRaided()) ? FactionsKore.getIntegration().getTagFromId(raided.getRaided()) : "Not raiding anyone";
                    }
                }

                return "Not raiding anyone";
            }
            // Looks up a raid on the player's faction and returns the raider's tag if that faction
            // still exists.
            case "raided_faction_enemy" -> {
                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    return "Not in a faction";
                }

                String raidedFaction = FactionsKore.getIntegration().getPlayerFactionId(player);
                Raid playerRaid = getRaid(raidedFaction);

                if (playerRaid != null && FactionsKore.getIntegration().isFaction(playerRaid.getFaction())) {
                    return FactionsKore.getIntegration().getTagFromId(playerRaid.getFaction());
                }

                return "Not being raided";
            }
            // Returns the time left of the first raid found that the player's faction leads.
            case "raid-time" -> {
                String raidingFaction = FactionsKore.getIntegration().getPlayerFactionId(player);

                if (raidingFaction == null)
                    return "Not in faction";

                for (Raid raided : raidingFactions.values()) {
                    if (raided.getFaction().equals(raidingFaction)) {
                        return raided.getTimeLeft() + " Minutes";
                    }
                }

                return "Not raiding";
            }
            // id is null for a player without a faction under a single-part name, and never
            // matches, so such players get the not-on-grace text.
            case "grace" -> {
                if (this.getGrace().containsKey(id)) {
                    return onGracePlaceholder.replace("{TIME_LEFT}", this.getGrace().get(id).getB() + "");
                }
                return notonGracePlaceholder;
            }
            case "graceshort" -> {
                if (this.getGrace().containsKey(id))
                    return onGracePlaceholderShort;
                return notonGracePlaceholder;
            }
            // Returns an empty string unless raids are visible, so the raided status is only shown
            // where raided factions are told about raids.
            case "raid" -> {
                if (!isVisibleRaids()) return "";
                Raid myRaid = null;
                for (Raid raid : getActiveRaids()) {
                    if (raid.getRaided().equals(id)) {
                        myRaid = raid;
                        break;
                    }
                }
                if (myRaid == null) {
                    return notRaidedPlaceholder;
                }

                return raidedPlaceholder.replace("{TIME_LEFT}", myRaid.getTimeLeft() + "");
            }
        }

        // Unknown names give an empty string.
        return "";
    }

    public String getRaidHistoryMessageHeader() {
        return raidHistoryMessageHeader;
    }

    public String getRaidHistoryNoRaids() {
        return raidHistoryNoRaids;
    }

    public String getRaidHistoryFormat() {
        return raidHistoryFormat;
    }

    public List<String> getRunOnStartForRaided() {
        return runOnStartForRaided;
    }

    public List<String> getRunOnStartForRaiding() {
        return runOnStartForRaiding;
    }

    public String getNoActiveRaids() {
        return noActiveRaids;
    }

    public String getActiveRaidsHeader() {
        return activeRaidsHeader;
    }

    public String getActiveRaidsActiveFormat() {
        return activeRaidsActiveFormat;
    }

    public String getActiveRaidsPausedFormat() {
        return activeRaidsPausedFormat;
    }

    public String getFactionRaidingOtherActiveFormat() {
        return factionRaidingOtherActiveFormat;
    }

    public String getFactionRaidingOtherPausedFormat() {
        return factionRaidingOtherPausedFormat;
    }

    public String getFactionBeingRaidedActiveFormat() {
        return factionBeingRaidedActiveFormat;
    }

    public String getFactionBeingRaidedPausedFormat() {
        return factionBeingRaidedPausedFormat;
    }

    public String getFactionRaidInfoHeader() {
        return factionRaidInfoHeader;
    }

    public boolean isBlockPVPWhileOnGrace() {
        return blockPVPWhileOnGrace;
    }

    public List<String> getGraceEndMessage() {
        return graceEndMessage;
    }

    /**
     * Mutable pair that lets runRaidTimer count grace down in place. In this class A holds the
     * raider's ID and B the grace minutes left.
     */
    public static class Pair<A, B> {
        private A a;
        private B b;

        public Pair(A a, B b) {
            this.a = a;
            this.b = b;
        }

        public A getA() {
            return a;
        }

        public B getB() {
            return b;
        }

        public void setA(A a) {
            this.a = a;
        }

        public void setB(B b) {
            this.b = b;
        }
    }
}
