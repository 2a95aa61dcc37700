/*
 * Runs scheduled king-of-the-hill zones. onEnable loads each koth's region, schedule, capture time
 * and rewards from config, then starts the repeating task in runKoth. Each cycle, the task starts
 * a koth when its schedule matches the configured time zone; for an active koth it tracks who
 * stands in the cuboid, ticks capture time and pays out rewards. Wins are counted in winsMem,
 * keyed by player UUID or faction ID depending on kothTopPlayerMode, and each win is also written
 * to a per-key data config that loadAllData reads back on enable. The same koth and win state
 * feeds the GUI placeholders refreshed after every cycle, the koth-top pages and
 * onPlaceholderRequest. onEnable must run before the other methods because it creates the maps,
 * the GUI builder and the task, and onDisable cancels that task.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.KothCaptureEvent;
import com.fenvalin.kore.event.KothEndEvent;
import com.fenvalin.kore.event.KothStartEvent;
import com.fenvalin.kore.object.Koth;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.ProgressBar;
import com.fenvalin.kore.util.StringUtil;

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
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The class used to represent the KOTH Feature
 */
public class KothFeature extends Feature {
    /**
     * Reminder broadcast text. The task fills {KOTH}, {TIME_LEFT}, {LOCATION} and {CAPPER} through
     * broadcast, where {CAPPER} is the faction tag or player name, or "None" when nobody holds the
     * koth.
     */
    @ConfigValue(name = "format", path = "feature.reminders", isDefault = true)
    private String reminderFormat = "&aReminder that the {KOTH} koth is still active! {CAPPER}&8({TIME_LEFT})&a is currently capturing.";

    /**
     * Seconds between reminders. onEnable copies it onto every Koth through setReminderSeconds,
     * and it is also passed to shouldRemind on each active cycle.
     */
    @ConfigValue(name = "interval-seconds", path = "feature.reminders", isDefault = true)
    private int reminderIntervalSeconds = 300;

    /**
     * When true, wins are recorded and ranked per player UUID; when false, per faction ID. It
     * decides how winsMem keys are read in getWins, getKothTop and the top_name_ placeholder, so
     * data saved under the other setting keeps its old keys.
     */
    @ConfigValue(name = "koth-top-mode-player-mode")
    private boolean kothTopPlayerMode;

    /**
     * When on, every counted player inside an active koth gets the progress bar on the action bar
     * each cycle.
     */
    @ConfigValue(name = "enabled", path = "feature.progress-bar")
    private boolean progressBarEnabled;

    /**
     * Number of bar segments passed to ProgressBar.getProgressBar, both in the task and in the
     * progress_bar_ placeholder.
     */
    @ConfigValue(name = "length", path = "feature.progress-bar")
    private int progressBarLength;

    /**
     * Only the first character is used (charAt(0)), so an empty string throws once a bar is drawn.
     */
    @ConfigValue(name = "character", path = "feature.progress-bar", isDefault = true)
    private String progressBarChar = "*";

    /**
     * Template in which {PROGRESS_BAR} is replaced with the built bar.
     */
    @ConfigValue(name = "format", path = "feature.progress-bar")
    private String progressBarFormat;

    /**
     * Maps player UUIDs or faction IDs to their amount of wins.
     */
    private Map<String, Integer> winsMem;

    /**
     * Loaded koths keyed by their config section name. Because this is a TreeMap, iteration,
     * getKoths and findFirstActiveKoth all follow key order, and lookups are case-sensitive.
     */
    private TreeMap<String, Koth> koths;
    /**
     * Broadcast templates read in onEnable from feature.* keys. exitMessage comes from
     * "leave-message" and cappingMessage from "currently-capping-message".
     */
    private String enterMessage, exitMessage, cappingMessage, captureMessage, beginMessage;

    /**
     * Used both to match schedules in the task and to compute the next koth in placeholders. It is
     * built in onEnable, where an unknown zone string makes ZoneId.of throw.
     */
    private ZoneId zoneId;

    /**
     * Built from the feature.gui section. Its items' placeholders are refreshed at the end of
     * every task cycle.
     */
    private GuiBuilder guiBuilder;

    /**
     * Only reported through isGuiEnabled and the is_gui_active placeholder; getKothGUI checks isOn
     * instead.
     */
    @ConfigValue(name = "enabled", path = "feature.gui")
    private boolean guiEnabled;

    /**
     * @param player - get wins of player
     * @return the wins
     */
    public int getWins(Player player) {
        // Reads the player's UUID string key, so this gives a real count only when wins are kept
        // per player. A player with no record gives 0.
        return this.winsMem.getOrDefault(player.getUniqueId().toString(), 0);
    }

    /**
     * Gets the wins of the given factionId
     *
     * @param faction - the faction ID
     * @return the win amount
     */
    public int getWins(String faction) {
        // In player mode no entry exists per faction, so the faction's total is summed over its
        // online and offline members' personal wins. For example, members with 2 and 3 wins give
        // 5.
        if (this.kothTopPlayerMode) {
            int total = 0;
            for (Player player : FactionsKore.getIntegration().getOnlineMembers(faction)) {
                total += this.winsMem.getOrDefault(player.getUniqueId().toString(), 0);
            }
            for (OfflinePlayer offlinePlayer : FactionsKore.getIntegration().getOfflineMembers(faction)) {
                total += this.winsMem.getOrDefault(offlinePlayer.getUniqueId().toString(), 0);
            }
            return total;
        }
        // Otherwise the faction ID itself is the key, and an unknown ID gives 0.
        return this.winsMem.getOrDefault(faction, 0);
    }

    /**
     * @param key - get koth, name or id
     * @return the koth object
     */
    public Koth getKoth(String key) {
        // Exact, case-sensitive lookup by config name; returns null when absent.
        return this.koths.getOrDefault(key, null);
    }

    /**
     * @return the sorted winsMem
     */
    public List<Map.Entry<String, Integer>> getTopMap() {
        // Copies the entries in the order FactionsKore.sortByValues returns, so callers can index
        // ranks without touching winsMem.
        return new ArrayList<>(FactionsKore.sortByValues(this.winsMem).entrySet());
    }

    /**
     * Disable the koth feature
     */
    @Override
    public void onDisable() {
        // Stops the repeating task started by runKoth; the koths' own state is left as it is.
        cancelTask(this.bukkitTask);
    }

    /**
     * Enables the KOTH feature
     */
    @Override
    public void onEnable() {
        // New maps on each enable, so a re-enable does not keep koths or wins from a previous run.
        this.winsMem = new HashMap<>();
        this.koths = new TreeMap<>();
        this.zoneId = ZoneId.of(getConfig().getString("feature.time-zone"));
        this.enterMessage = getConfig().getString("feature.enter-message");
        this.captureMessage = getConfig().getString("feature.capture-message");
        this.exitMessage = getConfig().getString("feature.leave-message");
        this.beginMessage = getConfig().getString("feature.begin-message");
        this.cappingMessage = getConfig().getString("feature.currently-capping-message");
        this.guiBuilder = new GuiBuilder("feature.gui", getConfig());
        // Each child key of feature.koths becomes one Koth named after that key. The feature.koths
        // section must exist, or getConfigurationSection gives nothing to iterate.
        for (String string : getConfig().getConfigurationSection("feature.koths").getKeys(false)) {
            String path = "feature.koths." + string;
            int maxTime = getConfig().getInt(path + ".max-run-time");
            int seconds = getConfig().getInt(path + ".cap-time");
            boolean facCap = getConfig().getBoolean(path + ".fac-cap");
            // Contest handling defaults to true when the key is absent.
            boolean contestWhenMultipleCappers = getConfig().getBoolean(path + ".contest-when-multiple-cappers", true);
            final Location cornerOne = LocationUtil.parseToLocation(getConfig().getString(path + ".corner-one"));
            final Location cornerTwo = LocationUtil.parseToLocation(getConfig().getString(path + ".corner-two"));
            final List<String> times = getConfig().getStringList(path + ".schedule");
            // Rewards are collected into a set, so a duplicated command line runs once and the
            // listed order is not kept.
            final Set<String> commands = new HashSet<>(getConfig().getStringList(path + ".rewards"));
            // Load chanced rewards
            final Map<String, Double> chancedRewards = new HashMap<>();
            if (getConfig().contains(path + ".chanced-rewards")) {
                for (String cmd : getConfig().getStringList(path + ".chanced-rewards")) {
                    // Each entry is "chance:command", split at the first colon only so the command
                    // itself may contain colons. For example, "50:say hi" gives chance 50.0 and
                    // command "say hi". An entry without a colon or with a non-numeric chance
                    // throws, and a repeated command keeps the last chance.
                    final String[] split = cmd.split(":", 2);
                    final double chance = Double.parseDouble(split[0]);
                    chancedRewards.put(split[1], chance);
                }
            }
            // Create the new koth object
            final Koth koth = new Koth(string, maxTime, seconds, facCap, contestWhenMultipleCappers, cornerOne, cornerTwo, commands, chancedRewards, times);
            koth.setReminderSeconds(this.reminderIntervalSeconds);
            this.koths.put(string, koth);
        }
        // Seeds the GUI placeholders ACTIVE_, CAPTURING_ and TIME_LEFT_ with the upper-cased koth
        // name; koth "spawn", for example, gives ACTIVE_SPAWN. Here isActive()+"" yields lowercase
        // true/false, while the task later writes True/False through fromBool.
        final Map<String, String> mappings = new HashMap<>();
        for (String string : this.koths.keySet()) {
            mappings.put("ACTIVE_" + string.toUpperCase(), this.koths.get(string).isActive() + "");
            mappings.put("CAPTURING_" + string.toUpperCase(), this.koths.get(string).getCappingName());
            mappings.put("TIME_LEFT_" + string.toUpperCase(), StringUtil.timeFormatted(this.koths.get(string).getSecsLeft(), true));
        }
        // Each GUI item receives the same mapping so its text can show these values.
        for (ItemBuilder itemBuilder : this.guiBuilder.getItemBuilders()) {
            itemBuilder.placeholderMap(mappings);
        }
        // Rebuilds the inventory so it shows the seeded values before the task's first cycle.
        this.guiBuilder.updateInventory();
        // Wins load one server tick later through a scheduled task, so winsMem stays empty until
        // then.
        loadAllData();
        // Started last, after the koths and GUI exist, because the task's first cycle runs with no
        // delay.
        runKoth();
    }

    /**
     * Doesn't let the player do anything when inside the koth GUI.
     *
     * @param e - the event
     */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Any click is cancelled, in either half of the view, while the clicker's top inventory is
        // the built koth GUI, so items can't be moved out. The null checks just return early.
        if (e.getWhoClicked().getOpenInventory() == null) {
            return;
        }

        if (e.getWhoClicked().getOpenInventory().getTopInventory() == null) {
            return;
        }
        if (e.getWhoClicked().getOpenInventory().getTopInventory().equals(this.guiBuilder.getBuiltInventory())) {
            e.setCancelled(true);
        }
    }

    /**
     * @return the zone id for the timezone
     *         (for start times to make sense)
     */
    public ZoneId getZoneId() {
        return this.zoneId;
    }

    /**
     * @return a list of all KOTH object in cache
     */
    public List<Koth> getKoths() {
        // Returns a copy in key order, so callers can't change the koth map.
        return new ArrayList<>(this.koths.values());
    }

    /**
     * @return the Inventory object returned by the builder
     */
    public Inventory getKothGUI() {
        // Returns null while the feature is off, so callers must check before opening it.
        if (!isOn()) {
            return null;
        }
        return this.guiBuilder.getBuiltInventory();
    }

    /**
     * @return the amount of koth top pages,
     *         with 10 entries per page
     */
    public int getMaxPages() {
        // Rounds size/10 up: 25 entries give 3 pages, 20 give 2, and no entries give 0.
        return this.winsMem.size() % 10 == 0 ? this.winsMem.size() / 10 : this.winsMem.size() / 10 + 1;
    }

    /**
     * The default format for getting a KOTH top page
     *
     * @param pageRequest - the page the user requested
     * @return a list of koth top at the given pageRequest
     */
    public List<String> getKothTop(int pageRequest) {
        // With no wins, a single "No data." line is returned for any page.
        if (this.winsMem.isEmpty()) {
            return Collections.singletonList(FactionsKore.c("&cNo data."));
        }
        List<Map.Entry<String, Integer>> map = new ArrayList<>(FactionsKore.sortByValues(this.winsMem).entrySet());
        // Page n covers ranks floor+1 to ceiling, so page 2 shows ranks 11 to 20, and a page past
        // the end returns an empty list. index counts from 1 and is printed as the rank.
        int ceiling = pageRequest * 10;
        int floor = ceiling - 10;
        int index = 0;
        List<String> toReturn = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : map) {
            ++index;
            if (index <= floor) {
                continue;
            }
            if (index > ceiling) {
                break;
            }
            // In player mode keys are parsed as UUIDs and shown by the offline player's name;
            // otherwise they are faction IDs shown by tag.
            if (this.kothTopPlayerMode) {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey()));
                toReturn.add(FactionsKore.c("&e" + index + ". &a" + offlinePlayer.getName() + " &e" + entry.getValue() + " &awins"));
            }
            else {
                String factionTag = FactionsKore.getIntegration().getTagFromId(entry.getKey());
                toReturn.add(FactionsKore.c("&e" + index + ". &a" + factionTag + " &e" + entry.getValue() + " &awins"));
            }
        }
        return toReturn;
    }

    /**
     * Loads all the data
     */
    private void loadAllData() {
        // Runs on the main thread one tick later. Each data config's name becomes the winsMem key
        // and its "wins" integer the count, overwriting any entry already in memory.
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
     * Announces that the capper left the koth and resets its capture.
     */
    private void performLeave(String name, Koth koth) {
        // The broadcast reads the remaining time before resetTime runs. Both capper fields are
        // then cleared, so the next cycle treats the koth as not being captured and may pick a new
        // capper.
        broadcast(this.exitMessage, "LEFT", name, "TIME_LEFT", StringUtil.timeFormatted(koth.getSecsLeft(), true), "KOTH_NAME", koth.getName());
        koth.setCurrentPlayerCap(null);
        koth.setCurrentFacCap(null);
        koth.resetTime();
    }

    /**
     * Handle of the repeating task from runKoth, cancelled in onDisable.
     */
    private BukkitTask bukkitTask;

    /**
     * Starts a koth.
     *
     * @param koth - the koth to start
     */
    public void startKoth(Koth koth) {
        // The start event fires before the broadcast and activation. Its result is not checked, so
        // listeners can observe the start but cannot stop it.
        KothStartEvent kothStartEvent = new KothStartEvent(koth);
        Bukkit.getPluginManager().callEvent(kothStartEvent);
        broadcast(this.beginMessage, "KOTH_NAME", koth.getName(), "LOCATION", LocationUtil.locationToFancyString(koth.getCenter()));
        // Once active, the task stops checking this koth's schedule and starts tracking capture
        // instead.
        koth.setActive(true);
    }

    public boolean isGuiEnabled() {
        return this.guiEnabled;
    }

    /**
     * Runs the koth task
     */
    private void runKoth() {
        // Each cycle visits every koth in key order and then refreshes the GUI placeholders. Every
        // continue below only skips the rest of the current koth, so the GUI refresh still runs.
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // An inactive koth hands the current hour and minute in zoneId to timeReady. The
                // task repeats far more often than once a minute, so the check recurs within a
                // matching minute until the koth becomes active.
                for (String id : koths.keySet()) {
                    Koth koth = KothFeature.this.koths.get(id);
                    // If the koth isn't active
                    if (!koth.isActive()) {
                        // Get the time...
                        ZonedDateTime zonedDateTime = ZonedDateTime.now(zoneId);
                        // If the time is ready to start a koth
                        if (koth.timeReady(new int[]{zonedDateTime.getHour(), zonedDateTime.getMinute()})) {
                            // Start the koth
                            KothFeature.this.startKoth(koth);
                        }
                    }
                    // If the koth is active
                    else {
                        // Tick the timeout
                        koth.tickTimeout();
                        // The capper shown follows the koth's mode: the faction tag under faction
                        // capping, the player name otherwise, or "None" when no capper is set.
                        if (koth.shouldRemind(reminderIntervalSeconds)) {
                            broadcast(reminderFormat, "KOTH", koth.getName(), "TIME_LEFT", StringUtil.timeFormatted(koth.getSecsLeft(), true), "LOCATION", LocationUtil.locationToFancyString(koth.getCenter()),
                                    "CAPPER", koth.isFacCap() ? (koth.getCurrentFacCap() != null ? FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap()) : "None") : (koth.getCurrentPlayerCap() != null ? koth.getCurrentPlayerCap().getName() : "None"));
                        }
                        // Get all the players inside the cuboid
                        final List<Player> playerList = LocationUtil.getPlayersInCuboid(koth.getAnchorOne(), koth.getAnchorTwo()).stream()
                                .filter(z -> !z.isDead() && z.isValid() && !FactionsKore.isPlayerVanishedOrInStaff(z)).collect(Collectors.toList());
                        // If the player list is empty...
                        if (playerList.isEmpty()) {
                            // Check if the koth has timed out
                            if (koth.shouldTimeout()) {
                                // End the koth early
                                koth.endEarly();
                                // Ending early skips capture handling and rewards for this koth.
                                // An empty koth that has not yet timed out falls through, so a
                                // holder who left is still detected below.
                                continue;
                            }
                        }

                        // Elapsed capture time drives the bar: with a capture time of 300 and 240
                        // seconds left, the bar is drawn at 60 of 300.
                        if (progressBarEnabled) {
                            playerList.forEach(p -> msgActionbar(p, progressBarFormat.replace("{PROGRESS_BAR}", ProgressBar.getProgressBar(koth.getCaptureTime() - koth.getSecsLeft(), koth.getCaptureTime(), progressBarChar.charAt(0), progressBarLength))));
                        }

                        // Holds one entry per distinct faction among the counted players, with
                        // null standing for everyone without a faction. Two members of faction A
                        // plus one factionless player give {A, null}, size 2, which the contest
                        // checks below treat as more than one group.
                        Set<String> uniqueFactionIDs = new HashSet<>();
                        for (Player player : playerList) {
                            uniqueFactionIDs.add(FactionsKore.getIntegration().hasFaction(player) ? FactionsKore.getIntegration().getPlayerFactionId(player) : null);
                        }

                        // If the koth is not being captured...
                        if (!koth.isCapping()) {
                            // If there are is no one capping...
                            if (playerList.isEmpty()) {
                                // Nobody is inside to begin a capture, so the koth waits.
                                continue;
                            }
                            // Well, someone is in the cuboid....
                            // If we are using factions capping...
                            if (koth.isFacCap()) {
                                // Only non-null IDs are kept here; the set size still counts the
                                // factionless group.
                                final String[] factionIDs = uniqueFactionIDs.stream().filter(Objects::nonNull).toArray(String[]::new);
                                final String name;

                                // We only care if there is a single faction capping
                                if (uniqueFactionIDs.size() == 1 && factionIDs.length == 1) {
                                    // A capper is taken directly only when exactly one faction and
                                    // no factionless player stand inside.
                                    name = factionIDs[0];
                                } else {
                                    // If there are no valid players or the koth is configured to not be contested
                                    if (factionIDs.length == 0 || koth.isContestWhenMultipleCappers()) {
                                        // Examples: {null} alone skips; {A, null} yields A and {A,
                                        // B} yields A or B, but only when contesting is off.
                                        continue;
                                    }
                                    // Get a random faction ID
                                    name = factionIDs[ThreadLocalRandom.current().nextInt(factionIDs.length)];
                                }

                                // Set the current cap
                                koth.setCurrentFacCap(name);
                                // Enter message
                                String nameIn = FactionsKore.getIntegration().getTagFromId(name);
                                // The entry message shows the time left when capture begins; no
                                // capture time is ticked in this cycle.
                                broadcast(enterMessage, "ENTERED", nameIn, "KOTH_NAME", koth.getName(), "CAP_TIME", StringUtil.timeFormatted(koth.getSecsLeft(), true));
                            }
                            // We aren't using factions capping...
                            else {
                                final Player player;
                                // With several players inside, contesting skips the cycle;
                                // otherwise one player is drawn at random. A lone player is taken
                                // directly.
                                if (playerList.size() > 1) {
                                    if (koth.isContestWhenMultipleCappers()) {
                                        continue;
                                    }
                                    player = playerList.get(ThreadLocalRandom.current().nextInt(playerList.size()));
                                } else {
                                    player = playerList.get(0);
                                }
                                koth.setCurrentPlayerCap(player);
                                // Enter message
                                broadcast(enterMessage, "ENTERED", player.getName(), "KOTH_NAME", koth.getName(), "CAP_TIME", StringUtil.timeFormatted(koth.getSecsLeft(), true));
                            }
                        }
                        // The koth is being capped...
                        else {
                            // Boolean that tells us if we should reward the cappers
                            // default false
                            boolean reward = false;
                            // "" as we use the variable name below.
                            String name = "";
                            // If we are using single player capping
                            if (!koth.isFacCap() && koth.getCurrentPlayerCap() != null) {
                                // If the player is in the cuboid
                                if (playerList.contains(koth.getCurrentPlayerCap())) {
                                    // Contest here counts distinct faction groups, not heads. Two
                                    // factionless players give {null}, size 1, so the holder keeps
                                    // capturing. The holder plus a player of another faction
                                    // pauses this cycle, and the capper and time are left
                                    // unchanged.
                                    if (uniqueFactionIDs.size() > 1 && koth.isContestWhenMultipleCappers()) {
                                        continue;
                                    }
                                    // tickTime's boolean decides whether this cycle completes the
                                    // capture.
                                    reward = koth.tickTime();
                                    name = koth.getCurrentPlayerCap().getName();
                                }
                                // The player isn't in the cuboid...
                                else {
                                    // "leaves"
                                    performLeave(koth.getCurrentPlayerCap().getName(), koth);
                                    // The holder is no longer among the counted players, whether
                                    // they left, died, went vanished or became invalid, so the
                                    // capture is dropped.
                                    continue;
                                }
                            }
                            // If we are using faction capping
                            else if (koth.getCurrentFacCap() != null) {
                                // See if we can find the faction inside the cuboid
                                boolean found = false;
                                // The faction keeps the koth as long as any counted player inside
                                // belongs to it.
                                for (Player player : playerList) {
                                    final String idFac = FactionsKore.getIntegration().getPlayerFactionId(player);
                                    if (koth.getCurrentFacCap().equals(idFac)) {
                                        found = true;
                                        break;
                                    }
                                }
                                final String tag = FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap());
                                // If we found the faction
                                if (found) {
                                    // Same contest rule as player capping: any other group inside,
                                    // with factionless players counting as one group, pauses this
                                    // cycle when contesting is on.
                                    if (uniqueFactionIDs.size() > 1 && koth.isContestWhenMultipleCappers()) {
                                        continue;
                                    }
                                    reward = koth.tickTime();
                                    name = tag;
                                }
                                // The faction wasn't found inside the region
                                else {
                                    // No member is left inside, so the faction loses the capture
                                    // and a later cycle may pick a new capper.
                                    performLeave(tag, koth);
                                    continue;
                                }
                            }

                            // Broadcasts at every multiple of 30 seconds left except 0, for
                            // example at 90, 60 and 30. In player capping, the faction shown is
                            // the holder's own faction.
                            if (koth.getSecsLeft() % 30 == 0 && koth.getSecsLeft() != 0) {
                                broadcast(cappingMessage, "CAPPING_FACTION", koth.isFacCap() ? FactionsKore.getIntegration().getTagFromId(name) : FactionsKore.getIntegration().getTagFromId(FactionsKore.getIntegration().getPlayerFactionId(koth.getCurrentPlayerCap())), "CAPPING", name,
                                        "LOCATION", LocationUtil.locationToFancyString(koth.getCenter()), "KOTH_NAME", koth.getName(), "TIME_LEFT", StringUtil.timeFormatted(koth.getSecsLeft(), true));
                            }

                            // If we should reward the capturing faction/player
                            if (!reward) {
                                // The capture is not finished this cycle, so the koth stays
                                // active.
                                continue;
                            }
                            // If we are using faction capping...
                            if (koth.isFacCap()) {
                                // toExecute becomes the first online member of the capturing
                                // faction who is counted inside. The break means only that one
                                // player is credited and named in the rewards.
                                Player toExecute = null;
                                for (Player player : FactionsKore.getIntegration().getOnlineMembers(koth.getCurrentFacCap())) {
                                    if (!playerList.contains(player)) {
                                        continue;
                                    }
                                    toExecute = player;
                                    // Save the data...
                                    Config config;
                                    int wins;
                                    // One win is recorded per capture, under the player's UUID in
                                    // player mode or under the faction ID otherwise. It is written
                                    // both to memory and to the data config, which is created with
                                    // a starting count of 0 on the first win.
                                    String string = kothTopPlayerMode ? player.getUniqueId().toString() : koth.getCurrentFacCap();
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
                                // If no member was found, the capture event still fires with a
                                // null player and no reward commands run, but the koth still ends
                                // below.
                                if (toExecute != null) {
                                    KothCaptureEvent kothCaptureEvent = new KothCaptureEvent(koth, FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap()), toExecute, playerList);
                                    Bukkit.getPluginManager().callEvent(kothCaptureEvent);
                                    // {FACTION} here receives name, the faction tag set earlier in
                                    // this cycle.
                                    for (String string : koth.getCommandWins()) {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                                                string.replace("{PLAYER}", toExecute.getName()).replace("{FACTION}", name));
                                    }
                                    // Each chanced command is rolled on its own. nextFloat()*100
                                    // falls in [0, 100), so a chance of 25 runs about a quarter of
                                    // the time, 0 never runs, and 100 or more always runs.
                                    for (String s : koth.getChancedCommands().keySet()) {
                                        final double chance = koth.getChancedCommands().get(s);
                                        if (ThreadLocalRandom.current().nextFloat() * 100 < chance) {
                                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), s.replace("{PLAYER}", toExecute.getName()).replace("{FACTION}", name));
                                        }
                                    }
                                } else {
                                    KothCaptureEvent kothCaptureEvent = new KothCaptureEvent(koth, FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap()), null, playerList);
                                    Bukkit.getPluginManager().callEvent(kothCaptureEvent);
                                }
                            }
                            // We aren't using faction capping...
                            else {
                                String pFacID = FactionsKore.getIntegration().getPlayerFactionId(koth.getCurrentPlayerCap());
                                // A capper without a faction gets "None" for {FACTION}.
                                String playerFactionTag = pFacID != null ? FactionsKore.getIntegration().getTagFromId(pFacID) : "None";
                                // In player capping, the commands and capture event come before
                                // the win is saved, the reverse of the faction branch.
                                for (String string : koth.getCommandWins()) {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                                            string.replace("{PLAYER}", name).replace("{FACTION}", playerFactionTag));
                                }
                                for (String s : koth.getChancedCommands().keySet()) {
                                    final double chance = koth.getChancedCommands().get(s);
                                    if (ThreadLocalRandom.current().nextFloat() * 100 < chance) {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), s.replace("{PLAYER}", name).replace("{FACTION}", playerFactionTag));
                                    }
                                }
                                // Call the event
                                KothCaptureEvent kothCaptureEvent = new KothCaptureEvent(koth, null, koth.getCurrentPlayerCap(), playerList);
                                Bukkit.getPluginManager().callEvent(kothCaptureEvent);
                                // Save the data...
                                Config config;
                                int wins;
                                // The win goes under the capper's UUID in player mode, or under
                                // the capper's faction ID otherwise.
                                String string = kothTopPlayerMode
                                        ? koth.getCurrentPlayerCap().getUniqueId().toString() : FactionsKore.getIntegration().getPlayerFactionId(koth.getCurrentPlayerCap());

                                if (!hasDataOn(string)) {
                                    config = createDataConfig(string);
                                    wins = 0;
                                } else {
                                    config = getDataConfig(string);
                                    wins = config.getInt("wins");
                                }

                                // Memory and file are updated together, so the top list matches
                                // what loadAllData would read back on the next enable.
                                winsMem.put(string, wins + 1);
                                config.set("wins", wins + 1);
                                config.saveConfig();
                            }
                            // Shared ending for both modes: fire the end event, announce the
                            // capture, then deactivate the koth and clear its state so it waits
                            // for its next scheduled start.
                            KothEndEvent kothEndEvent = new KothEndEvent(koth);
                            Bukkit.getPluginManager().callEvent(kothEndEvent);
                            broadcast(captureMessage, "CAPTURED", name, "KOTH_NAME", koth.getName());
                            koth.setActive(false);
                            koth.resetTime();
                            koth.setCurrentPlayerCap(null);
                            koth.setCurrentFacCap(null);
                        }
                    }
                }
                // Rebuilt after all koths are processed in this cycle, so the GUI items show state
                // at most one cycle old.
                Map<String, String> mappings = new HashMap<>();
                for (String string : KothFeature.this.koths.keySet()) {
                    mappings.put("ACTIVE_" + string.toUpperCase(), fromBool(KothFeature.this.koths.get(string).isActive()));
                    mappings.put("CAPTURING_" + string.toUpperCase(), KothFeature.this.koths.get(string).getCappingName());
                    mappings.put("TIME_LEFT_" + string.toUpperCase(), StringUtil.timeFormatted(KothFeature.this.koths.get(string).getSecsLeft(), true));
                }
                for (ItemBuilder itemBuilder : KothFeature.this.guiBuilder.getItemBuilders()) {
                    itemBuilder.placeholderMap(mappings);
                }
                KothFeature.this.guiBuilder.updateInventory();
            }
        };
        // First run with no delay, then every 20 ticks, which is nominally once per second.
        this.bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 20);
    }

    /**
     * Capitalised text used by the GUI placeholders and by is_gui_active.
     */
    private String fromBool(boolean in) {
        return in ? "True" : "False";
    }

    /**
     * @param player - the player who requested it
     * @param params - the placeholder data
     * @return the PAPI data
     */
    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Checks run top to bottom and the first match wins, so fixed names such as "wins" and the
        // currentlocation ones are tested before the generic "<koth>_<field>" split at the end.
        // This check and the prefix checks are case-sensitive; most fixed names use
        // equalsIgnoreCase.
        if (params.equals("is_gui_active")) {
            return fromBool(isGuiEnabled());
        }
        // Because the comparison is >=, a tie goes to the koth visited later in key order; two
        // koths both 10 minutes away give the alphabetically last. With no koths the result is
        // "None".
        if (params.equalsIgnoreCase("nextkoth")) {
            Koth leastKoth = null;
            int leastMinutes = Integer.MAX_VALUE;
            for (Koth koth : getKoths()) {
                final int minutesUntilNextScheduledStart = koth.getMinutesUntilNextScheduledStart(this.zoneId);
                if (leastMinutes >= minutesUntilNextScheduledStart) {
                    leastMinutes = minutesUntilNextScheduledStart;
                    leastKoth = koth;
                }
            }
            return leastKoth == null ? "None" : leastKoth.getName();
        }
        // Same minimum as nextkoth; with no koths, Integer.MAX_VALUE minutes is formatted.
        if (params.equalsIgnoreCase("nextkothtime")) {
            int leastMinutes = Integer.MAX_VALUE;
            for (Koth koth : getKoths()) {
                final int minutesUntilNextScheduledStart = koth.getMinutesUntilNextScheduledStart(this.zoneId);
                if (leastMinutes >= minutesUntilNextScheduledStart) {
                    leastMinutes = minutesUntilNextScheduledStart;
                }
            }
            return StringUtil.timeFormattedNoSeconds(leastMinutes, true);
        }
        // Same search as findFirstActiveKoth: the first active koth in key order, or an empty
        // string if none.
        if (params.equalsIgnoreCase("currentkoth")) {
            Koth currentActive = null;
            for (Koth koth : getKoths()) {
                if (koth.isActive()) {
                    currentActive = koth;
                    break;
                }
            }
            if (currentActive != null) {
                return currentActive.getName();
            }
            return "";
        }
        if (params.startsWith("top_wins_")) {
            // replace removes every occurrence of the prefix, and parseInt throws if the remainder
            // is not a number.
            final String replaced = params.replace("top_wins_", "");
            final int index = Integer.parseInt(replaced);
            final List<Map.Entry<String, Integer>> topMap = getTopMap();
            // Ranks start at 1, so top_wins_1 reads the first entry of getTopMap; an out-of-range
            // rank gives "N/A".
            if (index > 0 && index <= topMap.size()) {
                return topMap.get(index - 1).getValue().toString();
            }
            return "N/A";
        }
        if (params.equalsIgnoreCase("wins")) {
            // Looks up the requesting player's UUID key, so it reads 0 unless wins are kept per
            // player.
            return String.valueOf(getWins(player));
        }
        if (params.startsWith("wins_")) {
            final String facTag = params.replace("wins_", "");
            // The tag is resolved to an ID first, and an unknown tag gives "0".
            final String facID = FactionsKore.getIntegration().getIdFromTag(facTag);
            if (facID == null) {
                return "0";
            }
            return getWins(facID) + "";
        }
        if (params.startsWith("percentage_")) {
            String kothTag = params.replace("percentage_", "");
            Koth koth = getKoth(kothTag);
            if (koth == null) {
                return "Koth " + kothTag + " doesn't exist.";
            }
            // Elapsed over total computed as a double, so nothing is truncated. A capture time of
            // 300 with 240 left gives 20.0.
            final int totalTime = koth.getCaptureTime();
            final int timeLeft = koth.getSecsLeft();
            final int totalTimePassed = totalTime - timeLeft;
            final double percentage = (totalTimePassed / (double)totalTime) * 100.0;
            return StringUtil.parseDecimal(percentage);
        }
        if (params.startsWith("progress_bar_")) {
            String kothTag = params.replace("progress_bar_", "");
            Koth koth = getKoth(kothTag);
            if (koth == null) {
                return "Koth " + kothTag + " doesn't exist.";
            }
            // Same bar as the action bar, passed through MS.parseSingle before it is returned.
            return MS.parseSingle(this.progressBarFormat.replace("{PROGRESS_BAR}", ProgressBar.getProgressBar(koth.getCaptureTime() - koth.getSecsLeft(), koth.getCaptureTime(), this.progressBarChar.charAt(0), this.progressBarLength)));
        }
        if (params.startsWith("top_name_")) {
            final String replaced = params.replace("top_name_", "");
            final int index = Integer.parseInt(replaced);
            final List<Map.Entry<String, Integer>> topMap = getTopMap();
            if (index > 0 && index <= topMap.size()) {
                // In player mode the key is a UUID string shown by the offline player's name;
                // otherwise it is a faction ID shown by tag.
                if (this.kothTopPlayerMode) {
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(topMap.get(index - 1).getKey()));
                    return offlinePlayer.getName();
                }
                return FactionsKore.getIntegration().getTagFromId(topMap.get(index - 1).getKey());
            }
            return "None";
        }
        if (params.equalsIgnoreCase("currentlocation")) {
            // Uses the first active koth in key order. With none active it returns an empty
            // string, and the coordinate and world variants below do the same.
            final Koth currentActive = findFirstActiveKoth();
            if (currentActive != null) {
                return LocationUtil.locationToFancyString(currentActive.getCenter());
            }
            return "";
        }

        if (params.equalsIgnoreCase("currentlocation_x")) {
            final Koth currentActive = findFirstActiveKoth();
            if (currentActive == null) {
                return "";
            }
            return String.valueOf(currentActive.getCenter().getX());
        }

        if (params.equalsIgnoreCase("currentlocation_y")) {
            final Koth currentActive = findFirstActiveKoth();
            if (currentActive == null) {
                return "";
            }
            return String.valueOf(currentActive.getCenter().getY());
        }

        if (params.equalsIgnoreCase("currentlocation_z")) {
            final Koth currentActive = findFirstActiveKoth();
            if (currentActive == null) {
                return "";
            }
            return String.valueOf(currentActive.getCenter().getZ());
        }

        if (params.equalsIgnoreCase("currentlocation_world")) {
            final Koth currentActive = findFirstActiveKoth();
            if (currentActive == null) {
                return "";
            }
            return String.valueOf(currentActive.getCenter().getWorld().getName());
        }

        // Generic form "<koth>_<field>": split[0] is "current" or a koth key and split[1] the
        // field, so "spawn_timeleft" reads koth spawn. A koth whose name contains an underscore
        // can't be addressed this way, and input without an underscore gives "".
        String[] split = params.split("_");
        if (split.length == 1) {
            return "";
        }
        // First kind check
        // If they used the special 'current' identifier...
        Koth koth;
        if (split[0].equals("current")) {
            // Find the first active koth
            koth = findFirstActiveKoth();
            // If the koth is null...
            if (koth == null) {
                // return nothing
                return "";
            }
        } else {
            // If we have a koth by the given identifier...
            if (this.koths.containsKey(split[0])) {
                // Get the koth
                koth = this.koths.get(split[0]);
            } else {
                // Return nothing
                return "";
            }
        }
        // Only timeleft and capper are recognised, and any other field gives "". timeleft reports
        // "Not Active" for an inactive koth.
        switch (split[1]) {
            case "timeleft":
                return koth.isActive() ? StringUtil.timeFormatted(koth.getSecsLeft(), true) : "Not Active";
            case "capper":
                return koth.getCappingName();
        }
        return "";
    }

    /**
     * Finds the first active koth
     *
     * @return the koth, null if none are active
     */
    private Koth findFirstActiveKoth() {
        // With several koths active, the TreeMap's key order decides which one is returned.
        for (Koth koth : this.koths.values()) {
            if (koth.isActive()) {
                return koth;
            }
        }
        return null;
    }

    /**
     * The constructor for the KOTH Feature
     *
     * @param plugin            - the plugin the feature belongs to
     * @param name              - The name of the feature
     * @param description       - The description of the feature
     * @param basePermDesc      - The description of the base permission
     * @param adminPermDesc     - The description of the admin permission
     */
    public KothFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        // setDataFolder runs here in the constructor, before onEnable loads or creates any data
        // config.
        setDataFolder();
        // These entries name and describe the placeholders; their values come from
        // onPlaceholderRequest, which parses the request strings itself.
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
}
