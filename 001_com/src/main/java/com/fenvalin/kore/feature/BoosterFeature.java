/*
 * Tracks timed multiplier boosters, one per type for each faction id plus one per type globally,
 * and applies them to mob drops, dropped experience, spawner delays and naturally earned mob
 * coins. Boosters come into being when a player right-clicks an item that giveBooster tagged with
 * NBT; onInteract turns it into a Booster stored in activeBoosterMap or globalBoosters. A
 * repeating task started in onEnable counts every booster down once per second and drops expired
 * ones. Listeners resolve the booster through getBooster, which prefers the larger of the faction
 * and global multiplier, and combine it with a per-player LuckPerms level and the outpost
 * features' stacking settings. onEnable reloads saved seconds left and onDisable writes them back.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.BoosterUseEvent;
import com.fenvalin.kore.event.MobCoinGainEvent;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.object.Booster;
import com.fenvalin.kore.object.BoosterType;
import com.fenvalin.kore.object.Outpost;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.kore.util.XSound;
import com.fenvalin.nms.event.PreSpawnSpawnerEvent;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTItem;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

public class BoosterFeature extends Feature {

    /**
     * Faction id to booster type to active booster, so a faction holds at most one booster per
     * type. Filled by loadAllData and onInteract, counted down by runTimer; expired boosters are
     * removed from the inner map but the outer entry stays, possibly empty.
     */
    private Map<String, Map<BoosterType, Booster>> activeBoosterMap;
    /**
     * Reflected method from the stacking expansion, looked up in onEnable; it stays null when that
     * class or method cannot be found.
     */
    private Method isStackedEntity;
    /**
     * Global boosters keyed by type, at most one per type; their Booster owner id is null.
     */
    private Map<BoosterType, Booster> globalBoosters;

    /* ---------------- Formats ---------------- */
    @ConfigValue(name = "booster-list-header", isDefault = true)
    private String boosterListHeader = "&7&m-----&r &b&l{FACTION}'s Active Boosters &7&m-----";

    @ConfigValue(name = "booster-list-format", isDefault = true)
    private String boosterListFormat = "&a{BOOSTER} &ebooster with &a{BOOST} &emultiplier &a{TIME_LEFT} &etime left";
    /* ---------------- Message values ---------------- */
    //The message sent when a player in a system faction tries to use a booster
    @ConfigValue(name = "cant-in-system-faction", isDefault = true)
    private String cantInSystemFaction = "&cYou can't use boosters while in a system faction!";

    //If the booster times stack
    @ConfigValue(name = "booster-times-stack", isDefault = true)
    private boolean boosterTimesStack = false;

    //If the multipliers should stack with a player who has a permission to some booster multiplier
    @ConfigValue(name = "personal-boosters-stack", isDefault = true)
    private boolean personalBoostersStack = false;

    //If the booster increases stack with the outpost feature boost
    @ConfigValue(name = "boosts-stack-with-outpost-feature", isDefault = true)
    private boolean boostsStackWithOutpost = true;

    //If the booster increases stack with the raiding outpost feature boost
    @ConfigValue(name = "boosts-stack-with-raiding-outpost-feature", isDefault = true)
    private boolean boostsStackWithRaidingOutpostFeature = true;

    /**
     * Both outpost features are fetched lazily by the listeners the first time a booster is found,
     * then reused.
     */
    private RaidingOutpostFeature raidingOutpostFeature;
    private OutpostFeature outpostFeature;

    //The message to send when a player attempts to activate an already active booster
    @ConfigValue(name = "already-active-message", isDefault = true)
    private String alreadyActiveMessage = "&cYour faction already has a booster of that type active! It will expire in {TIME}!";

    //The message to send when a player tries to use a faction booster without a faction
    @ConfigValue(name = "need-faction-for-booster", isDefault = true)
    private String needFactionForBoosterMessage = "&cYou need a faction to active a faction booster!";

    //The message to send when a player clears a faction's booster data
    @ConfigValue(name = "cleared-data-message", isDefault = true)
    private String clearedDataMessage = "&cCleared {FACTION}'s booster data.";

    //The message sent to online faction members when a faction booster is activated
    @ConfigValue(isDefault = true, name = "boost-message")
    private List<String> boostMessage = Arrays.asList(
            "",
            "&b&l{CONTEXT} BOOSTER ACTIVATED",
            "",
            "&d{PLAYER} &ejust activated a faction booster!",
            "&eType: &d{TYPE}",
            "&eMulti: &d{MULTIPLIER}",
            "&eLength: &d{LENGTH}",
            ""
    );

    //The message sent to all online players when a global booster is activated
    @ConfigValue(isDefault = true, name = "global-message")
    private List<String> globalMessage = Arrays.asList(
            "",
            "&b&l{CONTEXT} BOOSTER ACTIVATED",
            "",
            "&d{PLAYER} &ejust activated a global booster!",
            "&eType: &d{TYPE}",
            "&eMulti: &d{MULTIPLIER}",
            "&eLength: &d{LENGTH}",
            ""
    );
    @ConfigValue(name = "given-booster-message", isDefault = true)
    private String givenBoosterMessage = "&aYou have been given a &e{BOOSTER_TYPE} &abooster!";
    /**
     * Handle of the once-per-second countdown task from runTimer; onDisable cancels it.
     */
    private BukkitTask bukkitTask;

    @ConfigValue(isDefault = true, name = "booster-expire")
    private String boosterExpire = "&c(!) One of your faction boosters expired!";

    @ConfigValue(isDefault = true, name = "no-data-message")
    public String noDataMessage = "&cThat faction doesn't have any booster data!";


    /**
     * setDataFolder runs before any data config call made later in onEnable and onDisable. The
     * three placeholder patterns registered here are parsed by onPlaceholderRequest.
     */
    public BoosterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();

        addPlaceholder(new Placeholder(this, "activebooster_<faction|global|any>_time_<type|any>", "Gets the active faction booster time left for the given type"));
        addPlaceholder(new Placeholder(this, "activebooster_<faction|global|any>_multi_<type|any>", "Gets the active faction booster multiplier for the given type"));
        addPlaceholder(new Placeholder(this, "totalmultiplier_<type>", "Gets the total effective booster multiplier for the player"));
    }

    /**
     * Saves what is left of each booster so onEnable and loadAllData can restore it after a
     * restart.
     */
    @Override
    public void onDisable() {
        // The countdown is stopped before the snapshot so seconds left cannot change while they
        // are written.
        cancelTask(bukkitTask);
        if (!globalBoosters.isEmpty()) {
            // Reuses the existing global file when there is one, otherwise creates it.
            Config config = hasDataOn("global") ? getDataConfig("global") : createDataConfig("global");

            //Set stuff here so it updates seconds left.
            for (BoosterType type : BoosterType.values()) {
                // Every type key is cleared first, so a type whose global booster expired since
                // the last save is not reloaded from a stale entry.
                config.removeKey(type.name());
            }

            for (Map.Entry<BoosterType, Booster> entry : globalBoosters.entrySet()) {
                // Global entries sit at top level as TYPE.multiplier and TYPE.time-left, the
                // layout onEnable reads with config.getKeys.
                config.set(entry.getKey().name() + ".multiplier", entry.getValue().getMultiplier());
                config.set(entry.getKey().name() + ".time-left", entry.getValue().getSecondsLeft());
            }

            config.saveConfig();
        } else {
            // With no global boosters the file is removed, so nothing is restored on the next
            // enable.
            removeDataConfig("global");
        }

        for (String string : activeBoosterMap.keySet()) {
            Map<BoosterType, Booster> boosters = activeBoosterMap.get(string);
            // A faction whose boosters have all expired still has an empty map here; it gets no
            // file.
            if (boosters.isEmpty()) {
                continue;
            }
            Config config = createDataConfig(string);

            for (BoosterType boosterType : boosters.keySet()) {
                Booster booster = boosters.get(boosterType);
                // Faction entries go under boosters.<type>, the section loadAllData walks and
                // parses back with BoosterType.valueOf.
                config.set("boosters." + boosterType + ".multiplier", booster.getMultiplier());
                config.set("boosters." + boosterType + ".time-left", booster.getSecondsLeft());
            }

            config.saveConfig();
        }
    }


    public String getBoosterListFormat() {
        return boosterListFormat;
    }

    public String getBoosterListHeader() {
        return boosterListHeader;
    }

    /**
     * Both maps are rebuilt from scratch, so anything held in memory from before is discarded and
     * only saved data returns.
     */
    @Override
    public void onEnable() {
        activeBoosterMap = new HashMap<>();
        globalBoosters = new HashMap<>();
        if (hasDataOn("global")) {
            Config config = getDataConfig("global");
            for (String key : config.getKeys()) {
                // valueOf throws if a saved key is not a BoosterType constant name, which stops
                // the rest of onEnable.
                BoosterType type = BoosterType.valueOf(key);

                int timeLeft = config.getInt(key + ".time-left");
                double multiplier = config.getDouble(key + ".multiplier");
                // A null owner id marks the restored booster as global.
                globalBoosters.put(type, new Booster(null, timeLeft, multiplier, type));
            }
        }

        // The countdown starts before faction boosters load, so until that data is loaded one tick
        // later only global boosters tick.
        runTimer();

        // Reflective lookup of the stacking expansion's isStackedEntity; both failures are
        // swallowed and leave the field null.
        Wait.wait(() -> {
            try {
                Class<?> mobStackingFeature = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
                isStackedEntity = mobStackingFeature.getDeclaredMethod("isStackedEntity", LivingEntity.class);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                //The mob stacking expansion isn't present
            }
        });

        // Faction data is read in a task on the next tick, not inline.
        loadAllData();
    }

    /**
     * Get the booster data for an id
     *
     * @param id the id
     * @return the booster data, or an empty collection if no data exists
     */
    public Collection<Booster> getBoosterData(String id) {
        // Unknown ids give an empty list rather than null, so callers can iterate directly.
        if (!activeBoosterMap.containsKey(id)) {
            return Collections.emptyList();
        }

        // The read-only view wraps the live inner map, so it reflects later additions and
        // expiries.
        return Collections.unmodifiableCollection(activeBoosterMap.get(id).values());
    }

    @Nullable
    private Booster getGlobalBooster(BoosterType boosterType) {
        // Null when no global booster of that type is active.
        return globalBoosters.get(boosterType);
    }

    private void setGlobalBooster(Booster booster) {
        // Replaces any existing global booster of the same type.
        globalBoosters.put(booster.getBoosterType(), booster);
    }

    /**
     * Resolves the effective booster for a faction id and type. With no faction entry (including a
     * null or unknown id) the global booster, or null, is returned. Otherwise the faction booster
     * wins unless the global one has a strictly larger multiplier: faction 2.0 and global 3.0
     * gives the global booster, faction 2.0 and global 1.5 gives the faction booster, and a tie
     * keeps the faction booster.
     */
    public Booster getBooster(String id, BoosterType boosterType) {
        if (!activeBoosterMap.containsKey(id)) {
            return getGlobalBooster(boosterType);
        } else {
            if (!activeBoosterMap.get(id).containsKey(boosterType)) {
                return getGlobalBooster(boosterType);
            }
            Booster booster = activeBoosterMap.get(id).get(boosterType);
            Booster global = getGlobalBooster(boosterType);
            // The null checks let a missing global booster fall through to the faction booster.
            if (global != null && booster != null && global.getMultiplier() > booster.getMultiplier()) {
                return global;
            } else {
                return booster;
            }
        }
    }

    private void loadAllData() {
        // Runs as a task on the next server tick, after onEnable has returned.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (String configId : getDataConfigs().keySet()) {
                    // The global file is skipped because onEnable already loaded it, in a
                    // different layout.
                    if (configId.equals("global")) {
                        continue;
                    }
                    Config config = getDataConfig(configId);
                    // Files without a boosters section add no entry to the map.
                    if (!config.contains("boosters")) {
                        continue;
                    }
                    Map<BoosterType, Booster> boosters = new HashMap<>();
                    for (String string : config.getConfigurationSection("boosters").getKeys(false)) {
                        BoosterType boosterType = BoosterType.valueOf(string);
                        // Arguments follow the same order as elsewhere: owner id, seconds left,
                        // multiplier, type.
                        boosters.put(boosterType, new Booster(configId, config.getInt("boosters." + string + ".time-left"), config.getDouble("boosters." + string + ".multiplier"), boosterType));
                    }
                    activeBoosterMap.put(configId, boosters);
                }
                // Called after every file has been read into activeBoosterMap.
                removeDataConfigs();
            }
        }.runTask(getPlugin());
    }

    /* ------------------------ Listeners ------------------------ */

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(StackedEntityDeathEvent e) {
        //Get faction
        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getStackedEntity().getLocation());
        //Get booster
        Booster booster = getBooster(idAt, BoosterType.MOB_DROP);

        // Both levels start at 1, so with no killer and no booster the drops and experience stay
        // as they are.
        double baseDropBoostLevel = 1d;
        double baseXPBoostLevel = 1d;

        //Get permission boost level
        if (e.getKiller() != null) {
            Player player = e.getKiller();
            // The killer's LuckPerms levels replace the base of 1; they apply even when no faction
            // booster exists.
            baseDropBoostLevel = getPersonalBoostLevel(player.getUniqueId(), BoosterType.MOB_DROP);
            baseXPBoostLevel = getPersonalBoostLevel(player.getUniqueId(), BoosterType.EXP);
        }

        //Check if there is a factions booster, else don't bother
        if (booster != null) {
            if (raidingOutpostFeature == null) {
                // Fetched here because the boost check below dereferences both features.
                raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
            }

            if (outpostFeature == null) {
                outpostFeature = FactionsKore.get().getFeature(OutpostFeature.class);
            }

            //Ignore faction boost if the faction owns the raiding outpost, the boosts shouldn't stack and the drop boost for the outpost isn't default.
            if (!raidingOutpostFeature.isOn() || raidingOutpostFeature.getOutpost().getOwner() == null || !idAt.equals(raidingOutpostFeature.getOutpost().getOwner())
                    || boostsStackWithRaidingOutpostFeature || raidingOutpostFeature.mobDropBoost == 1) {
                // Reached unless the raiding outpost is on and owned by this faction, stacking
                // with it is off, and its mob drop boost differs from 1. In that case the faction
                // drop booster is ignored and only the personal level remains.
                boolean outpostBoosted = false;
                // With outpost stacking off, any outpost controlled by this faction whose spawner
                // boost is not 1 suppresses the faction drop booster.
                if (!boostsStackWithOutpost && outpostFeature.isOn()) {
                    for (Outpost outpost : outpostFeature.getOutposts()) {
                        if (outpost.getControllingID().contains(idAt)) {
                            if (outpost.getSpawnerBoost() != 1) {
                                outpostBoosted = true;
                                break;
                            }
                        }
                    }
                }
                //Ignore faction boost if the faction already gets a non-stacking outpost boost
                if (!outpostBoosted) {
                    // Stacking multiplies, otherwise the larger value wins: personal 1.5 with
                    // booster 2.0 gives 3.0 when stacking and 2.0 when not.
                    baseDropBoostLevel = personalBoostersStack ? baseDropBoostLevel * booster.getMultiplier() : Math.max(baseDropBoostLevel, booster.getMultiplier());
                }
            }
        }

        //Multiply all drop amounts by the level
        for (ItemStack itemStack : e.getStackedDrops().getDrops()) {
            // The cast truncates: a stack of 3 at level 1.5 becomes 4.
            itemStack.setAmount((int) (itemStack.getAmount() * baseDropBoostLevel));
        }

        // Experience is resolved separately, so a faction can have an EXP booster without a
        // MOB_DROP one.
        Booster e_booster = getBooster(idAt, BoosterType.EXP);

        if (e_booster != null) {
            // Repeated because the drop branch above only fetches the features when a drop booster
            // exists.
            if (raidingOutpostFeature == null) {
                raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
            }

            if (outpostFeature == null) {
                outpostFeature = FactionsKore.get().getFeature(OutpostFeature.class);
            }

            //Ignore faction boost if the faction owns the raiding outpost, the boosts shouldn't stack and the xp boost for the outpost isn't default.
            if (!raidingOutpostFeature.isOn() || raidingOutpostFeature.getOutpost().getOwner() == null || !idAt.equals(raidingOutpostFeature.getOutpost().getOwner())
                    || boostsStackWithRaidingOutpostFeature || raidingOutpostFeature.xpBoost == 1d) {
                if (!boostsStackWithOutpost && outpostFeature.isOn()) {
                    for (Outpost outpost : outpostFeature.getOutposts()) {
                        if (outpost.getControllingID().contains(idAt)) {
                            if (outpost.getSpawnerBoost() != 1) {
                                // A blocking outpost scales experience by the personal level alone
                                // and returns. Drops were already scaled above, so only the rest
                                // of the experience step is skipped.
                                e.getStackedDrops().setXp((int) (e.getStackedDrops().getXp() * baseXPBoostLevel));
                                return;
                            }
                        }
                    }
                }
                // Same combination rule as for drops: personal 2.0 with booster 1.5 gives 3.0 when
                // stacking and 2.0 when not.
                baseXPBoostLevel = personalBoostersStack ? baseXPBoostLevel * e_booster.getMultiplier() : Math.max(baseXPBoostLevel, e_booster.getMultiplier());
            }
        }
        // Truncated after scaling: 7 experience at level 1.5 becomes 10.
        e.getStackedDrops().setXp((int) (e.getStackedDrops().getXp() * baseXPBoostLevel));
    }

    /**
     * Handles ordinary, non-stacked deaths with the same rules as onDeath. Here the killer comes
     * from the entity and the event's own drop list and experience are changed.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDeath(EntityDeathEvent e) throws InvocationTargetException, IllegalAccessException {
        // Return out if the death is a player.
        if (e.getEntity() instanceof Player) return;

        //Return out if mob-stacking is enabled, the stacked death event handles it instead.
        Feature mobStackingFeature = FactionsKore.get().getFeature("mob-stacking");
        // When mob stacking is on, StackedEntityDeathEvent applies the boost instead, so the same
        // kill is not boosted twice; a missing feature counts as off.
        if (mobStackingFeature != null && mobStackingFeature.isOn()) {
            return;
        }

        // Neutral starting levels: no killer and no booster leave the event unchanged.
        double baseDropBoostLevel = 1d;
        double baseXPBoostLevel = 1d;

        //Get permission boost level
        if (e.getEntity().getKiller() != null) {
            Player player = e.getEntity().getKiller();
            // The personal levels are looked up before the faction, the reverse of onDeath; the
            // result is the same.
            baseDropBoostLevel = getPersonalBoostLevel(player.getUniqueId(), BoosterType.MOB_DROP);
            baseXPBoostLevel = getPersonalBoostLevel(player.getUniqueId(), BoosterType.EXP);
        }

        //Get faction
        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
        //Get booster
        Booster booster = getBooster(idAt, BoosterType.MOB_DROP);

        //Check if there is a factions booster, else don't bother
        if (booster != null) {
            if (raidingOutpostFeature == null) {
                raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
            }

            if (outpostFeature == null) {
                outpostFeature = FactionsKore.get().getFeature(OutpostFeature.class);
            }

            //Ignore faction boost if the faction owns the raiding outpost, the boosts shouldn't stack and the drop boost for the outpost isn't default.
            if (!raidingOutpostFeature.isOn() || raidingOutpostFeature.getOutpost().getOwner() == null || !idAt.equals(raidingOutpostFeature.getOutpost().getOwner())
                    || boostsStackWithRaidingOutpostFeature || raidingOutpostFeature.mobDropBoost == 1d) {
                // Mirrors onDeath: an outpost of this faction with a non-default spawner boost
                // blocks the faction drop booster when outpost stacking is off.
                boolean outpostBoosted = false;
                if (!boostsStackWithOutpost && outpostFeature.isOn()) {
                    for (Outpost outpost : outpostFeature.getOutposts()) {
                        if (outpost.getControllingID().contains(idAt)) {
                            if (outpost.getSpawnerBoost() != 1) {
                                outpostBoosted = true;
                                break;
                            }
                        }
                    }
                }
                //Ignore faction boost if the faction already gets a non-stacking outpost boost
                if (!outpostBoosted) {
                    // Example: personal 1.0 with booster 2.5 gives 2.5 either way, because
                    // stacking multiplies by 1 and max picks 2.5.
                    baseDropBoostLevel = personalBoostersStack ? baseDropBoostLevel * booster.getMultiplier() : Math.max(baseDropBoostLevel, booster.getMultiplier());
                }
            }
        }


        //Multiply all drop amounts by the level
        for (ItemStack itemStack : e.getDrops()) {
            // The event's drop list is changed in place; an amount of 1 at level 1.9 stays 1.
            itemStack.setAmount((int) (itemStack.getAmount() * baseDropBoostLevel));
        }

        Booster e_booster = getBooster(idAt, BoosterType.EXP);

        if (e_booster != null) {
            if (raidingOutpostFeature == null) {
                raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
            }

            if (outpostFeature == null) {
                outpostFeature = FactionsKore.get().getFeature(OutpostFeature.class);
            }

            //Ignore faction boost if the faction owns the raiding outpost, the boosts shouldn't stack and the xp boost for the outpost isn't default.
            if (!raidingOutpostFeature.isOn() || raidingOutpostFeature.getOutpost().getOwner() == null || !idAt.equals(raidingOutpostFeature.getOutpost().getOwner())
                    || boostsStackWithRaidingOutpostFeature || raidingOutpostFeature.xpBoost == 1d) {
                if (!boostsStackWithOutpost && outpostFeature.isOn()) {
                    for (Outpost outpost : outpostFeature.getOutposts()) {
                        if (outpost.getControllingID().contains(idAt)) {
                            if (outpost.getSpawnerBoost() != 1) {
                                // Experience is scaled by the personal level only, and drops are
                                // already done.
                                e.setDroppedExp((int) (e.getDroppedExp() * baseXPBoostLevel));
                                return;
                            }
                        }
                    }
                }
                // Combined like the drop level, with the EXP booster's own multiplier.
                baseXPBoostLevel = personalBoostersStack ? baseXPBoostLevel * e_booster.getMultiplier() : Math.max(baseXPBoostLevel, e_booster.getMultiplier());
            }
        }
        // Truncated: 5 experience at level 1.5 becomes 7.
        e.setDroppedExp((int) (e.getDroppedExp() * baseXPBoostLevel));
    }


    /**
     * Speeds up spawners inside a boosted faction's land by shortening the delay set after a
     * spawn.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpawn(PreSpawnSpawnerEvent e) {
        // Duplicate events are skipped so a single spawn shortens the delay only once.
        if (e.isDuplicateEvent()) return;

        //Get faction
        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getLocation());
        //Get booster
        Booster booster = getBooster(idAt, BoosterType.SPAWNER);


        // The features are fetched only once a booster exists, because the checks below use them.
        if (booster == null) return;
        if (raidingOutpostFeature == null) {
            raidingOutpostFeature = FactionsKore.get().getFeature(RaidingOutpostFeature.class);
        }

        if (outpostFeature == null) {
            outpostFeature = FactionsKore.get().getFeature(OutpostFeature.class);
        }

        //Check the raiding outpost if it is enabled, owned, and owned by this faction.
        if (raidingOutpostFeature.isOn() && raidingOutpostFeature.getOutpost().getOwner() != null && idAt.equals(raidingOutpostFeature.getOutpost().getOwner())) {
            //Ignore faction boost if the outpost shouldn't stack and the spawner boost for the outpost isn't default.
            if (!boostsStackWithRaidingOutpostFeature && raidingOutpostFeature.spawnerBoost != 1d) {
                // The faction booster is dropped when this faction holds the raiding outpost,
                // stacking with it is off, and its spawner boost is not 1.
                return;
            }
        }
        // With outpost stacking off, any outpost controlled by this faction with a spawner boost
        // other than 1 cancels the faction booster.
        if (!boostsStackWithOutpost) {
            if (outpostFeature.isOn()) {
                for (Outpost outpost : outpostFeature.getOutposts()) {
                    if (outpost.getControllingID().contains(idAt)) {
                        if (outpost.getSpawnerBoost() != 1) {
                            return;
                        }
                    }
                }
            }
        }


        // The block at the event location must still be a spawner, or nothing is scheduled.
        Block blockSpawner = e.getLocation().getWorld().getBlockAt(e.getLocation());

        if (blockSpawner.getType() != XMaterial.SPAWNER.parseMaterial()) return;

        // The multiplier is captured now, so a booster expiring during the next tick does not
        // change it.
        final double multiplier = booster.getMultiplier();

        // Runs one tick later and divides whatever delay the spawner holds by then: 200 ticks at
        // multiplier 2.0 become 100, and at 2.5 become 80.
        new BukkitRunnable() {
            @Override
            public void run() {
                BlockState blockState = e.getLocation().getWorld().getBlockAt(e.getLocation()).getState();
                // The block may have been replaced during that tick, in which case nothing
                // changes.
                if (!(blockState instanceof CreatureSpawner)) return;
                CreatureSpawner currentSpawner = (CreatureSpawner) blockState;
                currentSpawner.setDelay((int) Math.floor(currentSpawner.getDelay() / multiplier));
                // update writes the changed snapshot back to the block; without it the new delay
                // would not apply.
                currentSpawner.update();
            }
        }.runTaskLater(getPlugin(), 1L);
    }

    @EventHandler
    public void onMobCoinGet(MobCoinGainEvent event) {
        // Only natural gains are boosted, so coins granted for other reasons keep their amount.
        if (event.getReason() != MobCoinGainEvent.Reason.NATURAL) return;
        // The booster is looked up by the player's own faction, not by where the player stands.
        String playerID = FactionsKore.getIntegration().getPlayerFactionId(event.getPlayer());

        Booster booster = getBooster(playerID, BoosterType.MOB_COIN);
        if (booster == null) return;

        double boost = booster.getMultiplier();

        // Truncated after scaling: 15 coins at 1.5 give 22.
        event.setGained((int) (event.getGained() * boost));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        // Matching on the action name covers both right-click on air and right-click on a block.
        if (!e.getAction().toString().contains("RIGHT")) {
            return;
        }

        ItemStack itemStack = e.getItem();

        if (ItemUtils.isAirOrNull(itemStack)) {
            return;
        }

        ReadableNBT nbt = NBT.readNbt(itemStack);
        // Only items carrying the flag that giveBooster sets go further.
        if (!nbt.getBoolean("kore.booster.is-booster")) {
            return;
        }

        // Cancelled before the permission check, so a booster item never performs its normal use,
        // even for players who cannot activate it.
        e.setCancelled(true);

        Player player = e.getPlayer();
        if (!hasPermission(player)) {
            return;
        }

        // May be an id that isn't a faction; the global and faction checks below handle that.
        String id = FactionsKore.getIntegration().getPlayerFactionId(player);

        //Do booster interact here
        String booster = nbt.getString("kore.booster.booster");
        // The item stores only the booster name. Type, multiplier and length are read from the
        // config at use time, so config edits apply to items already handed out. valueOf throws if
        // the configured type is missing or not a constant name.
        BoosterType boosterType = BoosterType.valueOf(getConfig().getString("feature.boosters." + booster + ".type"));
        // Only the presence of the tag counts; giveBooster adds it only when is-global is true.
        boolean global = nbt.hasTag("kore.booster.is-global");

        if (!global && !FactionsKore.getIntegration().isFaction(id)) {
            msg(e.getPlayer(), needFactionForBoosterMessage);
            return;
        }

        double multiplier = getConfig().getDouble("feature.boosters." + booster + ".multiplier");
        int duration = getConfig().getInt("feature.boosters." + booster + ".seconds-long");

        // Global boosters get a null owner, the same as those restored in onEnable.
        Booster newBooster = new Booster(global ? null : id, duration, multiplier, boosterType);

        BoosterUseEvent useEvent = new BoosterUseEvent(e.getPlayer(), newBooster);
        // Listeners can cancel the use, in which case the item is kept and nothing changes.
        Bukkit.getPluginManager().callEvent(useEvent);
        if (useEvent.isCancelled()) {
            return;
        }
        //Booster is already active
        if (!global && activeBoosterMap.containsKey(id) && activeBoosterMap.get(id).containsKey(boosterType)) {
            Booster active = activeBoosterMap.get(id).get(boosterType);

            if (boosterTimesStack) {
                // Only the seconds are added and the active booster keeps its own multiplier: 300
                // seconds left plus a 600-second item gives 900.
                active.setSecondsLeft(active.getSecondsLeft() + duration);

                for (Player fPlayer : FactionsKore.getIntegration().getOnlineMembers(id)) {
                    //Sends the player a sound
                    fPlayer.playSound(fPlayer.getLocation(), XSound.BLOCK_NOTE_BLOCK_HARP.parseSound(), .5f, .5f);
                    //Message them
                    for (String string : boostMessage) {
                        StringUtil.sendCenteredMessage(fPlayer, string.replace("{PLAYER}", player.getName())
                                .replace("{TYPE}", CapitalUtil.capitalize(boosterType.toString()))
                                .replace("{MULTIPLIER}", multiplier + "")
                                .replace("{LENGTH}", StringUtil.timeFormatted(duration, true))
                                .replace("{CONTEXT}", "FACTION"));
                    }

                }

                //Reduce count or remove item
                if (e.getItem().getAmount() == 1) {
                    // The last item is cleared from whichever hand triggered the event; larger
                    // stacks lose one.
                    NMS.getTheNMS().getMagicItems().setItemInHand(player, NMS.getTheNMS().getMagicEvents().getHand(e), null);
                } else {
                    e.getItem().setAmount(e.getItem().getAmount() - 1);
                }
            } else {
                // Without time stacking the player is told how long remains, and the item is kept.
                msg(player, alreadyActiveMessage, "TIME", StringUtil.timeFormatted(active.getSecondsLeft(), true));
            }
            return;
        }

        Booster global_booster = getGlobalBooster(boosterType);
        // Same handling for an active global booster of this type, with the announcement sent to
        // every online player.
        if (global && global_booster != null) {
            if (boosterTimesStack) {
                global_booster.setSecondsLeft(global_booster.getSecondsLeft() + duration);

                for (String string : globalMessage) {
                    Bukkit.getOnlinePlayers().forEach(z -> {
                        StringUtil.sendCenteredMessage(z, string.replace("{PLAYER}", player.getName())
                                .replace("{TYPE}", CapitalUtil.capitalize(boosterType.toString()))
                                .replace("{MULTIPLIER}", multiplier + "")
                                .replace("{LENGTH}", StringUtil.timeFormatted(duration, true))
                                .replace("{CONTEXT}", "GLOBAL"));
                    });
                }

                //Reduce count or remove item
                if (e.getItem().getAmount() == 1) {
                    NMS.getTheNMS().getMagicItems().setItemInHand(player, NMS.getTheNMS().getMagicEvents().getHand(e), null);
                } else {
                    e.getItem().setAmount(e.getItem().getAmount() - 1);
                }
            } else {
                msg(player, alreadyActiveMessage, "TIME", StringUtil.timeFormatted(global_booster.getSecondsLeft(), true));
            }
            return;
        }


        // Only reached when a new booster is about to be created, global ones included.
        if (FactionsKore.getIntegration().isSystemFac(id)) {
            msg(player, cantInSystemFaction);
            return;
        }
        // Faction members get a sound and the faction message, while a global booster announces to
        // everyone online without a sound.
        if (!global) {
            for (Player fPlayer : FactionsKore.getIntegration().getOnlineMembers(id)) {
                //Sends the player a sound
                fPlayer.playSound(fPlayer.getLocation(), XSound.BLOCK_NOTE_BLOCK_HARP.parseSound(), .5f, .5f);
                //Message them
                for (String string : boostMessage) {
                    StringUtil.sendCenteredMessage(fPlayer, string.replace("{PLAYER}", player.getName())
                            .replace("{TYPE}", CapitalUtil.capitalize(boosterType.toString()))
                            .replace("{MULTIPLIER}", multiplier + "")
                            .replace("{LENGTH}", StringUtil.timeFormatted(duration, true))
                            .replace("{CONTEXT}", "FACTION"));
                }
            }
        } else {
            //Message everyone online
            for (String string : globalMessage) {
                Bukkit.getOnlinePlayers().forEach(z -> {
                    StringUtil.sendCenteredMessage(z, string.replace("{PLAYER}", player.getName())
                            .replace("{TYPE}", CapitalUtil.capitalize(boosterType.toString()))
                            .replace("{MULTIPLIER}", multiplier + "")
                            .replace("{LENGTH}", StringUtil.timeFormatted(duration, true))
                            .replace("{CONTEXT}", "GLOBAL"));
                });
            }
        }

        // The checks above guarantee no booster of this type is active for this target, so put
        // adds rather than replaces.
        if (!global) {
            //Add booster
            if (activeBoosterMap.containsKey(id)) {
                activeBoosterMap.get(id).put(boosterType, newBooster);
            } else {
                Map<BoosterType, Booster> newMap = new HashMap<>();
                newMap.put(boosterType, newBooster);
                activeBoosterMap.put(id, newMap);
            }
        } else {
            setGlobalBooster(newBooster);
        }

        //Reduce count or remove item
        if (e.getItem().getAmount() == 1) {
            // The item is consumed only after the booster was stored.
            NMS.getTheNMS().getMagicItems().setItemInHand(player, NMS.getTheNMS().getMagicEvents().getHand(e), null);
        } else {
            e.getItem().setAmount(e.getItem().getAmount() - 1);
        }
    }

    public String getClearedDataMessage() {
        return clearedDataMessage;
    }

    /**
     * Drops all of a faction's boosters from memory; no file is touched here.
     */
    public void removeFaction(String id) {
        activeBoosterMap.remove(id);
    }

    /**
     * Unknown booster names return silently. The item comes from the booster's item section; the
     * NBT tags set here are the ones onInteract reads back.
     */
    public void giveBooster(Player player, int amount, String type) {
        if (!getConfig().contains("feature.boosters." + type)) {
            return;
        }
        ItemStack toGive = new ItemBuilder("feature.boosters." + type + ".item", getConfig()).setAmount(amount).getStack();
        NBTItem nbtItem = new NBTItem(toGive);
        nbtItem.setBoolean("kore.booster.is-booster", true);
        nbtItem.setString("kore.booster.booster", type);
        if (getConfig().getBoolean("feature.boosters." + type + ".is-global")) {
            nbtItem.setBoolean("kore.booster.is-global", true);
        }
        // getItem returns the stack with the new tags, which replaces the untagged one.
        toGive = nbtItem.getItem();


        PlayerUtil.givePlayerItemSafe(player, toGive);

        // Uses the configured type, not the booster name, in the message.
        msg(player, givenBoosterMessage, "BOOSTER_TYPE", CapitalUtil.capitalize(getConfig().getString("feature.boosters." + type + ".type")));
    }

    /*
     Returns 1d by default
    */
    public double getPersonalBoostLevel(UUID uuid, BoosterType type) {
        // Without LuckPerms every player has a neutral level of 1.
        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            return 1d;
        }

        LuckPerms luckPerms = LuckPermsProvider.get();
        User user = luckPerms.getUserManager().getUser(uuid);
        CachedDataManager dataManager = user.getCachedData();
        CachedMetaData metaData = dataManager.getMetaData();
        // Reads user meta fkore.boosters.<TYPE> as a double, so meta 1.5 for MOB_DROP gives 1.5;
        // absent meta gives 1.
        return metaData.getMetaValue("fkore.boosters." + type.name(), Double::parseDouble).orElse(1d);
    }

    /**
     * Started in onEnable; each run lowers every booster by one second.
     */
    private void runTimer() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<BoosterType, Booster>> iterator = globalBoosters.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<BoosterType, Booster> entry = iterator.next();

                    int timeLeft = entry.getValue().getSecondsLeft();

                    // A booster is removed on the run after it reaches 0, so one loaded with 3
                    // seconds is seen at 2, 1 and 0 and removed on the fourth run.
                    if (timeLeft <= 0) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the map.
                        iterator.remove();
                        continue;
                    }

                    entry.getValue().setSecondsLeft(timeLeft - 1);
                }

                for (String string : activeBoosterMap.keySet()) {
                    // Expired boosters are collected and removed after the loop for the same
                    // reason.
                    Set<Booster> toRemove = new HashSet<>();

                    for (Booster booster : activeBoosterMap.get(string).values()) {
                        int timeLeft = booster.getSecondsLeft();
                        if (timeLeft <= 0) {
                            toRemove.add(booster);
                            continue;
                        }
                        booster.setSecondsLeft(timeLeft - 1);
                    }
                    toRemove.forEach(z -> {
                        // Removal is by type. Each expired faction booster sends its own message
                        // to online members; global expiries send none.
                        activeBoosterMap.get(string).remove(z.getBoosterType());
                        for (Player player : FactionsKore.getIntegration().getOnlineMembers(string)) {
                            msg(player, boosterExpire);
                        }
                    });
                }
            }
        };

        // No initial delay, then every 20 ticks, which is one second at the normal tick rate.
        bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0L, 20L);
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (player == null) return "";
        // The split limit keeps type names whole: totalmultiplier_MOB_DROP gives two parts, and
        // activebooster_faction_time_MOB_DROP gives four, with MOB_DROP intact as the last.
        String[] split = params.split("_", params.startsWith("totalmultiplier") ? 2 : 4);

        String factionId = FactionsKore.getIntegration().getPlayerFactionId(player);

        if (params.startsWith("totalmultiplier")) {
            // valueOf is case-sensitive. The value is getBooster's multiplier alone, shown as 1.0
            // when no booster applies.
            Booster booster = getBooster(factionId, BoosterType.valueOf(split[1]));
            if (booster == null) {
                return "1.0";
            }
            return StringUtil.parseMoney(booster.getMultiplier());
        }

        Function<BoosterType, Booster> getter;

        // faction reads only the faction map, global reads only the global map, and any other word
        // uses getBooster's combined choice.
        if (split[1].equalsIgnoreCase("faction")) {
            getter = type -> {
                if (activeBoosterMap.containsKey(factionId)) {
                    return activeBoosterMap.get(factionId).get(type);
                }
                return null;
            };
        } else if (split[1].equalsIgnoreCase("global")) {
            getter = type -> globalBoosters.get(type);
        } else {
            getter = type -> getBooster(factionId, type);
        }

        Booster effectiveBooster = null;
        // any keeps the last type, in enum declaration order, that has a booster.
        if (split[3].equalsIgnoreCase("any")) {
            for (BoosterType type : BoosterType.values()) {
                Booster booster = getter.apply(type);
                if (booster != null) {
                    effectiveBooster = booster;
                }
            }
        } else {
            // The type must match a constant name exactly, or valueOf throws.
            BoosterType boosterType = BoosterType.valueOf(split[3]);
            effectiveBooster = getter.apply(boosterType);
        }

        if (effectiveBooster == null) {
            return "No Booster";
        }

        // The third part picks the value: time formats seconds left, multi formats the multiplier.
        if (split[2].equalsIgnoreCase("time")) {
            return StringUtil.timeFormatted(effectiveBooster.getSecondsLeft(), true);
        }
        if (split[2].equalsIgnoreCase("multi")) {
            return StringUtil.parseMoney(effectiveBooster.getMultiplier());
        }

        // Reached when a booster exists but the third part is neither time nor multi.
        return "No placeholder found";
    }

    /**
     * Returns the live map, so changes made through it affect the countdown and lookups directly.
     */
    public Map<BoosterType, Booster> getGlobalBoosters() {
        return globalBoosters;
    }
}
