/*
 * Runs the king-of-the-hill feature: each capture zone is read from config into a Koth, and a
 * timer that fires every 20 ticks (once a second at full speed) drives every zone. Each run starts
 * scheduled zones, picks who is eligible inside each active cuboid, assigns or drops the capper,
 * ticks capture time, and on completion records a win, runs reward commands and fires the end
 * event. Win counts are kept both in winsMem and in per-key data configs, and the top list and
 * placeholders read winsMem. Flare items tagged through NBT start a zone when used, and a GUI's
 * item placeholders are refreshed after every run. onEnable must run before any other method
 * because it creates the maps that everything else reads.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.KothCaptureEvent;
import com.fenvalin.kore.event.KothEndEvent;
import com.fenvalin.kore.event.KothPreCapEvent;
import com.fenvalin.kore.event.KothStartEvent;
import com.fenvalin.kore.event.KothUseFlareEvent;
import com.fenvalin.kore.object.Koth;
import com.fenvalin.kore.object.map.CooldownMap;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.ProgressBar;
import com.fenvalin.kore.util.StringUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The class declares no getConfig, broadcast, msg, hasDataOn, createDataConfig or getDataConfig,
 * so these calls are inherited from Feature. The config, messaging and data-file handling in this
 * class all go through that base.
 */
public class KothFeature extends Feature {
    /**
     * The reminder text is broadcast by runKoth with the {KOTH}, {TIME_LEFT}, {LOCATION} and
     * {CAPPER} values filled in.
     */
    @ConfigValue(name = "format", path = "feature.reminders", isDefault = true)
    private String reminderFormat = "&aReminder that the {KOTH} koth is still active! {CAPPER}&8({TIME_LEFT})&a is currently capturing.";

    /**
     * onEnable copies this interval into every Koth, and runKoth passes it to shouldRemind once a
     * second.
     */
    @ConfigValue(name = "interval-seconds", path = "feature.reminders", isDefault = true)
    private int reminderIntervalSeconds = 300;

    /**
     * Picks the key under which wins are stored and read. When true, the key is a player's UUID
     * string. When false, it is a faction ID. getWins, getKothTop and the top_name placeholder all
     * branch on this flag.
     */
    @ConfigValue(name = "koth-top-mode-player-mode")
    private boolean kothTopPlayerMode;

    /**
     * The progress-bar settings drive the action-bar message sent each second to players in a zone
     * and the progress_bar_<koth> placeholder. Only the first character of progressBarChar is
     * used.
     */
    @ConfigValue(name = "enabled", path = "feature.progress-bar")
    private boolean progressBarEnabled;
    @ConfigValue(name = "length", path = "feature.progress-bar")
    private int progressBarLength;
    @ConfigValue(name = "character", path = "feature.progress-bar", isDefault = true)
    private String progressBarChar = "*";
    @ConfigValue(name = "format", path = "feature.progress-bar")
    private String progressBarFormat;

    @ConfigValue(name = "give-flare-message", isDefault = true)
    private String giveFlareMessage = "&aGave &e{PLAYER} {AMOUNT} &akoth flares.";
    @ConfigValue(name = "given-flare-message", isDefault = true)
    private String givenFlareMessage = "&aYou received a &e{KOTH} &akoth flare!";
    @ConfigValue(name = "not-within-region-for-flare-message", isDefault = true)
    private String notWithinRegionForFlareMessage = "&cYou must be on the &e{KOTH} &ccapture point to use the flare!";
    @ConfigValue(name = "koth-already-active-for-flare-message", isDefault = true)
    private String kothAlreadyActiveForFlareMessage = "&cThe &e{KOTH} &ckoth is already active.";
    @ConfigValue(name = "koth-started-with-flare-message", isDefault = true)
    private String kothStartedWithFlareMessage = "&aStarted the &e{KOTH} &akoth with your flare.";
    @ConfigValue(name = "koth-started-with-flare-broadcast", isDefault = true)
    private String kothStartedWithFlareBroadcast = "&e{PLAYER} &astarted the &e{KOTH} &akoth with a flare! Go to &e{LOCATION}&a!";

    /**
     * When no flare item is configured this field stays null, and getFormattedKothFlare then
     * returns null.
     */
    @ConfigValue(name = "flare-item")
    private ItemBuilder flareItemBuilder;

    /**
     * The cooldown, in milliseconds, passed to kothChangeCapperMessageCooldown. It limits how
     * often the enter broadcast can fire for the same zone.
     */
    @ConfigValue(name = "koth-enter-leave-message-cooldown-millis", isDefault = true)
    private long kothEnterLeaveMessageCooldownMillis = 2500;

    /**
     * Win counts held in memory, keyed by player UUID string or faction ID as kothTopPlayerMode
     * decides. loadAllData fills it from the data configs, and each capture updates both this map
     * and the matching file.
     */
    private Map<String, Integer> winsMem;
    /**
     * Keyed by the zone's name, so one zone's enter-message cooldown does not affect another zone.
     */
    private CooldownMap<String> kothChangeCapperMessageCooldown;
    /**
     * A TreeMap, so zones are visited in natural String order of their names. This order decides
     * which zone counts as "first active" and which zone wins ties in the nextkoth placeholder.
     */
    private TreeMap<String, Koth> koths;
    /**
     * Message templates read from the config in onEnable. They are filled through broadcast with
     * keys such as ENTERED, LEFT, CAPTURED, CAPPING and KOTH_NAME.
     */
    private String enterMessage, exitMessage, cappingMessage, captureMessage, beginMessage;

    /**
     * The zone used to build the current time for schedule checks and for the minutes until the
     * next scheduled start.
     */
    private ZoneId zoneId;
    private GuiBuilder guiBuilder;

    @ConfigValue(name = "koth-top-header", isDefault = true)
    private String kothTopHeader = "&7&m-----&r &c&lKoth Top &7(&c{PAGE}&8/&c{PAGE_MAX}&7) &m-----";

    @ConfigValue(name = "koth-top-format", isDefault = true)
    private String kothTopFormat = "&e{INDEX}. &a{USER} &e{WINS} &awins";

    @ConfigValue(name = "koth-stats-format", isDefault = true)
    private String kothStatsFormat = "&e{PLAYER} &ahas &e{WINS} &akoth wins.";

    @ConfigValue(name = "koth-schedule-header", isDefault = true)
    private String kothScheduleHeader = "&7&m-----&r &a&lKoth Schedule &7&m----- \\n &cTime Now: {TIME_NOW} \\n &cTimeZone: {TIME_ZONE}";

    @ConfigValue(name = "enabled", path = "feature.gui")
    private boolean guiEnabled;

    @ConfigValue(name = "forcefully-ended-message", isDefault = true)
    private String forcefullyEndedMessage = "&cThe koth {KOTH} has been forcefully ended!";

    /**
     * The handle returned by runTaskTimer in runKoth. onDisable cancels the timer through it.
     */
    private BukkitTask bukkitTask;

    /**
     * The constructor calls setDataFolder before anything else, then registers the placeholder
     * names and descriptions that onPlaceholderRequest answers.
     */
    public KothFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();

        addPlaceholder(new Placeholder(this, "<koth>_timeleft", "Returns the time left until capturing"));
        addPlaceholder(new Placeholder(this, "<koth>_capper", "Returns the player or faction capturing"));
        addPlaceholder(new Placeholder(this, "wins", "Gets the amount of wins for the player"));
        addPlaceholder(new Placeholder(this, "wins_<faction>", "Gets the amount of wins for the faction"));
        addPlaceholder(new Placeholder(this, "percentage_<koth>", "Gets the percentage of completion for the given koth"));
        addPlaceholder(new Placeholder(this, "progress_bar_<koth>", "Gets the progress bar for the given koth"));
        addPlaceholder(new Placeholder(this, "nextkoth", "Returns the name of the next scheduled koth"));
        addPlaceholder(new Placeholder(this, "nextkothtime", "Returns the time until the next koth"));
        addPlaceholder(new Placeholder(this, "current_timeleft", "Gets the current active koth's name empty if none are active"));
        addPlaceholder(new Placeholder(this, "current_capper", "Gets the current active koth's name empty if none are active"));
        addPlaceholder(new Placeholder(this, "is_gui_active", "Returns whether or not the GUI is enabled"));
        addPlaceholder(new Placeholder(this, "currentlocation", "Gets the center location of the first active koth"));
        addPlaceholder(new Placeholder(this, "currentlocation_x", "Gets the X-coordinate of the center location of the first active koth."));
        addPlaceholder(new Placeholder(this, "currentlocation_y", "Gets the Y-coordinate of the center location of the first active koth."));
        addPlaceholder(new Placeholder(this, "currentlocation_z", "Gets the Z-coordinate of the center location of the first active koth."));
        addPlaceholder(new Placeholder(this, "currentlocation_world", "Gets the world name of the center location of the first active koth."));
        addPlaceholder(new Placeholder(this, "top_name_<number>", "Gets the name of the holder of the <number> position on koth top"));
        addPlaceholder(new Placeholder(this, "top_wins_<number>", "Gets the wins of the holder of the <number> position on koth top"));
        addPlaceholder(new Placeholder(this, "currentkoth", "Gets a currently running koth"));

    }

    /**
     * Get the amount of wins for the given player
     *
     * @param player the player to get for
     * @return the amount of wins
     */
    public int getWins(Player player) {
        // Looks up the player's UUID string in winsMem and returns 0 when there is no entry. Only
        // entries stored under UUID keys can match, and runKoth stores UUID keys only when
        // kothTopPlayerMode is on.
        return winsMem.getOrDefault(player.getUniqueId().toString(), 0);
    }

    /**
     * Get the amount of wins for the given faction
     *
     * @param faction the faction to get for
     * @return the amount of wins
     */
    public int getWins(String faction) {
        // The argument is a faction ID (the wins_ placeholder passes one in). In player mode the
        // total adds up the stored wins of every online and offline member; for example, members
        // with 3 and 4 wins give 7. In faction mode it reads the faction's own entry, defaulting
        // to 0.
        if (kothTopPlayerMode) {
            int total = 0;

            for (Player player : FactionsKore.getIntegration().getOnlineMembers(faction))
                total += winsMem.getOrDefault(player.getUniqueId().toString(), 0);

            for (OfflinePlayer offlinePlayer : FactionsKore.getIntegration().getOfflineMembers(faction))
                total += winsMem.getOrDefault(offlinePlayer.getUniqueId().toString(), 0);

            return total;
        }
        return winsMem.getOrDefault(faction, 0);
    }

    /**
     * Get a koth by name
     *
     * @param key the name of the koth
     * @return the koth
     */
    public Koth getKoth(String key) {
        // The lookup is exact and case-sensitive on the configured section name, and returns null
        // when no such zone exists.
        return koths.getOrDefault(key, null);
    }

    public List<Map.Entry<String, Integer>> getTopMap() {
        // Entries come from FactionsKore.sortByValues and are copied into a list so the top_wins_
        // and top_name_ placeholders can index rank N as position N-1.
        return new ArrayList<>(FactionsKore.sortByValues(winsMem).entrySet());
    }

    @Override
    public void onDisable() {
        // Only the timer is stopped here. Zone state and winsMem stay in place until the next
        // onEnable replaces them.
        cancelTask(bukkitTask);
    }

    @Override
    public void onEnable() {
        // The maps are built fresh on each enable, so a re-enable drops earlier zone state and
        // in-memory wins before reloading them.
        this.winsMem = new HashMap<>();
        this.koths = new TreeMap<>();
        this.kothChangeCapperMessageCooldown = new CooldownMap<>();
        // ZoneId.of throws if feature.time-zone is not a valid zone ID, which stops the rest of
        // enabling.
        zoneId = ZoneId.of(getConfig().getString("feature.time-zone"));
        enterMessage = getConfig().getString("feature.enter-message");
        captureMessage = getConfig().getString("feature.capture-message");
        exitMessage = getConfig().getString("feature.leave-message");
        beginMessage = getConfig().getString("feature.begin-message");
        cappingMessage = getConfig().getString("feature.currently-capping-message");

        guiBuilder = new GuiBuilder("feature.gui", getConfig());

        // Each child key under feature.koths becomes one zone named by that key. The section must
        // exist, or getKeys is called on null.
        for (String string : getConfig().getConfigurationSection("feature.koths").getKeys(false)) {

            String path = "feature.koths." + string;

            int maxTime = getConfig().getInt(path + ".max-run-time");
            int seconds = getConfig().getInt(path + ".cap-time");

            boolean facCap = getConfig().getBoolean(path + ".fac-cap");
            // Contesting defaults to true when the key is absent. With it on, several factions or
            // players in the zone at once block assigning a capper and pause ticking.
            boolean contestWhenMultipleCappers = getConfig().getBoolean(path + ".contest-when-multiple-cappers", true);

            Location cornerOne = LocationUtil.parseToLocation(getConfig().getString(path + ".corner-one"));

            Location cornerTwo = LocationUtil.parseToLocation(getConfig().getString(path + ".corner-two"));

            List<String> times = getConfig().getStringList(path + ".schedule");
            // Rewards go into a HashSet, so duplicate command lines collapse to one and the order
            // they run in is not fixed.
            Set<String> commands = new HashSet<>(getConfig().getStringList(path + ".rewards"));

            Map<String, Double> chancedRewards = new HashMap<>();
            if (getConfig().contains(path + ".chanced-rewards")) {
                for (String cmd : getConfig().getStringList(path + ".chanced-rewards")) {
                    // Each entry has the form chance:command, and the limit of 2 keeps any colons
                    // inside the command. For example, "12.5:give {PLAYER} diamond 1" maps the
                    // command "give {PLAYER} diamond 1" to 12.5. An entry without a colon or with
                    // a non-numeric prefix throws here. A repeated command keeps the chance of its
                    // last entry.
                    String[] split = cmd.split(":", 2);
                    double chance = Double.parseDouble(split[0]);
                    chancedRewards.put(split[1], chance);
                }
            }

            boolean flaresMustBePlacedOnCap = getConfig().getBoolean(path + ".flares-must-be-placed-on-cap");

            boolean ignoreFactions = getConfig().getBoolean(path + ".ignore-factions");

            Koth koth = new Koth(string,
                    maxTime,
                    seconds,
                    ignoreFactions,
                    facCap,
                    contestWhenMultipleCappers,
                    flaresMustBePlacedOnCap,
                    cornerOne,
                    cornerTwo,
                    commands,
                    chancedRewards,
                    times);

            // Every zone gets the same reminder interval; runKoth passes this value again to
            // shouldRemind.
            koth.setReminderSeconds(reminderIntervalSeconds);

            koths.put(string, koth);
        }

        // Builds the GUI item placeholders ACTIVE_<NAME>, CAPTURING_<NAME> and TIME_LEFT_<NAME>,
        // with names upper-cased. These match the mappings runKoth rebuilds each second, so the
        // GUI has values before the timer first runs.
        Map<String, String> mappings = new HashMap<>();

        for (String string : koths.keySet()) {
            mappings.put("ACTIVE_" + string.toUpperCase(), koths.get(string).isActive() + "");
            mappings.put("CAPTURING_" + string.toUpperCase(), koths.get(string).getCappingName());
            mappings.put("TIME_LEFT_" + string.toUpperCase(), StringUtil.timeFormatted(koths.get(string).getSecsLeft(), true));
        }

        for (ItemBuilder itemBuilder : guiBuilder.getItemBuilders())
            itemBuilder.placeholderMap(mappings);

        guiBuilder.updateInventory();

        // loadAllData only schedules a task for a later tick, so winsMem is still empty when
        // runKoth is scheduled just after.
        loadAllData();

        runKoth();
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Stops players from moving items while the top inventory is the shared GUI built by
        // guiBuilder. The two null checks come first so the equals call never runs on a missing
        // view.
        if (e.getWhoClicked().getOpenInventory() == null)
            return;

        if (e.getWhoClicked().getOpenInventory().getTopInventory() == null)
            return;

        if (e.getWhoClicked().getOpenInventory().getTopInventory().equals(guiBuilder.getBuiltInventory()))
            e.setCancelled(true);
    }

    @EventHandler
    public void onFlarePlace(PlayerInteractEvent event) {
        // Only a right-click on a block can use a flare. Air clicks and empty hands are ignored
        // before the NBT lookup.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null)
            return;

        if (event.getItem() == null || event.getItem().getType() == Material.AIR)
            return;

        // A null name means the held item carries no flare tag, and the event is left alone.
        String kothName = getKothForFlare(event.getItem());

        if (kothName == null)
            return;

        // The event is cancelled as soon as the item is known to be a flare, so the block
        // interaction does not happen even when the flare is rejected below.
        event.setCancelled(true);

        Koth koth = getKoth(kothName);
        if (koth == null) {
            msg(event.getPlayer(), "&cThat KOTH doesn't exist anymore!");
            return;
        }

        // The region check uses the player's own position, not the clicked block, against the
        // zone's two anchors.
        if (koth.isFlaresMustBePlacedOnCap() && !LocationUtil.isWithinRegion(event.getPlayer().getLocation(), koth.getAnchorOne(), koth.getAnchorTwo())) {
            msg(event.getPlayer(), notWithinRegionForFlareMessage, "KOTH", koth.getName());
            return;
        }

        if (koth.isActive()) {
            msg(event.getPlayer(), kothAlreadyActiveForFlareMessage, "KOTH", koth.getName());
            return;
        }

        // Listeners can veto the use through KothUseFlareEvent before anything starts.
        KothUseFlareEvent flareEvent = new KothUseFlareEvent(event.getPlayer(), koth);
        Bukkit.getPluginManager().callEvent(flareEvent);
        if (flareEvent.isCancelled())
            return;

        // startKoth can also be cancelled, through KothStartEvent, so the zone is checked for
        // being active before a flare is used up. A vetoed start keeps the flare in hand.
        startKoth(koth);
        if (!koth.isActive())
            return;

        // Consume one flare from the hand that used it.
        ItemStack stack = event.getItem();
        // A stack of one clears the slot for the hand that fired the event through the NMS
        // helpers. Larger stacks drop by one, for example 3 becomes 2.
        if (stack.getAmount() == 1)
            NMS.getTheNMS().getMagicItems().setItemInHand(event.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(event), null);
        else
            stack.setAmount(stack.getAmount() - 1);

        msg(event.getPlayer(), kothStartedWithFlareMessage, "KOTH", koth.getName());
        broadcast(kothStartedWithFlareBroadcast, "KOTH", koth.getName(), "PLAYER", event.getPlayer().getName(), "LOCATION", LocationUtil.locationToFancyString(koth.getCenter()));
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public List<Koth> getKoths() {
        return new ArrayList<>(koths.values());
    }

    /**
     * Returns null while the feature is off, so callers must handle a missing GUI.
     */
    public Inventory getKothGUI() {
        if (!isOn())
            return null;

        return guiBuilder.getBuiltInventory();
    }

    public int getMaxPages() {
        // Ten entries per page, rounded up. For example, 25 entries give 2 full pages plus a
        // remainder of 5, so 3 pages; 20 give 2; an empty map gives 0.
        return winsMem.size() % 10 == 0 ? winsMem.size() / 10 : winsMem.size() / 10 + 1;
    }

    public ItemStack getFormattedKothFlare(Koth koth) {
        if (koth == null || flareItemBuilder == null)
            return null;

        // The shared builder's KOTH placeholder is set on every call, so the built stack shows
        // this zone's name.
        flareItemBuilder.placeholderMap("KOTH", koth.getName());

        ItemStack itemStack = flareItemBuilder.getStack();

        NBTItem nbtItem = new NBTItem(itemStack);
        // The tag kore.koth-flare holds the zone's name. getKothForFlare reads it back to tell
        // which zone a flare starts.
        nbtItem.setString("kore.koth-flare", koth.getName());

        return nbtItem.getItem();
    }

    public String getKothForFlare(ItemStack stack) {
        if (ItemUtils.isAirOrNull(stack))
            return null;

        NBTItem nbtItem = new NBTItem(stack);

        // Items without the tag return null, which onFlarePlace treats as "not a flare".
        return nbtItem.hasTag("kore.koth-flare") ? nbtItem.getString("kore.koth-flare") : null;
    }

    /**
     * Pages are 1-based with ten ranks each. For page 2, ceiling is 20 and floor is 10, so only
     * entries with index 11 to 20 are formatted. index counts every entry from 1, so it is the
     * overall rank. A page of 0 or below, or past the end, yields an empty list.
     */
    public List<String> getKothTop(int pageRequest) {
        if (winsMem.isEmpty())
            return Collections.singletonList(FactionsKore.c("&cNo data."));

        List<Map.Entry<String, Integer>> map = new ArrayList<>(FactionsKore.sortByValues(winsMem).entrySet());

        int ceiling = pageRequest * 10;
        int floor = ceiling - 10;

        int index = 0;

        List<String> toReturn = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : map) {
            if (++index <= floor)
                continue;
            else if (index > ceiling)
                break;

            if (kothTopPlayerMode) {
                // In player mode every key must be a UUID string; UUID.fromString throws on a
                // faction-ID key.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey()));

                // Players without a faction are shown with the tag "None".
                String playerFactionTag = FactionsKore.getIntegration().hasFaction(offlinePlayer) ?
                        FactionsKore.getIntegration().getTagFromId(FactionsKore.getIntegration().getPlayerFactionId(offlinePlayer)) :
                        "None";

                toReturn.add(MS.parseSingle(kothTopFormat,
                        "FACTION", playerFactionTag,
                        "INDEX", index,
                        "USER", offlinePlayer.getName(),
                        "PLAYER", offlinePlayer.getName(),
                        "WINS", entry.getValue()));
                continue;
            }

            // In faction mode the key is a faction ID, and USER and FACTION both show its tag.
            String factionTag = FactionsKore.getIntegration().getTagFromId(entry.getKey());

            toReturn.add(MS.parseSingle(kothTopFormat,
                    "INDEX", index,
                    "USER", factionTag,
                    "FACTION", factionTag,
                    "WINS", entry.getValue()));
        }

        return toReturn;
    }

    private void loadAllData() {
        // Runs on the main thread on a later tick. It copies each data config's "wins" into
        // winsMem under the config's name, the same key used when a capture saves a win.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (String string : getDataConfigs().keySet()) {
                    Config config = getDataConfig(string);
                    winsMem.put(string, config.getInt("wins"));
                }
            }
        }.runTask(getPlugin());
    }

    /**
     * The message is broadcast before the reset, so TIME_LEFT shows the time left when the capper
     * stepped out. The capper fields are then cleared and the time reset, so the next capper
     * starts from the full capture time.
     */
    private void performLeave(String name, Koth koth) {
        broadcast(exitMessage, "LEFT", name, "TIME_LEFT", StringUtil.timeFormatted(koth.getSecsLeft(), true), "KOTH_NAME", koth.getName());

        koth.setCurrentPlayerCap(null);
        koth.setCurrentFacCap(null);
        koth.resetTime();
    }

    /**
     * Attempt to start a koth
     *
     * @param koth the koth to start
     */
    public void startKoth(Koth koth) {
        // The start event fires first. If a listener cancels it, nothing is broadcast and the zone
        // stays inactive, which callers detect by checking isActive afterwards.
        KothStartEvent kothStartEvent = new KothStartEvent(koth);
        Bukkit.getPluginManager().callEvent(kothStartEvent);

        if (kothStartEvent.isCancelled())
            return;

        broadcast(beginMessage, "KOTH_NAME", koth.getName(), "LOCATION", LocationUtil.locationToFancyString(koth.getCenter()));
        koth.setActive(true);
    }

    public boolean isGuiEnabled() {
        return guiEnabled;
    }

    /**
     * Schedules the main loop with no delay and a 20-tick period. Each run handles zones in name
     * order and then refreshes the GUI placeholders.
     */
    private void runKoth() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {

            public void run() {
                ZonedDateTime zonedDateTime = ZonedDateTime.now(zoneId);
                for (String id : koths.keySet()) {
                    Koth koth = koths.get(id);
                    // An inactive zone is only checked against its schedule for the current time
                    // in zoneId. It does no capture work on the run that starts it.
                    if (!koth.isActive()) {
                        if (koth.timeReady(zonedDateTime))
                            startKoth(koth);

                        continue;
                    }

                    // tickTimeout runs before anything else for an active zone; shouldTimeout
                    // reads the result further down when the zone is empty.
                    koth.tickTimeout();

                    if (koth.shouldRemind(reminderIntervalSeconds)) {
                        broadcast(reminderFormat,
                                "KOTH", koth.getName(),
                                "TIME_LEFT", StringUtil.timeFormatted(koth.getSecsLeft(), true),
                                "LOCATION", LocationUtil.locationToFancyString(koth.getCenter()),
                                "CAPPER", koth.isFacCap() ? (koth.getCurrentFacCap() != null ?
                                        FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap())
                                        : "None") : (koth.getCurrentPlayerCap() != null ? koth.getCurrentPlayerCap().getName() : "None"));
                    }

                    // A player is eligible only when alive, valid, not a spectator and not
                    // vanished or staff. KothPreCapEvent is then fired for each such player on
                    // every run, so listeners can exclude players one by one.
                    List<Player> playerList = LocationUtil.getPlayersInCuboid(koth.getAnchorOne(), koth.getAnchorTwo())
                            .stream()
                            .filter(player -> {
                                if (player.isDead() || !player.isValid() || player.getGameMode() == GameMode.SPECTATOR || FactionsKore.isPlayerVanishedOrInStaff(player))
                                    return false;

                                KothPreCapEvent preCapEvent = new KothPreCapEvent(koth, player);
                                Bukkit.getPluginManager().callEvent(preCapEvent);

                                return !preCapEvent.isCancelled();
                            }).collect(Collectors.toList());

                    // An empty zone ends early once shouldTimeout reports true. Otherwise it falls
                    // through, and a current capper is then found missing and dropped by
                    // performLeave.
                    if (playerList.isEmpty()) {
                        if (koth.shouldTimeout()) {
                            koth.endEarly();
                            continue;
                        }
                    } else {
                        // Progress is the elapsed capture time against the full capture time. For
                        // example, a capture time of 300 with 120 seconds left shows 180 out of
                        // 300.
                        if (progressBarEnabled)
                            playerList.forEach(p -> msgActionbar(p, progressBarFormat.replace("{PROGRESS_BAR}",
                                    ProgressBar.getProgressBar(koth.getCaptureTime() - koth.getSecsLeft(), koth.getCaptureTime(),
                                            progressBarChar.charAt(0), progressBarLength))));
                    }

                    // Players without a faction add a null entry, so one faction plus a
                    // factionless player gives a set of size 2. The contest checks below count
                    // that as two teams.
                    Set<String> uniqueFactionIDs = new HashSet<>();
                    for (Player player : playerList)
                        uniqueFactionIDs.add(FactionsKore.getIntegration().hasFaction(player) ? FactionsKore.getIntegration().getPlayerFactionId(player) : null);

                    // With no capper yet, this branch only chooses one. Time starts ticking on a
                    // later run, once the capping branch sees the new capper.
                    if (!koth.isCapping()) {
                        if (playerList.isEmpty()) continue;

                        if (koth.isFacCap()) {
                            // The null entry is dropped here, so only real faction IDs can be
                            // chosen as capper.
                            String[] factionIDs = uniqueFactionIDs.stream().filter(Objects::nonNull).toArray(String[]::new);

                            if (factionIDs.length == 0)
                                continue;

                            String name;
                            // For example, with faction A and a factionless player inside, the set
                            // is {A, null} and factionIDs is [A]. With contesting on, no capper is
                            // set this run; with it off, A is picked at random from factionIDs.
                            if (uniqueFactionIDs.size() != 1) {
                                // don't assign capper when multiple teams are on it.
                                if (factionIDs.length == 0 || koth.isContestWhenMultipleCappers())
                                    continue;

                                name = factionIDs[ThreadLocalRandom.current().nextInt(factionIDs.length)];
                            } else {
                                name = factionIDs[0];
                            }

                            koth.setCurrentFacCap(name);
                            String nameIn = FactionsKore.getIntegration().getTagFromId(name);

                            // The enter broadcast is sent only when trySetCooldown returns false
                            // for this zone's name. The capper is set either way, so the cooldown
                            // limits only the message.
                            if (!kothChangeCapperMessageCooldown.trySetCooldown(koth.getName(), kothEnterLeaveMessageCooldownMillis))
                                broadcast(enterMessage, "ENTERED", nameIn, "KOTH_NAME", koth.getName(), "CAP_TIME", StringUtil.timeFormatted(koth.getSecsLeft(), true));

                        } else {
                            Player player;
                            // In player mode, several eligible players block the choice when
                            // contesting is on; otherwise one of them is picked at random.
                            if (playerList.size() > 1) {
                                if (koth.isContestWhenMultipleCappers())
                                    continue;

                                player = playerList.get(ThreadLocalRandom.current().nextInt(playerList.size()));
                            } else {
                                player = playerList.get(0);
                            }

                            koth.setCurrentPlayerCap(player);

                            if (!kothChangeCapperMessageCooldown.trySetCooldown(koth.getName(), kothEnterLeaveMessageCooldownMillis))
                                broadcast(enterMessage, "ENTERED", player.getName(), "KOTH_NAME", koth.getName(), "CAP_TIME", StringUtil.timeFormatted(koth.getSecsLeft(), true));
                        }
                    } else {
                        // name starts empty and is filled only when one of the two branches below
                        // reaches tickTime. It is used in the capping and capture broadcasts.
                        boolean reward = false;
                        String name = "";
                        if (!koth.isFacCap() && koth.getCurrentPlayerCap() != null) {
                            // A capper who left or was filtered out is dropped and the time reset.
                            // The zone then picks a new capper on a later run.
                            if (!playerList.contains(koth.getCurrentPlayerCap())) {
                                performLeave(koth.getCurrentPlayerCap().getName(), koth);
                                continue;
                            }

                            // only tick the time if we allow factions to independently capture the KOTH even with another faction
                            if (uniqueFactionIDs.size() > 1 && koth.isContestWhenMultipleCappers())
                                continue;

                            // don't count multiple players
                            if (koth.isIgnoreFactions() && playerList.size() > 1)
                                continue;

                            // tickTime's boolean result decides whether the reward path below runs
                            // on this run.
                            reward = koth.tickTime();

                            name = koth.getCurrentPlayerCap().getName();
                        } else if (koth.getCurrentFacCap() != null) {
                            boolean found = false;

                            // The faction keeps the zone while at least one eligible player inside
                            // has its faction ID.
                            for (Player player : playerList) {
                                String idFac = FactionsKore.getIntegration().getPlayerFactionId(player);

                                if (koth.getCurrentFacCap().equals(idFac)) {
                                    found = true;
                                    break;
                                }
                            }

                            String tag = FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap());
                            if (!found) {
                                performLeave(tag, koth);
                                continue;
                            }

                            // Contesting only pauses the count here; the time left is kept, unlike
                            // performLeave, which resets it.
                            if (uniqueFactionIDs.size() > 1 && koth.isContestWhenMultipleCappers())
                                continue;

                            reward = koth.tickTime();

                            name = tag;
                        }

                        // While capping, a status broadcast goes out whenever the seconds left are
                        // a non-zero multiple of 30. For example, it fires at 90, 60 and 30 but
                        // not at 0.
                        if (koth.getSecsLeft() % 30 == 0 && koth.getSecsLeft() != 0) {
                            broadcast(cappingMessage,
                                    "CAPPING_FACTION", koth.isFacCap() ? name : FactionsKore.getIntegration().getTagFromId(FactionsKore.getIntegration().getPlayerFactionId(koth.getCurrentPlayerCap())),
                                    "CAPPING", name,
                                    "LOCATION", LocationUtil.locationToFancyString(koth.getCenter()),
                                    "KOTH_NAME", koth.getName(),
                                    "TIME_LEFT", StringUtil.timeFormatted(koth.getSecsLeft(), true));
                        }

                        if (!reward)
                            continue;

                        // In faction mode the win goes to the first online member of the capping
                        // faction found in the zone. It is stored under that player's UUID in
                        // player mode, or under the faction ID otherwise. The break ensures only
                        // one win is recorded per capture.
                        if (koth.isFacCap()) {
                            Player toExecute = null;
                            for (Player player : FactionsKore.getIntegration().getOnlineMembers(koth.getCurrentFacCap())) {
                                if (playerList.contains(player)) {
                                    toExecute = player;
                                    String string = kothTopPlayerMode ? player.getUniqueId().toString() : koth.getCurrentFacCap();

                                    Config config;
                                    int wins;

                                    // A key without a data file gets a new config starting from 0
                                    // wins. The in-memory map and the file are both set to the new
                                    // total, and the file is saved at once.
                                    if (!hasDataOn(string)) {
                                        config = createDataConfig(string);
                                        wins = 0;
                                    } else {
                                        config = getDataConfig(string);
                                        wins = config.getInt("wins");
                                    }

                                    winsMem.put(string, wins + 1);
                                    config.set("wins", wins + 1);
                                    config.saveConfig();
                                    break;
                                }
                            }

                            // Don't run commands if there is no winner. The winner will be selected from our valid players list.

                            KothCaptureEvent kothCaptureEvent;
                            // toExecute is null when none of the faction's online members returned
                            // by the integration is in the zone. Then the capture event fires with
                            // no player and no reward commands run, but the zone still ends below.
                            if (toExecute != null) {
                                kothCaptureEvent = new KothCaptureEvent(
                                        koth,
                                        FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap()),
                                        toExecute, playerList);

                                Bukkit.getPluginManager().callEvent(kothCaptureEvent);

                                for (String string : koth.getCommandWins()) {
                                    // A command containing {ALL_ONLINE} is dispatched once per
                                    // online member of the capping faction, with PLAYER and
                                    // ALL_ONLINE set to that member and LEADER to the offline
                                    // leader's name or "None". Other commands run once, with
                                    // {PLAYER} replaced by the crediting player and {FACTION} by
                                    // the tag.
                                    if (string.contains("{ALL_ONLINE}")) {
                                        OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(koth.getCurrentFacCap());
                                        String leaderName = offlineLeader == null ? "None" : offlineLeader.getName();

                                        List<Player> players = FactionsKore.getIntegration().getOnlineMembers(koth.getCurrentFacCap());

                                        for (Player player : players) {
                                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), MS.parseSingle(string,
                                                    "FACTION", name,
                                                    "LEADER", leaderName,
                                                    "PLAYER", player.getName(),
                                                    "ALL_ONLINE", player.getName()));
                                        }
                                    } else {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), string.replace("{PLAYER}", toExecute.getName()).replace("{FACTION}", name));
                                    }
                                }

                                for (String cmd : koth.getChancedCommands().keySet()) {
                                    double chance = koth.getChancedCommands().get(cmd);

                                    // nextFloat is in [0, 1), so the roll is in [0, 100), and the
                                    // command runs only when the roll is below the chance. For
                                    // example, a chance of 25 runs about a quarter of the time,
                                    // 100 always runs and 0 never does.
                                    if (ThreadLocalRandom.current().nextFloat() * 100 >= chance)
                                        continue;

                                    if (cmd.contains("{ALL_ONLINE}")) {
                                        OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(koth.getCurrentFacCap());
                                        String leaderName = offlineLeader == null ? "None" : offlineLeader.getName();

                                        List<Player> players = FactionsKore.getIntegration().getOnlineMembers(koth.getCurrentFacCap());

                                        for (Player player : players) {
                                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), MS.parseSingle(cmd,
                                                    "FACTION", name,
                                                    "LEADER", leaderName,
                                                    "PLAYER", player.getName(),
                                                    "ALL_ONLINE", player.getName()));
                                        }
                                    } else {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("{PLAYER}", toExecute.getName()).replace("{FACTION}", name));
                                    }
                                }
                            } else {
                                kothCaptureEvent = new KothCaptureEvent(
                                        koth,
                                        FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap()),
                                        null, playerList);

                                Bukkit.getPluginManager().callEvent(kothCaptureEvent);
                            }
                        } else {
                            // A capper without a faction gets a null pFacID and the tag "None".
                            // Their {ALL_ONLINE} commands then take the single-dispatch branch
                            // instead of looping over members.
                            String pFacID = FactionsKore.getIntegration().hasFaction(koth.getCurrentPlayerCap()) ? FactionsKore.getIntegration().getPlayerFactionId(koth.getCurrentPlayerCap()) : null;
                            String playerFactionTag = pFacID != null ? FactionsKore.getIntegration().getTagFromId(pFacID) : "None";
                            for (String string : koth.getCommandWins()) {

                                if (string.contains("{ALL_ONLINE}") && pFacID != null) {
                                    OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(pFacID);
                                    String leaderName = offlineLeader == null ? "None" : offlineLeader.getName();

                                    List<Player> players = FactionsKore.getIntegration().getOnlineMembers(pFacID);

                                    for (Player player : players) {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), MS.parseSingle(string,
                                                "FACTION", playerFactionTag,
                                                "LEADER", leaderName,
                                                "PLAYER", player.getName(),
                                                "ALL_ONLINE", player.getName()));
                                    }
                                } else {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), string.replace("{PLAYER}", name).replace("{FACTION}", playerFactionTag));

                                }

                            }

                            for (String cmd : koth.getChancedCommands().keySet()) {
                                double chance = koth.getChancedCommands().get(cmd);

                                if (ThreadLocalRandom.current().nextFloat() * 100 >= chance) continue;

                                if (cmd.contains("{ALL_ONLINE}") && pFacID != null) {
                                    OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(pFacID);
                                    String leaderName = offlineLeader == null ? "None" : offlineLeader.getName();

                                    List<Player> players = FactionsKore.getIntegration().getOnlineMembers(pFacID);

                                    for (Player player : players) {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), MS.parseSingle(cmd,
                                                "FACTION", playerFactionTag,
                                                "LEADER", leaderName,
                                                "PLAYER", player.getName(),
                                                "ALL_ONLINE", player.getName()));
                                    }
                                } else {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("{PLAYER}", name).replace("{FACTION}", playerFactionTag));
                                }
                            }

                            // In player mode the capture event carries no faction tag, only the
                            // capping player and the list of eligible players.
                            KothCaptureEvent kothCaptureEvent = new KothCaptureEvent(
                                    koth,
                                    null,
                                    koth.getCurrentPlayerCap(), playerList);

                            Bukkit.getPluginManager().callEvent(kothCaptureEvent);

                            // The win key is the capper's UUID in player mode, or the capper's
                            // faction ID otherwise. It is then loaded, created and saved the same
                            // way as in the faction branch.
                            String string = kothTopPlayerMode ?
                                    koth.getCurrentPlayerCap().getUniqueId().toString() : FactionsKore.getIntegration().getPlayerFactionId(koth.getCurrentPlayerCap());

                            Config config;
                            int wins;

                            if (!hasDataOn(string)) {
                                config = createDataConfig(string);
                                wins = 0;
                            } else {
                                config = getDataConfig(string);

                                wins = config.getInt("wins");
                            }

                            winsMem.put(string, wins + 1);
                            config.set("wins", wins + 1);
                            config.saveConfig();
                        }

                        // The end event and the capture broadcast come before the reset, so
                        // listeners and the message still see the capper fields. Afterwards the
                        // zone is inactive and waits for its next schedule time or flare.
                        KothEndEvent kothEndEvent = new KothEndEvent(koth);
                        Bukkit.getPluginManager().callEvent(kothEndEvent);

                        broadcast(captureMessage, "CAPTURED", name, "KOTH_NAME", koth.getName());

                        koth.setActive(false);
                        koth.resetTime();
                        koth.setCurrentPlayerCap(null);
                        koth.setCurrentFacCap(null);
                    }
                }

                // Rebuilds the same GUI placeholders as onEnable at the end of every run, so
                // active state, capper and time left stay current. Active state is shown as "True"
                // or "False".
                Map<String, String> mappings = new HashMap<>();

                for (String string : koths.keySet()) {
                    mappings.put("ACTIVE_" + string.toUpperCase(), fromBool(koths.get(string).isActive()));
                    mappings.put("CAPTURING_" + string.toUpperCase(), koths.get(string).getCappingName());
                    mappings.put("TIME_LEFT_" + string.toUpperCase(), StringUtil.timeFormatted(koths.get(string).getSecsLeft(), true));
                }

                for (ItemBuilder itemBuilder : guiBuilder.getItemBuilders())
                    itemBuilder.placeholderMap(mappings);

                guiBuilder.updateInventory();
            }
        };

        bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 20L);
    }

    private String fromBool(boolean in) {
        return in ? "True" : "False";
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // The checks run in order, so exact names such as "wins" are tried before the prefix
        // "wins_", and all named cases come before the generic <koth>_<field> split at the end.
        if (params.equals("is_gui_active"))
            return fromBool(isGuiEnabled());

        if (params.equalsIgnoreCase("nextkoth")) {
            // Picks the zone with the fewest minutes until its next scheduled start. Because the
            // test skips only strictly larger values, a tie goes to the zone later in name order.
            // For example, if "alpha" and "beta" are both 30 minutes away, the result is beta.
            Koth leastKoth = null;
            int leastMinutes = Integer.MAX_VALUE;
            for (Koth koth : getKoths()) {
                int minutesUntilNextScheduledStart = koth.getMinutesUntilNextScheduledStart(zoneId);

                if (leastMinutes < minutesUntilNextScheduledStart)
                    continue;

                leastMinutes = minutesUntilNextScheduledStart;
                leastKoth = koth;
            }

            return leastKoth == null ? "None" : leastKoth.getName();
        }

        if (params.equalsIgnoreCase("nextkothtime")) {
            int leastMinutes = Integer.MAX_VALUE;
            for (Koth koth : getKoths()) {
                int minutesUntilNextScheduledStart = koth.getMinutesUntilNextScheduledStart(zoneId);

                if (leastMinutes < minutesUntilNextScheduledStart)
                    continue;

                leastMinutes = minutesUntilNextScheduledStart;
            }

            // With no zones configured, leastMinutes is still Integer.MAX_VALUE when it is
            // formatted.
            return StringUtil.timeFormattedNoSeconds(leastMinutes, true);
        }

        if (params.equalsIgnoreCase("currentkoth")) {
            Koth currentActive = null;
            // Zones are walked in name order, so the result is the active zone with the lowest
            // name.
            for (Koth koth : getKoths()) {
                if (koth.isActive()) {
                    currentActive = koth;
                    break;
                }
            }

            if (currentActive != null) return currentActive.getName();
            else return "None";
        }

        if (params.startsWith("top_wins_")) {
            String replaced = params.replace("top_wins_", "");

            // The suffix must be an integer; parseInt throws NumberFormatException otherwise.
            int index = Integer.parseInt(replaced);

            List<Map.Entry<String, Integer>> topMap = getTopMap();

            // Ranks are 1-based; 0, negative numbers and ranks past the list size return "N/A".
            return index <= 0 || index > topMap.size() ? "N/A" : topMap.get(index - 1).getValue().toString();
        }


        if (params.equalsIgnoreCase("wins"))
            return String.valueOf(getWins(player));

        if (params.startsWith("wins_")) {
            String facTag = params.replace("wins_", "");

            // The placeholder takes a faction tag and converts it to an ID before reading wins. An
            // unknown tag returns "0".
            String facID = FactionsKore.getIntegration().getIdFromTag(facTag);

            if (facID == null) return "0";
            return getWins(facID) + "";
        }

        if (params.startsWith("percentage_")) {
            String kothTag = params.replace("percentage_", "");

            Koth koth = getKoth(kothTag);

            if (koth == null) return "Koth " + kothTag + " doesn't exist.";

            int totalTime = koth.getCaptureTime();
            int timeLeft = koth.getSecsLeft();

            int totalTimePassed = totalTime - timeLeft;

            // Elapsed time as a percentage of the capture time. For example, a capture time of 300
            // with 120 seconds left gives 180 / 300 × 100 = 60.
            double percentage = ((double) totalTimePassed / totalTime) * 100;

            return StringUtil.parseDecimal(percentage);
        }

        if (params.startsWith("progress_bar_")) {
            String kothTag = params.replace("progress_bar_", "");

            Koth koth = getKoth(kothTag);

            if (koth == null) return "Koth " + kothTag + " doesn't exist.";

            return MS.parseSingle(progressBarFormat.replace("{PROGRESS_BAR}", ProgressBar.getProgressBar(koth.getCaptureTime() - koth.getSecsLeft(), koth.getCaptureTime(),
                    progressBarChar.charAt(0), progressBarLength)));
        }

        if (params.startsWith("top_name_")) {
            String replaced = params.replace("top_name_", "");

            int index = Integer.parseInt(replaced);

            List<Map.Entry<String, Integer>> topMap = getTopMap();

            // Out-of-range ranks return "None" here, while top_wins_ returns "N/A" for the same
            // case.
            if (index <= 0 || index > topMap.size()) return "None";

            if (kothTopPlayerMode) {
                // In player mode the key is turned back into an OfflinePlayer to show a name; in
                // faction mode it is shown as the faction's tag.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(topMap.get(index - 1).getKey()));

                return offlinePlayer.getName();
            } else {
                return FactionsKore.getIntegration().getTagFromId(topMap.get(index - 1).getKey());
            }
        }

        if (params.equalsIgnoreCase("currentlocation")) {
            // The currentlocation placeholders all use the first active zone in name order and
            // return "None" when none is active.
            Koth currentActive = findFirstActiveKoth();
            if (currentActive != null)
                return LocationUtil.locationToFancyString(currentActive.getCenter());
            else
                return "None";
        }

        if (params.equalsIgnoreCase("currentlocation_x")) {
            Koth currentActive = findFirstActiveKoth();
            if (currentActive == null)
                return "None";
            else
                return String.valueOf(currentActive.getCenter().getBlockX());
        }

        if (params.equalsIgnoreCase("currentlocation_y")) {
            Koth currentActive = findFirstActiveKoth();
            if (currentActive == null)
                return "None";
            else
                return String.valueOf(currentActive.getCenter().getBlockY());
        }

        if (params.equalsIgnoreCase("currentlocation_z")) {
            Koth currentActive = findFirstActiveKoth();
            if (currentActive == null)
                return "None";
            else
                return String.valueOf(currentActive.getCenter().getBlockZ());
        }

        if (params.equalsIgnoreCase("currentlocation_world")) {
            Koth currentActive = findFirstActiveKoth();
            if (currentActive == null)
                return "None";
            else
                return String.valueOf(currentActive.getCenter().getWorld().getName());
        }

        // Generic form <koth>_<field>, where "current" means the first active zone. The zone's
        // name is only the text before the first underscore, so only names without underscores
        // resolve here. Unknown zones and fields return an empty string.
        String[] split = params.split("_");
        if (split.length == 1) return "";

        Koth koth;
        if (split[0].equals("current")) {
            koth = findFirstActiveKoth();

            if (koth == null) return "";
        } else if (!koths.containsKey(split[0])) return "";
        else {
            koth = koths.get(split[0]);
        }

        switch (split[1]) {
            case "timeleft":
                // timeleft reports "Not Active" for an inactive zone instead of its remaining
                // seconds.
                return koth.isActive() ? StringUtil.timeFormatted(koth.getSecsLeft(), true) : "Not Active";
            case "capper":
                return koth.getCappingName();
        }
        return "";
    }

    /**
     * Walks the TreeMap in name order and returns the first active zone, or null when none is
     * active.
     */
    private Koth findFirstActiveKoth() {
        for (Koth koth : koths.values()) {
            if (koth.isActive()) return koth;
        }

        return null;
    }

    /**
     * The getters below return the configured templates as stored, with placeholders such as
     * {PLAYER}, {AMOUNT} and {KOTH} still unfilled.
     */
    public String getGiveFlareMessage() {
        return giveFlareMessage;
    }

    public String getGivenFlareMessage() {
        return givenFlareMessage;
    }

    public ItemBuilder getFlareItemBuilder() {
        return flareItemBuilder;
    }

    public String getKothTopHeader() {
        return kothTopHeader;
    }

    public String getKothTopFormat() {
        return kothTopFormat;
    }

    public String getKothStatsFormat() {
        return kothStatsFormat;
    }

    public String getKothScheduleHeader() {
        return kothScheduleHeader;
    }

    public String getForcefullyEndedMessage() {
        return forcefullyEndedMessage;
    }
}
