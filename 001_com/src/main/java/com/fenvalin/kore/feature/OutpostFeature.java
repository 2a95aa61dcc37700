/*
 * Runs capturable outposts for factions: each outpost is a cuboid region loaded from the feature
 * config, with its live state kept in a per-outpost data file. A once-a-second task counts armed,
 * visible faction members inside each cuboid and moves the outpost's cap percent and status
 * through capturing, under-attack, fortifying and controlled states, while controllingFactions
 * tracks which faction holds which outpost. Held outposts grant perks through other tasks and
 * event handlers: XP and spawner boosts, sell-price boosts, periodic money and console commands,
 * and potion effects. onEnable must run first because it builds every map and starts every task;
 * onDisable cancels them and writes all state back, and a five-minute saver persists state in
 * between.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.event.outpost.OutpostCaptureEvent;
import com.fenvalin.kore.event.outpost.OutpostPreCapEvent;
import com.fenvalin.kore.featureobjs.outpost.ControlInfo;
import com.fenvalin.kore.featureobjs.outpost.TopInfo;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.event.KPlayerLeaveEvent;
import com.fenvalin.kore.integration.shop.event.KoreShopSellItemEvent;
import com.fenvalin.kore.object.Booster;
import com.fenvalin.kore.object.BoosterType;
import com.fenvalin.kore.object.Outpost;
import com.fenvalin.kore.object.OutpostStatus;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.ProgressBar;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.nms.event.PreSpawnSpawnerEvent;
import com.google.common.collect.Lists;
import lombok.Getter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class OutpostFeature extends Feature {
    /**
     * Outposts keyed by their section name under feature.outposts; only outposts whose corner
     * worlds resolved on enable are kept here, so every loop, handler and placeholder sees only
     * those.
     */
    private Map<String, Outpost> outpostMap;
    /**
     * Faction ID to its ControlInfo, the record of which outposts that faction holds and since
     * when; filled by setOwner and by getFactionControlInfo, and checked with containsKey by the
     * boost handlers before they do any work.
     */
    private Map<String, ControlInfo> controllingFactions;
    /**
     * Faction ID to its accumulated hold time, one TopInfo per faction; each is saved to a data
     * file named after the faction ID, in the same data folder as the outpost files.
     */
    private Map<String, TopInfo> topFactions;
    /**
     * Cap change per one-second tick: each counted player adds percentPerPlayer, and the total is
     * capped at maxPercentPerOutpostTick.
     */
    private double maxPercentPerOutpostTick, percentPerPlayer;
    private String lossMessage, captureMessage;
    private boolean useSuperVanish;
    @Getter
    private GuiBuilder builder;
    private String forceLossMessage;
    /**
     * Filled by reflection in onEnable when the mob-stacking class is present; it stays null
     * otherwise.
     */
    private Method isStackedEntity;

    @ConfigValue(name = "enabled", path = "feature.progress-bar")
    private boolean progressBarEnabled;

    @ConfigValue(name = "length", path = "feature.progress-bar")
    private int progressBarLength;

    @ConfigValue(name = "format", path = "feature.progress-bar")
    private String progressBarFormat;

    @ConfigValue(name = "character", path = "feature.progress-bar", isDefault = true)
    private String progressBarChar = "*";

    @ConfigValue(name = "xp-boosts-accumulate", isDefault = true)
    private boolean xpBoostsAccumulate = false;

    @ConfigValue(name = "spawner-boosts-accumulate", isDefault = true)
    private boolean spawnerBoostsAccumulate = false;

    /**
     * A faction already holding this many outposts is not counted toward capturing another; -1
     * removes the limit.
     */
    @ConfigValue(name = "max-captured-outposts", isDefault = true)
    private int maximumCapturedOutposts = 1;

    @ConfigValue(name = "begin-attack-message-broadcast", isDefault = true)
    private String beginAttackMessageBroadcast = "&c>> {FACTION_ATTACKING} is currently attacking the {OUTPOST} outpost held by {FACTION_CONTROLLING}!";

    @ConfigValue(name = "outpost-on-capture-cooldown-message", isDefault = true)
    private String outpostOnCaptureCooldownMessage = "&c>> You can't capture this outpost currently! It is on cooldown for another &e{TIME}&c!";

    /**
     * Built in onEnable by splitting onlyBroadcastInWorld on ':'; an entry of "all" lets
     * broadcasts reach every world.
     */
    private List<String> onlyBroadcastInWorlds;
    @ConfigValue(name = "only-broadcast-in-world", isDefault = true)
    private String onlyBroadcastInWorld = "outpost";

    @ConfigValue(name = "enabled", path = "feature.gui")
    @Getter
    private boolean guiEnabled;
    /**
     * Timer that keeps potion effects and boosted max health applied; it is cancelled in onDisable
     * alongside the other tasks.
     */
    private BukkitTask bukkitPotionTask;
    /**
     * Both this and boosterFeature are looked up lazily on the first boost event and then cached.
     */
    private RaidingOutpostFeature raidingOutpostFeature;
    private BoosterFeature boosterFeature;

    @ConfigValue(name = "boosts-stack-with-booster-feature", isDefault = true)
    private boolean boostsStackWithBooster = false;

    @ConfigValue(name = "boosts-stack-with-raiding-outpost-feature", isDefault = true)
    private boolean boostsStackWithRaidingOutpostFeature = false;

    public OutpostFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setDataFolder();
        // Each pattern registered here is answered by onPlaceholderRequest, where <outpost> is an
        // outpost's key in outpostMap and the parts are separated by underscores.
        addPlaceholder(new Placeholder(this, "<outpost>_cap", "Returns the cap percent in decimal form"));
        addPlaceholder(new Placeholder(this, "<outpost>_capint", "Returns the cap percent in integer form"));
        addPlaceholder(new Placeholder(this, "<outpost>_controlling", "Returns the faction controlling the outpost"));
        addPlaceholder(new Placeholder(this, "<outpost>_attacking", "Returns the faction attacking the outpost"));
        addPlaceholder(new Placeholder(this, "<outpost>_status", "Returns the outpost's status"));
        addPlaceholder(new Placeholder(this, "<outpost>_status-nc", "Returns the outpost's status without color"));
        addPlaceholder(new Placeholder(this, "<outpost>_heldlength", "Returns the length the outpost has been held for"));
        addPlaceholder(new Placeholder(this, "<outpost>_capturecooldown", "Returns the length of the outpost capture cooldown"));
        addPlaceholder(new Placeholder(this, "<outpost|all>_topinfo_<place>_time", "Gets the time of the Nth faction on outpost top"));
        addPlaceholder(new Placeholder(this, "<outpost|all>_topinfo_<place>_name", "Gets the name of the Nth faction on outpost top"));
        addPlaceholder(new Placeholder(this, "is_gui_active", "Returns whether or not the GUI is enabled"));
    }

    public List<TopInfo> getLeaderboard(String outpost) {
        // Orders factions by descending hold time, because t2 is compared against t1; a null
        // outpost ranks by total time across all outposts.
        Comparator<TopInfo> comparator = (t1, t2) -> Long.compare(outpost == null ? t2.getTimeOfAll() : t2.getTimeOf(outpost),
                outpost == null ? t1.getTimeOfAll() : t1.getTimeOf(outpost));

        List<TopInfo> toReturn = Lists.newArrayList();
        // Copies the values into a new list, so sorting it leaves topFactions untouched.
        toReturn.addAll(topFactions.values());
        toReturn.sort(comparator);
        return toReturn;
    }

    public List<String> getTopPage(Player viewer, String outpost) {
        Comparator<TopInfo> comparator = (t1, t2) -> Long.compare(outpost == null ? t2.getTimeOfAll() : t2.getTimeOf(outpost),
                outpost == null ? t1.getTimeOfAll() : t1.getTimeOf(outpost));

        // Sorts the faction IDs by looking up their TopInfo and applying the descending
        // comparator, so iteration yields the longest holders first.
        TreeMap<String, TopInfo> compared = new TreeMap<>((k1, k2) -> {
            TopInfo v1 = topFactions.get(k1);
            TopInfo v2 = topFactions.get(k2);

            return comparator.compare(v1, v2);
        });
        compared.putAll(topFactions);

        int counter = 0;

        Set<Map.Entry<String, TopInfo>> entries = compared.entrySet();
        Iterator<Map.Entry<String, TopInfo>> iterator = entries.iterator();
        List<String> toReturn = Lists.newArrayList();
        // The counter is incremented inside the condition, so it is already 1 for the first entry,
        // which is printed as "1."; at most ten lines are built.
        while(counter++ < 10 && iterator.hasNext()) {
            Map.Entry<String, TopInfo> entry = iterator.next();

            String faction = entry.getKey();
            TopInfo info = entry.getValue();

            // Picks the same time the ordering used: per outpost when one is named, otherwise the
            // total.
            long time = outpost != null ? info.getTimeOf(outpost) : info.getTimeOfAll();

            String tag = FactionsKore.getIntegration().getTagFromId(faction);

            // Colours each tag by the viewer's relation to that faction; with no viewer every tag
            // is white.
            ChatColor color = viewer != null ? FactionsKore.getIntegration().getRelationToFaction(viewer, faction).getRelationColor() : ChatColor.WHITE;

            // Each line reads rank, colour, faction tag and then the hold time in yellow, for
            // example "1. <colour>Tag &e<time>".
            toReturn.add(String.format("%s. %s%s &e%s", counter, color, tag,
                    StringUtil.timeFormatted((int) time, true)));
        }

        return toReturn;
    }

    private void saveTopInfo() {
        // Writes every faction's hold time to its own data file, creating the file the first time
        // a faction is saved.
        for(String key : topFactions.keySet()) {
            TopInfo info = topFactions.get(key);

            info.saveData(hasDataOn(key) ? getDataConfig(key) : createDataConfig(key));
        }
    }

    /**
     * Sort a map by the values of elements
     */
    public static <K, V extends Comparable<V>> Map<K, V>
    sortByValues(Map<K, V> map) {
        // The returned TreeMap is ordered ascending by value; because keys are compared by value
        // and not by identity, this comparator decides which keys count as the same.
        Comparator<K> valueComparator = (k1, k2) -> {
            // Equality is by reference here, so get on the returned map finds a key only when
            // passed the same instance that was inserted; runOutpostTask's
            // finalMap.get(finalMap.firstKey()) meets that condition.
            if (k1 == k2)
                return 0;

            int compare = map.get(k1).compareTo(map.get(k2));
            // Distinct keys with equal values return 1 instead of 0, so the TreeMap keeps both
            // rather than merging them into a single entry.
            if (compare == 0)
                return 1;
            else
                return compare;
        };

        Map<K, V> sortedByValues = new TreeMap<>(valueComparator);
        sortedByValues.putAll(map);

        return sortedByValues;
    }

    @Override
    public void onDisable() {
        // Stops all seven timers before saving, so no task changes an outpost while it is being
        // written out.
        cancelTask(bukkitTask);
        cancelTask(saveTask);
        cancelTask(moneyGiver);
        cancelTask(invRun);
        cancelTask(outpostMessenger);
        cancelTask(cmdRunner);
        cancelTask(bukkitPotionTask);

        // Persists every outpost and every faction's hold time, the same work the five-minute
        // saver does.
        outpostMap.values().forEach(this::saveOutpost);
        saveTopInfo();

        // Max health raised by the potion task stays on the player after the task stops, so online
        // members of any faction holding a HEALTH_BOOST outpost are set back to 20.
        for(Outpost outpost : outpostMap.values()) {
            if (!outpost.isControlled() || !outpost.hasPotionEffects()) continue;
            if (!outpost.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) continue;
            for(Player player : FactionsKore.getIntegration().getOnlineMembers(outpost.getControllingID())) {
                player.setMaxHealth(20);
            }
        }
    }

    @Override
    public void onEnable() {
        // Runs before any outpost is built, so the statuses are set from the config before
        // retrieveOutpost and the tasks read them.
        OutpostStatus.resetValues(getConfig());
        // All three maps are rebuilt on every enable, so in-memory state is reloaded from the data
        // files rather than carried over.
        outpostMap = new HashMap<>();
        topFactions = new HashMap<>();
        controllingFactions = new HashMap<>();

        builder = new GuiBuilder("feature.gui", getConfig());

        captureMessage = getConfig().getString("feature.capture-message");
        lossMessage = getConfig().getString("feature.loss-message");
        maxPercentPerOutpostTick = getConfig().getDouble("feature.max-percent-per-outpost-tick");
        percentPerPlayer = getConfig().getDouble("feature.percent-per-player");
        useSuperVanish = getConfig().getBoolean("feature.use-super-vanish");
        forceLossMessage = getConfig().getString("feature.force-loss-message");

        onlyBroadcastInWorlds = new ArrayList<>();
        // For example "outpost:spawn" gives the list [outpost, spawn]; the default value gives a
        // single entry.
        onlyBroadcastInWorlds.addAll(Arrays.asList(onlyBroadcastInWorld.split(":")));

        // Each outpost section is built by retrieveOutpost, which also creates its data file if it
        // has none and re-registers ownership for outposts stored as controlled.
        for(String string : getConfig().getConfigurationSection("feature.outposts").getKeys(false)){
            Outpost outpost = retrieveOutpost(string);
            // Outposts whose corner worlds do not resolve are logged and kept out of outpostMap,
            // so no task, handler or placeholder touches them; their data file has already been
            // created by this point.
            if (outpost.getCornerOne().getWorld() == null || outpost.getCornerTwo().getWorld() == null){
                Bukkit.getLogger().info(FactionsKore.c("&cFactionsKore &7- &4Outpost Feature detected null worlds for the " + outpost.getName() + " outpost!"));
                continue;
            }
            outpostMap.put(string, outpost);
        }

        for(ItemBuilder itemBuilder : getBuilder().getItemBuilders()){
            for(Outpost outpost : outpostMap.values()){
                Map<String, String> mappings = new HashMap<>();
                mappings.put("CAP_PERCENT_" + outpost.getName().toUpperCase(), outpost.getCapPercent() + "");
                // When the integration returns no tag for a stored attacker ID, that ID is cleared
                // to "None" on the outpost and "None" is shown in its place.
                String attackingTag = !outpost.getAttackingID().equals("None")  ? FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()) : "None";
                if(attackingTag == null){
                    outpost.setAttackingID("None");
                    attackingTag = "None";
                }
                mappings.put("ATTACKING_" + outpost.getName().toUpperCase(), attackingTag);
                // The controlling ID is checked the same way: a stored ID with no tag is reset to
                // "None".
                String controllingTag = !outpost.getControllingID().equals("None") ? FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()) : "None";
                if(controllingTag == null){
                    outpost.setControllingID("None");
                    controllingTag = "None";
                }
                mappings.put("CONTROLLING_" + outpost.getName().toUpperCase(), controllingTag);
                mappings.put("STATUS_" + outpost.getName().toUpperCase(), outpost.getOutpostStatus().getName());
                itemBuilder.placeholderMap(mappings);
            }
        }

        // Outpost files and faction hold-time files share the data folder, so outpost names are
        // skipped and only files named after an existing faction are loaded as TopInfo.
        for(Config config : getDataConfigs().values()){
            if(outpostMap.containsKey(config.getFileName())) continue;

            if(!FactionsKore.getIntegration().isFaction(config.getFileName())){
                continue;
            }

            TopInfo topInfo = new TopInfo(config);
            topFactions.put(config.getFileName(), topInfo);
        }

        // The reflective lookup runs inside the callback given to Wait.wait; a missing class or
        // method is ignored and leaves isStackedEntity null.
        Wait.wait(() -> {
            try {
                Class<?> mobStackingFeature = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
                isStackedEntity = mobStackingFeature.getDeclaredMethod("isStackedEntity", LivingEntity.class);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {

            }
        });

        // The GUI is refreshed once with the placeholder values above before the timers start;
        // runInv takes over the refreshing after that.
        getBuilder().updateInventory();
        runOutpostTask();
        runGiver();
        runSaver();
        runInv();
        runMessenger();
        runCmds();
        runPotionGiver();
    }

    /**
     * Runs the potion effect giving behavior.
     */
    private void runPotionGiver(){
        // Every 40 ticks (2 seconds) each online member of a controlling faction has that
        // outpost's effects re-applied. The effects last 300 ticks, so they stay active for as
        // long as the faction holds the outpost.
        bukkitPotionTask = new BukkitRunnable() {
            @Override
            public void run() {
                for(Outpost outpost : outpostMap.values()){
                    if(!outpost.isControlled() || !outpost.hasPotionEffects()) continue;
                    for(Player player : FactionsKore.getIntegration().getOnlineMembers(outpost.getControllingID())){
                        // Make sure that the player still has the potion effects.
                        for(PotionEffectType potionEffectType : outpost.getPotionEffects().keySet()){
                            // Amplifiers are stored one below the configured level by
                            // retrieveOutpost, so a configured level 1 is amplifier 0.
                            int amplifier = outpost.getPotionEffects().get(potionEffectType);
                            // Health boost is applied by setting max health directly rather than
                            // adding an effect: amplifier 1 (level 2) gives 20 + 2 * 4 = 28, and
                            // in a disabled world the value goes back to 20.
                            if(potionEffectType.equals(PotionEffectType.HEALTH_BOOST)) {
                                if (outpost.getPotDisabledWorlds().contains(player.getWorld().getName())) {
                                    player.setMaxHealth(20);
                                } else {
                                    player.setMaxHealth(20 + ((amplifier + 1) * 4));
                                }
                            }else{
                                // Other effects are simply not re-applied in disabled worlds; any
                                // effect a player already has there runs out on its own.
                                if (outpost.getPotDisabledWorlds().contains(player.getWorld().getName())) continue;
                                if(player.hasPotionEffect(potionEffectType)){
                                    for(PotionEffect potionEffect : player.getActivePotionEffects()){
                                        // An existing effect of the same type is refreshed with
                                        // force only when its amplifier is at or below the
                                        // outpost's, so a stronger effect from elsewhere is left
                                        // alone.
                                        if(potionEffect.getType().equals(potionEffectType) && potionEffect.getAmplifier() <= amplifier){
                                            // Math.max clamps a configured level of 0 (amplifier
                                            // -1) to amplifier 0.
                                            player.addPotionEffect(new PotionEffect(potionEffectType, 300, Math.max(amplifier, 0)), true);
                                            break;
                                        }
                                    }
                                }else{
                                    player.addPotionEffect(new PotionEffect(potionEffectType, 300, Math.max(amplifier, 0)));
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(getPlugin(), 0, 40);
    }

    /**
     * This method checks if a faction has an outpost with the provided name
     *
     * @param outpost The name of the outpost
     * @param id      The id of the faction
     * @return If the faction contains the outpost
     */
    public boolean hasOutpost(String outpost, String id) {
        // Returns false while the feature is off and for factions with no ControlInfo, so no entry
        // is created as a side effect.
        if (!isOn()) return false;
        if (!controllingFactions.containsKey(id)) return false;
        return controllingFactions.get(id).doesControl(outpostMap.get(outpost));
    }

    /**
     * This method checks if a faction has an outpost
     *
     * @param id The id of the faction
     * @return If the faction contains the outpost
     */
    public boolean hasOutpost(String id) {
        if (!isOn()) return false;
        // An existing but empty ControlInfo, such as one created by getFactionControlInfo, still
        // counts as holding no outpost.
        return controllingFactions.containsKey(id) && controllingFactions.get(id).getControlledCount() > 0;
    }

    /**
     * This method sets the owner of an outpost to a faction
     *
     * @param id      The id of the faction
     * @param outpost The name of the outpost
     */
    public void setOwner(String id, String outpost) {
        // Uses the current time as the capture time; the name must be a key in outpostMap.
        setOwner(id, outpostMap.get(outpost), System.currentTimeMillis());
    }

    /**
     * This method sets the owner of an outpost to a faction
     *
     * @param id            The id of the faction
     * @param outpost       The outpost's object
     * @param timeOfCapture The time of when this object was captured
     */
    public void setOwner(String id, Outpost outpost, long timeOfCapture) {

        // The new owner's ControlInfo is created if needed before the old holder is looked up.
        if (!controllingFactions.containsKey(id)) {
            controllingFactions.put(id, new ControlInfo(id));
        }
        ControlInfo info = controllingFactions.get(id);
        // The previous holder is found through the outpost's current controlling ID, so this must
        // run before that ID is changed; runOutpostTask calls setOwner before setControllingID for
        // this reason.
        ControlInfo previous = controllingFactions.get(outpost.getControllingID());
        // When the previous holder is the same faction as id, this removal means the outpost is
        // re-added below with the new capture time; retrieveOutpost uses that to restore the saved
        // lastCapturedAt.
        if (previous != null) previous.removeControl(outpost);
        // Only reached when the faction still holds the outpost under another record; the
        // timestamps are then left unchanged.
        if (info.doesControl(outpost)) {
            return;
        }
        outpost.setLastCapturedAt(timeOfCapture);
        info.addControls(outpost, timeOfCapture);
        // lastChangedOwnersAt moves only when a different faction takes over, so a faction
        // recapturing its own last outpost keeps the old value.
        if (!id.equals(outpost.getLastControllingID())) {
            outpost.setLastControllingID(id);
            outpost.setLastChangedOwnersAt(System.currentTimeMillis());
        }
    }

    /**
     * This method clears ownership of an outpost from a faction
     *
     * @param outpost The name of the outpost
     */
    public void clearOwnership(String outpost) {
        // The name must be a loaded outpost; getOutpost returns null for any other name and the
        // next line would then throw.
        Outpost outpostObj = getOutpost(outpost);
        ControlInfo previous = controllingFactions.get(outpostObj.getControllingID());
        if (previous != null) previous.removeControl(outpostObj);
        // Online members of the losing faction lose the boosted max health only if the outpost
        // grants HEALTH_BOOST; other effects are simply no longer refreshed by the potion task.
        if (!outpostObj.getPotionEffects().isEmpty()) {
            for(Player player : FactionsKore.getIntegration().getOnlineMembers(outpostObj.getControllingID())){
                if(!outpostObj.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) continue;
                player.setMaxHealth(20);
            }
        }
        // Leaves the outpost uncontrolled and inactive with no cap progress and no attacker;
        // callers that need the old IDs or tags must read them before this call.
        outpostObj.setControllingID("None");
        outpostObj.setControlled(false);
        outpostObj.setCapPercent(0);
        outpostObj.setOutpostStatus(OutpostStatus.INACTIVE);
        outpostObj.setAttackingID("None");
    }

    /**
     * This method returns an outpost object with the provided name
     *
     * @param outpostName The name of the outpost
     * @return The outpost object with that name
     */
    public Outpost getOutpost(String outpostName){
        // Returns null for unknown names; getOrDefault with null behaves the same as get.
        return outpostMap.getOrDefault(outpostName, null);
    }

    /**
     * This method returns a faction's control info
     *
     * @param id The id of the faction
     * @return The faction's control info
     */
    public ControlInfo getFactionControlInfo(String id) {
        if (!isOn()) return null;
        // Creates and stores an empty ControlInfo for an unknown faction, so merely asking adds
        // the faction to controllingFactions; the handlers that must avoid this check containsKey
        // first.
        return controllingFactions.computeIfAbsent(id, k -> new ControlInfo(id));
    }

    @EventHandler
    public void onLeave(KPlayerLeaveEvent event){
        // When a player leaves the faction holding a HEALTH_BOOST outpost, their max health goes
        // back to 20 if they are online.
        for(Outpost outpost : outpostMap.values()){
            if(!outpost.hasPotionEffects() || !outpost.isControlled()) continue;
            if(!outpost.getControllingID().equals(event.getFaction())) continue;
            if(!outpost.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) continue;
            // The event carries the player as a UUID string; a malformed string makes
            // UUID.fromString throw.
            Player player = Bukkit.getPlayer(UUID.fromString(event.getPlayer()));
            if(player != null && player.isOnline()){
                player.setMaxHealth(20);
                continue;
            }
            // If the player is not online, the method returns and checks no further outposts.
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(StackedEntityDeathEvent e){
        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getStackedEntity().getLocation());
        // Boosts apply only when the entity died inside land of a faction already present in
        // controllingFactions, so getFactionControlInfo below never creates an entry here.
        if (!controllingFactions.containsKey(idAt)) return;
        ControlInfo info = getFactionControlInfo(idAt);
        // A factor of exactly 1 means none of the faction's outposts boosts XP, and the drop is
        // left alone.
        double xpBoost = info.getTotalXPBoost(xpBoostsAccumulate);
        if (xpBoost == 1) return;
        if (raidingOutpostFeature == null) raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
        if (boosterFeature == null) boosterFeature = FactionsKore.get().getFeature(BoosterFeature.class);
        // When this faction owns the raiding outpost and that feature's own XP boost is active,
        // this boost is skipped unless boosts-stack-with-raiding-outpost-feature is set.
        if (raidingOutpostFeature.isOn() && raidingOutpostFeature.getOutpost().getOwner() != null && idAt.equals(raidingOutpostFeature.getOutpost().getOwner()) && !boostsStackWithRaidingOutpostFeature && raidingOutpostFeature.xpBoost != 1) return;
        if (boosterFeature.isOn()) {
            Booster booster = boosterFeature.getBooster(idAt, BoosterType.EXP);
            // An active EXP booster for the faction also suppresses this boost unless
            // boosts-stack-with-booster-feature is set.
            if (booster != null && !boostsStackWithBooster) return;
        }
        // The product is truncated to an int: 10 XP with a 1.25 boost gives 12.5, which becomes
        // 12.
        e.getStackedDrops().setXp((int) (e.getStackedDrops().getXp() * xpBoost));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDeath(EntityDeathEvent e) throws InvocationTargetException, IllegalAccessException{
        // Player deaths are never boosted.
        if(e.getEntity() instanceof Player) return;
        Feature mobStackingFeature = FactionsKore.get().getFeature("mob-stacking");
        // When the mob-stacking feature is on, deaths are left to onDeath, which handles the
        // stacked death event instead.
        if(mobStackingFeature != null && mobStackingFeature.isOn()) return;
        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
        if (!controllingFactions.containsKey(idAt)) return;
        ControlInfo info = getFactionControlInfo(idAt);
        double xpBoost = info.getTotalXPBoost(xpBoostsAccumulate);
        if (xpBoost == 1) return;
        if (raidingOutpostFeature == null) raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
        if (boosterFeature == null) boosterFeature = FactionsKore.get().getFeature(BoosterFeature.class);
        if (raidingOutpostFeature.isOn() && raidingOutpostFeature.getOutpost().getOwner() != null && idAt.equals(raidingOutpostFeature.getOutpost().getOwner()) && !boostsStackWithRaidingOutpostFeature && raidingOutpostFeature.xpBoost != 1) return;
        if (boosterFeature.isOn()) {
            Booster booster = boosterFeature.getBooster(idAt, BoosterType.EXP);
            if (booster != null && !boostsStackWithBooster) return;
        }
        // Same truncating multiplication as onDeath: 7 XP with a 2.0 boost gives 14.
        e.setDroppedExp((int) (e.getDroppedExp() * xpBoost));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSpawn(PreSpawnSpawnerEvent e){
        // Events flagged as duplicates are ignored, so one spawn cycle is sped up only once.
        if (e.isDuplicateEvent()) return;
        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getLocation());
        if (!controllingFactions.containsKey(idAt)) return;
        ControlInfo info = controllingFactions.get(idAt);
        double multiplier = info.getTotalSpawnerBoost(spawnerBoostsAccumulate);
        // Spawner boosts use the same suppression rules as the XP boosts but check the raiding
        // outpost's spawnerBoost and a SPAWNER booster.
        if (multiplier == 1) return;
        if (raidingOutpostFeature == null) raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
        if (boosterFeature == null) boosterFeature = FactionsKore.get().getFeature(BoosterFeature.class);
        if (raidingOutpostFeature.isOn() && raidingOutpostFeature.getOutpost().getOwner() != null && idAt.equals(raidingOutpostFeature.getOutpost().getOwner()) && !boostsStackWithRaidingOutpostFeature && raidingOutpostFeature.spawnerBoost != 1) return;
        if (boosterFeature.isOn()) {
            Booster booster = boosterFeature.getBooster(idAt, BoosterType.SPAWNER);
            if (booster != null && !boostsStackWithBooster) return;
        }
        // Runs one tick later, so it changes the delay the spawner block holds after this spawn
        // has been handled.
        new BukkitRunnable() {
            @Override
            public void run() {
                BlockState blockState = e.getLocation().getWorld().getBlockAt(e.getLocation()).getState();
                // The block may no longer be a spawner by the next tick, in which case nothing is
                // changed.
                if(!(blockState instanceof CreatureSpawner)) return;

                CreatureSpawner currentSpawner = (CreatureSpawner) blockState;
                // The delay is divided by the boost and floored: a delay of 400 with a boost of
                // 1.5 gives floor(266.67) = 266.
                currentSpawner.setDelay((int) Math.floor((double) currentSpawner.getDelay() / (multiplier)));

                // The spawner is a block-state snapshot, so the shorter delay only reaches the
                // world when update writes it back.
                currentSpawner.update();
            }
        }.runTaskLater(getPlugin(), 1);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e){
        if(e.getWhoClicked().getOpenInventory() == null)return;
        if(e.getWhoClicked().getOpenInventory().getTopInventory() == null) return;
        // Any click made while the outpost GUI is the top inventory is cancelled, so its display
        // items cannot be moved or taken.
        if(e.getWhoClicked().getOpenInventory().getTopInventory().equals(getBuilder().getBuiltInventory())){
            e.setCancelled(true);
        }
    }

    private void saveOutpost(Outpost outpost){
        // Only outposts that already have a data file are written; retrieveOutpost creates that
        // file on enable.
        if (!hasDataOn(outpost.getName())) return;
        Config config = getDataConfig(outpost.getName());
        config.set("controlling", outpost.getControllingID());
        config.set("last-controlled", outpost.getLastControllingID());
        config.set("attacking", outpost.getAttackingID());
        config.set("cap", outpost.getCapPercent());
        config.set("controlled", outpost.isControlled());
        // The status is stored by its string form and read back with OutpostStatus.valueOf in
        // retrieveOutpost.
        config.set("status", outpost.getOutpostStatus().toString());
        config.set("last-captured-at", outpost.getLastCapturedAt());
        config.saveConfig();
    }

    /**
     * Builds an outpost from its config section plus its saved state. An outpost with no data file
     * gets one written with defaults and starts uncontrolled with zero cap; otherwise its saved
     * cap, IDs, control flag, status and capture time are restored.
     */
    private Outpost retrieveOutpost(String outpost) {
        if (!hasDataOn(outpost)) {
            Config config = createDataConfig(outpost);
            config.set("controlling", "None");
            config.set("last-controlled", "None");
            config.set("cap", 0.0);
            config.set("attacking", "None");
            config.set("controlled", false);
            config.set("status", OutpostStatus.INACTIVE.toString());
            config.set("last-captured-at", -1L);
            config.saveConfig();

            if (outpostMap.containsKey(outpost)) {
                return outpostMap.get(outpost);
            }

            double xpBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.xp-boost.amount-boost", 1.0);
            double spawnerBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.spawner-boost.amount-boost", 1.0);
            // On this path a spawner boost of zero or less becomes 1.0, meaning no boost.
            if (spawnerBoost <= 0) spawnerBoost = 1.0;
            int moneyInterval = getConfig().getInt("feature.outposts." + outpost + ".perks.give-money.interval-minutes", -1);
            int moneyGive = getConfig().getInt("feature.outposts." + outpost + ".perks.give-money.amount", 0);
            List<String> cmds = getConfig().contains("feature.outposts." + outpost + ".perks.cmd-runner") ?
                    getConfig().getStringList("feature.outposts." + outpost + ".perks.cmd-runner.cmds") : new ArrayList<>();
            Map<String, Integer> cmdCoded = new HashMap<>();
            for(String cmd : cmds){
                // Each entry ends in a minute interval after its last ':': "say hi:30" gives the
                // command "say hi" run every 30 minutes. A last segment that is not a number makes
                // parseInt throw.
                String[] split = cmd.split(":");
                if(split.length == 0) continue;
                String built = cmd.replace(":" + split[split.length - 1], "");
                cmdCoded.put(built,
                        Integer.parseInt(split[split.length - 1]));
            }
            Map<PotionEffectType, Integer> map = new HashMap<>();
            List<String> disabledWorldsPot = new ArrayList<>();
            if(getConfig().contains("feature.outposts." + outpost + ".perks.pot-effects")){
                for(String potion : getConfig().getConfigurationSection("feature.outposts." + outpost + ".perks.pot-effects").getKeys(false)){
                    PotionEffectType byName = PotionEffectType.getByName(potion);
                    if(byName == null){
                        getPlugin().getLogger().warning("[outpost] Potion effect type " + potion + " does not exist!");
                        continue;
                    }
                    // The configured level is stored minus one as an amplifier, so level 2 becomes
                    // amplifier 1.
                    map.put(byName, getConfig().getInt("feature.outposts." + outpost + ".perks.pot-effects." + potion) - 1);
                }
                if(getConfig().contains("feature.outposts." + outpost + ".perks.pot-effects-disabled-worlds")){
                    disabledWorldsPot = getConfig().getStringList("feature.outposts." + outpost + ".perks.pot-effects-disabled-worlds");
                }
            }

            double sellBoost = 1;
            boolean preventSellOverBuy = true;
            // Without a sell-boost section the multiplier is 1 and price capping is on; with the
            // section, a missing prevent-sell-higher-than-buy key reads as false.
            if(getConfig().contains("feature.outposts." + outpost + ".perks.sell-boost")){
                sellBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.sell-boost.amount-boost");
                preventSellOverBuy = getConfig().getBoolean("feature.outposts." + outpost + ".perks.sell-boost.prevent-sell-higher-than-buy");
            }

            List<String> onCaptureCommands = getConfig().contains("feature.outposts." + outpost + ".on-capture-commands") ?
                    getConfig().getStringList("feature.outposts." + outpost + ".on-capture-commands") : Collections.emptyList();
            // A missing cooldown key reads as 0 seconds.
            int captureCooldownSeconds = getConfig().getInt("feature.outposts." + outpost + ".capture-cooldown-seconds");

            return new Outpost(
                    outpost,
                    0,
                    "None",
                    "None",
                    "None",
                    false,
                    OutpostStatus.INACTIVE,
                    moneyInterval,
                    moneyGive,
                    xpBoost,
                    spawnerBoost,
                    cmdCoded,
                    map,
                    disabledWorldsPot,
                    LocationUtil.parseToLocation(getConfig().getString("feature.outposts." + outpost + ".corner-one")),
                    LocationUtil.parseToLocation(getConfig().getString("feature.outposts." + outpost + ".corner-two")),
                    -1,
                    sellBoost,
                    preventSellOverBuy,
                    onCaptureCommands,
                    captureCooldownSeconds
            );
        }

        if (outpostMap.containsKey(outpost)) {
            return outpostMap.get(outpost);
        }

        Config config = getDataConfig(outpost);

        double xpBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.xp-boost.amount-boost", 1.0);
        double spawnerBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.spawner-boost.amount-boost", 1.0);
        int moneyInterval = getConfig().getInt("feature.outposts." + outpost + ".perks.give-money.interval-minutes", -1);
        int moneyGive = getConfig().getInt("feature.outposts." + outpost + ".perks.give-money.amount", 0);
        List<String> cmds = getConfig().contains("feature.outposts." + outpost + ".perks.cmd-runner") ?
                getConfig().getStringList("feature.outposts." + outpost + ".perks.cmd-runner.cmds") : new ArrayList<>();
        Map<String, Integer> cmdCoded = new HashMap<>();
        for(String cmd : cmds){
            String[] split = cmd.split(":");
            if(split.length == 0) continue;
            String built = cmd.replace(":" + split[split.length - 1], "");
            cmdCoded.put(built,
                    Integer.parseInt(split[split.length - 1]));
        }

        // From here the outpost's live state comes from its data file rather than from defaults.
        boolean controlled = config.getBoolean("controlled");

        String id = config.getString("controlling");
        // A missing controlling ID is stored as "None" and saved at once, so later equals calls on
        // the ID never see null; the last-controlled and attacking IDs are handled the same way.
        if(id == null){
            config.set("controlling", "None");
            id = "None";
            config.saveConfig();
        }

        String lastControlledId = config.getString("last-controlled");
        if(lastControlledId == null){
            config.set("last-controlled", "None");
            lastControlledId = "None";
            config.saveConfig();
        }
        String attacking = config.getString("attacking");
        if(attacking == null) {
            config.set("attacking", "None");
            attacking = "None";
            config.saveConfig();
        }

        Map<PotionEffectType, Integer> map = new HashMap<>();
        List<String> disabledWorldsPot = new ArrayList<>();
        if(getConfig().contains("feature.outposts." + outpost + ".perks.pot-effects")){
            for(String potion : getConfig().getConfigurationSection("feature.outposts." + outpost + ".perks.pot-effects").getKeys(false)){
                PotionEffectType byName = PotionEffectType.getByName(potion);
                if(byName == null){
                    getPlugin().getLogger().warning("Potion effect type " + potion + " does not exist under the " + outpost + " outpost!");
                    continue;
                }
                map.put(byName, getConfig().getInt("feature.outposts." + outpost + ".perks.pot-effects." + potion) - 1);
            }
            if(getConfig().contains("feature.outposts." + outpost + ".perks.pot-effects-disabled-worlds")){
                disabledWorldsPot = getConfig().getStringList("feature.outposts." + outpost + ".perks.pot-effects-disabled-worlds");
            }
        }

        double sellBoost = 1;
        boolean preventSellOverBuy = true;
        if(getConfig().contains("feature.outposts." + outpost + ".perks.sell-boost")){
            sellBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.sell-boost.amount-boost");
            preventSellOverBuy = getConfig().getBoolean("feature.outposts." + outpost + ".perks.sell-boost.prevent-sell-higher-than-buy");
        }

        // Outposts saved without a capture time get -1.
        long lastCapturedAt = config.contains("last-captured-at") ? config.getLong("last-captured-at") : -1L;

        List<String> onCaptureCommands = getConfig().contains("feature.outposts." + outpost + ".on-capture-commands") ?
                getConfig().getStringList("feature.outposts." + outpost + ".on-capture-commands") : Collections.emptyList();

        int captureCooldownSeconds = getConfig().getInt("feature.outposts." + outpost + ".capture-cooldown-seconds");

        // An unknown stored status makes OutpostStatus.valueOf throw.
        String status = config.getString("status", OutpostStatus.INACTIVE.getName());

        Outpost newOutpost = new Outpost(
                outpost,
                config.getDouble("cap"),
                attacking,
                id,
                lastControlledId,
                controlled,
                OutpostStatus.valueOf(status),
                moneyInterval,
                moneyGive,
                xpBoost,
                spawnerBoost,
                cmdCoded,
                map,
                disabledWorldsPot,
                LocationUtil.parseToLocation(getConfig().getString("feature.outposts." + outpost + ".corner-one")),
                LocationUtil.parseToLocation(getConfig().getString("feature.outposts." + outpost + ".corner-two")),
                lastCapturedAt,
                sellBoost,
                preventSellOverBuy,
                onCaptureCommands,
                captureCooldownSeconds
        );

        // Outposts saved as controlled are registered again with their owner's ControlInfo, using
        // the saved capture time, so held-length and boosts continue after a restart.
        if(controlled){
            setOwner(id, newOutpost, lastCapturedAt);
        }

        return newOutpost;
    }

    private BukkitTask cmdRunner, moneyGiver;

    @ConfigValue(name = "forfeit-outpost-message", isDefault = true)
    public String forfeitOutpostMessage = "&b>> &c{FACTION} &bHas forfeitted ownership of the &c{OUTPOST} &boutpost!";

    @ConfigValue(name = "given-money-message", isDefault = true)
    private String givenMoneyMessage = "&aYou have been given ${MONEY} because you control {OUTPOST} outpost.";

    /**
     * Once a minute, starting immediately, each controlled outpost's command counters are lowered
     * by one; a command whose counter reaches zero runs from the console and is reset by
     * outpost.resetCommand.
     */
    private void runCmds() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for(Outpost outpost : outpostMap.values()){
                    if(!outpost.isControlled()) continue;
                    Map<String, Integer> cmds = outpost.getIntervalCommands();
                    if(cmds.isEmpty()) continue;
                    for(String commandTemplate : cmds.keySet()){
                        int timeLeft = cmds.get(commandTemplate);
                        // A counter of 3 becomes 2 on the first run and 1 on the second, then runs
                        // on the third, because 1 - 1 is 0.
                        if(timeLeft - 1 <= 0) {
                            OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(outpost.getControllingID());
                            // Without a leader, or a leader with no name, the remaining commands
                            // of that outpost are skipped for this minute and keep their counters.
                            if(offlineLeader == null) break;
                            if(offlineLeader.getName() == null) break;
                            // Templates with {ALL_ONLINE} run once per online member of the
                            // controlling faction, with that player's name filled in; other
                            // templates run once.
                            if(commandTemplate.contains("{ALL_ONLINE}")){
                                List<Player> players = FactionsKore.getIntegration().getOnlineMembers(outpost.getControllingID());
                                for(Player player : players){
                                    String toExecute = commandTemplate.replace("{LEADER}", offlineLeader.getName())
                                            .replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()))
                                            .replace("{ALL_ONLINE}", player.getName())
                                            .replace("{FACTION_ID}", outpost.getControllingID())
                                            .replace("{FACTION_ATTACKING}", outpost.getAttackingID() != null && !outpost.getAttackingID().equals("None") ? FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()) : "None");
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), toExecute);
                                }
                            }else{
                                String toExecute = commandTemplate.replace("{LEADER}", offlineLeader.getName())
                                        .replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()))
                                        .replace("{FACTION_ID}", outpost.getControllingID())
                                        .replace("{FACTION_ATTACKING}", outpost.getAttackingID() != null && !outpost.getAttackingID().equals("None") ? FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()) : "None");
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), toExecute);
                            }
                            outpost.resetCommand(commandTemplate);
                        }else{
                            // Replacing the value of an existing key does not change the map's
                            // structure, so it is allowed while iterating keySet.
                            cmds.replace(commandTemplate, timeLeft - 1);
                        }
                    }
                }
            }
        };
        cmdRunner = bukkitRunnable.runTaskTimer(getPlugin(), 0, 1 * 60 * 20);
    }

    private void runGiver(){
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for(Outpost outpost : outpostMap.values()){
                    // An interval of -1 means the outpost pays no money.
                    if(!outpost.isControlled() || outpost.getMoneyInterval() == -1) continue;
                    // The counter drops by one each minute after a first wait of one minute: an
                    // interval of 3 pays on the third run, three minutes in.
                    outpost.setMoneyInterval(outpost.getMoneyInterval() - 1);
                    if(outpost.getMoneyInterval() <= 0){
                        OfflinePlayer player = FactionsKore.getIntegration().getOfflineLeader(outpost.getControllingID());
                        if(player == null) continue;
                        // Money goes to the faction leader through the economy provider, even when
                        // the leader is offline.
                        FactionsKore.getEconomy().depositPlayer(player, outpost.getMoneyGive());
                        // After a payout the counter goes back to the outpost's remembered
                        // interval.
                        outpost.setMoneyInterval(outpost.getMoneyIntMem());

                        // An empty message setting disables the notice; the amount is shown with
                        // thousands separators.
                        if(player.isOnline() && !givenMoneyMessage.isEmpty()){
                            msg(Bukkit.getPlayer(player.getUniqueId()),
                                    givenMoneyMessage, "MONEY", StringUtil.parseCommas(outpost.getMoneyGive()),
                                    "OUTPOST", outpost.getName());
                        }
                    }
                }
            }
        };

        moneyGiver = bukkitRunnable.runTaskTimer(getPlugin(), 1 * 20 * 60, 1 * 20 * 60);
    }

    private BukkitTask saveTask;

    private void runSaver(){
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                outpostMap.values().forEach(outpost -> saveOutpost(outpost));
                saveTopInfo();
            }
        };

        // Saves every 6000 ticks, which is five minutes, with the first save five minutes after
        // enable.
        saveTask = bukkitRunnable.runTaskTimer(getPlugin(), 5 * 20 * 60, 5 * 20 * 60);
    }

    private BukkitTask bukkitTask;

    @ConfigValue(name = "require-armored", isDefault = true)
    private boolean requireArmored;

    @ConfigValue(name = "must-be-fully-armored-message", isDefault = true)
    private String mustBeFullyArmoredMessage = "&cYou must be fully armored to capture the outpost!";

    /**
     * Runs every 20 ticks (one second). For each outpost it adds hold time for the current holder,
     * counts eligible players per faction inside the cuboid, and then picks one state change from
     * the cap percent and who is present.
     */
    private void runOutpostTask(){
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for(Outpost outpost : outpostMap.values()){
                    if (outpost.isControlled()){
                        // A faction's first held second creates its TopInfo with a new data file
                        // named after the faction ID.
                        if (!topFactions.containsKey(outpost.getControllingID()))
                            topFactions.put(outpost.getControllingID(), new TopInfo(createDataConfig(outpost.getControllingID())));
                        TopInfo topInfo = topFactions.get(outpost.getControllingID());
                        topInfo.tickTime(outpost);
                    }
                    // Dead, spectating or invalid players never count; vanished or staff players
                    // are removed in the next step.
                    List<Player> playerList = LocationUtil.getPlayersInCuboid(outpost.getCornerOne(), outpost.getCornerTwo()).stream().filter(p -> !p.isDead() && p.getGameMode() != GameMode.SPECTATOR && p.isValid()).collect(Collectors.toList());

                    playerList = playerList.stream().filter(p -> !FactionsKore.isPlayerVanishedOrInStaff(p)).collect(Collectors.toList());

                    // With nobody eligible inside, the cap is kept and only the status falls back
                    // to CONTROLLED or INACTIVE.
                    if(playerList.isEmpty()){
                        if(outpost.isControlled()){
                            outpost.setOutpostStatus(OutpostStatus.CONTROLLED);
                        }else{
                            outpost.setOutpostStatus(OutpostStatus.INACTIVE);
                        }
                        continue;
                    }

                    Map<String, Integer> playersInFaction = new HashMap<>();
                    inFaction:
                    for(Player player : playerList){
                        // Players without a faction are not counted.
                        if(!FactionsKore.getIntegration().hasFaction(player)) continue;
                        if(requireArmored){
                            boolean armored = true;
                            for(ItemStack itemStack : player.getInventory().getArmorContents()){
                                // A player with any empty armor slot gets the message and is not
                                // counted; the message repeats every second while they stay
                                // inside.
                                if(itemStack == null || itemStack.getType() == Material.AIR) {
                                    msg(player, mustBeFullyArmoredMessage);
                                    armored = false;
                                    break;
                                }
                            }
                            if(!armored) continue inFaction;
                        }
                        String faction = FactionsKore.getIntegration().getPlayerFactionId(player);
                        if(controllingFactions.containsKey(faction)){
                            ControlInfo controlInfo = controllingFactions.get(faction);
                            //Wasn't able to get the outpost yet and the outpost control has reached the maximum outposts // outpost control is not infinite
                            if(!controlInfo.doesControl(outpost) && controlInfo.getControlledCount() >= maximumCapturedOutposts && maximumCapturedOutposts != -1){
                                continue inFaction;
                            }
                        }

                        // Other plugins can cancel this event to stop a single player from
                        // counting toward the capture.
                        OutpostPreCapEvent preCapEvent = new OutpostPreCapEvent(outpost, player);
                        Bukkit.getPluginManager().callEvent(preCapEvent);

                        if(preCapEvent.isCancelled()){
                            continue inFaction;
                        }

                        if(playersInFaction.containsKey(faction)){
                            playersInFaction.replace(faction, 1 + playersInFaction.get(faction));
                        }else{
                            playersInFaction.put(faction, 1);
                        }

                        // Only counted players see the progress bar, which shows the cap percent
                        // out of 100.
                        if(progressBarEnabled){
                            msgActionbar(player, progressBarFormat.replace("{PROGRESS_BAR}", ProgressBar.getProgressBar(outpost.getCapPercent(), 100, progressBarChar.charAt(0), progressBarLength)));
                        }
                    }
                    // If players were present but none counted, the outpost shows INACTIVE
                    // whatever its control state is.
                    if(playersInFaction.isEmpty()){
                        outpost.setOutpostStatus(OutpostStatus.INACTIVE);
                        continue;
                    }
                    // sortByValues returns a TreeMap, so the cast holds; any second faction makes
                    // the outpost CONTESTED and freezes its cap, so factionWithMost is only used
                    // when a single faction is present.
                    TreeMap<String, Integer> finalMap = (TreeMap<String, Integer>) sortByValues(playersInFaction);
                    String factionWithMost = finalMap.firstKey();
                    if(finalMap.size() > 1){
                        outpost.setOutpostStatus(OutpostStatus.CONTESTED);
                        continue;
                    }
                    // A full outpost held by the only faction present stays CONTROLLED with no
                    // further change.
                    if(outpost.getCapPercent() >= 100 && outpost.isControlled() && outpost.getControllingID().equals(factionWithMost)){
                        outpost.setOutpostStatus(OutpostStatus.CONTROLLED);
                        continue;
                    }

                    // For example, 3 players with percent-per-player 2.0 and a maximum of 5.0 give
                    // min(5.0, 6.0) = 5.0 for this tick.
                    double toAdd = Math.min(maxPercentPerOutpostTick, finalMap.get(factionWithMost) * percentPerPlayer);
                    double currentCap = outpost.getCapPercent();

                    // Another faction's attack brings the controlling faction's cap to zero or
                    // below: for example, a cap of 4 with 5 to add.
                    if(currentCap - toAdd <= 0 && !outpost.getControllingID().equals(factionWithMost) && outpost.isControlled()){
                        outpost.setCapPercent(toAdd - currentCap);
                        outpost.setAttackingID(factionWithMost);
                        // The tags and IDs are read before clearOwnership, which resets both IDs
                        // to "None" and clears the cap, attacker and status.
                        String tagFromId = FactionsKore.getIntegration().getTagFromId(outpost.getControllingID());
                        String attackingTag = FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID());

                        String controllingID = outpost.getControllingID();
                        String attackingID = outpost.getAttackingID();

                        clearOwnership(outpost.getName());

                        if(tagFromId == null) tagFromId = "Unknown";

                        for(Player player : Bukkit.getOnlinePlayers()){
                            ChatColor relationLost = FactionsKore.getIntegration().getRelationToFaction(player, controllingID).getRelationColor();
                            ChatColor relationAttacking = FactionsKore.getIntegration().getRelationToFaction(player, attackingID).getRelationColor();

                            msg(player, lossMessage, "FACTION_LOST", (relationLost == null ? "" : relationLost) + tagFromId,
                                    "FACTION_ATTACKING", (relationAttacking == null ? "" : relationAttacking) + attackingTag,
                                    "OUTPOST", outpost.getName());
                        }
                        if(!outpost.getPotionEffects().isEmpty()){
                            for(Player player : FactionsKore.getIntegration().getOnlineMembers(outpost.getControllingID())){
                                if(!outpost.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) continue;
                                player.setMaxHealth(20);
                            }
                        }
                        // After this tick the outpost is uncontrolled with status UNDER_ATTACK;
                        // from the next tick the faction present builds the cap up again through
                        // the capturing branch.
                        outpost.setControllingID("None");
                        outpost.setControlled(false);
                        outpost.setOutpostStatus(OutpostStatus.UNDER_ATTACK);
                        continue;
                    }else if(currentCap + toAdd >= 100 && (outpost.getControllingID().equals(factionWithMost) || (outpost.getAttackingID().equals(factionWithMost) && !outpost.isControlled()))){
                        //The faction is either controlling already, or the outpost has been captured.
                        outpost.setCapPercent(100);
                        outpost.setOutpostStatus(OutpostStatus.CONTROLLED);
                        // setOwner runs before setControllingID below because it finds the
                        // previous holder through the outpost's current ID.
                        if(!factionWithMost.equals(outpost.getControllingID())) {
                            setOwner(factionWithMost, outpost, System.currentTimeMillis());
                        }
                        // isControlled is still false only for a new capture, because
                        // setControlled(true) comes after this block, so the broadcast, event and
                        // on-capture commands do not fire when a holder merely refills its cap.
                        if(!outpost.isControlled()){
                            boolean allWorlds = onlyBroadcastInWorlds.contains("all");
                            for(Player player : Bukkit.getOnlinePlayers()){
                                if(!allWorlds && !onlyBroadcastInWorlds.contains(player.getWorld().getName())) continue;
                                ChatColor relationAttacking = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor();
                                msg(player, captureMessage, "FACTION_ATTACKING",
                                        (relationAttacking == null ? "" : relationAttacking) + FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()),
                                        "OUTPOST", outpost.getName());
                            }

                            OutpostCaptureEvent event = new OutpostCaptureEvent(outpost, factionWithMost);
                            Bukkit.getPluginManager().callEvent(event);

                            OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(factionWithMost);
                            // A faction without a leader fills {LEADER} with "None".
                            String leaderName = offlineLeader == null ? "None" : offlineLeader.getName();

                            for(String command : outpost.getOnCaptureCommands()){
                                if (command.contains("{ALL_ONLINE}")) {
                                    List<Player> players = FactionsKore.getIntegration().getOnlineMembers(factionWithMost);
                                    for (Player player : players) {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), MS.parseSingle(command, "LEADER", leaderName, "PLAYER", player.getName(), "ALL_ONLINE", player.getName()));
                                    }
                                } else {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), MS.parseSingle(command, "LEADER", leaderName));
                                }
                            }
                        }
                        outpost.setAttackingID("None");
                        outpost.setControlled(true);
                        outpost.setControllingID(factionWithMost);
                    }else if(!outpost.getControllingID().equals(factionWithMost) && outpost.isControlled()){
                        // Another faction is present at a controlled outpost that still has cap;
                        // while the capture cooldown lasts, its players are told the time left and
                        // the cap does not move.
                        int captureCooldownRemaining = outpost.getRemainingCaptureCooldown();
                        if (captureCooldownRemaining > 0) {
                            for (Player player : playerList) {
                                if (outpost.getControllingID().equals(FactionsKore.getIntegration().getPlayerFactionId(player))) continue;
                                msg(player, outpostOnCaptureCooldownMessage, "TIME", StringUtil.timeFormatted(captureCooldownRemaining, true));
                            }
                            continue;
                        }
                        long secondsSinceLastBroadcast = (System.currentTimeMillis() - outpost.getLastAttackBroadcast()) / 1000;
                        // The attack broadcast goes out at most once every 30 seconds for each
                        // outpost, based on the time stored by setLastAttackBroadcast.
                        if(secondsSinceLastBroadcast > 30){
                            //So that it's not spammed
                            for(Player player : Bukkit.getOnlinePlayers()) {
                                ChatColor relationAttacking = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor();
                                ChatColor relationControlling = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getControllingID()).getRelationColor();

                                msg(player, beginAttackMessageBroadcast, "FACTION_ATTACKING",
                                        (relationAttacking == null ? "" : relationAttacking) + FactionsKore.getIntegration().getTagFromId(factionWithMost),
                                        "FACTION_CONTROLLING",
                                        (relationControlling == null ? "" : relationControlling) + FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()),
                                        "OUTPOST",
                                        outpost.getName());
                            }

                            outpost.setLastAttackBroadcast(System.currentTimeMillis());
                        }
                        outpost.setOutpostStatus(OutpostStatus.UNDER_ATTACK);
                        // The attacker lowers the holder's cap rather than building its own; once
                        // it reaches zero, the loss branch above takes over.
                        outpost.setCapPercent(currentCap - toAdd);
                        outpost.setAttackingID(factionWithMost);
                    }else if(outpost.getControllingID().equalsIgnoreCase(factionWithMost) && outpost.isControlled()){
                        // The holder alone is present and below 100, so its cap rises toward full
                        // and any attacker is cleared.
                        outpost.setOutpostStatus(OutpostStatus.FORTIFYING);
                        outpost.setCapPercent(currentCap + toAdd);
                        outpost.setAttackingID("None");
                        outpost.setControllingID(factionWithMost);
                        if(!factionWithMost.equals(outpost.getControllingID())) {
                            setOwner(factionWithMost, outpost, System.currentTimeMillis());
                        }
                    }else{
                        // The outpost is uncontrolled: the faction present adds to the current cap
                        // and becomes the attacker, and at 100 the capture branch takes over.
                        outpost.setOutpostStatus(OutpostStatus.CAPTURING);
                        outpost.setCapPercent(currentCap + toAdd);
                        outpost.setAttackingID(factionWithMost);
                    }
                }
            }
        };

        bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 20);
    }

    @ConfigValue
    private String attackingMessage;

    @ConfigValue
    private String capturingMessage;

    @ConfigValue
    private boolean onlyBroadcastPassiveMessagesToFactionsInvolved;
    private BukkitTask outpostMessenger;

    /**
     * Every 300 ticks (15 seconds) a reminder is sent for outposts that are UNDER_ATTACK or
     * CAPTURING; outposts in any other status send nothing.
     */
    private void runMessenger(){
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for(Outpost outpost : outpostMap.values()){
                    switch(outpost.getOutpostStatus()){
                        case UNDER_ATTACK -> {
                            Collection<Player> allPlayers = Lists.newArrayList();
                            // With the involved-only setting, an attack reminder reaches only the
                            // online members of the attacking and controlling factions.
                            if(onlyBroadcastPassiveMessagesToFactionsInvolved){
                                allPlayers.addAll(FactionsKore.getIntegration().getOnlineMembers(outpost.getAttackingID()));
                                allPlayers.addAll(FactionsKore.getIntegration().getOnlineMembers(outpost.getControllingID()));
                            }else{
                                allPlayers.addAll(Bukkit.getOnlinePlayers());
                            }

                            for(Player player : allPlayers){
                                // Both reminders also respect the broadcast world list unless it
                                // contains "all".
                                if(!onlyBroadcastInWorlds.contains(player.getWorld().getName()) && !onlyBroadcastInWorlds.contains("all")) continue;
                                ChatColor relationAttacking = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor();
                                ChatColor relationControlling = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getControllingID()).getRelationColor();
                                msg(player, attackingMessage, "FACTION_ATTACKING",
                                        (relationAttacking == null ? "" : relationAttacking) + FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()),
                                        "FACTION_CONTROLLING",
                                        (relationControlling == null ? "" : relationControlling) + FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()),
                                        "OUTPOST",
                                        outpost.getName(),
                                        "CAP_PERCENT",
                                        outpost.getCapPercent());
                            }
                        }
                        case CAPTURING -> {
                            // A capturing reminder has no controlling faction, so the
                            // involved-only setting limits it to the attacking faction's members.
                            Collection<? extends Player> playersToReceive = onlyBroadcastPassiveMessagesToFactionsInvolved ? FactionsKore.getIntegration().getOnlineMembers(outpost.getAttackingID()) : Bukkit.getOnlinePlayers();
                            for(Player player : playersToReceive){
                                if(!onlyBroadcastInWorlds.contains(player.getWorld().getName()) && !onlyBroadcastInWorlds.contains("all")) continue;
                                ChatColor relationAttacking = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor();
                                msg(player, capturingMessage, "FACTION_ATTACKING",
                                        (relationAttacking == null ? "" : relationAttacking) + FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()),
                                        "OUTPOST",
                                        outpost.getName(),
                                        "CAP_PERCENT",
                                        outpost.getCapPercent());
                            }
                        }
                    }
                }
            }
        };

        outpostMessenger = bukkitRunnable.runTaskTimer(getPlugin(), 0, 300);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSellItem(KoreShopSellItemEvent event) {
        // Sales of zero or fewer items are left alone, and cancelled sales never reach this
        // handler because of ignoreCancelled.
        if (event.getSellAmount() <= 0) return;
        Player player = event.getPlayer();
        if (!FactionsKore.getIntegration().hasFaction(player)) return;

        String factionID = FactionsKore.getIntegration().getPlayerFactionId(player);
        // Creates an empty ControlInfo for a faction that holds nothing, which then adds no boost.
        ControlInfo controlInfo = getFactionControlInfo(factionID);

        boolean preventSellOverBuy = false;
        double price = event.getPrice();
        double totalBoost = 1;
        // Boosts from every outpost the faction holds multiply together: 1.5 and 1.2 give 1.8, so
        // a price of 100 becomes 180.
        for (String outpostStr : controlInfo.getControlledOutposts()) {
            Outpost outpost = getOutpost(outpostStr);
            if (outpost.getSellBoost() == 1) continue;
            // Capping is on if any boosted outpost asks for it.
            preventSellOverBuy |= outpost.isPreventSellOverBuy();
            price *= outpost.getSellBoost();
            totalBoost *= outpost.getSellBoost();
        }

        if (totalBoost == 1) return;

        ItemStack soldItem = event.getSoldItem().clone();
        soldItem.setAmount(event.getSellAmount());
        // The buy price is looked up for the same item and amount as the sale, so both prices
        // cover the same quantity.
        double buyPrice = FactionsKore.get().getShopProvider().getItemStackBuyPrice(soldItem);
        // With capping on, a boosted price at or above the buy price is lowered to the buy price.
        if (preventSellOverBuy && price >= buyPrice) price = buyPrice;

        event.setPrice(price);

        // The factor is shown with the default locale's number format, for example "1.8".
        msg(player, sellBoostMessage, "BOOST", NumberFormat.getNumberInstance().format(totalBoost));
    }

    @ConfigValue(name = "sell-boost-message", isDefault = true)
    private String sellBoostMessage = "&7&oBoosted {BOOST}x";

    private BukkitTask invRun;

    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        // The faction's control record is dropped first, so no boost handler finds it after the
        // disband.
        controllingFactions.remove(e.getFaction());
        for (Outpost outpost : outpostMap.values()) {
            if(outpost.getControllingID().equals(e.getFaction())){
                outpost.setCapPercent(0);
                for(Player player : Bukkit.getOnlinePlayers()){
                    // The relation colour is looked up while the outpost still holds the disbanded
                    // faction's ID, before it is cleared two lines below.
                    ChatColor relationColor = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getControllingID()).getRelationColor();
                    msg(player, forceLossMessage, "FACTION_LOST", (relationColor == null ? "" : relationColor) + e.getFactionTag(), "OUTPOST", outpost.getName());
                }
                outpost.setControllingID("None");
                outpost.setControlled(false);
                outpost.setOutpostStatus(OutpostStatus.INACTIVE);
                // Only outposts granting HEALTH_BOOST need the members' max health set back to 20.
                if(!outpost.getPotionEffects().isEmpty()){
                    for(Player player : FactionsKore.getIntegration().getOnlineMembers(e.getFaction())){
                        if(!outpost.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) continue;
                        player.setMaxHealth(20);
                    }
                }
            }
            // An outpost that the disbanded faction was attacking loses its attacker and goes
            // INACTIVE, but keeps its cap.
            if(outpost.getAttackingID().equals(e.getFaction())){
                outpost.setAttackingID("None");
                outpost.setOutpostStatus(OutpostStatus.INACTIVE);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e){
        if(!FactionsKore.getIntegration().hasFaction(e.getPlayer())) return;
        String id = FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer());

        for(Outpost outpost : outpostMap.values()) {
            if(!outpost.isControlled() || !outpost.hasPotionEffects()) continue;
            if(!outpost.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) continue;
            if(id.equals(outpost.getControllingID())){
                // Max health goes back to 20 on quit; the potion task raises it again within 40
                // ticks once the player is back online and the faction still holds the outpost.
                e.getPlayer().setMaxHealth(20);
            }
        }
    }

    /**
     * Every 100 ticks (5 seconds) the GUI placeholders for every outpost are rebuilt and the
     * inventory is refreshed.
     */
    private void runInv(){
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for(ItemBuilder itemBuilder : getBuilder().getItemBuilders()){
                    Map<String, String> mappings = new HashMap<>();

                    // "###.##" prints at most two decimals and drops trailing zeros: 66.666 shows
                    // as 66.67 and 100.0 as 100.
                    DecimalFormat decimalFormat = new DecimalFormat("###.##");
                    for(Outpost outpost : outpostMap.values()){
                        mappings.put("CAP_PERCENT_" + outpost.getName().toUpperCase(), decimalFormat.format(outpost.getCapPercent()));
                        mappings.put("ATTACKING_" + outpost.getName().toUpperCase(), !outpost.getAttackingID().equals("None")  ? FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()) : "None");
                        mappings.put("CONTROLLING_" + outpost.getName().toUpperCase(), !outpost.getControllingID().equals("None") ? FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()) : "None");
                        mappings.put("STATUS_" + outpost.getName().toUpperCase(), outpost.getOutpostStatus().getName());
                        String heldLength;
                        if(!outpost.isControlled()){
                            heldLength = "Not Controlled";
                        }else{
                            ControlInfo controlInfo = getFactionControlInfo(outpost.getControllingID());
                            // The held length is divided by 1000 before formatting, so it is in
                            // milliseconds.
                            long timeHeld = controlInfo.getHeldLength(outpost);
                            heldLength = StringUtil.timeFormatted((int) (timeHeld / 1000), true);
                        }
                        mappings.put("HELD_LENGTH_" + outpost.getName().toUpperCase(), heldLength);
                    }
                    itemBuilder.placeholderMap(mappings);
                }
                getBuilder().updateInventory();
            }
        };
        invRun = bukkitRunnable.runTaskTimer(getPlugin(), 0, 5 * 20);
    }

    /**
     * Gets a collection of the outposts in this feature.
     *
     * @return {@link #outpostMap}.values
     */
    public Collection<Outpost> getOutposts() {
        // Returns a live view of the map's values, so it reflects later changes and is not a copy.
        return outpostMap.values();
    }

    private String fromBool(boolean in){
        // Gives the capitalised strings returned for the is_gui_active placeholder.
        return in ? "True" : "False";
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if(params.equals("is_gui_active")){
            return fromBool(isGuiEnabled());
        }

        // Parameters are split on '_': "mine_topinfo_2_name" gives [mine, topinfo, 2, name], so
        // outpost names containing '_' cannot be addressed.
        String[] queries = params.split("_");
        if(queries.length == 1) return "";
        if(queries[1].equalsIgnoreCase("topinfo")){
            // A first part that is not a loaded outpost, such as "all", selects the leaderboard of
            // total time across every outpost.
            Outpost outpost = outpostMap.get(queries[0]);
            List<TopInfo> factions = getLeaderboard(outpost == null ? null : outpost.getName());
            // A place that is not a number makes parseInt throw, and parts missing after "topinfo"
            // go out of bounds.
            int place = Integer.parseInt(queries[2]);
            // Places are 1-based: place 1 is the faction with the longest time, and a place past
            // the end of the board gives "No Data".
            if (factions.size() >= place && place > 0) {
                return queries[3].equalsIgnoreCase("name") ? FactionsKore.getIntegration().getTagFromId(factions.get(place - 1).getFactionID()) :
                        StringUtil.timeFormatted((int) (outpost == null ? factions.get(place - 1).getTimeOfAll() : factions.get(place - 1).getTimeOf(outpost.getName())), true);
            } else {
                return "No Data";
            }
        }

        // Any other query must name a loaded outpost; unknown outposts and unknown fields give an
        // empty string.
        if(!outpostMap.containsKey(queries[0])) return "";
        Outpost outpost = outpostMap.get(queries[0]);
        switch(queries[1]){
            case "capturecooldown":
                if (!outpost.isControlled()) {
                    return "No Cooldown";
                }
                // "No Cooldown" is also returned when the remaining cooldown is zero or negative.
                int seconds = outpost.getRemainingCaptureCooldown();
                if (seconds <= 0) return "No Cooldown";
                return StringUtil.timeFormatted(seconds,true);
            case "heldlength":
                if(!outpost.isControlled()){
                    return "Not Controlled";
                }else{
                    ControlInfo controlInfo = getFactionControlInfo(outpost.getControllingID());
                    long timeHeld = controlInfo.getHeldLength(outpost);
                    return StringUtil.timeFormatted((int) (timeHeld / 1000), true);
                }
            case "cap":
                return outpost.getCapPercent() + "";
            case "capint":
                // The cast drops the fraction, so 66.9 is shown as 66.
                return (int) outpost.getCapPercent() + "";
            case "controlling":
                String controllingTag = !outpost.getControllingID().equals("None") ? FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()) : "None";
                // As in onEnable, a stored ID with no tag is cleared to "None" while answering the
                // placeholder.
                if(controllingTag == null) {
                    controllingTag = "None";
                    outpost.setControllingID("None");
                }
                return controllingTag;
            case "attacking":
                String attackingTag = !outpost.getAttackingID().equals("None") ? FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()) : "None";
                if(attackingTag == null) {
                    attackingTag = "None";
                    outpost.setAttackingID("None");
                }
                return attackingTag;
            case "status":
                // The status name is passed through FactionsKore.c, while status-nc returns the
                // status's no-colour name.
                return FactionsKore.c(outpost.getOutpostStatus().getName());
            case "status-nc":
                return outpost.getOutpostStatus().getNoColorName();
        }
        return "";
    }
}
