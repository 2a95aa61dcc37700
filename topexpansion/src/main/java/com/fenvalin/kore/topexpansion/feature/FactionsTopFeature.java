/*
 * Tracks the worth of spawners inside each faction's claims and ranks factions by it for a
 * faction-top leaderboard, chat commands and PlaceholderAPI placeholders. Block, explosion,
 * stacked-spawner and claim events edit a faction's live map, or its toFlush map while a full
 * resync runs. A resync queues every claimed chunk; a per-tick task loads those chunks
 * asynchronously and scans their spawners, and a main-thread finalChecks pass merges toFlush,
 * publishes to the live and display maps, computes percent changes and knock broadcasts, and
 * records a snapshot. Rankings, pages and most placeholders read displayFactionsMap, while
 * per-type totals and counts read topFactionsMap. Maps are saved per faction to data configs by an
 * async timer and on disable, and are reloaded one tick after enable.
 */
package com.fenvalin.kore.topexpansion.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.StackedSpawnerAddEvent;
import com.fenvalin.kore.event.StackedSpawnerCreateEvent;
import com.fenvalin.kore.event.StackedSpawnerRemoveEvent;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.integration.event.KFactionCreateEvent;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.event.KLandClaimEvent;
import com.fenvalin.kore.integration.event.KLandUnclaimEvent;
import com.fenvalin.kore.integration.event.KLandUnclaimallEvent;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.topexpansion.api.DefaultSpawnerProvider;
import com.fenvalin.kore.topexpansion.api.IStackedSpawnerProvider;
import com.fenvalin.kore.topexpansion.api.KoreStackedSpawnerProvider;
import com.fenvalin.kore.topexpansion.api.RoseStackerSpawnerProvider;
import com.fenvalin.kore.topexpansion.api.WildStackerSpawnerProvider;
import com.fenvalin.kore.topexpansion.event.FTopKnockEvent;
import com.fenvalin.kore.topexpansion.event.FTopSyncEndEvent;
import com.fenvalin.kore.topexpansion.event.FTopSyncStartEvent;
import com.fenvalin.kore.topexpansion.object.ClaimChangeAction;
import com.fenvalin.kore.topexpansion.object.ClaimChangeType;
import com.fenvalin.kore.topexpansion.object.EntityData;
import com.fenvalin.kore.topexpansion.object.FTopEntry;
import com.fenvalin.kore.topexpansion.object.IFactionsTopCallback;
import com.fenvalin.kore.topexpansion.object.TimedLong;
import com.fenvalin.kore.topexpansion.object.ValuedLocation;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.struct.NMSMessage;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.Getter;

import me.clip.placeholderapi.PlaceholderAPI;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Feature entry point. onEnable must run before any handler or query, because it creates every map
 * that they read.
 */
public class FactionsTopFeature extends Feature {

    /**
     * Worth of one spawner of each type, read from feature.worths in onEnable. Every add, remove,
     * scan and load path ignores a spawner whose type has no key here.
     */
    private Map<EntityData, Long> values;
    //Live values, updated as spawners change
    private Map<String, Map<Location, ValuedLocation>> topFactionsMap;
    //Changes made while a sync is running, merged in once it finishes
    private Map<String, Map<Location, ValuedLocation>> toFlush;
    //The map to use for displaying FTOP values that aren't changing between updates.
    private Map<String, Map<Location, ValuedLocation>> displayFactionsMap;
    /**
     * Percentage change of each faction's strike-adjusted value against an older snapshot, keyed
     * by faction id. It is filled by finalChecks after a sync and by loadAllData from
     * percent-increased, and rendered by getPercentMessage.
     */
    private Map<String, Double> percentIncreases;
    /**
     * Snapshots of every faction's strike-adjusted value, keyed by the time finalChecks took them.
     * getOldUpdate picks the comparison base from these, and saveData writes them under
     * previous-saves.
     */
    private Map<ZonedDateTime, Map<String, Double>> priorUpdates;
    /**
     * Faction values at the end of the previous sync. They are used only to detect rank changes
     * for knock messages, and are cleared and refilled after each sync.
     */
    private Map<String, Double> lastUpdate;
    /**
     * Percentage deducted for a given strike count, from feature.strikes.levels. It stays empty
     * when strikes are disabled, so getOrDefault yields 0 and no deduction is made.
     */
    private Map<Integer, Integer> strikeLevels;
    /**
     * Queue of chunk claim and unclaim actions drained by the claim syncer. As a LinkedHashSet it
     * keeps insertion order and collapses duplicates according to ClaimChangeAction's equals.
     */
    private Set<ClaimChangeAction> neededIterations;

    /**
     * Set when sync starts, and cleared by finalChecks, by a cancelled start event, or when no
     * chunk was queued. While it is set, add and remove write into toFlush instead of the live
     * map.
     */
    private volatile AtomicBoolean isSyncing = new AtomicBoolean(false);
    /**
     * Set while a finalChecks run is executing, so the per-tick syncer does not schedule a second
     * one on top of it.
     */
    private volatile boolean isChecking = false;
    /**
     * Set while sync fills the queue on the main thread. The claim syncer skips its tick
     * meanwhile, so it never treats a half-built queue as finished.
     */
    private volatile boolean isAdding = false;

    /**
     * Reports the stack size of a spawner block. onEnable replaces it, first from the
     * spawner-stacking feature and then from any stacking plugin found enabled. Block place, break
     * and explosion handlers act only while it is the DefaultSpawnerProvider.
     */
    private IStackedSpawnerProvider stackedSpawnerProvider = new DefaultSpawnerProvider();

    /**
     * Upper bound on queued chunk actions taken per tick by the claim syncer. For example, 5 lets
     * the post-incremented counter pass at 0 through 4, so five actions are taken.
     */
    @ConfigValue
    private int calculateXChunksPerTicks;
    /**
     * The claim syncer skips a whole tick while the server's most recent TPS reading is below this
     * value.
     */
    @ConfigValue
    private double pauseWhileUnderXTps;

    /**
     * When enabled, newly recorded spawners ramp up to full value over progressHours. When
     * disabled, progressMillis is 0.
     */
    @ConfigValue(path = "feature.progressive-ftop", name = "enabled")
    private boolean progressEnabled;
    /**
     * Hours until a new spawner counts at full value. onEnable converts this to milliseconds as
     * progressMillis.
     */
    @ConfigValue(path = "feature.progressive-ftop", name = "hours-before-full-value")
    private int progressHours;
    /**
     * Formula text written with {ORIGINAL_VALUE} and {PERCENTAGE_COMPLETE}. onEnable compiles it
     * into builtProgressiveValueFormula.
     */
    @ConfigValue(path = "feature.progressive-ftop", name = "value-formula")
    private String progressiveValueFormula;
    /**
     * Compiled formula with the variables value and percentage, exposed through its getter. It
     * falls back to value * percentage when the configured text fails to parse.
     */
    @Getter private Expression builtProgressiveValueFormula;
    /**
     * Faction tags left out of sorted rankings, console pages, knock messages and cached place
     * lookups.
     */
    @ConfigValue
    private List<String> exclusions;

    /**
     * Colours that replace a relation's default colour in faction-top lines. They are read from
     * feature.relation-chat-color-overrides, using enum constant names for both keys and values.
     */
    private Map<TranslatedRelation, ChatColor> relationChatColorOverrides;

    //If the values are not static, a faction's changed values are also copied into displayFactionsMap right away.
    @Getter
    @ConfigValue(name = "static-values-ftop", isDefault = true)
    private boolean valuesAreStatic = false;

    /**
     * When true, /f top, /f ptop and /f worth are intercepted and handled by this feature.
     */
    @ConfigValue(name = "faction-command-override", isDefault = true)
    private boolean factionCommandOverride = true;
    @Getter
    @ConfigValue(name = "invalid-percent-command-msg", isDefault = true)
    private String invalidPercentCommand = "&c{PERCENT} must be within 0 and 100.";
    @Getter
    @ConfigValue(name = "set-potential-command-msg", isDefault = true)
    private String setPotentialCommandMsg = "&aSet &e{FACTION}&a's potential percentage to &e{PERCENTAGE}&a!";
    @Getter
    @ConfigValue(name = "faction-not-registered-msg", isDefault = true)
    private String factionNotRegisteredMsg = "&c{FACTION} isn't registered!";
    
    /**
     * Time the latest sync started. recalculationFinishMillis is stamped when finalChecks
     * completes.
     */
    @Getter private long lastRecalculationMillis;
    @Getter private long recalculationFinishMillis;
    /**
     * Milliseconds before a newly recorded spawner reaches full value. It is passed to every new
     * TimedLong and ValuedLocation.
     */
    @Getter private long progressMillis;
    private final double spacing = 0.25;
    /**
     * True until the first finalChecks finishes. While it is set the save timer does nothing, and
     * no knock messages are sent because lastUpdate holds no earlier ranking.
     */
    private boolean firstSync;
    /**
     * Format of the snapshot keys under previous-saves. It has second resolution and no zone, so
     * loadAllData reattaches the system default zone.
     */
    private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd-HH:mm:ss");
    private BukkitTask saveTask;

    @ConfigValue(name = "faction-top-command-footer", isDefault = true)
    private String commandFooter = "&8&m------------------------------";
    @ConfigValue(path = "feature.percent-changed", name = "none-changed", isDefault = true)
    private String percentChangedNothing = "&7±0.00%";
    @ConfigValue(path = "feature.percent-changed", name = "up-changed", isDefault = true)
    private String percentChangedUp = "&a+{PERCENT}%";
    @ConfigValue(path = "feature.percent-changed", name = "down-changed", isDefault = true)
    private String percentChangedDown = "&c-{PERCENT}%";
    @ConfigValue(path = "feature.progressive-ftop", name = "potential-ftop-addon", isDefault = true)
    private String potentialFTOPAddon = "&r &7(POTENTIAL&7)";

    @Getter
    @ConfigValue(name = "currently-resyncing-msg", isDefault = true)
    private String currentlyResyncingMsg = "&cFactions top is currently resyncing, so values might not be 100% accurate!";
    @Getter
    @ConfigValue(name = "page-doesnt-exist-message", isDefault = true)
    private String pageDoesntExistMsg = "&cThat page doesn't exist!";
    @ConfigValue(name = "f-worth-header-message", isDefault = true)
    private String fWorthHeaderMessage = "&7&m-----&r {REL_COLOR}&l{FACTION}'s Worth&r &7&m-----&r &7(#{RANK})";

    /**
     * Tasks cancelled on disable: the one-shot queue fill, the per-tick claim syncer and the
     * periodic resync timer.
     */
    private BukkitTask bukkitTask;
    private BukkitTask claimSyncTask;
    private BukkitTask syncTask;
    /**
     * Receives progress lines during a sync and one response when it finishes. finalChecks clears
     * it after the response, so each callback is answered once.
     */
    private IFactionsTopCallback factionsTopCallback;
    /**
     * Number of chunk actions queued by the latest sync. The progress line sets it against the
     * remaining queue size.
     */
    private volatile int syncSize;

    /**
     * Only this many top ranks are examined for knock messages.
     */
    @ConfigValue(name = "for-rank-and-above", path = "feature.knock-messages", isDefault = true)
    private int allowKnockMessagesForRankAndAbove = 10;
    @ConfigValue(name = "knock-message", path = "feature.knock-messages", isDefault = true)
    private List<String> knockMessage = Arrays.asList("&8&m-----------------&r&8[ &4&lFactionsTOP&r &8]&m-----------------", "&c&l{FACTION_UP_RCOLORED}&r &7Just took &c&l{FACTION_DOWN_RCOLORED}&r&7's &6#{PLACE} &7spot on FTOP!", "&8&m-----------------&r&8[ &4&lFactionsTOP&r &8]&m-----------------");
    /**
     * A faction whose strike-adjusted value is below this threshold triggers no knock message.
     */
    @ConfigValue(name = "only-broadcast-above-value", path = "feature.knock-messages", isDefault = true)
    private double onlyBroadcastMessageIfAboveValue = 5_000_000;
    /**
     * Age in hours of the snapshot that percentage changes are measured against; see getOldUpdate.
     */
    @ConfigValue(name = "percent-change-from-hours-before", isDefault = true)
    private int hours = 24;
    /**
     * Placeholder rankings are rebuilt at most once per this many ticks, which is 10 seconds at 20
     * TPS. Each sort re-sums the values of every faction.
     */
    private static final int RESORT_EVERY_TICKS = 200;

    //For placeholders
    private long lastSorted;
    /**
     * Cached display ranking shared by all placeholder branches. It is refreshed when it is older
     * than RESORT_EVERY_TICKS or still null.
     */
    private List<Map.Entry<String, Map<Location, ValuedLocation>>> preSorted;

    /**
     * Registers the placeholder names answered in onPlaceholderRequest and prepares the data
     * folder. Maps and tasks are created later, in onEnable.
     */
    public FactionsTopFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setSoftDependencies("Citizens", "HolographicDisplays");

        addPlaceholder(new Placeholder(this, "place_value_<place>", "Returns the value of a certain place in FTop"));
        addPlaceholder(new Placeholder(this, "place_value_player", "Returns the value of a player's faction in FTop"));
        addPlaceholder(new Placeholder(this, "place_tag_<place>", "Returns the tag of whatever faction is in the place specified"));
        addPlaceholder(new Placeholder(this, "player_place", "Returns the place of the player"));
        addPlaceholder(new Placeholder(this, "player_place_(optional|spawn|#)", "Returns the place of the player with options for use in chat"));
        addPlaceholder(new Placeholder(this, "place_color_<place>", "Returns the place color of the number specified"));
        addPlaceholder(new Placeholder(this, "place_color_player", "Returns the place color of the player"));
        addPlaceholder(new Placeholder(this, "place_leader_<place>", "Returns the leader of the which is x position"));
        addPlaceholder(new Placeholder(this, "place_<place>_spawner_value_<type>", "Returns how much value x spawner type has"));
        addPlaceholder(new Placeholder(this, "place_<place>_spawner_count_<type>", "Returns how many there are placed of x spawner"));
        addPlaceholder(new Placeholder(this, "place_potential_completed_<place>", "Returns the % completed towards x factions full worth"));
        addPlaceholder(new Placeholder(this, "place_potential_worth_<place>", "Returns the total potential worth of x faction"));
        addPlaceholder(new Placeholder(this, "place_potential_worth_player", "Returns the total potential worth of the player"));
        addPlaceholder(new Placeholder(this, "faction_<faction>_spawner_value_<type>", "Returns how much value x spawner type has"));
        addPlaceholder(new Placeholder(this, "faction_<faction>_spawner_count_<type>", "Returns how many there are placed of x spawner"));
        addPlaceholder(new Placeholder(this, "faction_potential_completed_<faction>", "Returns the % completed towards x factions full worth"));
        addPlaceholder(new Placeholder(this, "faction_potential_worth_<faction>", "Returns the total potential worth of x faction"));
        addPlaceholder(new Placeholder(this, "faction_potential_value_<faction>", "Returns the total current worth of x faction"));
        addPlaceholder(new Placeholder(this, "faction_place_<faction>", "Returns the place of x faction"));
        addPlaceholder(new Placeholder(this, "strikes_deduction_<place>", "Returns the deduction % of x faction"));
        addPlaceholder(new Placeholder(this, "strikes_count_<place>", "Returns the strike count of x faction"));

        setDataFolder();

    }

    /**
     * Cancels the tasks, then writes each faction's display map to its data config. Afterwards it
     * resets the flags and drops every map.
     */
    @Override
    public void onDisable() {
        if (!cancelTask(claimSyncTask))
            return;

        cancelTask(bukkitTask);
        cancelTask(syncTask);
        cancelTask(saveTask);

        if (displayFactionsMap != null && displayFactionsMap.keySet() != null) {
            for (String faction : displayFactionsMap.keySet()) {
                Map<Location, ValuedLocation> values = displayFactionsMap.get(faction);
                // Holds the monitor of the values view while writing, as insertValuesInChunk does
                // for the map it fills.
                synchronized (values.values()) {
                    Config config;
                    // The faction's data config is created on its first save and reused on later
                    // saves.
                    if (!hasDataOn(faction))
                        config = createDataConfig(faction);
                    else
                        config = getDataConfig(faction);
                    saveData(values, config);
                }

            }
        }

        // Leaves the feature with no maps, so a later onEnable rebuilds everything from config and
        // data files.
        isSyncing.set(false);
        factionsTopCallback = null;
        isAdding = false;
        isChecking = false;
        neededIterations = null;
        strikeLevels = null;
        displayFactionsMap = null;
        toFlush = null;
        topFactionsMap = null;
        values = null;
    }

    /**
     * Lets other code supply the stack-size source. onEnable also assigns one, so a provider set
     * before enable is overwritten there.
     */
    public void setStackedSpawnerProvider(IStackedSpawnerProvider stackedSpawnerProvider) {
        this.stackedSpawnerProvider = stackedSpawnerProvider;
    }

    public boolean isProgressEnabled() {
        return this.progressEnabled;
    }

    /**
     * Writes each tracked location under vl.<location>: the spawner type, plus one
     * placed:fullValueAt entry per spawner in the stack. For example, 1000:61000 is a spawner
     * placed at 1000 ms that reaches full value at 61000 ms. Snapshot values and the percent
     * change are written as well, looked up by the config's file name, which is the faction id.
     * saveConfig runs once at the end.
     */
    private void saveData(Map<Location, ValuedLocation> values, Config config) {
        for (Location location : values.keySet()) {
            String locString = LocationUtil.parseToString(location);
            ValuedLocation valuedLocation = values.get(location);
            List<TimedLong> spawners = valuedLocation.getSpawnersInStack();
            {
                config.set("vl." + locString + ".type", valuedLocation.getEntityData().toString());

                List<String> toInsert = new ArrayList<>();
                for (TimedLong timedLong : spawners) {
                    String encoded = timedLong.getTimePlacedMillis() + ":" + timedLong.getFullValueAtMillis();
                    toInsert.add(encoded);
                }
                config.set("vl." + locString + ".vals", toInsert);

                // Copies every known snapshot time, each paired with this faction's value from
                // that snapshot.
                for (ZonedDateTime zonedDateTime : priorUpdates.keySet()) {
                    config.set("previous-saves." + zonedDateTime.format(timeFormat), priorUpdates.get(zonedDateTime).get(config.getFileName()));
                }
                if (percentIncreases.containsKey(config.getFileName()))
                    config.set("percent-increased", percentIncreases.get(config.getFileName()));
            }
        }

        config.saveConfig();
    }

    /**
     * Clears the sync flag and the callback, then starts an async timer that runs at once and then
     * every 6000 ticks, which is five minutes at 20 TPS. A run does nothing before the first sync
     * has finished or while a sync is running.
     */
    private void runSave() {
        isSyncing.set(false);
        factionsTopCallback = null;
        saveTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (firstSync)
                    return;

                // Both the outer map and each faction map are copied, so main-thread puts and
                // removes made during the write do not reach the maps being saved.
                Map<String, Map<Location, ValuedLocation>> snapshot = new HashMap<>(displayFactionsMap);
                if (isSyncing())
                    return;

                for (String faction : snapshot.keySet()) {
                    Map<Location, ValuedLocation> values = new HashMap<>(snapshot.get(faction));
                    Config config;
                    if (!hasDataOn(faction))
                        config = createDataConfig(faction);
                    else
                        config = getDataConfig(faction);

                    saveData(values, config);
                }
            }
        }.runTaskTimerAsynchronously(getPlugin(), 0, 6000);
    }

    /**
     * Builds state from config, registers existing non-system factions, starts the save timer, the
     * periodic resync and the per-tick claim syncer, and compiles the progressive formula. The
     * stack-size provider is chosen synchronously from the spawner-stacking feature, then possibly
     * overridden one tick later by a stacking plugin that is found enabled.
     */
    @Override
    public void onEnable() {
        // Deferred one tick, so by the time it runs the rest of onEnable has created the maps and
        // the percentIncreases and priorUpdates tables that loadAllData fills.
        Bukkit.getScheduler().runTask(getPlugin(), () -> {
            if (Bukkit.getPluginManager().isPluginEnabled("RoseStacker")) {
                stackedSpawnerProvider = new RoseStackerSpawnerProvider();
                // The plugin-backed provider is also registered as a sub-listener, one further
                // tick later.
                Bukkit.getScheduler().runTask(getPlugin(), () -> this.addSubListener(stackedSpawnerProvider));
            } else if (Bukkit.getPluginManager().isPluginEnabled("WildStacker")) {
                stackedSpawnerProvider = new WildStackerSpawnerProvider();
                Bukkit.getScheduler().runTask(getPlugin(), () -> this.addSubListener(stackedSpawnerProvider));
            }

            loadAllData();
        });

        // Synchronous choice, in place until the deferred task possibly replaces it.
        if (FactionsKore.get().featureExists("spawner-stacking") && FactionsKore.get().getFeature("spawner-stacking").isOn()) {
            stackedSpawnerProvider = new KoreStackedSpawnerProvider();
        } else {
            stackedSpawnerProvider = new DefaultSpawnerProvider();
        }

        values = new HashMap<>();
        relationChatColorOverrides = new HashMap<>();

        if (getConfig().contains("feature.relation-chat-color-overrides")) {
            ConfigurationSection sec = getConfig().getConfigurationSection("feature.relation-chat-color-overrides");
            for (String key : sec.getKeys(false)) {
                relationChatColorOverrides.put(TranslatedRelation.valueOf(key),
                        ChatColor.valueOf(sec.getString(key)));
            }
        }

        lastUpdate = new ConcurrentHashMap<>();
        firstSync = true;
        // For example, 24 hours gives 24 × 3,600,000 = 86,400,000 ms. The 60L literals make the
        // product a long.
        progressMillis = progressEnabled ? progressHours * 60L * 60L * 1000L : 0;
        topFactionsMap = new ConcurrentHashMap<>();
        toFlush = new HashMap<>();
        neededIterations = new LinkedHashSet<>();
        displayFactionsMap = new ConcurrentHashMap<>();
        strikeLevels = new HashMap<>();
        // Each key under feature.worths is an EntityData name, and its value is a whole-number
        // worth per spawner parsed with Long.parseLong.
        for (String string : getConfig().getConfigurationSection("feature.worths").getKeys(false)) {
            EntityData toPutIn = EntityData.valueOf(string);
            String worth = getConfig().getString("feature.worths." + string);
            values.put(toPutIn, Long.parseLong(worth));
        }

        // Factions already present or flagged as system factions are skipped. Every other faction
        // gets empty maps and a data config.
        FactionsKore.getIntegration().getAllFactions().forEach(z -> {
            if (isRegistered(z)) {
                return;
            }

            if (FactionsKore.getIntegration().isSystemFac(z))
                return;

            registerFaction(z);
        });
        percentIncreases = new ConcurrentHashMap<>();
        priorUpdates = new ConcurrentHashMap<>();

        // Strike level keys are strike counts and their values are the percentage deducted. For
        // example, 2: 10 removes 10% of a faction's value when it has two strikes.
        if (getConfig().getBoolean("feature.strikes.enabled"))
            for (String string : getConfig().getConfigurationSection("feature.strikes.levels").getKeys(false))
                strikeLevels.put(Integer.parseInt(string), getConfig().getInt("feature.strikes.levels." + string));

        // runSave resets isSyncing and the callback. The console callback assigned next replaces
        // that reset callback.
        runSave();

        // Console callback. update prints one progress line and then ignores the next 200 calls
        // using the callback's cooldown counter, so one call per tick prints roughly every ten
        // seconds.
        this.factionsTopCallback = new IFactionsTopCallback() {
            @Override
            public void response() {
                Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&aFactions top successfully resynchronized."));
            }

            @Override
            public void update(String update) {
                if (cooldown > 0) {
                    cooldown--;
                    return;
                }
                cooldown = 200;
                Bukkit.getConsoleSender().sendMessage(FactionsKore.c(update));
            }
        };

        runSync();
        runClaimSyncer();

        try {
            // The placeholders become the exp4j variables value and percentage, which callers set
            // before evaluating. exp4j rejects a malformed expression with
            // IllegalArgumentException, which the catch below handles by building the default.
            builtProgressiveValueFormula = new ExpressionBuilder(progressiveValueFormula
                    .replace("{ORIGINAL_VALUE}", "value") //To be provided through a variable.
                    .replace("{PERCENTAGE_COMPLETE}", "percentage")) //To be provided through a variable.
                            .variables("value", "percentage").build();
        } catch (IllegalArgumentException exc) {
            builtProgressiveValueFormula = new ExpressionBuilder("value * percentage").build();
            getPlugin().getLogger().warning("[factionstop] Failed to parse formula " + progressiveValueFormula + " falling back on default.");
        }
    }

    /**
     * Gets the details of an FTOP entry.
     *
     * @param position the position of the FTOP entry to get.
     * @param progressive true if the progressive ordering should be used, false if the non-progressive ordering should be used.
     * @return the FTOP entry, or null if the position isn't occupied.
     */
    @Nullable
    public FTopEntry getEntry(int position, boolean progressive) {
        if (position < 0)
            return null;

        // Positions are zero-based and the ranking is rebuilt on each call. The progressive
        // ordering sorts by completed value; the other sorts by strike-adjusted total.
        List<Map.Entry<String, Map<Location, ValuedLocation>>> list = progressive ?
                new ArrayList<>(sortByValuesPotential(displayFactionsMap).entrySet()) : new ArrayList<>(sortByValues(displayFactionsMap).entrySet());

        if (list.size() <= position)
            return null;

        Map.Entry<String, Map<Location, ValuedLocation>> entry = list.get(position);
        // The entry carries the faction's completed value and its strike-adjusted total, both
        // taken from the same display map.
        return new FTopEntry(
                entry.getKey(),
                FactionsKore.getIntegration().getTagFromId(entry.getKey()),
                position,
                getCompletedValue(entry.getValue().values()),
                getTotalValue(entry.getKey(), entry.getValue().values()));
    }

    /**
     * Gets all the FTOP entries from top to bottom.
     *
     * @param progressive true if the progressive ordering should be used, false if the non-progressive ordering should be used.
     * @return a list of FTOP entries ordered from top to bottom. May be empty. Never null.
     */
    public List<FTopEntry> getAllEntries(boolean progressive) {
        // Each entry's position is its zero-based index in the chosen ordering, so the first entry
        // is 0.
        List<Map.Entry<String, Map<Location, ValuedLocation>>> list = progressive ?
                new ArrayList<>(sortByValuesPotential(displayFactionsMap).entrySet()) : new ArrayList<>(sortByValues(displayFactionsMap).entrySet());

        List<FTopEntry> entries = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map.Entry<String, Map<Location, ValuedLocation>> entry = list.get(i);
            entries.add(new FTopEntry(
                    entry.getKey(),
                    FactionsKore.getIntegration().getTagFromId(entry.getKey()),
                    i,
                    getCompletedValue(entry.getValue().values()),
                    getTotalValue(entry.getKey(), entry.getValue().values()).doubleValue()));
        }
        return entries;
    }

    /**
     * Rebuilds faction maps from the data configs. A saved location is kept only if its world is
     * loaded, the chunk still belongs to the faction, the block is still a spawner of the saved
     * type with a configured worth, and its current stack size equals the number of saved timed
     * values. Worth comes from the current worth table rather than the file. Configs of factions
     * that no longer exist are deregistered after the loop.
     */
    private void loadAllData() {
        Set<String> toRemove = new HashSet<>();
        for (Config config : getDataConfigs().values()) {

            // Read before the vl check, so the percent change is kept even for a faction with no
            // saved spawners.
            if (config.contains("percent-increased"))
                percentIncreases.put(config.getFileName(), config.getDouble("percent-increased"));

            if (!config.contains("vl")) {
                continue;
            }

            if (config.contains("previous-saves")) {
                for (String string : config.getConfigurationSection("previous-saves").getKeys(false)) {
                    // Snapshot keys carry no zone, so the system default zone is attached.
                    // Snapshots of different factions saved with the same second share one map
                    // keyed by that time.
                    ZonedDateTime zonedDateTime = ZonedDateTime.of(LocalDateTime.parse(string, timeFormat), ZoneId.systemDefault());
                    Map<String, Double> map = priorUpdates.get(zonedDateTime);
                    if (map == null) {
                        map = new HashMap<>();
                        priorUpdates.put(zonedDateTime, map);
                    }
                    map.put(config.getFileName(), config.getDouble("previous-saves." + string));
                }
            }

            Map<Location, ValuedLocation> valuedLocations = new ConcurrentHashMap<>();
            String faction = config.getFileName();
            // Collected here and deregistered after the loop, which also removes the faction's
            // data config.
            if (!FactionsKore.getIntegration().isFaction(faction)) {
                toRemove.add(faction);
                continue;
            }

            for (String configSection : config.getConfigurationSection("vl").getKeys(false)) {
                Location location = LocationUtil.parseToLocation(configSection);
                if (location.getWorld() == null) {
                    continue;
                }

                // Skips locations whose chunk is now owned by another faction or is unclaimed.
                if (!FactionsKore.getIntegration().getFactionsIdAt(location).equals(faction)) {
                    continue;
                }

                EntityData loadedData = EntityData.valueOf(config.getString("vl." + configSection + ".type"));

                Block block = location.getBlock();
                if (!(block.getState() instanceof CreatureSpawner)) {
                    continue;
                }

                CreatureSpawner creatureSpawner = (CreatureSpawner) block.getState();

                EntityData fromSpawner = EntityData.fromSpawner(creatureSpawner);
                if (!fromSpawner.equals(loadedData)) {
                    continue;
                }
                List<String> inside = config.getStringList("vl." + configSection + ".vals");
                List<TimedLong> toInsert = new ArrayList<>();
                if (!values.containsKey(loadedData)) {
                    continue;
                }
                Long value = values.get(loadedData);

                // Each saved entry has the form placed:fullValueAt, so 1000:61000 becomes a start
                // of 1000 and a delay of 60000. The current configured worth is used for every
                // entry.
                for (String string : inside) {
                    String[] split = string.split(":");
                    long timeBegin = Long.parseLong(split[0]);
                    long delay = Long.parseLong(split[1]) - timeBegin;

                    toInsert.add(new TimedLong(timeBegin, value, delay));
                }
                // A stack whose size changed while the server was off is dropped. The next sync
                // scan records it again with fresh timestamps.
                if (stackedSpawnerProvider.getStackSize(creatureSpawner) != toInsert.size()) {
                    continue;
                }

                ValuedLocation valuedLocation = new ValuedLocation(value, progressMillis, loadedData, toInsert);
                valuedLocations.put(location, valuedLocation);
            }

            // The display and live maps receive separate copies of the loaded locations.
            displayFactionsMap.put(faction, new ConcurrentHashMap<>(valuedLocations));
            topFactionsMap.put(faction, new ConcurrentHashMap<>(valuedLocations));
        }

        toRemove.forEach(this::deregisterFaction);
    }

    /**
     * Ten factions per page, rounded up: 25 registered factions give 3 pages, 20 give 2, and none
     * give 0. Excluded factions are counted too.
     */
    public int getPages() {
        if (displayFactionsMap.size() % 10 == 0)
            return displayFactionsMap.size() / 10;
        return (displayFactionsMap.size() / 10 + 1);
    }

    /**
     * Groups digits in threes by reversing the text, adding a comma before every third character
     * after the first, and reversing back. For example, 1234567 becomes 7654321, then 765,432,1,
     * then 1,234,567. Text shorter than four characters is returned unchanged.
     */
    private String parseCommas(Long val) {
        String string = String.valueOf(val);
        String backwards = new StringBuilder(string).reverse().toString();
        StringBuilder toReturn = new StringBuilder();

        if (string.length() < 4)
            return string;

        for (int z = 0; z < string.length(); z++) {

            if (z % 3 == 0 && z != 0) {
                toReturn.append(",");
            }

            toReturn.append(backwards.charAt(z));
        }

        return toReturn.reverse().toString();
    }

    /**
     * Returns a new ranking with the highest strike-adjusted value first, holding only factions
     * whose tag is known and not excluded. Entries with null values are removed from the passed
     * map itself. Each comparison re-sums both factions, so a sort performs many summations.
     */
    public Map<String, Map<Location, ValuedLocation>>
    sortByValues(Map<String, Map<Location, ValuedLocation>> map) {

        Comparator<String> valueComparator = (k1, k2) -> {
            if (k1 == null || k2 == null)
                return 0;
            if (k1.equals(k2)) {
                return 0;
            } else {
                // Wrapped in lists, so getTotalValue locks a private copy rather than a live
                // values view.
                Double value2 = getTotalValue(k2, new ArrayList<>(map.get(k2).values()));
                Double value1 = getTotalValue(k1, new ArrayList<>(map.get(k1).values()));

                int compare = value2.compareTo(value1);
                //Never 0 for different keys, so the TreeMap keeps factions with equal values.
                if (compare == 0) {
                    return 1;
                } else {
                    return compare;
                }
            }
        };

        Set<String> toRemove = new HashSet<>();

        for (String key : map.keySet()) {
            if (map.get(key) == null) {
                toRemove.add(key);
            }
        }

        toRemove.forEach(map::remove);

        // A TreeMap ordered by this comparator. Since distinct keys never compare as 0, a faction
        // tied with one already placed goes after it instead of replacing it.
        Map<String, Map<Location, ValuedLocation>> sortedByValues = new TreeMap<>(valueComparator);

        for (Map.Entry<String, Map<Location, ValuedLocation>> entry : map.entrySet()) {
            String tag = FactionsKore.getIntegration().getTagFromId(entry.getKey());
            if (tag == null) {
                continue;
            }
            if (exclusions.contains(tag)) {
                continue;
            }
            sortedByValues.put(entry.getKey(), entry.getValue());
        }

        return sortedByValues;
    }

    /**
     * Ranks by completed value without strike deduction. The comparator reads values through
     * getCompletedValue(String), which uses topFactionsMap, while the entries placed come from the
     * passed map.
     */
    private Map<String, Map<Location, ValuedLocation>> sortByValuesPotential(Map<String, Map<Location, ValuedLocation>> map) {
        Comparator<String> valueComparator = (k1, k2) -> {
            if (k1 == null || k2 == null)
                return 0;
            if (k1.equals(k2)) {
                return 0;
            } else {
                Long value2 = getCompletedValue(k2);
                Long value1 = getCompletedValue(k1);
                int compare = value2.compareTo(value1);
                if (compare == 0) {
                    return 1;
                } else {
                    return compare;
                }
            }
        };

        Set<String> toRemove = new HashSet<>();

        for (String key : map.keySet()) {
            if (map.get(key) == null) {
                toRemove.add(key);
            }
        }

        toRemove.forEach(map::remove);

        Map<String, Map<Location, ValuedLocation>> sortedByValues = new TreeMap<>(valueComparator);

        for (Map.Entry<String, Map<Location, ValuedLocation>> entry : map.entrySet()) {
            String tag = FactionsKore.getIntegration().getTagFromId(entry.getKey());
            if (tag == null) {
                continue;
            }
            if (exclusions.contains(tag)) {
                continue;
            }
            sortedByValues.put(entry.getKey(), entry.getValue());
        }

        return sortedByValues;
    }

    /**
     * Sums each location's total value and applies the strike deduction. For example, with two
     * strikes and a level of 2: 10, the multiplier is (100 − 10) / 100 = 0.9, so 1,000,000 becomes
     * 900,000.0. A faction missing from displayFactionsMap yields 0.0, and a strike count with no
     * configured level deducts nothing.
     */
    public Double getTotalValue(String string, Collection<ValuedLocation> locations) {
        if (!isRegistered(string))
            return 0.0;
        int strikes = FactionsKore.getIntegration().getStrikes(string);
        int penalty = strikeLevels.getOrDefault(strikes, 0);
        double multiplier = (100 - penalty) / 100.0;

        long toReturn = 0;
        // Holds the collection's monitor while summing. Callers pass either a live values view or
        // a private list.
        synchronized (locations) {
            for (ValuedLocation valuedLocation : locations) {
                toReturn += valuedLocation.getTotalValue();
            }

        }

        return toReturn * multiplier;
    }

    /**
     * Sums without strike deduction: total values when progress is enabled, completed values
     * otherwise. With progress off the result therefore matches getCompletedValue.
     */
    public Long getTotalValue(Collection<ValuedLocation> locations) {
        long toReturn = 0;
        for (ValuedLocation valuedLocation : locations) {
            if (progressEnabled)
                toReturn += valuedLocation.getTotalValue();
            else
                toReturn += valuedLocation.getCompletedValue();
        }
        return toReturn;
    }

    /**
     * Per-type figures read topFactionsMap rather than the display map, so they reflect live
     * changes even when values are static. The type is matched with equals against
     * EntityData.fromType.
     */
    public long getTotalValueOfType(EntityType entityType, String string) {
        if (!isRegistered(string))
            return 0;

        long toReturn = 0;
        EntityData constructedData = EntityData.fromType(entityType);
        for (ValuedLocation valuedLocation : topFactionsMap.get(string).values()) {
            if (!valuedLocation.getEntityData().equals(constructedData))
                continue;
            toReturn += valuedLocation.getTotalValue();
        }
        return toReturn;
    }

    /**
     * Completed-value counterpart of getTotalValueOfType, for one spawner type in the live map.
     */
    public long getCompletedValueOfType(EntityType entityType, String string) {
        if (!isRegistered(string))
            return 0;
        long toReturn = 0;
        EntityData constructedData = EntityData.fromType(entityType);
        for (ValuedLocation valuedLocation : topFactionsMap.get(string).values()) {
            if (!valuedLocation.getEntityData().equals(constructedData))
                continue;
            toReturn += valuedLocation.getCompletedValue();
        }
        return toReturn;
    }

    /**
     * Number of spawners of one type across the faction's stacks, counting each stack by its
     * amount.
     */
    public long getCount(EntityType entityType, String string) {
        if (!isRegistered(string))
            return 0;

        long toReturn = 0;
        EntityData constructedData = EntityData.fromType(entityType);
        for (ValuedLocation valuedLocation : topFactionsMap.get(string).values()) {
            if (!valuedLocation.getEntityData().equals(constructedData))
                continue;
            toReturn += valuedLocation.getAmount();
        }
        return toReturn;
    }

    /**
     * Same as the EntityType overload, but takes the EntityData directly, as the placeholder and
     * hover code do.
     */
    public long getTotalValueOfType(EntityData entityType, String string) {
        if (!isRegistered(string))
            return 0;

        long toReturn = 0;
        for (ValuedLocation valuedLocation : topFactionsMap.get(string).values()) {
            if (!valuedLocation.getEntityData().equals(entityType))
                continue;
            toReturn += valuedLocation.getTotalValue();
        }
        return toReturn;
    }


    public long getCompletedValueOfType(EntityData entityType, String string) {
        if (!isRegistered(string))
            return 0;

        long toReturn = 0;
        for (ValuedLocation valuedLocation : topFactionsMap.get(string).values()) {
            if (!valuedLocation.getEntityData().equals(entityType))
                continue;
            toReturn += valuedLocation.getCompletedValue();
        }
        return toReturn;
    }

    public long getCount(EntityData entityType, String string) {
        if (!isRegistered(string))
            return 0;

        long toReturn = 0;
        for (ValuedLocation valuedLocation : topFactionsMap.get(string).values()) {
            if (!valuedLocation.getEntityData().equals(entityType))
                continue;
            toReturn += valuedLocation.getAmount();
        }
        return toReturn;
    }


    /**
     * Number of spawners across all of a faction's stacks in the live map.
     */
    public long getTotalCount(String string) {
        if (!isRegistered(string))
            return 0;
        long toReturn = 0;
        for (ValuedLocation valuedLocation : topFactionsMap.get(string).values()) {
            toReturn += valuedLocation.getAmount();
        }
        return toReturn;
    }

    /**
     * Performs no registration check and no strike deduction.
     */
    public long getCompletedValue(Collection<ValuedLocation> locations) {
        long toReturn = 0;
        for (ValuedLocation valuedLocation : locations) {
            toReturn += valuedLocation.getCompletedValue();
        }
        return toReturn;
    }

    /**
     * Returns 0 for a faction missing from either the display map or the live map.
     */
    public long getCompletedValue(String string) {
        if (!isRegistered(string))
            return 0;
        long toReturn = 0;
        if (!topFactionsMap.containsKey(string))
            return toReturn;
        for (ValuedLocation valuedLocation : topFactionsMap.get(string).values()) {
            toReturn += valuedLocation.getCompletedValue();
        }
        return toReturn;
    }

    /**
     * Returns then as a percentage of now with at most one decimal place. For example, then 750
     * and now 1000 give 75, and then 1 and now 3 give 33.3. A now of 0 returns 100.0 instead of
     * dividing.
     */
    public String getPercent(long then, long now) {
        if (now == 0) {
            return "100.0";
        }
        DecimalFormat decimalFormat = new DecimalFormat("###.#");

        double ratio = (then * 100.0) / now;
        return decimalFormat.format(ratio);
    }

    /**
     * Picks the none, up or down template, using the none template for a missing entry or exactly
     * 0. The down template receives the magnitude, so −7.25 fills {PERCENT} with 7.25.
     */
    private String getPercentMessage(String faction) {
        if (!percentIncreases.containsKey(faction)) {
            return percentChangedNothing;
        }
        double upOrDown = percentIncreases.get(faction);
        if (upOrDown == 0)
            return percentChangedNothing;
        DecimalFormat decimalFormat = new DecimalFormat("###.##");
        if (upOrDown > 0) {
            return percentChangedUp.replace("{PERCENT}", decimalFormat.format(upOrDown));
        } else {
            return percentChangedDown.replace("{PERCENT}", decimalFormat.format(upOrDown * -1));
        }
    }

    /**
     * Shortcut for the non-potential ordering.
     */
    public List<NMSMessage> getFTopData(Player player, int amount, int page) {
        return getFTopData(player, amount, page, false);
    }

    public String getPotentialFTOPAddon() {
        return potentialFTOPAddon;
    }

    /**
     * Place is zero-based here, unlike the one-based placeholders. A place out of range gives
     * null.
     */
    public String getFactionIDAtPlace(int place) {
        if (place < 0) {
            return null;
        }
        List<Map.Entry<String, Map<Location, ValuedLocation>>> list = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
        if (place >= list.size()) {
            return null;
        }
        return list.get(place).getKey();
    }

    /**
     * Builds plain console lines for one page using feature.faction-top-console-format. Ranks are
     * one-based, so amount 10 and page 2 keep ranks 11 to 20. The worth shown is the
     * strike-adjusted value truncated to a long.
     */
    public List<String> getConsoleFTopData(int amount, int page) {
        String format = getConfig().getString("feature.faction-top-console-format");
        List<Map.Entry<String, Map<Location, ValuedLocation>>> list = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
        int iterated = 1;
        int pageMin = ((page - 1) * amount) + 1;
        int pageMax = amount * page;
        List<String> strings = new ArrayList<>();

        for (Map.Entry<String, Map<Location, ValuedLocation>> entry : list) {
            String faction = entry.getKey();
            Map<Location, ValuedLocation> vals = entry.getValue();

            if (iterated < pageMin) {
                iterated++;
                continue;
            }
            if (iterated > pageMax) {
                break;
            }

            String tagFromId = FactionsKore.getIntegration().getTagFromId(faction);

            if (exclusions.contains(tagFromId)) {
                continue;
            }

            String insert = FactionsKore.c(format
                    .replace("{RANK}", iterated + "")
                    .replace("{FACTION}", tagFromId)
                    .replace("{WORTH_TOTAL}", (parseCommas(getTotalValue(faction, vals.values()).longValue())))
                    .replace("{WORTH_COMPLETED}", parseCommas(getCompletedValue(vals.values())))
            );

            strings.add(insert);
            iterated++;
        }
        return strings;
    }

    /**
     * Builds one chat line per faction on the requested page, each wrapped by NMS together with
     * its hover lines from feature.chat-hover. The potential view applies only when progress is
     * enabled; it then ranks by, and shows, completed values. Relation colours are computed
     * against the viewer's faction, and PlaceholderAPI fills placeholders for that player.
     */
    public List<NMSMessage> getFTopData(Player player, int amount, int page, boolean potential) {
        String format = getConfig().getString("feature.faction-top-format");
        potential = potential && progressEnabled;
        List<Map.Entry<String, Map<Location, ValuedLocation>>> list = potential ? new ArrayList<>(sortByValuesPotential(displayFactionsMap).entrySet()) : new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
        int iterated = 1;
        int pageMin = ((page - 1) * amount) + 1;
        int pageMax = amount * page;
        List<NMSMessage> strings = new ArrayList<>();

        for (Map.Entry<String, Map<Location, ValuedLocation>> entry : list) {

            String faction = entry.getKey();
            // A listed faction that no longer exists is deregistered here, which also deletes its
            // data. Iteration continues over the copied list.
            if (!FactionsKore.getIntegration().isFaction(faction)) {
                Bukkit.getLogger().info("Faction doesn't exist! " + faction);
                if (faction != null)
                    deregisterFaction(faction);
                continue;
            }
            Map<Location, ValuedLocation> locationValuedLocationMap = entry.getValue();
            if (locationValuedLocationMap == null) {
                Bukkit.getLogger().info("No location value map! " + faction);
                continue;
            }

            // Only factions that reached this point are counted, so the page holds up to amount
            // entries.
            if (iterated < pageMin) {
                iterated++;
                continue;
            }
            if (iterated > pageMax) {
                break;
            }

            final int rank = iterated;

            Collection<ValuedLocation> values = locationValuedLocationMap.values();

            Long completedValue = getCompletedValue(faction);
            // The non-potential view shows the strike-adjusted total. The potential view shows the
            // completed value, so the percent below comes out as 100.
            Long totalValue = potential ? completedValue.longValue() : getTotalValue(faction, values).longValue();
            String percent = getPercent(totalValue, getCompletedValue(faction));
            int strikes = FactionsKore.getIntegration().getStrikes(faction);
            String tag = FactionsKore.getIntegration().getTagFromId(faction);

            if (exclusions.contains(tag)) {
                Bukkit.getLogger().info("Excluded! " + tag);
                continue;
            }

            if (tag == null) {
                Bukkit.getLogger().info("Invalid tag! " + faction);
                continue;
            }

            TranslatedRelation factionRelationToFaction = FactionsKore.getIntegration().getFactionRelationToFaction(faction, FactionsKore.getIntegration().getPlayerFactionId(player));
            ChatColor chatColor = relationChatColorOverrides.containsKey(factionRelationToFaction) ?
                    relationChatColorOverrides.get(factionRelationToFaction) : factionRelationToFaction.getRelationColor();
            String percentMessage = getPercentMessage(faction);
            long totalCount = getTotalCount(faction);

            final boolean finalPotential = potential;
            List<String> toPutIn = getConfig()
                    .getStringList("feature.chat-hover").stream().map(z -> {
                        String toReturn = PlaceholderAPI.setPlaceholders(player, parseSingleString(z, "RANK", rank, "FACTION_NAME",
                                FactionsKore.getIntegration().getTagFromId(faction), "PERCENT_COMPLETE", percent, "REL_COLOR", chatColor, "FACTION", tag, "SPAWNERS_TOTAL", parseCommas(totalCount), "WORTH_TOTAL"
                                , parseCommas(totalValue), "WORTH_COMPLETED", parseCommas(completedValue),
                                "STRIKE_COUNT", strikes, "STRIKE_PENALTY", strikeLevels.getOrDefault(strikes, 0), "PLAYERS_ONLINE", FactionsKore.getIntegration().getOnlineMembers(faction).size(),
                                "PLAYERS_TOTAL", FactionsKore.getIntegration().getSize(faction), "PERCENT_CHANGED", percentMessage));

                        // Per-type keys WORTH_<type>, COUNT_<type> and WORTH_<type>_COMPLETED are
                        // filled only for types whose name appears in the line. This avoids three
                        // lookups per configured type on every hover line.
                        for (EntityData entityType : this.values.keySet()) {
                            if (!toReturn.contains(entityType.toString()))
                                continue;

                            long valueComplete = getCompletedValueOfType(entityType, faction);
                            long valueFrom = finalPotential ? valueComplete : getTotalValueOfType(entityType, faction);
                            long count = getCount(entityType, faction);
                            toReturn = parseSingleString(toReturn, "WORTH_" + entityType, parseCommas(valueFrom), "COUNT_" + entityType, parseCommas(count),
                                    "WORTH_" + entityType + "_COMPLETED", parseCommas(valueComplete)
                            );
                        }
                        return PlaceholderAPI.setPlaceholders(player, toReturn);
                    }).collect(Collectors.toList());

            // At this point iterated equals rank, so the main line and its hover lines show the
            // same rank.
            String finalFormat = PlaceholderAPI.setPlaceholders(player,
                    parseSingleString(format, "RANK", iterated, "PERCENT_COMPLETE", percent, "SPAWNERS_TOTAL", parseCommas(totalCount), "REL_COLOR"
                            , chatColor, "FACTION", tag, "WORTH_TOTAL", parseCommas(totalValue), "WORTH_COMPLETED", parseCommas(completedValue),
                            "STRIKE_COUNT", strikes, "STRIKE_PENALTY", strikeLevels.getOrDefault(strikes, 0),
                            "PLAYERS_ONLINE", FactionsKore.getIntegration().getOnlineMembers(faction).size(), "PLAYERS_TOTAL", FactionsKore.getIntegration().getSize(faction),
                            "PERCENT_CHANGED", percentMessage));

            NMSMessage message = NMS.getTheNMS().wrapMessage(finalFormat, toPutIn);

            strings.add(message);
            iterated++;
        }
        return strings;
    }

    /**
     * New faction maps are ConcurrentHashMaps, because async chunk callbacks and main-thread
     * handlers both write into them.
     */
    private Map<Location, ValuedLocation> formFactionData() {
        return new ConcurrentHashMap<>();
    }

    /**
     * Registration is judged by displayFactionsMap alone.
     */
    private boolean isRegistered(String faction) {
        return displayFactionsMap.containsKey(faction);
    }

    /**
     * Gives the faction empty display, live and flush maps, replacing any it had, and creates its
     * data config if it is missing.
     */
    private void registerFaction(String faction) {
        displayFactionsMap.put(faction, formFactionData());
        topFactionsMap.put(faction, formFactionData());
        toFlush.put(faction, formFactionData());
        if (!hasDataOn(faction))
            createDataConfig(faction);
    }

    /**
     * Forgets a faction everywhere: its three maps, its value in every snapshot, its percent
     * change and its data config.
     */
    private void deregisterFaction(String faction) {
        displayFactionsMap.remove(faction);
        topFactionsMap.remove(faction);
        toFlush.remove(faction);
        for (ZonedDateTime zonedDateTime : priorUpdates.keySet()) {
            priorUpdates.get(zonedDateTime).remove(faction);
        }
        percentIncreases.remove(faction);
        removeDataConfig(faction);
    }

    /**
     * Redirects /f top and /f ptop to the factionstop command. For example, /f ptop 3 runs
     * factionstop potential 3, /f top runs factionstop 1, and a non-number as in /f top abc passes
     * abc on unchanged. The original command is cancelled in every handled case. The message is
     * lower-cased first, so matching ignores case.
     */
    @EventHandler
    public void onCommandProcess(PlayerCommandPreprocessEvent e) {
        if (!factionCommandOverride) {
            return;
        }
        String message = e.getMessage()
                .toLowerCase();
        String[] args = message.split(" ");
        if (args.length < 2) {
            return;
        }
        if (!args[0].equals("/f")) {
            return;
        }
        if (!args[1].equalsIgnoreCase("top") && !args[1].equalsIgnoreCase("ptop")) {
            return;
        }

        String insert = args[1].equalsIgnoreCase("ptop") ? "potential " : "";
        int pageRequest = 1;
        if (args.length >= 3) {
            try {
                pageRequest = Integer.parseInt(args[2]);
            } catch (NumberFormatException ex) {
                e.getPlayer()
                        .performCommand("factionstop " + args[2]);
                e.setCancelled(true);
                return;
            }
        }

        e.getPlayer()
                .performCommand("factionstop " + insert + pageRequest);

        e.setCancelled(true);
    }

    /**
     * Answers /f worth <tag> off the main thread with a header and the feature.chat-hover lines
     * sent as plain chat. The place is the faction's one-based index in the display ranking, or
     * blank when it is not ranked, for example when it is excluded. Values here come from
     * getTotalValue(Collection), so no strike deduction is applied.
     */
    @EventHandler
    public void onWorth(PlayerCommandPreprocessEvent e) {
        if (!factionCommandOverride) {
            return;
        }
        String message = e.getMessage()
                .toLowerCase();
        String[] args = message.split(" ");
        if (args.length < 2) {
            return;
        }
        if (!args[0].equals("/f")) {
            return;
        }
        if (!args[1].equalsIgnoreCase("worth")) {
            return;
        }

        e.setCancelled(true);
        Player player = e.getPlayer();

        new BukkitRunnable() {
            @Override
            public void run() {
                if (args.length <= 2) {
                    player.sendMessage(FactionsKore.c("&cUsage: /f worth (faction)"));
                    return;
                }

                String id = FactionsKore.getIntegration().getIdFromTag(args[2]);
                if (id == null) {
                    player.sendMessage(FactionsKore.c("&cThat faction doesn't exist!"));
                    return;
                }

                // Registers an existing but unknown faction, so the lookups below find empty maps.
                if (!isRegistered(id)) {
                    registerFaction(id);
                }

                List<Map.Entry<String, Map<Location, ValuedLocation>>> maps = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                int strikes = FactionsKore.getIntegration().getStrikes(id);
                ChatColor chatColor = FactionsKore.getIntegration().getRelationToFaction(player, id).getRelationColor();
                long totalValue = getTotalValue(topFactionsMap.get(id).values());
                long completedValue = getCompletedValue(id);
                String percent = getPercent(totalValue, completedValue);
                String tagFromId = FactionsKore.getIntegration().getTagFromId(id);
                String place = null;
                // Scans the whole list and keeps the match's position; indexOf gives a zero-based
                // index, hence the + 1.
                for (Map.Entry<String, Map<Location, ValuedLocation>> indexes : maps) {
                    if (indexes.getKey().equals(id)) {
                        place = String.valueOf(maps.indexOf(indexes) + 1);
                    }
                }
                if (place == null) {
                    place = "";
                }
                final String rank = place;
                String percentMessage = getPercentMessage(id);
                List<String> toPutIn = getConfig()
                        .getStringList("feature.chat-hover").stream().map(z -> {
                            String toReturn = parseSingleString(PlaceholderAPI.setPlaceholders(player, z), "RANK", rank, "FACTION_NAME",
                                    tagFromId, "PERCENT_COMPLETE", percent, "REL_COLOR", chatColor, "FACTION", tagFromId, "SPAWNERS_TOTAL", getTotalCount(id)
                                    , "WORTH_TOTAL", parseCommas(totalValue), "WORTH_COMPLETED", parseCommas(completedValue),
                                    "STRIKE_COUNT", strikes, "STRIKE_PENALTY", strikeLevels.getOrDefault(strikes, 0),
                                    "PLAYERS_ONLINE", FactionsKore.getIntegration().getOnlineMembers(id).size(), "PLAYERS_TOTAL", FactionsKore.getIntegration().getSize(id),
                                    "PERCENT_CHANGED", percentMessage);
                            for (EntityData entityType : values.keySet()) {
                                if (!toReturn.contains(entityType.toString()))
                                    continue;

                                long valueFrom = getTotalValueOfType(entityType, id);
                                long valueComplete = getCompletedValueOfType(entityType, id);

                                long count = getCount(entityType, id);
                                toReturn = parseSingleString(toReturn, "WORTH_" + entityType, parseCommas(valueFrom), "COUNT_" + entityType, parseCommas(count),
                                        "WORTH_" + entityType + "_COMPLETED", parseCommas(valueComplete)
                                );
                            }
                            return toReturn;
                        }).collect(Collectors.toList());
                msg(player, fWorthHeaderMessage, "REL_COLOR", chatColor, "FACTION", tagFromId, "RANK", rank);
                toPutIn.forEach(z -> player.sendMessage(FactionsKore.c(z)));
            }
        }.runTaskAsynchronously(getPlugin());
    }

    /**
     * Queues a scan of the claimed chunk. The claim syncer adds its spawners to the faction's live
     * map on a later tick, and finalChecks publishes them once the queue is empty.
     */
    @EventHandler
    public void onLandClaim(KLandClaimEvent e) {
        if (FactionsKore.getIntegration().isSystemFac(e.getFaction())) {
            return;
        }

        if (!isRegistered(e.getFaction())) {
            registerFaction(e.getFaction());
        }

        neededIterations.add(new ClaimChangeAction(e.getWorld(), e.getLocation(), ClaimChangeType.CLAIM, e.getFaction()));
    }

    /**
     * Drops all of the disbanded faction's tracking and its data config.
     */
    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        if (FactionsKore.getIntegration().isSystemFac(e.getFaction())) {
            return;
        }

        deregisterFaction(e.getFaction());
    }

    /**
     * Registers the new faction two ticks later, and only for creations that were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreate(KFactionCreateEvent e) {
        new BukkitRunnable() {
            @Override
            public void run() {
                registerFaction(e.getFaction());
            }
        }.runTaskLater(getPlugin(), 2L);
    }

    /**
     * Queues an unclaim action. The scan then removes every spawner location in that chunk from
     * the faction's live map.
     */
    @EventHandler
    public void onUnclaim(KLandUnclaimEvent e) {
        if (FactionsKore.getIntegration().isSystemFac(e.getFaction())) {
            return;
        }
        if (!isRegistered(e.getFaction())) {
            registerFaction(e.getFaction());
        }
        neededIterations.add(new ClaimChangeAction(e.getWorld(), e.getLocation(), ClaimChangeType.UNCLAIM, e.getFaction()));
    }

    /**
     * Empties the faction's live and display maps at once, instead of queuing per-chunk actions.
     */
    @EventHandler
    public void onUnclaimAll(KLandUnclaimallEvent e) {
        if (FactionsKore.getIntegration().isSystemFac(e.getFaction())) {
            return;
        }

        if (!isRegistered(e.getFaction())) {
            registerFaction(e.getFaction());
        }

        topFactionsMap.replace(e.getFaction(), formFactionData());
        displayFactionsMap.replace(e.getFaction(), formFactionData());
    }

    /**
     * Counts one placed spawner for the faction that owns the block. It acts only with the default
     * provider, outside system factions, and when the player may build at that spot.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent e) {
        Wait.until(0, () -> {
            if (!(stackedSpawnerProvider instanceof DefaultSpawnerProvider)) {
                return;
            }
            if (FactionsKore.getIntegration().isSystemFac(FactionsKore.getIntegration().getFactionsIdAt(e.getBlock().getLocation()))) {
                return;
            }
            Player player = e.getPlayer();
            if (!PlayerUtil.canPlayerBuildThere(player, e.getBlockPlaced().getLocation())) {
                return;
            }

            if (!validateSpawner(e.getBlockPlaced())) {
                return;
            }

            // The spawned type is read from the placed block's state. Types without a configured
            // worth are ignored.
            EntityData data = EntityData.fromSpawner((CreatureSpawner) e.getBlockPlaced().getState());
            if (!values.containsKey(data)) {
                return;
            }

            add(FactionsKore.getIntegration().getFactionsIdAt(e.getBlockPlaced().getLocation()), data, 1, e.getBlockPlaced().getLocation());
        });
    }

    /**
     * Breaking counterpart of onBlockPlace: removes one spawner from a stack of one. Cancellation
     * is checked by hand because the annotation does not set ignoreCancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockBreak(BlockBreakEvent e) {
        if (!(stackedSpawnerProvider instanceof DefaultSpawnerProvider)) {
            return;
        }
        if (e.isCancelled()) {
            return;
        }
        if (FactionsKore.getIntegration().isSystemFac(FactionsKore.getIntegration().getFactionsIdAt(e.getBlock().getLocation()))) {
            return;
        }
        Player player = e.getPlayer();
        if (!PlayerUtil.canPlayerBuildThere(player, e.getBlock().getLocation())) {
            return;
        }

        if (!validateSpawner(e.getBlock())) {
            return;
        }

        CreatureSpawner creatureSpawner = (CreatureSpawner) e.getBlock().getState();
        EntityData data = EntityData.fromSpawner(creatureSpawner);
        if (!values.containsKey(data)) {
            return;
        }
        remove(FactionsKore.getIntegration().getFactionsIdAt(e.getBlock().getLocation()), data, 1, e.getBlock().getLocation(),
                1);
    }

    /**
     * Adds the amount added to an existing stacked spawner, with any provider, outside system
     * factions.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSSPlace(StackedSpawnerAddEvent e) {
        if (FactionsKore.getIntegration().isSystemFac(FactionsKore.getIntegration().getFactionsIdAt(e.getStackedSpawner().getBlock().getLocation()))) {
            return;
        }

        EntityType typePlaced = e.getStackedSpawner().getSpawnedType();
        EntityData data = EntityData.fromType(typePlaced);
        if (!values.containsKey(data)) {
            return;
        }

        add(FactionsKore.getIntegration().getFactionsIdAt(e.getStackedSpawner().getLocation()), data, e.getAmountToAdd(),
                e.getStackedSpawner().getLocation());
    }

    /**
     * A newly created stacked spawner is counted with the amount it was created with.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSSPlace(StackedSpawnerCreateEvent e) {
        if (FactionsKore.getIntegration().isSystemFac(FactionsKore.getIntegration().getFactionsIdAt(e.getBlock().getLocation()))) {
            return;
        }

        EntityType typePlaced = e.getEntityType();
        EntityData data = EntityData.fromType(typePlaced);
        if (!values.containsKey(data)) {
            return;
        }

        add(FactionsKore.getIntegration().getFactionsIdAt(e.getBlock().getLocation()), data, e.getCreatedWith(),
                e.getBlock().getLocation());
    }

    /**
     * Removes from a stack, passing the stack's reported size so that remove can rebuild a stack
     * it was not tracking.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSSPlace(StackedSpawnerRemoveEvent e) {
        if (FactionsKore.getIntegration().isSystemFac(FactionsKore.getIntegration().getFactionsIdAt(e.getStackedSpawner().getBlock().getLocation()))) {
            return;
        }

        EntityType typePlaced = e.getStackedSpawner().getSpawnedType();

        EntityData data = EntityData.fromType(typePlaced);
        if (!values.containsKey(data)) {
            return;
        }

        remove(FactionsKore.getIntegration().getFactionsIdAt(e.getStackedSpawner().getLocation()), data, e.getAmountToRemove(),
                e.getStackedSpawner().getLocation(), e.getStackedSpawner().getStackSize());
    }

    /**
     * With the default provider only, removes one spawner for every spawner block in the explosion
     * that lies outside a system faction.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        if (!(stackedSpawnerProvider instanceof DefaultSpawnerProvider)) {
            return;
        }

        for (Block block : e.blockList()) {

            if (FactionsKore.getIntegration().isSystemFac(FactionsKore.getIntegration().getFactionsIdAt(block.getLocation()))) {
                continue;
            }

            if (block.getType() != XMaterial.SPAWNER.parseMaterial()) {
                continue;
            }
            CreatureSpawner creatureSpawner = (CreatureSpawner) block.getState();
            EntityData data = EntityData.fromSpawner(creatureSpawner);
            if (!values.containsKey(data)) {
                continue;
            }
            remove(FactionsKore.getIntegration().getFactionsIdAt(block.getLocation()), data, 1, block.getLocation(), 1);
        }
    }

    /**
     * Reads the spawner type stored on an item through the NMS magic-items helper.
     */
    private EntityType getTypeFromStack(ItemStack stack) {
        return NMS.getTheNMS().getMagicItems().getSpawnerType(stack);
    }

    /**
     * Records amount spawners of a type at a location. Outside a sync it edits the live map and
     * schedules finalCheckSpecific to publish it. A new location gets amount timed values stamped
     * now, so each spawner ramps up from the moment it is recorded.
     */
    public void add(String faction, EntityData data, int amount, Location location) {
        if (!values.containsKey(data)) {
            return;
        }

        if (!isRegistered(faction)) {
            registerFaction(faction);
        }

        // During a sync, edits go into toFlush, and finalChecks lays them over the scanned map at
        // the end.
        Map<Location, ValuedLocation> amounts = !isSyncing.get() ? topFactionsMap.get(faction) : toFlush.get(faction);
        if (amounts.containsKey(location)) {
            amounts.get(location).add(amount);
        } else {
            List<TimedLong> toInstert = new ArrayList<>();
            Long valuePerSpawner = values.get(data);
            for (int z = 1; z <= amount; z++) {
                toInstert.add(new TimedLong(System.currentTimeMillis(), valuePerSpawner, progressMillis));
            }
            ValuedLocation valuedLocation = new ValuedLocation(valuePerSpawner, progressMillis, data, toInstert);
            amounts.put(location, valuedLocation);
        }

        if (!isSyncing.get()) {
            finalCheckSpecific(amounts, faction);
        }
    }

    /**
     * Removes amount spawners from a location. A tracked stack is shrunk and is dropped when
     * ValuedLocation.remove returns true; during a sync it is also dropped from the live map that
     * the scan fills. An untracked location with spawners left is rebuilt from the remainder
     * stamped now, so removing 3 from an untracked stack of 10 records 7 fresh spawners.
     */
    public void remove(String faction, EntityData data, int amount, Location location, int totalInStack) {
        if (!values.containsKey(data)) {
            return;
        }

        if (!isRegistered(faction)) {
            registerFaction(faction);
        }

        Map<Location, ValuedLocation> amounts = !isSyncing.get() ? topFactionsMap.get(faction) : toFlush.get(faction);
        if (amounts.containsKey(location)) {
            if (amounts.get(location).remove(amount)) {
                amounts.remove(location);
                if (isSyncing.get())
                    topFactionsMap.get(faction).remove(location);
            }
        } else if (amount == totalInStack) {
            if (isSyncing.get())
                topFactionsMap.get(faction).remove(location);
        } else {
            List<TimedLong> toInstert = new ArrayList<>();
            Long valuePerSpawner = values.get(data);
            for (int z = 1; z <= (totalInStack - amount); z++) {
                toInstert.add(new TimedLong(System.currentTimeMillis(), valuePerSpawner, progressMillis));
            }
            ValuedLocation valuedLocation = new ValuedLocation(valuePerSpawner, progressMillis, data, toInstert);
            amounts.put(location, valuedLocation);
        }
        if (!isSyncing.get()) {
            finalCheckSpecific(amounts, faction);
        }
    }

    private boolean validateSpawner(Block block) {
        return block.getState() instanceof CreatureSpawner;
    }

    /**
     * Starts a timer that runs a full sync at once and then every feature.resync-every-x-minutes
     * minutes, at 1200 ticks per minute, so 30 gives 36,000 ticks. Each run first installs a
     * console callback, so progress lines and the finish message go to the console.
     */
    private void runSync() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                factionsTopCallback = new IFactionsTopCallback() {
                    @Override
                    public boolean console() {
                        return true;
                    }

                    @Override
                    public void response() {
                        Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&aFactions top successfully resynchronized."));
                    }

                    @Override
                    public void update(String update) {
                        if (cooldown > 0) {
                            cooldown--;
                            return;
                        }
                        cooldown = 200;
                        Bukkit.getConsoleSender().sendMessage(FactionsKore.c(update));
                    }
                };
                sync();
            }
        };

        syncTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, getConfig().getInt("feature.resync-every-x-minutes") * 1200);
    }

    /**
     * Starts a sync and then installs the caller's callback. If a sync is already running, sync
     * returns at once, and the caller's callback receives that running sync's progress and
     * response.
     */
    public void commandSync(IFactionsTopCallback factionsTopCallback) {
        sync();
        this.factionsTopCallback = factionsTopCallback;
    }

    public boolean isSyncing() {
        return isSyncing.get();
    }

    /**
     * Begins a full resync unless one is already running. It sets the flag and fires
     * FTopSyncStartEvent; cancelling that event clears the flag and stops. It then stamps the
     * start time and schedules a main-thread task that queues a CLAIM action for every claimed
     * chunk of every non-system faction.
     */
    public void sync() {
        if (isSyncing.get())
            return;

        isSyncing.set(true);

        FTopSyncStartEvent event = new FTopSyncStartEvent();
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            isSyncing.set(false);
            return;
        }

        this.lastRecalculationMillis = System.currentTimeMillis();

        BukkitRunnable bukkitRunnable = new BukkitRunnable() {

            @Override
            public void run() {
                try {
                    isAdding = true;
                    for (String faction : FactionsKore.getIntegration().getAllFactions()) {
                        if (FactionsKore.getIntegration().isSystemFac(faction))
                            continue;

                        if (!isRegistered(faction))
                            registerFaction(faction);

                        Map<String, Set<Integer[]>> claims = FactionsKore.getIntegration().getAllClaims(faction);

                        // Synchronised on the queue while adding. The claim syncer is held off by
                        // isAdding.
                        synchronized (neededIterations) {
                            for (String string : claims.keySet()) {
                                Set<Integer[]> claimInner = claims.get(string);
                                for (Integer[] ints : claimInner) {
                                    neededIterations.add(new ClaimChangeAction(string, ints, ClaimChangeType.CLAIM, faction));
                                }
                            }
                        }
                    }
                    syncSize = neededIterations.size();
                    Bukkit.getLogger().info(String.format("[factionstop] Syncing with %d claims.", syncSize));
                    if (syncSize == 0) {
                        isSyncing.set(false);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    return;
                } finally {
                    isAdding = false;
                }

            }
        };
        bukkitTask = bukkitRunnable.runTask(getPlugin());
    }

    /**
     * Every tick, drains the chunk queue in batches, loads each chunk asynchronously and scans its
     * spawners into the faction's live map. toPutIn collects each touched faction's live map for
     * publishing. pendingClaimChangeActions holds actions whose chunk load has not finished, so
     * finalChecks is not scheduled while results are still arriving.
     */
    private void runClaimSyncer() {

        Map<String, Map<Location, ValuedLocation>> toPutIn = new ConcurrentHashMap<>();
        Set<ClaimChangeAction> pendingClaimChangeActions = new HashSet<>();

        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                double tps = NMS.getTheNMS().getMinecraftServer().getMostRecentTPS();
                if (tps < pauseWhileUnderXTps)
                    return;

                if (isAdding) {
                    return;
                }
                // With nothing queued or loading, idle ticks return early. Otherwise one
                // finalChecks is scheduled, unless one is already running.
                if (neededIterations.isEmpty() && pendingClaimChangeActions.isEmpty()) {
                    if (!isSyncing.get() && toPutIn.isEmpty())
                        return;
                    if (!isChecking) {
                        finalChecks(toPutIn, isSyncing.get());
                    }
                    return;
                }

                if (factionsTopCallback != null) {
                    factionsTopCallback.update("&eFactions top currently resyncing. Processed " + (syncSize - neededIterations.size()) + "/" + syncSize + " chunks. (" + calculateXChunksPerTicks + " per tick)");
                }
                World world = null;
                int iterated = 0;
                Iterator<ClaimChangeAction> iterator = neededIterations.iterator();
                // iterated is post-incremented, so at most calculateXChunksPerTicks actions are
                // taken per tick, including those skipped for an unloaded world.
                outerloop:
                while (iterator.hasNext() && iterated++ < calculateXChunksPerTicks) {
                    ClaimChangeAction claimChangeAction = iterator.next();
                    iterator.remove();

                    // The World is looked up again only when the world name differs from the
                    // previous action's.
                    if (world == null || !claimChangeAction.getWorld().equals(world.getName())) {
                        world = Bukkit.getWorld(claimChangeAction.getWorld());
                        if (world == null)
                            continue outerloop;
                    }

                    String faction = claimChangeAction.getFaction();
                    if (FactionsKore.getIntegration().isSystemFac(faction))
                        return;

                    pendingClaimChangeActions.add(claimChangeAction);
                    // The callback reads the faction's live map when the load completes and
                    // registers it in toPutIn before scanning. It always clears the pending mark,
                    // even if scanning throws.
                    world.getChunkAtAsync(claimChangeAction.getChunkCoordinates()[0], claimChangeAction.getChunkCoordinates()[1], (chunk) -> {
                        try {
                            Map<Location, ValuedLocation> next = topFactionsMap.get(faction);
                            toPutIn.putIfAbsent(faction, next);
                            insertValuesInChunk(claimChangeAction, chunk, faction, next);
                        } finally {
                            pendingClaimChangeActions.remove(claimChangeAction);
                        }
                    });
                }
            }
        };
        claimSyncTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 1L);
    }

    /**
     * Applies one chunk action to a faction map. For CLAIM, each spawner with a configured worth
     * is kept if it is already tracked with the same type; with a non-default provider, its timed
     * list is grown or trimmed to match the current stack size. Otherwise the spawner is added as
     * a fresh stack stamped now, and putIfAbsent leaves any existing entry of another type in
     * place. UNCLAIM removes every spawner location in the chunk.
     */
    private void insertValuesInChunk(ClaimChangeAction action, Chunk chunk, String faction, Map<Location, ValuedLocation> map) {
        for (BlockState blockState : chunk.getTileEntities()) {

            if (!(blockState instanceof CreatureSpawner)) {
                continue;
            }

            CreatureSpawner creatureSpawner = (CreatureSpawner) blockState;
            EntityData data = EntityData.fromSpawner(creatureSpawner);

            if (!values.containsKey(data)) {
                continue;
            }

            int amount = stackedSpawnerProvider.getStackSize(creatureSpawner);

            if (action.getClaimChangeType() == ClaimChangeType.CLAIM) {

                synchronized (map.values()) {
                    if (map.containsKey(blockState.getLocation())) {
                        ValuedLocation valuedLocation = map.get(blockState.getLocation());
                        // Types are compared by reference here, not with equals.
                        if (data == valuedLocation.getEntityData()) {
                            if (!(stackedSpawnerProvider instanceof DefaultSpawnerProvider)) {
                                if (amount == valuedLocation.getAmount()) {
                                    map.put(blockState.getLocation(), valuedLocation);
                                } else {
                                    List<TimedLong> toInstert = valuedLocation.getSpawnersInStack();
                                    Long valuePerSpawner = values.get(data);
                                    // For example, tracked 5 with a stack now of 8 adds three
                                    // values stamped now; a stack now of 2 drops the last three
                                    // values.
                                    if (amount > valuedLocation.getAmount()) {
                                        for (int z = 1; z <= (amount - valuedLocation.getAmount()); z++) {
                                            toInstert.add(new TimedLong(System.currentTimeMillis(), valuePerSpawner, progressMillis));
                                        }
                                    } else {
                                        for (int z = 1; z <= (valuedLocation.getAmount() - amount); z++) {
                                            if (toInstert.isEmpty())
                                                break;
                                            toInstert.remove(toInstert.size() - 1);
                                        }

                                    }
                                }
                            } else {
                                map.put(blockState.getLocation(), valuedLocation);
                            }
                            continue;
                        }
                    }
                }

                List<TimedLong> toInstert = new ArrayList<>();
                Long valuePerSpawner = values.get(data);
                for (int z = 1; z <= amount; z++) {
                    toInstert.add(new TimedLong(System.currentTimeMillis(), valuePerSpawner, progressMillis));
                }
                ValuedLocation valuedLocation = new ValuedLocation(valuePerSpawner, progressMillis, data, toInstert);
                map.putIfAbsent(blockState.getLocation(), valuedLocation);

            } else {
                map.remove(blockState.getLocation());
            }
        }

    }

    /**
     * Chooses the snapshot to compare against: the latest one taken more than hours ago. For
     * example, with hours 24 and snapshots 30, 26 and 2 hours old, it picks the 26-hour one. If
     * none is that old, the result is whichever snapshot the map yields first, and it is null only
     * when there are no snapshots.
     */
    private Map<String, Double> getOldUpdate() {
        ZonedDateTime earliest = null;
        ZonedDateTime target = ZonedDateTime.now().minusHours(hours);
        for (ZonedDateTime zonedDateTime : priorUpdates.keySet()) {
            if (earliest == null) {
                earliest = zonedDateTime;
                continue;
            }

            if (zonedDateTime.isBefore(target) && (zonedDateTime.isAfter(earliest) || !earliest.isBefore(target))) {
                earliest = zonedDateTime;
            }
        }
        if (earliest == null) {
            return null;
        }
        return priorUpdates.get(earliest);
    }

    /**
     * Main-thread completion of a scan. It merges toFlush over each scanned map and publishes
     * copies to the live and display maps. For a sync it also computes percent changes, announces
     * rank knocks, records a snapshot and logs the top ten. The parameter holds the flag's value
     * from when the task was scheduled.
     */
    private void finalChecks(Map<String, Map<Location, ValuedLocation>> toPutIn, boolean isSyncing) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (toPutIn.isEmpty()) {
                    return;
                }

                isChecking = true;

                for (String faction : toPutIn.keySet()) {
                    Map<Location, ValuedLocation> nextIterations = toPutIn.get(faction);
                    // Changes recorded during the sync overwrite scanned entries at the same
                    // location.
                    if (toFlush.containsKey(faction))
                        nextIterations.putAll(toFlush.get(faction));
                    // The live map becomes a HashMap copy and the display map a separate
                    // ConcurrentHashMap copy.
                    topFactionsMap.put(faction, new HashMap<>(nextIterations));
                    displayFactionsMap.put(faction, new ConcurrentHashMap<>(nextIterations));
                }

                List<Map.Entry<String, Map<Location, ValuedLocation>>> thisUpdate = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                // Percent change for each faction present in both the old snapshot and the new
                // ranking, using strike-adjusted values. For example, 200 then and 250 now gives
                // div 1.25 and +25, while 200 then and 150 now gives 0.75 and (1 − 0.75) × −100 =
                // −25. Zero then gives +100, zero now gives −100, and both zero gives 0.
                if (isSyncing) {
                    Map<String, Double> map = getOldUpdate();
                    if (map != null) {
                        List<Map.Entry<String, Double>> prevUpdate = new ArrayList<>(FactionsKore.sortByValues(map).entrySet());
                        for (Map.Entry<String, Double> entry : prevUpdate) {
                            for (Map.Entry<String, Map<Location, ValuedLocation>> otherEntry : thisUpdate) {
                                if (entry.getKey().equals(otherEntry.getKey())) {
                                    double valueThen = entry.getValue();
                                    double valueNow = getTotalValue(entry.getKey(), otherEntry.getValue().values());
                                    if (valueThen == 0 && valueNow == 0) {
                                        percentIncreases.put(entry.getKey(), 0.0);
                                        continue;
                                    }

                                    if (valueThen == 0) {
                                        percentIncreases.put(entry.getKey(), 100.0);
                                        continue;
                                    }

                                    if (valueNow == 0) {
                                        percentIncreases.put(entry.getKey(), -100.0);
                                        continue;
                                    }

                                    if (valueNow < valueThen) {
                                        double div = valueNow / valueThen;
                                        div = (1 - div) * -100;
                                        percentIncreases.put(entry.getKey(), div);
                                    } else if (valueNow > valueThen) {
                                        double div = valueNow / valueThen;
                                        div = (div - 1) * 100;
                                        percentIncreases.put(entry.getKey(), div);
                                    } else {
                                        percentIncreases.put(entry.getKey(), 0.0);
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs only after an earlier sync has filled lastUpdate.
                if (!firstSync && isSyncing) {
                    List<Map.Entry<String, Double>> lastUpdate = new ArrayList<>(FactionsKore.sortByValues(FactionsTopFeature.this.lastUpdate).entrySet());
                    // For each top rank i, the faction now at i is searched in the previous
                    // ranking starting at index 1. If it is found at a higher index j with a
                    // changed value, it has climbed, and the faction previously at i is announced
                    // as knocked. For example, A was third (j = 2) and is now first (i = 0), so
                    // the former first place is knocked from #1.
                    for (int i = 0; i < allowKnockMessagesForRankAndAbove; i++) {
                        if (i >= thisUpdate.size() || i >= lastUpdate.size()) {
                            break;
                        }

                        String faction = thisUpdate.get(i).getKey();
                        if (exclusions.contains(FactionsKore.getIntegration().getTagFromId(faction)))
                            continue;

                        int theirIndex = -1;

                        double totalValue = getTotalValue(faction, thisUpdate.get(i).getValue().values());
                        if (totalValue < onlyBroadcastMessageIfAboveValue) {
                            continue;
                        }

                        for (int j = 1; j < allowKnockMessagesForRankAndAbove; j++) {
                            if (j >= lastUpdate.size() || j >= thisUpdate.size()) {
                                break;
                            }

                            Map.Entry<String, Double> stringDoubleEntry = lastUpdate.get(j);
                            if (exclusions.contains(FactionsKore.getIntegration().getTagFromId(stringDoubleEntry.getKey()))) {
                                continue;
                            }

                            String key = stringDoubleEntry.getKey();
                            double before = stringDoubleEntry.getValue();
                            if (!key.equals(faction)) {
                                continue;
                            }
                            if (before != totalValue) {
                                theirIndex = j;
                                break;
                            }
                        }

                        if (theirIndex != -1) {
                            if (i < theirIndex) {
                                String knockedFaction = lastUpdate.get(i).getKey();
                                FTopKnockEvent knockEvent = new FTopKnockEvent(knockedFaction, faction, i);
                                Bukkit.getPluginManager().callEvent(knockEvent);

                                // Tags and place are filled once per line. Relation colours depend
                                // on the viewer, so each online player gets FACTION_UP_RCOLORED
                                // and FACTION_DOWN_RCOLORED in the colours of their own relations.
                                for (String string : knockMessage) {
                                    String upTag = FactionsKore.getIntegration().getTagFromId(faction);
                                    String downTag = FactionsKore.getIntegration().getTagFromId(knockedFaction);
                                    String message = FactionsKore.c(string.replace("{FACTION_UP}", upTag).replace("{FACTION_DOWN}", downTag)
                                            .replace("{PLACE}", (i + 1) + ""));

                                    for (Player player : Bukkit.getOnlinePlayers()) {
                                        ChatColor upColor = FactionsKore.getIntegration().getFactionRelationToFaction(faction, FactionsKore.getIntegration().getPlayerFactionId(player)).getRelationColor();
                                        ChatColor downColor = FactionsKore.getIntegration().getFactionRelationToFaction(knockedFaction, FactionsKore.getIntegration().getPlayerFactionId(player)).getRelationColor();
                                        msg(player, message, "REL_COLOR", upColor, "FACTION_UP_RCOLORED", upColor + upTag, "FACTION_DOWN_RCOLORED", downColor + downTag);
                                    }
                                }
                            }
                        }
                    }
                }

                // Clears the shared flag, of which the parameter holds only a copy.
                if (FactionsTopFeature.this.isSyncing.get()) {
                    FactionsTopFeature.this.isSyncing.set(false);
                }
                firstSync = false;

                // All snapshot entries of this sync share one timestamp key. lastUpdate is rebuilt
                // from the same values for the next knock check.
                if (isSyncing) {
                    ZonedDateTime time = ZonedDateTime.now();
                    lastUpdate.clear();
                    for (String faction : displayFactionsMap.keySet()) {
                        double totalValue = getTotalValue(faction, displayFactionsMap.get(faction).values());
                        lastUpdate.put(faction, totalValue);
                        Map<String, Double> stringDoubleMap = priorUpdates.get(time);
                        if (stringDoubleMap == null) {
                            stringDoubleMap = new HashMap<>();
                            priorUpdates.put(time, stringDoubleMap);
                        }
                        stringDoubleMap.put(faction, totalValue);
                    }
                }

                // The flush maps are emptied but kept, so add and remove during the next sync
                // still find one per faction. Emptying toPutIn lets the syncer go idle.
                toFlush.values().forEach(Map::clear);
                toPutIn.clear();
                if (isSyncing) {
                    List<String> list = getConsoleFTopData(10, 1);
                    Bukkit.getLogger().info("[FactionsTopKoreExpansion] - START FACTIONS TOP LOG");
                    list.forEach(z -> {
                        Bukkit.getLogger().info(z);
                    });
                    Bukkit.getLogger().info("[FactionsTopKoreExpansion] - END FACTIONS TOP LOG");
                }
                // FTopSyncEndEvent is fired only when a callback was waiting.
                if (factionsTopCallback != null) {
                    factionsTopCallback.response();
                    factionsTopCallback = null;
                    Bukkit.getPluginManager().callEvent(new FTopSyncEndEvent(getAllEntries(progressEnabled)));
                }

                recalculationFinishMillis = System.currentTimeMillis();
                isChecking = false;
            }
        }.runTask(getPlugin());
    }

    /**
     * Publishes one faction's edited map on a main-thread tick: to the live map always, and to the
     * display map unless values are static. With static values, rankings change only after a sync.
     */
    private void finalCheckSpecific(Map<Location, ValuedLocation> toPutIn, String faction) {
        new BukkitRunnable() {
            @Override
            public void run() {
                topFactionsMap.put(faction, toPutIn);
                if (!valuesAreStatic) {
                    displayFactionsMap.put(faction, toPutIn);
                }

            }
        }.runTask(getPlugin());
    }

    /**
     * Resolves a one-based place in the cached ranking. A place of 0, a place beyond the list, or
     * an excluded tag yields null.
     */
    private String getFactionAtCached(int place) {
        if (place > preSorted.size() || place == 0)
            return null;
        String key = preSorted.get(place - 1).getKey();

        if (exclusions.contains(FactionsKore.getIntegration().getTagFromId(key)))
            return null;

        return key;
    }

    /**
     * Answers this feature's placeholders by prefix, and earlier prefixes win. Most branches
     * refresh the shared cached ranking and then resolve a one-based place or a faction tag. A
     * place that fails to parse prints its stack trace and falls back to place 1. Unmatched
     * parameters return an empty string.
     */
    public String onPlaceholderRequest(Player player, String params) {
        if (params.startsWith("place_value_")) {
            // place_value_player with a _total suffix gives the completed value; without it,
            // getTotalValue of the display map without strike deduction. A system faction gives 0
            // and an unregistered one gives an empty string.
            if (params.contains("player")) {
                String fac = FactionsKore.getIntegration().getPlayerFactionId(player);
                if (FactionsKore.getIntegration().isSystemFac(fac)) {
                    return "0";
                }
                if (displayFactionsMap.containsKey(fac)) {
                    return params.endsWith("_total") ? parseCommas(getCompletedValue(fac)) : parseCommas(getTotalValue(displayFactionsMap.get(fac).values()));
                }
                return "";
            }

            // Handles place_value_<n> and place_value_<n>_total; _total is stripped before
            // parsing.
            int placeRequest = 1;
            try {
                placeRequest = Integer.parseInt(params.replace("place_value_", "").replace("_total", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (placeRequest <= 0) {
                return "";
            }

            // Rebuilds the shared cache when it is older than RESORT_EVERY_TICKS. The later
            // branches repeat this check before reading preSorted.
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }
            if (preSorted.size() <= placeRequest - 1) {
                return "";
            }
            // A total suffix selects the completed value from the live map; otherwise the
            // unadjusted total of the cached display entry is used.
            return params.endsWith("total") ?
                    parseCommas(getCompletedValue(preSorted.get(placeRequest - 1).getKey())) : parseCommas(getTotalValue(new ArrayList<>(preSorted.get(placeRequest - 1).getValue().values())));
        } else if (params.startsWith("place_tag_")) {
            int placeRequest = 1;

            try {
                placeRequest = Integer.parseInt(params.replace("place_tag_", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (placeRequest <= 0) {
                return "";
            }

            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }

            if (preSorted.size() <= placeRequest - 1) {
                return "";
            }
            // Tag of the faction at a one-based place in the cached ranking.
            return FactionsKore.getIntegration().getTagFromId(preSorted.get(placeRequest - 1).getKey());
        } else if (params.startsWith("player_place")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }

            // Options are found anywhere in the parameter: # adds a prefix, spaced adds a trailing
            // space, optional blanks the result for players without a faction, and ordinal returns
            // 1st, 2nd, 3rd or th forms.
            String prefix = params.contains("#") ? "#" : "";
            String postfix = params.contains("spaced") ? " " : "";

            String id = FactionsKore.getIntegration().getPlayerFactionId(player);
            if (FactionsKore.getIntegration().isSystemFac(id)) {
                return params.contains("optional") ? "" : prefix + "0" + postfix;
            }
            if (displayFactionsMap.containsKey(id)) {
                int place = 0;
                for (Map.Entry<String, Map<Location, ValuedLocation>> indexes : preSorted) {
                    if (indexes.getKey().equals(id)) {
                        place = (preSorted.indexOf(indexes) + 1);
                        break;
                    }
                }

                if (params.contains("ordinal")) {
                    // Last two digits of 11 to 13 always take th, so 112 gives 112th while 22
                    // gives 22nd.
                    int lastTwoDigits = place % 100;
                    if (lastTwoDigits % 10 == 1 && lastTwoDigits != 11) {
                        return place + "st";
                    } else if (lastTwoDigits % 10 == 2 && lastTwoDigits != 12) {
                        return place + "nd";
                    } else if (lastTwoDigits % 10 == 3 && lastTwoDigits != 13) {
                        return place + "rd";
                    }
                    return place + "th";
                }

                return prefix + place + postfix;
            }
            return params.contains("optional") ? "" : prefix + "0" + postfix;
        } else if (params.startsWith("place_color_")) {
            // Looks up feature.place-colors.<rank> by the player's one-based rank. A player
            // without a faction gets place-colors.0, and a rank with no configured colour gives an
            // empty string.
            if (params.contains("player")) {
                if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                    preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                    lastSorted = NMS.getTheNMS().getCurrentTick();
                }

                if (!FactionsKore.getIntegration().hasFaction(player)) {
                    if (!getConfig().contains("feature.place-colors.0")) {
                        return "";
                    }
                    return FactionsKore.c(getConfig().getString("feature.place-colors.0"));
                }
                String id = FactionsKore.getIntegration().getPlayerFactionId(player);
                if (FactionsKore.getIntegration().isSystemFac(id)) {
                    return "";
                }

                if (!displayFactionsMap.containsKey(id)) {
                    return "";
                }

                int index = 1;
                for (Map.Entry<String, Map<Location, ValuedLocation>> indexes : preSorted) {
                    if (!indexes.getKey().equals(id)) {
                        index++;
                        continue;
                    }
                    if (!getConfig().contains("feature.place-colors." + index)) {
                        break;
                    }
                    return FactionsKore.c(getConfig().getString("feature.place-colors." + index));
                }

                return "";
            }

            // place_color_<n> reads the colour for that place straight from config, without the
            // ranking. Unconfigured places fall through to the empty string at the end.
            int placeRequest = 1;
            try {
                placeRequest = Integer.parseInt(params.replace("place_color_", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (getConfig().contains("feature.place-colors." + placeRequest)) {
                return FactionsKore.c(getConfig().getString("feature.place-colors." + placeRequest));
            }

        } else if (params.startsWith("perecentchange_")) {
            // perecentchange_<n> gives the percent-change message of the faction at a one-based
            // place. Places outside the ranking give an empty string.
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }
            int placeRequest = 1;

            try {
                placeRequest = Integer.parseInt(params.replace("perecentchange_", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (placeRequest <= 0 || placeRequest > preSorted.size()) {
                return "";
            }
            return getPercentMessage(preSorted.get(placeRequest - 1).getKey());

        } else if (params.startsWith("place_leader_")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }
            int placeRequest = 1;

            try {
                placeRequest = Integer.parseInt(params.replace("place_leader_", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Leader name of the faction at the place. It is blank when there is no faction or
            // leader, or when the lookup throws a NullPointerException.
            String facAt = getFactionAtCached(placeRequest);
            if (facAt == null) {
                return "";
            }
            try {
                OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(facAt);
                if (offlineLeader == null)
                    return "";
                return offlineLeader.getName();
            } catch (NullPointerException exc) {
                return "";
            }
        } else if (params.startsWith("place_") && params.contains("spawner")) {
            // split[1] is the place. The text after spawner_value_ or spawner_count_ is
            // upper-cased before EntityData.valueOf, as in place_2_spawner_count_<type>.
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }
            int placeRequest = 1;
            String[] split = params.split("_");
            try {
                placeRequest = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            String facAt = getFactionAtCached(placeRequest);
            if (facAt == null) {
                return "";
            }

            if (params.contains("spawner_value")) {
                EntityData type = EntityData.valueOf(params.replace("place_" + split[1] + "_spawner_value_", "").toUpperCase());
                return parseCommas(getTotalValueOfType(type, facAt));
            } else if (params.contains("spawner_count")) {
                EntityData type = EntityData.valueOf(params.replace("place_" + split[1] + "_spawner_count_", "").toUpperCase());
                return parseCommas(getCount(type, facAt));
            }
        } else if (params.startsWith("place_potential_completed_")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }
            int placeRequest = 1;

            try {
                placeRequest = Integer.parseInt(params.replace("place_potential_completed_", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String facAt = getFactionAtCached(placeRequest);
            if (facAt == null) {
                return "";
            }

            // Percentage of the strike-adjusted total already completed; for example, 750
            // completed of 1000 gives 75. With progress off, both arguments are the completed
            // value, giving 100.
            long completedValue = getCompletedValue(facAt);
            long totalValue = progressEnabled ? getTotalValue(facAt, preSorted.get(placeRequest - 1).getValue().values()).longValue() : completedValue;
            return getPercent(totalValue, completedValue);
        } else if (params.startsWith("place_potential_worth_")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }

            // Both the player and the place form return the completed value from the live map.
            if (params.contains("player")) {
                String id = FactionsKore.getIntegration().getPlayerFactionId(player);
                if (FactionsKore.getIntegration().isSystemFac(id)) {
                    return "";
                }
                if (!displayFactionsMap.containsKey(id)) {
                    return "";
                }
                return parseCommas(getCompletedValue(id));
            }

            int placeRequest = 1;
            try {
                placeRequest = Integer.parseInt(params.replace("place_potential_worth_", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String facAt = getFactionAtCached(placeRequest);
            if (facAt == null) {
                return "";
            }


            return parseCommas(getCompletedValue(facAt));
        } else if (params.startsWith("faction_") && params.contains("spawner")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }
            String[] split = params.split("_");
            String factionID = FactionsKore.getIntegration().getIdFromTag(split[1]);

            if (factionID == null) {
                return "";
            }

            if (params.contains("spawner_value")) {
                EntityData type = EntityData.valueOf(params.replace("faction_" + split[1] + "_spawner_value_", "").toUpperCase());
                return parseCommas(getTotalValueOfType(type, factionID));
            } else if (params.contains("spawner_count")) {
                EntityData type = EntityData.valueOf(params.replace("faction_" + split[1] + "_spawner_count_", "").toUpperCase());
                return parseCommas(getCount(type, factionID));
            }
        } else if (params.startsWith("faction_potential_completed_")) {

            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }
            // Same percentage as the place version, but found by tag and requiring an entry in the
            // live map.
            String facAt = FactionsKore.getIntegration().getIdFromTag(params.replace("faction_potential_completed_", ""));
            if (facAt == null || !topFactionsMap.containsKey(facAt)) {
                return "";
            }

            long completedValue = getCompletedValue(facAt);
            long totalValue = progressEnabled ? getTotalValue(facAt, topFactionsMap.get(facAt).values()).longValue() : completedValue;
            return getPercent(totalValue, completedValue);



        } else if (params.startsWith("faction_potential_worth_")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }
            String facAt = FactionsKore.getIntegration().getIdFromTag(params.replace("faction_potential_worth_", ""));
            if (facAt == null) {
                return "";
            }
            return parseCommas(getCompletedValue(facAt));
        } else if (params.startsWith("faction_potential_value_")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }

            String facAt = FactionsKore.getIntegration().getIdFromTag(params.replace("faction_potential_value_", ""));
            if (facAt == null || !topFactionsMap.containsKey(facAt)) {
                return "";
            }

            long completedValue = getCompletedValue(facAt);
            long totalValue = progressEnabled ? getTotalValue(facAt, topFactionsMap.get(facAt).values()).longValue() : completedValue;
            return parseCommas(totalValue);

        } else if (params.startsWith("faction_place_")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }

            // One-based place of the tagged faction in the cached ranking. An unranked or unknown
            // tag falls through to an empty string.
            String facAt = FactionsKore.getIntegration().getIdFromTag(params.replace("faction_place_", ""));

            for (Map.Entry<String, Map<Location, ValuedLocation>> indexes : preSorted) {
                if (indexes.getKey().equals(facAt)) {
                    return String.valueOf(preSorted.indexOf(indexes) + 1);
                }
            }
        } else if (params.startsWith("strikes_count_")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }

            int placeRequest = 1;

            try {
                // player becomes the player's one-based place, counted from the entries before
                // their faction; otherwise the suffix is the place. With no faction at that place
                // the result is 0.
                String strikesCount = params.replace("strikes_count_", "");
                if (strikesCount.equals("player")) {
                    String id = FactionsKore.getIntegration().getPlayerFactionId(player);
                    if (FactionsKore.getIntegration().isSystemFac(id)) {
                        return "";
                    }
                    if (!displayFactionsMap.containsKey(id)) {
                        return "";
                    }

                    for (Map.Entry<String, Map<Location, ValuedLocation>> indexes : preSorted) {
                        if (indexes.getKey().equals(id)) {
                            break;
                        }
                        placeRequest++;
                    }
                } else {
                    placeRequest = Integer.parseInt(strikesCount);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            String facAt = getFactionAtCached(placeRequest);
            if (facAt == null) {
                return "0";
            }

            int strikes = FactionsKore.getIntegration().getStrikes(facAt);
            return strikes + "";

        } else if (params.startsWith("strikes_deduction_")) {
            if (NMS.getTheNMS().getCurrentTick() - lastSorted > RESORT_EVERY_TICKS || preSorted == null) {
                preSorted = new ArrayList<>(sortByValues(displayFactionsMap).entrySet());
                lastSorted = NMS.getTheNMS().getCurrentTick();
            }

            int placeRequest = 1;

            try {
                // Same place resolution as strikes_count_. The result is the deduction configured
                // for that faction's strike count, or 0 when it has no strikes or the level is not
                // configured.
                String strikesCount = params.replace("strikes_deduction_", "");
                if (strikesCount.equals("player")) {
                    String id = FactionsKore.getIntegration().getPlayerFactionId(player);
                    if (FactionsKore.getIntegration().isSystemFac(id)) {
                        return "";
                    }
                    if (!displayFactionsMap.containsKey(id)) {
                        return "";
                    }

                    for (Map.Entry<String, Map<Location, ValuedLocation>> indexes : preSorted) {
                        if (indexes.getKey().equals(id)) {
                            break;
                        }
                        placeRequest++;
                    }
                } else {
                    placeRequest = Integer.parseInt(strikesCount);

                    placeRequest = Integer.parseInt(params.replace("strikes_deduction_", ""));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            String facAt = getFactionAtCached(placeRequest);
            if (facAt == null) {
                return "0";
            }

            int strikes = FactionsKore.getIntegration().getStrikes(facAt);
            if (strikes == 0) {
                return "0";
            }
            return strikeLevels.getOrDefault(strikes, 0) + "";
        }

        return "";
    }

    /**
     * Returns the live map itself, so callers see and can change the tracked state.
     */
    public Map<String, Map<Location, ValuedLocation>> getTopFactionsMap() {
        return topFactionsMap;
    }

    /**
     * Returns the display map itself, which every ranking is built from.
     */
    public Map<String, Map<Location, ValuedLocation>> getDisplayFactionsMap() {
        return displayFactionsMap;
    }

    public String getProgressiveValueFormula() {
        return progressiveValueFormula;
    }
}
