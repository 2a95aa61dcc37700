/*
 * Runs scheduled King of the Hill sessions. On enable it reads hill definitions from config. A
 * repeating timer then starts each hill at its scheduled hour and minute, tracks who stands inside
 * its cuboid, ticks capture time, broadcasts progress, and on completion runs reward commands and
 * records a win. Wins live in winsMem, keyed by player UUID or faction id depending on
 * kothTopPlayerMode, and are mirrored into one data config per key, which loadAllData reads back.
 * The same timer refreshes the GUI placeholders, and the leaderboard methods page through winsMem.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.Koth;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.StringUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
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
 * Represents a feature that involves King of the Hill sessions.
 *
 * Contains a top that display the best claimers of the hill.
 *
 */
public class KothFeature extends Feature {

    /**
     * Win counts keyed by player UUID string in player mode, or by faction id otherwise; rebuilt
     * empty in onEnable, then filled from data configs and updated on each capture.
     */
    private Map<String, Integer> winsMem;
    /**
     * Hills keyed by their config section name; a TreeMap, so the timer and placeholder loops
     * visit them in name order.
     */
    private TreeMap<String, Koth> koths;
    private String enterMessage;
    private String exitMessage;
    private String cappingMessage;
    private String captureMessage;
    private String beginMessage;
    /**
     * Zone used to read the current hour and minute when checking each hill's schedule.
     */
    private ZoneId zoneId;

    private GuiBuilder guiBuilder;
    @ConfigValue(path = "feature.gui", name = "enabled")
    private boolean guiEnabled;
    @ConfigValue(name = "koth-top-mode-player-mode")
    private boolean kothTopPlayerMode;
    /**
     * Handle of the repeating capture task, kept so onDisable can cancel it.
     */
    private BukkitTask bukkitTask;

    /**
     * Registers the placeholders that onPlaceholderRequest answers, where the koth part is
     * replaced by a hill name.
     */
    public KothFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();
        addPlaceholder(new Placeholder(this, "<koth>_timeleft", "Returns the time left until capturing"));
        addPlaceholder(new Placeholder(this, "<koth>_capper", "Returns the player or faction capturing"));
        addPlaceholder(new Placeholder(this, "is_gui_active", "Returns whether or not the GUI is enabled"));
    }

    /**
     * Get a player's wins.
     *
     * @param player The player.
     * @return The wins.
     */
    public int getWins(Player player) {
        // Reads by UUID string, so it only matches entries written in player mode; anyone never
        // recorded reads as 0.
        return winsMem.getOrDefault(player.getUniqueId().toString(), 0);
    }

    /**
     * Get a faction's wins.
     *
     * @param faction The faction to check.
     * @return The faction's wins.
     */
    public int getWins(String faction) {
        // Looks up by faction id, which is the key only in faction mode; unknown ids give 0.
        return winsMem.getOrDefault(faction, 0);
    }

    /**
     * Get a Koth by a name.
     *
     * @param name The name to get.
     * @return The Koth, or null.
     */
    public Koth getKoth(String name) {
        // Returns null for a name not defined under feature.koths; the lookup is case-sensitive.
        return koths.getOrDefault(name, null);
    }

    /**
     * Get the wins entries, sorted by value.
     *
     * @return The sorted wins.
     */
    public List<Map.Entry<String, Integer>> getTopMap() {
        // The order comes from FactionsKore.sortByValues; the list is a fresh copy, so changing it
        // leaves winsMem untouched.
        return new ArrayList<>(FactionsKore.sortByValues(winsMem).entrySet());
    }

    @Override
    public void onDisable() {
        // Stops the capture timer so no hill keeps ticking or awarding wins after the feature is
        // off.
        cancelTask(bukkitTask);
    }

    @Override
    public void onEnable() {
        // Both maps are recreated here, so every other method relies on onEnable having run first.
        winsMem = new HashMap<>();
        koths = new TreeMap<>();

        // ZoneId.of throws if the configured text is not a valid zone id, which aborts the rest of
        // enabling.
        this.zoneId = ZoneId.of(getConfig().getString("feature.time-zone"));
        this.enterMessage = getConfig().getString("feature.enter-message");
        this.captureMessage = getConfig().getString("feature.capture-message");
        this.exitMessage = getConfig().getString("feature.leave-message");
        this.beginMessage = getConfig().getString("feature.begin-message");
        this.cappingMessage = getConfig().getString("feature.currently-capping-message");
        this.guiBuilder = new GuiBuilder("feature.gui", getConfig());

        // Each child key of feature.koths becomes one hill named after that key; a missing section
        // makes getConfigurationSection return null and this loop throw.
        for (String firstPoint : getConfig().getConfigurationSection("feature.koths").getKeys(false)) {
            String root = "feature.koths." + firstPoint;
            int maxRunTime = getConfig().getInt(root + ".max-run-time");
            int timePreCap = getConfig().getInt(root + ".cap-time");
            boolean factionCap = getConfig().getBoolean(root + ".fac-cap");
            Location l1 = LocationUtil.parseToLocation(getConfig().getString(root + ".corner-one"));
            Location l2 = LocationUtil.parseToLocation(getConfig().getString(root + ".corner-two"));
            List<String> times = getConfig().getStringList(root + ".schedule");
            // Reward commands go into a set, so duplicate lines in the config run only once per
            // capture.
            Set<String> commands = new HashSet<>(getConfig().getStringList(root + ".rewards"));
            Koth koth = new Koth(firstPoint, maxRunTime, timePreCap, factionCap, l1, l2, commands, times);
            koths.put(firstPoint, koth);
        }
        // Seeds the GUI placeholders once so the inventory shows values before the timer's first
        // run; the timer rebuilds the same keys each second.
        Map<String, String> toRep = new HashMap<>();

        for (String i : koths.keySet()) {
            // Keys use the upper-cased hill name, so a hill called alpha fills ACTIVE_ALPHA,
            // CAPTURING_ALPHA and TIME_LEFT_ALPHA.
            toRep.put("ACTIVE_" + i.toUpperCase(), koths.get(i).isActive() + "");
            toRep.put("CAPTURING_" + i.toUpperCase(), koths.get(i).getCappingName());
            toRep.put("TIME_LEFT_" + i.toUpperCase(), StringUtil.timeFormatted(koths.get(i).getSecsLeft(), true));
        }

        for (ItemBuilder block : this.guiBuilder.getItemBuilders()) {
            block.placeholderMap(toRep);
        }

        this.guiBuilder.updateInventory();
        // Win counts are loaded on a later main-thread task, not here, so winsMem is briefly empty
        // after enabling.
        loadAllData();
        runKoth();
    }

    /**
     * Cancels clicks inside the KOTH GUI.
     *
     * @param e The click event.
     */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Guards against a missing open view before comparing inventories.
        if (e.getWhoClicked().getOpenInventory() == null) {
            return;
        }
        if (e.getWhoClicked().getOpenInventory().getTopInventory() == null) {
            return;
        }
        // Only clicks whose top inventory is the shared built GUI are cancelled, so items there
        // cannot be taken; other inventories are left alone.
        if (e.getWhoClicked().getOpenInventory().getTopInventory().equals(guiBuilder.getBuiltInventory())) {
            e.setCancelled(true);
        }
    }

    /**
     * Time zone where all time checks take place,
     * read from the config.
     * @return timezone
     */
    public ZoneId getZoneId() {
        return zoneId;
    }

    /**
     * Get a list of all the Koth objects.
     *
     * @return The list of Koth objects.
     */
    public List<Koth> getKoths() {
        return new ArrayList<>(koths.values());
    }

    /**
     * Get the KOTH GUI.
     *
     * @return The KOTH GUI.
     */
    public Inventory getKothGUI() {
        // Callers must handle null, which is returned whenever the feature is turned off.
        if (!isOn()) {
            return null;
        }
        return guiBuilder.getBuiltInventory();
    }

    /**
     * Get the maximum pages required to display all the records.
     *
     * @return The max page count.
     */
    public int getMaxPages() {
        // Ceiling of entries divided by ten, matching the page size in getKothTop: 25 entries give
        // 25 / 10 + 1 = 3 pages, 20 give exactly 2, and none give 0.
        return this.winsMem.size() % 10 == 0 ? this.winsMem.size() / 10 : this.winsMem.size() / 10 + 1;
    }

    /**
     * Get the KOTH top for a page.
     *
     * @param page The page to get.
     * @return The KOTH top.
     */
    public List<String> getKothTop(int page) {
        // An empty leaderboard returns a single message line rather than an empty list, whatever
        // page is asked for.
        if (this.winsMem.isEmpty()) {
            return Collections.singletonList(FactionsKore.c("&cNo data."));
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(FactionsKore.sortByValues(this.winsMem).entrySet());
        // Pages start at 1: page 2 gives frameStart 10 and frameEnd 20, so ranks 11 to 20 are
        // shown; page 0 or below yields an empty list.
        int frameEnd = page * 10;
        int frameStart = frameEnd - 10;
        int its = 0;

        // iterate through our entries
        List<String> toReturn = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) {
            // its counts from 1 and doubles as the printed rank, so ranks stay continuous across
            // pages.
            its++;
            if (its <= frameStart) {
                continue;
            }
            if (its > frameEnd) {
                break;
            }
            if (kothTopPlayerMode) {
                // In player mode the keys must be UUID strings, since UUID.fromString throws on
                // anything else.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey()));
                toReturn.add(FactionsKore.c("&e" + its + ". &a" + offlinePlayer.getName() + " &e" + entry.getValue() + " &awins"));
            } else {
                // In faction mode the key is a faction id, turned into a display tag through the
                // integration.
                String factionTag = FactionsKore.getIntegration().getTagFromId(entry.getKey());
                toReturn.add(FactionsKore.c("&e" + its + ". &a" + factionTag + " &e" + entry.getValue() + " &awins"));
            }
        }
        return toReturn;
    }

    /**
     * Load all of the internal data.
     */
    private void loadAllData() {
        // Runs on the next server tick on the main thread; each data config name is taken as a
        // winsMem key with its stored wins count.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (String name : getDataConfigs().keySet()) {
                    Config config = getDataConfig(name);
                    winsMem.put(name, config.getInt("wins"));
                }
            }
        }.runTask(getPlugin());
    }

    /**
     * Perform a KoTH leave;
     *
     * @param cappingName The capping name to leave.
     * @param sch         The KoTH that was left.
     */
    private void performLeave(String cappingName, Koth sch) {
        // The message is built before the reset below, so {TIME_LEFT} shows the time still left
        // when the capper walked out.
        Bukkit.broadcastMessage(FactionsKore.c(exitMessage.replace("{LEFT}", cappingName)
                .replace("{TIME_LEFT}", StringUtil.timeFormatted(sch.getSecsLeft(), true))
                .replace("{KOTH_NAME}", sch.getName())));

        // Clears both cappers and resets the time but leaves the hill active, so the next tick can
        // pick a new capper.
        sch.setCurrentPlayerCap(null);
        sch.setCurrentFacCap(null);
        sch.resetTime();
    }

    /**
     * Start a KoTH.
     *
     * @param sch The KoTH to start.
     */
    public void startKoth(Koth sch) {
        Bukkit.broadcastMessage(FactionsKore.c(beginMessage.replace("{KOTH_NAME}", sch.getName())));
        // Only marks the hill active; the capture timer picks up a capper from the next run
        // onward.
        sch.setActive(true);
    }

    /**
     * Get whether the GUI is enabled or not.
     *
     * @return Whether the GUI is enabled or not.
     */
    public boolean isGuiEnabled() {
        return guiEnabled;
    }

    /**
     * Run the Koth schedules.
     */
    private void runKoth() {
        // Runs every 20 ticks with no initial delay, roughly once a second, so each tickTime call
        // counts for about one second.
        this.bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (String kothName : koths.keySet()) {
                    Koth koth = koths.get(kothName);

                    // An idle hill only checks its schedule; it is skipped for this run either
                    // way, so capture handling begins on the next run.
                    if (!koth.isActive()) {
                        // NOT ACTIVE, CHECK THE TIME
                        ZonedDateTime currentTime = ZonedDateTime.now(zoneId);
                        int hour = currentTime.getHour();
                        int min = currentTime.getMinute();

                        // Only hour and minute are passed, so a schedule matches for the whole of
                        // that minute.
                        int[] nTime = {hour, min};
                        // IF TIME IS READY TO START, START
                        if (koth.timeReady(nTime)) startKoth(koth);
                        continue;
                    }

                    // Dead or invalid players standing in the cuboid do not count toward holding
                    // the hill.
                    List<Player> inside = LocationUtil.getPlayersInCuboid(koth.getAnchorOne(), koth.getAnchorTwo()).stream().filter(z -> {
                        return !z.isDead() && z.isValid();
                    }).collect(Collectors.toList());

                    boolean addTime = false;
                    String cappingName = "";
                    // With no capper yet, this run only tries to assign one; no time is ticked
                    // until the following run.
                    if (!koth.isCapping()) {
                        if (inside.isEmpty()) {
                            continue;
                        }

                        if (koth.isFacCap()) {
                            //capping faction
                            Set<String> idsPresent = new HashSet<>();
                            // Players without a faction are ignored, so the hill goes to a faction
                            // only when exactly one faction is present: two members of one faction
                            // plus a factionless player gives that faction, while members of two
                            // factions give nobody.
                            for (Player player : inside.stream().filter(z -> FactionsKore.getIntegration().hasFaction(z)).collect(Collectors.toList())) {
                                idsPresent.add(FactionsKore.getIntegration().getPlayerFactionId(player));
                            }

                            if (idsPresent.size() != 1) {
                                continue;
                            }

                            // The set has exactly one element here, so the first array slot is
                            // that faction's id.
                            String facId = (String) idsPresent.toArray()[0];

                            koth.setCurrentFacCap(facId);
                            String factionName = FactionsKore.getIntegration().getTagFromId(facId);

                            Bukkit.broadcastMessage(FactionsKore.c(enterMessage
                                    .replace("{ENTERED}", factionName)
                                    .replace("{KOTH_NAME}", koth.getName())
                                    .replace("{CAP_TIME}", StringUtil.timeFormatted(koth.getSecsLeft(), true))
                            ));
                        } else {
                            //capping player
                            if (inside.size() != 1) {
                                continue;
                            }

                            Player capping = inside.get(0);
                            koth.setCurrentPlayerCap(capping);
                            Bukkit.broadcastMessage(FactionsKore.c(enterMessage
                                    .replace("{ENTERED}", capping.getName())
                                    .replace("{KOTH_NAME}", koth.getName())
                                    .replace("{CAP_TIME}", StringUtil.timeFormatted(koth.getSecsLeft(), true))
                            ));
                        }
                    } else {
                        // Starts true in faction mode and is cleared only when a member of the
                        // capping faction is found inside.
                        boolean partial = false;
                        //has a player capper or faction capper or none

                        if (!koth.isFacCap() && koth.getCurrentPlayerCap() != null) {
                            //player cap
                            if (!inside.contains(koth.getCurrentPlayerCap())) {
                                performLeave(koth.getCurrentPlayerCap().getName(), koth);
                                continue;
                            }
                            // A true result from tickTime is treated below as a completed capture.
                            addTime = koth.tickTime();
                            cappingName = koth.getCurrentPlayerCap().getName();
                        } else if (koth.getCurrentFacCap() != null) {
                            partial = true;

                            //fac cap
                            for (Player player : inside) {
                                String idFac = FactionsKore.getIntegration().getPlayerFactionId(player);
                                if (koth.getCurrentFacCap().equals(idFac)) {
                                    partial = false;
                                    addTime = koth.tickTime();
                                    break;
                                }
                            }

                            String tag = FactionsKore.getIntegration().getTagFromId(koth.getCurrentFacCap());
                            if (partial) {
                                performLeave(tag, koth);
                                continue;
                            }
                            cappingName = tag;
                        }

                        // Announces on multiples of 30 seconds left, e.g. at 90, 60 and 30, but
                        // not at 0.
                        if (koth.getSecsLeft() % 30 == 0 && koth.getSecsLeft() != 0) {
                            Bukkit.broadcastMessage(FactionsKore.c(cappingMessage
                                    .replace("{CAPPING}", cappingName)
                                    .replace("{KOTH_NAME}", koth.getName())
                                    .replace("{TIME_LEFT}", StringUtil.timeFormatted(koth.getSecsLeft(), true))
                            ));
                        }

                        // Until the capture completes, each run ends here after ticking and any
                        // announcement.
                        if (!addTime) {
                            continue;
                        }

                        if (koth.isFacCap()) {
                            Player lastAdd = null;
                            // Only online members standing inside count; lastAdd ends as the last
                            // such member the integration returned.
                            for (Player player : FactionsKore.getIntegration().getOnlineMembers(koth.getCurrentFacCap())) {
                                if (inside.contains(player)) {
                                    boolean counted = lastAdd != null;
                                    lastAdd = player;
                                    // In faction mode only the first member found records a win,
                                    // giving the faction one win per capture; in player mode every
                                    // member inside gets their own win.
                                    if (counted && !kothTopPlayerMode) {
                                        continue;
                                    }
                                    //add a win
                                    String stringId;
                                    if (kothTopPlayerMode) {
                                        stringId = player.getUniqueId().toString();
                                    } else {
                                        stringId = koth.getCurrentFacCap();
                                    }
                                    int currentWins;
                                    Config dataConfig;
                                    // A key with no data config gets a new one starting from 0;
                                    // otherwise the stored count is read so memory and file stay
                                    // equal.
                                    if (!hasDataOn(stringId)) {
                                        dataConfig = createDataConfig(stringId);
                                        currentWins = 0;
                                    } else {
                                        dataConfig = getDataConfig(stringId);
                                        currentWins = dataConfig.getInt("wins");
                                    }
                                    winsMem.put(stringId, currentWins + 1);
                                    dataConfig.set("wins", currentWins + 1);
                                    // Saved on every win, so counts survive a restart and are read
                                    // back by loadAllData.
                                    dataConfig.saveConfig();
                                }
                            }
                            // Reward commands run once per faction capture, with {PLAYER} being
                            // lastAdd and {FACTION} the faction tag; if no member was found
                            // inside, no commands run.
                            if (lastAdd != null) {
                                for (String string : koth.getCommandWins()) {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), string
                                            .replace("{PLAYER}", lastAdd.getName())
                                            .replace("{FACTION}", cappingName));
                                }
                            }
                        } else {
                            for (String string : koth.getCommandWins()) {
                                // For a player capture {PLAYER} is the capper's name; any
                                // {FACTION} token in the command is left as written.
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), string.replace("{PLAYER}", cappingName));
                            }

                            //add a win
                            String stringId;
                            if (kothTopPlayerMode) {
                                stringId = koth.getCurrentPlayerCap().getUniqueId().toString();
                            } else {
                                // In faction leaderboard mode a solo capture is credited to the
                                // capper's faction id.
                                stringId = FactionsKore.getIntegration().getPlayerFactionId(koth.getCurrentPlayerCap());
                            }
                            int currentWins;
                            Config dataConfig;
                            if (!hasDataOn(stringId)) {
                                dataConfig = createDataConfig(stringId);
                                currentWins = 0;
                            } else {
                                dataConfig = getDataConfig(stringId);
                                currentWins = dataConfig.getInt("wins");
                            }
                            winsMem.put(stringId, currentWins + 1);
                            dataConfig.set("wins", currentWins + 1);
                            dataConfig.saveConfig();
                        }

                        Bukkit.broadcastMessage(FactionsKore.c(captureMessage
                                .replace("{CAPTURED}", cappingName)
                                .replace("{KOTH_NAME}", koth.getName())
                        ));

                        // Ends the session: the hill goes idle, its time resets and both cappers
                        // are cleared, so it waits for its next scheduled minute.
                        koth.setActive(false);
                        koth.resetTime();
                        koth.setCurrentPlayerCap(null);
                        koth.setCurrentFacCap(null);
                    }

                }

                // Rebuilt after every hill is processed so the GUI reflects this run's state.
                Map<String, String> toRep = new HashMap<>();

                for (String i : koths.keySet()) {
                    toRep.put("ACTIVE_" + i.toUpperCase(), fromBool(koths.get(i).isActive()));
                    toRep.put("CAPTURING_" + i.toUpperCase(), koths.get(i).getCappingName());
                    toRep.put("TIME_LEFT_" + i.toUpperCase(), StringUtil.timeFormatted(koths.get(i).getSecsLeft(), true));
                }

                for (ItemBuilder block : guiBuilder.getItemBuilders()) {
                    block.placeholderMap(toRep);
                }

                guiBuilder.updateInventory();
            }
        }.runTaskTimer(getPlugin(), 0L, 20L);
    }

    /**
     * Gives the capitalised text used by the GUI and the is_gui_active placeholder.
     */
    private String fromBool(boolean in) {
        if (in) {
            return "True";
        }
        return "False";
    }

    @Override
    public String onPlaceholderRequest(Player p, String params) {
        // Checked before splitting, since this name also contains underscores.
        if (params.equals("is_gui_active")) {
            return fromBool(isGuiEnabled());
        }

        // Only the text before the first underscore is looked up as a hill name, and only the
        // second part chooses the value: alpha_timeleft reads the time left of hill alpha.
        String[] split = params.split("_");

        // A request with no underscore has no value part and yields an empty string.
        if (split.length == 1) return "";

        if (!koths.containsKey(split[0])) return "";

        Koth koth = koths.get(split[0]);

        //timeleft, capper
        switch (split[1]) {
            case "timeleft":
                // Idle hills report Not Active rather than a time.
                return koth.isActive() ? StringUtil.timeFormatted(koth.getSecsLeft(), true) : "Not Active";
            case "capper":
                return koth.getCappingName();
            default:
                return "";
        }
    }
}
