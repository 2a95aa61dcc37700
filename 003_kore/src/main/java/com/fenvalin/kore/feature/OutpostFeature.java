/*
 * Runs faction-capturable outposts. Each outpost is a cuboid with perks read from the feature
 * config, and its cap percent, attacking and controlling faction ids, controlled flag and status
 * are kept in its own data config. onEnable loads every outpost into outpostMap and fills
 * controllingFactions with those saved as controlled, then starts seven repeating tasks. The
 * once-a-second capture task moves cap percent and hands control between factions, while the other
 * tasks read that shared state to pay money, run commands, apply potion perks, broadcast progress,
 * refresh the GUI and save. Event handlers use controllingFactions to boost XP and spawners in
 * land owned by a controlling faction, and to undo the health-boost perk when members leave, quit
 * or the faction disbands.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.event.KPlayerLeaveEvent;
import com.fenvalin.kore.object.Outpost;
import com.fenvalin.kore.object.OutpostStatus;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.NMSUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.v1_8_R3.MobEffect;
import net.techcable.tacospigot.event.entity.SpawnerPreSpawnEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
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

/**
 * The outpost Feature
 */
public class OutpostFeature extends Feature {
    /**
     * GUI created in onEnable from the feature.gui section. runInv refreshes its item
     * placeholders, and onClick cancels clicks in its built inventory.
     */
    private GuiBuilder builder;
    /**
     * Static method found by reflection in onEnable and invoked with a null receiver in
     * onEntityDeath.
     */
    private Method isStackedEntity;
    /**
     * Handles of the repeating tasks started at the end of onEnable, all cancelled in onDisable
     * before the final save.
     */
    private BukkitTask invRun, outpostMessenger, cmdRunner, bukkitTask, saveTask, moneyGiver, bukkitPotionTask;
    /**
     * outpostMap holds every configured outpost keyed by its config section name.
     * controllingFactions maps a faction id to the one outpost it currently controls, so each
     * faction id has at most one entry. It is filled by retrieveOutpost and the capture task, and
     * emptied by the capture task and onDisband.
     */
    private volatile Map<String, Outpost> outpostMap, controllingFactions;
    private boolean useSuperVanish;
    /**
     * Capture speed: each second a lone faction moves the cap by percentPerPlayer times its
     * counted players, capped at maxPercentPerOutpostTick.
     */
    private double maxPercentPerOutpostTick, percentPerPlayer;
    /**
     * Broadcast templates. The capture message fills {FACTION_ATTACKING} and {OUTPOST}, the loss
     * message also fills {FACTION_LOST}, and the forced loss message fills {FACTION_LOST} and
     * {OUTPOST}.
     */
    private String captureMessage, lossMessage, forceLossMessage;
    @ConfigValue(name = "enabled", path = "feature.gui")
    private boolean guiEnabled;
    /**
     * When true, the capture task does not count a player with any empty armor slot.
     */
    @ConfigValue(name = "require-armored", isDefault = true)
    private boolean requireArmored;
    /**
     * Sent to such a player on every pass of the capture task for as long as they stand in the
     * zone without full armor.
     */
    @ConfigValue(name = "must-be-fully-armored-message", isDefault = true)
    private String mustBeFullyArmoredMessage = "&cYou must be fully armored to capture the outpost!";
    /**
     * spawnDelay, getTileEntity and getSpawner let onSpawn reach the delay field inside a spawner
     * block.
     */
    private Field spawnDelay, duration;
    private Method getTileEntity, getSpawner;
    /**
     * Templates sent by runMessenger for outposts that are UNDER_ATTACK and CAPTURING.
     */
    @ConfigValue
    private String attackingMessage, capturingMessage;
    /**
     * When true, runMessenger sends only to online members of the factions named on the outpost
     * instead of to every online player.
     */
    @ConfigValue
    private boolean onlyBroadcastPassiveMessagesToFactionsInvolved;


    /**
     * Returns a TreeMap ordered by ascending value. The comparator gives 0 only for the very same
     * key reference, so a later get with a key taken from the result finds its entry, but an equal
     * key held in a different object never matches. Example: {a=3, b=1, c=3} iterates b first,
     * then a and c.
     */
    public static <K, V extends Comparable<V>> Map<K, V> sortByValues(final Map<K, V> map) {
        Comparator<K> valueComparator = new Comparator<K>() {
            public int compare(K k1, K k2) {
                if (k1 == k2)
                    return 0;

                // Both values must be non-null, or compareTo throws.
                int compare = map.get(k1).compareTo(map.get(k2));
                if (compare == 0) {
                    // Never report a tie so entries with equal values are all kept
                    return 1;
                } else {
                    return compare;
                }
            }
        };

        // The comparator reads the source map on every comparison, so that map has to stay
        // unchanged while the result is in use.
        Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
        sortedByValues.putAll(map);
        return sortedByValues;
    }


    /**
     * Instantiates a new outpost feature.
     *
     * @param plugin         the plugin responsible
     * @param name           the name of the feature
     * @param description    the description
     * @param basePermDesc   the base permission description
     * @param adminPermDesc  the admin perm description
     */
    public OutpostFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        this.setDataFolder();

        // The <outpost> token stands for an outpost's config name. onPlaceholderRequest answers
        // these placeholders by splitting the request at underscores.
        this.addPlaceholder(new Placeholder(this, "<outpost>_cap", "Returns the cap percent in decimal form"));
        this.addPlaceholder(new Placeholder(this, "<outpost>_capint", "Returns the cap percent in integer form"));
        this.addPlaceholder(new Placeholder(this, "<outpost>_controlling", "Returns the faction controlling the outpost"));
        this.addPlaceholder(new Placeholder(this, "<outpost>_attacking", "Returns the faction attacking the outpost"));
        this.addPlaceholder(new Placeholder(this, "<outpost>_status", "Returns the outpost's status"));
        this.addPlaceholder(new Placeholder(this, "is_gui_active", "Returns whether or not the GUI is enabled"));
    }

    public GuiBuilder getBuilder() {
        return builder;
    }


    @Override
    public void onDisable() {
        // The repeating tasks are stopped first, then every outpost is handed to saveOutpost,
        // which skips any outpost that has no data config.
        this.cancelTask(bukkitTask);
        this.cancelTask(saveTask);
        this.cancelTask(moneyGiver);
        this.cancelTask(invRun);
        this.cancelTask(outpostMessenger);
        this.cancelTask(cmdRunner);
        this.cancelTask(bukkitPotionTask);

        outpostMap.values().forEach(this::saveOutpost);

        // Max health raised by a HEALTH_BOOST perk is put back to 20 for online members of each
        // controlling faction, because the potion task that kept it raised is cancelled above.
        for (Outpost outpost : this.outpostMap.values()) {

            if (!outpost.isControlled()) {
                continue;
            }

            if (!outpost.hasPotionEffects()) {
                continue;
            }

            if (!outpost.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) {
                continue;
            }

            for (Player player : FactionsKore.getIntegration().getOnlineMembers(outpost.getControllingID())) {
                player.setMaxHealth(20);
            }
        }
    }

    @Override
    public void onEnable() {
        // Both maps must exist before retrieveOutpost runs, because it reads outpostMap and writes
        // controllingFactions.
        this.outpostMap = new HashMap<>();
        this.controllingFactions = new HashMap<>();

        this.builder = new GuiBuilder("feature.gui", getConfig());

        // The feature.* settings are read only here, so a changed value takes effect only on the
        // next onEnable.
        this.captureMessage = getConfig().getString("feature.capture-message");
        this.lossMessage = getConfig().getString("feature.loss-message");
        this.maxPercentPerOutpostTick = getConfig().getDouble("feature.max-percent-per-outpost-tick");
        this.percentPerPlayer = getConfig().getDouble("feature.percent-per-player");
        this.useSuperVanish = getConfig().getBoolean("feature.use-super-vanish");
        this.forceLossMessage = getConfig().getString("feature.force-loss-message");


        // Every key under feature.outposts becomes an outpost. retrieveOutpost creates a data
        // config with defaults for a new name, or restores the saved state for a known one.
        for (String outpostName : getConfig().getConfigurationSection("feature.outposts").getKeys(false)) {
            Outpost outpost = this.retrieveOutpost(outpostName);
            this.outpostMap.put(outpostName, outpost);
        }

        // Seeds the placeholders of the GUI items before the first runInv pass. When a faction
        // id's tag lookup returns null, the faction is treated as gone and the id on the outpost
        // is set to None.
        for (ItemBuilder build : this.getBuilder().getItemBuilders()) {
            for (Outpost outpost : this.outpostMap.values()) {
                Map<String, String> mappings = new HashMap<>();

                // Keys use the upper-cased outpost name, so outpost north gives CAP_PERCENT_NORTH,
                // ATTACKING_NORTH, CONTROLLING_NORTH and STATUS_NORTH. Here the cap is the raw
                // double, such as 12.5, while runInv formats it.
                mappings.put("CAP_PERCENT_" + outpost.getName().toUpperCase(), outpost.getCapPercent() + "");

                String tag;

                if (!outpost.getAttackingID().equals("None")) {
                    tag = FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID());
                } else {
                    tag = "None";
                }

                if (tag == null) {
                    tag = "None";
                    outpost.setAttackingID("None");
                }

                mappings.put("ATTACKING_" + outpost.getName().toUpperCase(), tag);

                String controllingTag;

                if (!outpost.getControllingID().equals("None")) {
                    controllingTag = FactionsKore.getIntegration().getTagFromId(outpost.getControllingID());
                } else {
                    controllingTag = "None";
                }

                if (controllingTag == null) {
                    controllingTag = "None";
                    outpost.setControllingID("None");
                }

                mappings.put("CONTROLLING_" + outpost.getName().toUpperCase(), controllingTag);
                mappings.put("STATUS_" + outpost.getName().toUpperCase(), outpost.getOutpostStatus().getName());

                build.placeholderMap(mappings);
            }
        }

        // Resolves server-version-specific class names through NMSUtil.version(). The lookups run
        // in order, so a failure leaves that handle and every later handle null.
        try {
            Class<?> nmsSpawn = Class.forName("net.minecraft.server." + NMSUtil.version() + ".MobSpawnerAbstract");
            this.getTileEntity = Class.forName("org.bukkit.craftbukkit." + NMSUtil.version() + ".block.CraftCreatureSpawner").getMethod("getTileEntity");
            this.getSpawner = Class.forName("net.minecraft.server." + NMSUtil.version() + ".TileEntityMobSpawner").getMethod("getSpawner");
            this.spawnDelay = nmsSpawn.getField("spawnDelay");
            Class<?> engineClass = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
            // isStackedEntity takes a single LivingEntity argument.
            this.isStackedEntity = engineClass.getDeclaredMethod("isStackedEntity", new Class[]{LivingEntity.class});
            // duration is a private field, so it needs getDeclaredField and setAccessible.
            this.duration = MobEffect.class.getDeclaredField("duration");
            this.duration.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e) {
            // Missing reflection targets are skipped; the tasks below still start.
        }

        // Draws the GUI once before the tasks start. runInv redraws it every five seconds after
        // that.
        this.getBuilder().updateInventory();
        this.runOutpostTask();
        this.runGiver();
        this.runSaver();
        this.runInv();
        this.runMessenger();
        this.runCmds();
        this.runPotionGiver();
    }

    /*
        Whether or not the gui is enabled.
     */
    public boolean isGuiEnabled() {
        return this.guiEnabled;
    }

    /**
     * Every 40 ticks, starting at once, gives each online member of a controlling faction that
     * outpost's potion perks as 300-tick effects. An effect therefore lasts well past the gap
     * between runs and stays on while the outpost is held. Stored amplifiers are the configured
     * level minus one, as set in retrieveOutpost.
     */
    private void runPotionGiver() {
        this.bukkitPotionTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (Outpost outpost : outpostMap.values()) {

                    if (!outpost.isControlled()) {
                        continue;
                    }

                    if (!outpost.hasPotionEffects()) {
                        continue;
                    }

                    //assuming that people won't be torreted offline.
                    for (Player player : FactionsKore.getIntegration().getOnlineMembers(outpost.getControllingID())) {
                        for (PotionEffectType type : outpost.getPotionEffects().keySet()) {

                            int amplifier = outpost.getPotionEffects().get(type);

                            // HEALTH_BOOST is applied as a max-health change, not as an effect. A
                            // configured level of 2 is stored as amplifier 1 and gives 20 + 2 * 4
                            // = 28. onLeave, onQuit, onDisband, onDisable and a loss in the
                            // capture task set it back to 20.
                            if (type.equals(PotionEffectType.HEALTH_BOOST)) {
                                player.setMaxHealth(20 + ((double) (amplifier + 1)) * 4);
                                continue;
                            }

                            // An active effect of the same type is replaced only when its
                            // amplifier is not above the perk's, so a stronger effect from
                            // elsewhere is kept. The true argument forces the replacement.
                            if (player.hasPotionEffect(type)) {
                                for (PotionEffect effect : player.getActivePotionEffects()) {
                                    if (effect.getType().equals(type) && effect.getAmplifier() <= amplifier) {
                                        player.addPotionEffect(new PotionEffect(type, 300, Math.max(amplifier, 0)), true);
                                        break;
                                    }
                                }
                            } else {
                                // Math.max turns a configured level of 0, which is stored as -1,
                                // into amplifier 0.
                                player.addPotionEffect(new PotionEffect(type, 300, Math.max(amplifier, 0)));
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(getPlugin(), 0, 40);
    }

    /**
     * Whether the faction with the given id controls the named outpost.
     */
    public boolean hasOutpost(String outpost, String id) {
        // Always false while the feature is off. Otherwise true when the faction's entry in
        // controllingFactions has this outpost name, compared case-insensitively.
        if (!this.isOn()) {
            return false;
        }

        if (!this.controllingFactions.containsKey(id)) {
            return false;
        }

        return this.controllingFactions.get(id).getName().equalsIgnoreCase(outpost);
    }

    public boolean hasOutpost(String id) {
        if (!this.isOn()) {
            return false;
        }

        // True when the faction id controls any outpost.
        return this.controllingFactions.containsKey(id);
    }


    public Outpost getOutpost(String string) {
        // Matches the config section name exactly and gives null for an unknown name.
        return this.outpostMap.getOrDefault(string, null);
    }

    /**
     * Get the outpost of the faction if it has it.
     */
    public Outpost getControlledOutpost(String id) {
        // Null while the feature is off or when the faction controls no outpost.
        if (!this.isOn()) return null;

        return this.controllingFactions.getOrDefault(id, null);
    }

    @EventHandler
    public void onLeave(KPlayerLeaveEvent event) {
        // Restores max health for a player leaving a faction that holds a health-boost outpost.
        for (Outpost outpost : this.outpostMap.values()) {
            if (!outpost.hasPotionEffects()) {
                continue;
            }

            if (!outpost.isControlled()) {
                continue;
            }

            if (!outpost.getControllingID().equals(event.getFaction())) {
                continue;
            }

            if (!outpost.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) {
                continue;
            }

            // The event carries the player as a UUID string. When that player is not online the
            // handler returns at once instead of checking further outposts.
            Player player = Bukkit.getPlayer(UUID.fromString(event.getPlayer()));

            if (player == null || !player.isOnline()) {
                return;
            }

            player.setMaxHealth(20);
        }
    }


    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(StackedEntityDeathEvent e) {
        // getFactionsIdAt gives the owner of the land where the entity died. The boost therefore
        // applies anywhere in a controlling faction's territory, not only inside the outpost
        // cuboid.
        String id = FactionsKore.getIntegration().getFactionsIdAt(e.getStackedEntity().getLocation());

        if (!controllingFactions.containsKey(id)) {
            return;
        }

        Outpost outpost = controllingFactions.get(id);

        // A boost of exactly 1 leaves the XP untouched.
        if (outpost.getXpBoost() == 1.) {
            return;
        }

        // The multiply truncates: 7 XP at boost 1.5 gives 10.
        e.getStackedDrops().setXp((int) ((double) e.getStackedDrops().getXp() * outpost.getXpBoost()));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDeath(EntityDeathEvent e) throws InvocationTargetException, IllegalAccessException {
        // While the mob-stacking feature is on, stacked entities return here, and their XP is
        // boosted in onDeath through StackedEntityDeathEvent instead.
        Feature mobStacking = FactionsKore.get().getFeature("mob-stacking");

        if (mobStacking != null && mobStacking.isOn()) {
            // isStackedEntity is static, so it is invoked with a null receiver and its result is
            // unboxed to boolean.
            if ((boolean) isStackedEntity.invoke(null, e.getEntity())) {
                return;
            }
        }

        String id = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());

        if (!controllingFactions.containsKey(id)) {
            return;
        }

        Outpost outpost = controllingFactions.get(id);

        if (outpost.getXpBoost() == 1.) {
            return;
        }

        // Same truncating multiply as onDeath: 3 XP at boost 2.5 gives 7.
        e.setDroppedExp((int) ((double) e.getDroppedExp() * outpost.getXpBoost()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSpawn(SpawnerPreSpawnEvent e) throws InvocationTargetException, IllegalAccessException {
        // Runs at MONITOR priority. In land of a faction that holds an outpost, it divides the
        // spawn delay of the spawner that fired by the outpost's spawner boost.
        String id = FactionsKore.getIntegration().getFactionsIdAt(e.getLocation());

        if (!controllingFactions.containsKey(id)) {
            return;
        }

        Outpost outpost = controllingFactions.get(id);

        Block b = e.getLocation().getWorld().getBlockAt(e.getLocation());
        // The block state is cast to CreatureSpawner. The reflected methods from onEnable then
        // reach its internal tile entity and its spawner object.
        CreatureSpawner spawner = (CreatureSpawner) b.getState();
        Object tileEntity = getTileEntity.invoke(spawner);
        Object mobSpawner = getSpawner.invoke(tileEntity);

        // The boost divides the delay and the result is floored: 400 ticks at boost 2 becomes 200,
        // and boost 0.5 doubles it to 800.
        final double multiplier = outpost.getSpawnerBoost();

        if (multiplier == 1.) {
            return;
        }

        // The write happens one tick later and off the main thread, and it reads the delay as it
        // stands at that moment.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    spawnDelay.set(mobSpawner, (int) Math.floor((Integer) spawnDelay.get(mobSpawner) / multiplier));
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }

            }
        }.runTaskLaterAsynchronously(getPlugin(), 1);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Cancels every click while the clicker's top inventory is the built GUI, so its items
        // cannot be taken or moved. The null checks guard the equals call.
        if (e.getWhoClicked().getOpenInventory() == null) {
            return;
        }

        if (e.getWhoClicked().getOpenInventory().getTopInventory() == null) {
            return;
        }

        if (e.getWhoClicked().getOpenInventory().getTopInventory()
                .equals(this.getBuilder().getBuiltInventory())) {
            e.setCancelled(true);
        }
    }

    private void saveOutpost(Outpost outpost) {
        // Writes the outpost's live state to its data config, and skips an outpost that has none.
        // It is called synchronously from onDisable and from the async runSaver task.
        if (!hasDataOn(outpost.getName())) {
            return;
        }

        Config oc = getDataConfig(outpost.getName());

        oc.set("controlling", outpost.getControllingID());
        oc.set("attacking", outpost.getAttackingID());
        oc.set("cap", outpost.getCapPercent());
        oc.set("controlled", outpost.isControlled());
        // The status is stored with toString and read back with OutpostStatus.valueOf in
        // retrieveOutpost, so the two must agree.
        oc.set("status", outpost.getOutpostStatus().toString());
        oc.saveConfig();
    }

    private Outpost retrieveOutpost(String outpost) {
        // Builds an outpost from the perks and corners in the feature config plus its state. With
        // no data config yet, one is created and saved with default state and the outpost starts
        // uncontrolled at cap 0 with None ids and INACTIVE. Otherwise the saved state is loaded.
        // In both branches an outpost already in outpostMap is returned as it is.
        if (!hasDataOn(outpost)) {

            Config oc = createDataConfig(outpost);

            oc.set("controlling", "None");
            oc.set("cap", 0D);
            oc.set("attacking", "None");
            oc.set("controlled", false);
            oc.set("status", OutpostStatus.INACTIVE.toString());
            oc.saveConfig();

            if (this.outpostMap.containsKey(outpost)) {
                return this.outpostMap.get(outpost);
            }

            // Missing perk settings fall back to neutral values. Boosts of 1 make the XP and
            // spawner handlers return early, and a money interval of -1 makes runGiver skip the
            // outpost.
            double xpBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.xp-boost.amount-boost", 1);

            double spawnerBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.spawner-boost.amount-boost", 1);

            int giveMoneyInterval = getConfig().getInt("feature.outposts." + outpost + ".perks.give-money.interval-minutes", -1);

            int amountToGive = getConfig().getInt("feature.outposts." + outpost + ".perks.give-money.amount",  0);

            List<String> cmds;

            if (getConfig().contains("feature.outposts." + outpost + ".perks.cmd-runner")) {
                cmds = getConfig().getStringList("feature.outposts." + outpost + ".perks.cmd-runner.cmds");
            } else {
                cmds = new ArrayList<>();
            }

            Map<String, Integer> cmdCoded = new HashMap<>();

            // Each command entry ends with a colon and its interval in minutes, so "say hi:5"
            // becomes key "say hi" with 5. The last part must parse as an integer or parseInt
            // throws, and replace removes every occurrence of that colon suffix, not just the last
            // one.
            for (String cmd : cmds) {
                String[] spliced = cmd.split(":");

                if (spliced.length == 0) {
                    continue;
                }

                String mirrorCmd = cmd.replace(":" + spliced[spliced.length - 1], "");
                cmdCoded.put(mirrorCmd, Integer.parseInt(spliced[spliced.length - 1]));
            }

            Map<PotionEffectType, Integer> potionEffectTypeIntegerMap = new HashMap<>();

            // Each key under pot-effects must be a PotionEffectType name, and unknown names are
            // skipped. The level is stored minus one as an amplifier, so SPEED: 2 becomes
            // amplifier 1.
            if (getConfig().contains("feature.outposts." + outpost + ".perks.pot-effects")) {
                for (String potion : getConfig().getConfigurationSection("feature.outposts." + outpost + ".perks.pot-effects").getKeys(false)) {
                    if (PotionEffectType.getByName(potion) == null) continue;
                    potionEffectTypeIntegerMap.put(PotionEffectType.getByName(potion), (getConfig().getInt("feature.outposts." + outpost + ".perks.pot-effects." + potion)) - 1);
                }
            }

            // Corners are parsed from strings by LocationUtil, and the capture task counts the
            // players between them.
            return new Outpost(outpost, 0, "None", "None", false,
                    OutpostStatus.INACTIVE, giveMoneyInterval, amountToGive, xpBoost, spawnerBoost, cmdCoded, potionEffectTypeIntegerMap,
                    LocationUtil.parseToLocation(getConfig().getString("feature.outposts." + outpost + ".corner-one")),
                    LocationUtil.parseToLocation(getConfig().getString("feature.outposts." + outpost + ".corner-two")));
        } else {

            if (this.outpostMap.containsKey(outpost)) {
                return this.outpostMap.get(outpost);
            }

            Config oc = getDataConfig(outpost);

            double xpBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.xp-boost.amount-boost", 1);

            double spawnerBoost = getConfig().getDouble("feature.outposts." + outpost + ".perks.spawner-boost.amount-boost", 1);

            int giveMoneyInterval = getConfig().getInt("feature.outposts." + outpost + ".perks.give-money.interval-minutes", -1);

            int amountToGive = getConfig().getInt("feature.outposts." + outpost + ".perks.give-money.amount",  0);

            List<String> cmds;

            if (getConfig().contains("feature.outposts." + outpost + ".perks.cmd-runner")) {
                cmds = getConfig().getStringList("feature.outposts." + outpost + ".perks.cmd-runner.cmds");
            } else {
                cmds = new ArrayList<>();
            }

            Map<String, Integer> cmdCoded = new HashMap<>();

            for (String cmd : cmds) {
                String[] spliced = cmd.split(":");

                if (spliced.length == 0) {
                    continue;
                }

                String mirrorCmd = cmd.replace(":" + spliced[spliced.length - 1], "");
                cmdCoded.put(mirrorCmd, Integer.parseInt(spliced[spliced.length - 1]));
            }

            // Saved ids that are missing are written back as None, so later equals checks on them
            // never meet null.
            boolean controlled = oc.getBoolean("controlled");

            String id = oc.getString("controlling");

            if (id == null) {
                id = "None";
                oc.set("controlling", "None");
                oc.saveConfig();
            }

            String attacking = oc.getString("attacking");

            if (attacking == null) {
                attacking = "None";
                oc.set("attacking", "None");
                oc.saveConfig();
            }

            Map<PotionEffectType, Integer> potionEffectTypeIntegerMap = new HashMap<>();

            if (getConfig().contains("feature.outposts." + outpost + ".perks.pot-effects")) {
                for (String potion : getConfig().getConfigurationSection("feature.outposts." + outpost + ".perks.pot-effects").getKeys(false)) {
                    if (PotionEffectType.getByName(potion) == null) continue;
                    potionEffectTypeIntegerMap.put(PotionEffectType.getByName(potion), (getConfig().getInt("feature.outposts." + outpost + ".perks.pot-effects." + potion)) - 1);
                }
            }

            // valueOf throws when the saved status is missing or is not an OutpostStatus constant.
            Outpost retrievedOutpost = new Outpost(outpost, oc.getDouble("cap"), attacking, id, controlled,
                    OutpostStatus.valueOf(oc.getString("status")), giveMoneyInterval, amountToGive, xpBoost, spawnerBoost, cmdCoded, potionEffectTypeIntegerMap,
                    LocationUtil.parseToLocation(getConfig().getString("feature.outposts." + outpost + ".corner-one")),
                    LocationUtil.parseToLocation(getConfig().getString("feature.outposts." + outpost + ".corner-two")));

            // Restores the faction's lookup entry, so hasOutpost and the XP and spawner boosts
            // work straight after loading.
            if (controlled) {
                this.controllingFactions.put(id, retrievedOutpost);
            }

            return retrievedOutpost;
        }
    }

    private void runCmds() {
        // Once a minute (1200 ticks), for each controlled outpost, counts every interval command
        // down and, when it reaches zero, dispatches it from the console and resets it through
        // resetCommand. A stored count of 3 is written back as 2, then as 1, and the command fires
        // on the pass that would make it 0.
        this.cmdRunner = new BukkitRunnable() {
            @Override
            public void run() {
                for (Outpost outpost : outpostMap.values()) {
                    if (!outpost.isControlled()) {
                        continue;
                    }

                    Map<String, Integer> cmds = outpost.getIntervalCommands();

                    if (cmds.isEmpty()) {
                        continue;
                    }

                    for (String cmd : cmds.keySet()) {
                        int timeLeft = cmds.get(cmd) - 1;

                        if (timeLeft <= 0) {
                            OfflinePlayer leader = FactionsKore.getIntegration().getOfflineLeader(outpost.getControllingID());

                            // With no leader the loop stops for this outpost. The count of the
                            // unfired command was not written back, so it comes due again on the
                            // next pass.
                            if (leader == null) {
                                break;
                            }
                            // {LEADER}, {FACTION} and {FACTION_ID} are filled from the controlling
                            // faction.
                            final String s = cmd.replace("{LEADER}", leader.getName())
                                    .replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()))
                                    .replace("{FACTION_ID}", outpost.getControllingID());
                            final String tag;

                            if (outpost.getAttackingID() != null && !outpost.getControllingID().equals("None")) {
                                tag = FactionsKore.getIntegration().getTagFromId(outpost.getControllingID());
                            } else {
                                tag = "None";
                            }

                            String toExecute = s.replace("{FACTION_ATTACKING}", tag);

                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), toExecute);
                            outpost.resetCommand(cmd);
                        } else {
                            cmds.replace(cmd, timeLeft);
                        }
                    }
                }
            }

        }.runTaskTimer(getPlugin(), 0, 1200);
    }

    private void runGiver() {
        // Starts after one minute and repeats every minute. For each controlled outpost whose
        // money interval is not -1, it counts the interval down; at zero or below it pays the
        // controlling faction's leader and restores the interval from getMoneyIntMem. A current
        // interval of 2 pays on the second pass.
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for (Outpost outpost : outpostMap.values()) {
                    if (!outpost.isControlled()) {
                        continue;
                    }

                    if (outpost.getMoneyInterval() == -1) {
                        continue;
                    }

                    outpost.setMoneyInterval(outpost.getMoneyInterval() - 1);
                    if (outpost.getMoneyInterval() <= 0) {
                        OfflinePlayer player = FactionsKore.getIntegration().getOfflineLeader(outpost.getControllingID());

                        if (player == null) {
                            continue;
                        }

                        // The deposit targets the leader as an OfflinePlayer, so the leader does
                        // not need to be online. Only the chat notice below does.
                        FactionsKore.getEconomy().depositPlayer(player, outpost.getMoneyGive());
                        outpost.setMoneyInterval(outpost.getMoneyIntMem());
                        if (player.isOnline()) {
                            Bukkit.getPlayer(player.getUniqueId()).sendMessage(FactionsKore.c("&aYou have been given $" + outpost.getMoneyGive() + " because you control " + outpost.getName() + " outpost."));
                        }
                    }
                }
            }
        };

        this.moneyGiver = bukkitRunnable.runTaskTimer(getPlugin(), 20 * 60, 20 * 60);
    }

    private void runSaver() {
        // Saves every outpost every five minutes (6000 ticks) off the main thread, with the first
        // save five minutes after enabling.
        this.saveTask = new BukkitRunnable() {
            @Override
            public void run() {
                outpostMap.values().forEach((outpost) -> saveOutpost(outpost));
            }
        }.runTaskTimerAsynchronously(getPlugin(), 20 * 60 * 5, 20 * 60 * 5);
    }

    private void runOutpostTask() {
        // Once a second (20 ticks), works out each outpost's state from the players inside its
        // cuboid. Dead, invalid and vanished players are dropped. So are factionless players,
        // players without full armor when armor is required, and members of a faction that
        // controls a different outpost. Two or more counted factions make the outpost CONTESTED,
        // and a single faction moves the cap by min(maxPercentPerOutpostTick, players *
        // percentPerPlayer) toward or away from control.
        this.bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {

                for (Outpost out : outpostMap.values()) {
                    List<Player> playerList = LocationUtil.getPlayersInCuboid(out.getCornerOne(), out.getCornerTwo())
                            .stream().filter((z) -> !z.isDead() && z.isValid())
                            .collect(Collectors.toList());

                    playerList = playerList.stream().filter((z) -> !FactionsKore.isPlayerVanished(z))
                            .collect(Collectors.toList());

                    // An empty zone keeps the cap percent and only resets the status: CONTROLLED
                    // if the outpost is held, otherwise INACTIVE.
                    if (playerList.isEmpty()) {
                        if (out.isControlled()) {
                            out.setOutpostStatus(OutpostStatus.CONTROLLED);
                        } else {
                            out.setOutpostStatus(OutpostStatus.INACTIVE);
                        }
                        continue;
                    }

                    Map<String, Integer> players = new HashMap<>();

                    for (Player player : playerList) {
                        if (!FactionsKore.getIntegration().hasFaction(player)) {
                            continue;
                        }

                        // A player missing any armor piece is told so on each pass and is not
                        // counted.
                        if (requireArmored) {
                            boolean isFullyArmored = true;

                            for (ItemStack stack : player.getInventory().getArmorContents()) {
                                if (stack == null || stack.getType() == Material.AIR) {
                                    player.sendMessage(FactionsKore.c(mustBeFullyArmoredMessage));
                                    isFullyArmored = false;
                                    break;
                                }
                            }

                            if (!isFullyArmored) {
                                continue;
                            }
                        }

                        String id = FactionsKore.getIntegration().getPlayerFactionId(player);

                        // Members of a faction that already controls another outpost do not count
                        // here, which keeps each faction at one outpost in controllingFactions.
                        if (controllingFactions.containsKey(id) && !out.equals(controllingFactions.get(id))) {
                            continue;
                        }

                        if (players.containsKey(id)) {
                            players.replace(id, players.get(id) + 1);
                        } else {
                            players.put(id, 1);
                        }
                    }

                    // When every player in the zone was filtered out, the status becomes INACTIVE
                    // even for a controlled outpost.
                    if (players.isEmpty()) {
                        out.setOutpostStatus(OutpostStatus.INACTIVE);
                        continue;
                    }

                    // This point is reached with a single entry only, so the first key is the one
                    // faction present. get(factionWithMost) below finds it because it is the same
                    // key reference.
                    TreeMap<String, Integer> finalMap = (TreeMap<String, Integer>) sortByValues(players);
                    String factionWithMost = finalMap.firstKey();

                    // With two or more factions present, the cap and both ids stay as they are.
                    if (finalMap.size() > 1) {
                        out.setOutpostStatus(OutpostStatus.CONTESTED);
                        continue;
                    }

                    // A full, held outpost with only its owners inside stays CONTROLLED with
                    // nothing changed.
                    if (out.getCapPercent() >= 100.0D && out.isControlled() && out.getControllingID().equals(factionWithMost)) {
                        out.setOutpostStatus(OutpostStatus.CONTROLLED);
                    } else {
                        // With percentPerPlayer 2 and a maximum of 5, three players give min(5, 6)
                        // = 5 per second and two players give 4.
                        double toAdd = Math.min(maxPercentPerOutpostTick, finalMap.get(factionWithMost) * percentPerPlayer);
                        double currentCap = out.getCapPercent();
                        // When an enemy pushes a held outpost to zero or below, the overflow
                        // becomes the attacker's cap: cap 3 with 5 to add leaves 2 for the
                        // attacker. The loss broadcast and the health reset still need the old
                        // controlling id, which is why None is set only after them.
                        if ((currentCap - toAdd) <= 0D && !out.getControllingID().equals(factionWithMost) && out.isControlled()) {
                            out.setCapPercent(toAdd - currentCap);
                            out.setAttackingID(factionWithMost);
                            // Removing the old owner's entry stops the XP and spawner boosts in
                            // its land at once.
                            controllingFactions.remove(out.getControllingID());
                            String faction = FactionsKore.getIntegration().getTagFromId(out.getControllingID());

                            if (faction == null) {
                                faction = "Unknown";
                            }

                            // Each player sees both tags in the color of their own relation to
                            // that faction. A lost faction with no tag is shown as Unknown.
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                ChatColor lost = FactionsKore.getIntegration().getRelationToFaction(player, out.getControllingID()).getRelationColor();
                                ChatColor attacking = FactionsKore.getIntegration().getRelationToFaction(player, out.getAttackingID()).getRelationColor();
                                player.sendMessage(FactionsKore.c(lossMessage.replace("{FACTION_LOST}", lost + faction)
                                        .replace("{FACTION_ATTACKING}", attacking + FactionsKore.getIntegration().getTagFromId(out.getAttackingID()))
                                        .replace("{OUTPOST}", out.getName())));
                            }

                            if (!out.getPotionEffects().isEmpty()) {
                                for (Player player : FactionsKore.getIntegration().getOnlineMembers(out.getControllingID())) {
                                    if (!out.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) {
                                        continue;
                                    }

                                    player.setMaxHealth(20);
                                }
                            }

                            out.setControllingID("None");
                            out.setControlled(false);
                            out.setOutpostStatus(OutpostStatus.UNDER_ATTACK);
                        } else if ((currentCap + toAdd) >= 100L && (out.getControllingID().equals(factionWithMost) || (out.getAttackingID().equals(factionWithMost) && !out.isControlled()))) {
                            out.setCapPercent(100D);
                            out.setOutpostStatus(OutpostStatus.CONTROLLED);
                            controllingFactions.put(factionWithMost, out);
                            // The capture broadcast goes out only when the outpost was not already
                            // held. It reads the attacking id before that id is set to None below.
                            if (!out.isControlled()) {
                                for (Player player : Bukkit.getOnlinePlayers()) {
                                    ChatColor attacking = FactionsKore.getIntegration().getRelationToFaction(player, out.getAttackingID()).getRelationColor();
                                    player.sendMessage(FactionsKore.c(captureMessage.replace("{FACTION_ATTACKING}", attacking + FactionsKore.getIntegration().getTagFromId(out.getAttackingID()))
                                            .replace("{OUTPOST}", out.getName())));
                                }
                            }
                            out.setAttackingID("None");
                            out.setControlled(true);
                            out.setControllingID(factionWithMost);
                        } else {
                            // The remaining single-faction cases: an enemy lowers a held outpost's
                            // cap, the owner raises it as FORTIFYING, and any faction on an unheld
                            // outpost raises it as CAPTURING and becomes the attacker.
                            if (!out.getControllingID().equals(factionWithMost) && out.isControlled()) {
                                out.setOutpostStatus(OutpostStatus.UNDER_ATTACK);
                                out.setCapPercent(currentCap - toAdd);
                                out.setAttackingID(factionWithMost);
                            } else if (out.getControllingID().equalsIgnoreCase(factionWithMost) && out.isControlled()) {
                                out.setOutpostStatus(OutpostStatus.FORTIFYING);
                                out.setCapPercent(currentCap + toAdd);
                                out.setAttackingID("None");
                                out.setControllingID(factionWithMost);
                                controllingFactions.put(factionWithMost, out);
                            } else {
                                out.setOutpostStatus(OutpostStatus.CAPTURING);
                                out.setCapPercent(currentCap + toAdd);
                                out.setAttackingID(factionWithMost);
                            }
                        }
                    }
                }

            }
        }.runTaskTimer(getPlugin(), 0, 20);
    }

    private void runMessenger() {
        // Every 300 ticks (15 seconds), sends attackingMessage for outposts that are UNDER_ATTACK
        // and capturingMessage for those that are CAPTURING. Other statuses send nothing.
        this.outpostMessenger = new BukkitRunnable() {
            @Override
            public void run() {
                for (Outpost outpost : outpostMap.values()) {
                    switch (outpost.getOutpostStatus()) {
                        case UNDER_ATTACK:

                            // In limited mode the message goes to the attackers' online members
                            // and then to the controllers'. Otherwise it goes to every online
                            // player, with tags colored by each recipient's relation to that
                            // faction.
                            if (onlyBroadcastPassiveMessagesToFactionsInvolved) {
                                for (Player player : FactionsKore.getIntegration().getOnlineMembers(outpost.getAttackingID())) {
                                    final ChatColor att = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor(),
                                            cont = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getControllingID()).getRelationColor();
                                    // {CAP_PERCENT} is the raw double, such as 42.5, unlike the
                                    // formatted value in the GUI.
                                    player.sendMessage(FactionsKore.c(attackingMessage)
                                            .replace("{FACTION_ATTACKING}", att + FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()))
                                            .replace("{FACTION_CONTROLLING}", cont +  FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()))
                                            .replace("{OUTPOST}", outpost.getName())
                                            .replace("{CAP_PERCENT}", outpost.getCapPercent() + "")
                                    );
                                }

                                for (Player player : FactionsKore.getIntegration().getOnlineMembers(outpost.getControllingID())) {
                                    final ChatColor att = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor(),
                                            cont = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getControllingID()).getRelationColor();
                                    player.sendMessage(FactionsKore.c(attackingMessage)
                                            .replace("{FACTION_ATTACKING}", att + FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()))
                                            .replace("{FACTION_CONTROLLING}", cont +  FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()))
                                            .replace("{OUTPOST}", outpost.getName())
                                            .replace("{CAP_PERCENT}", outpost.getCapPercent() + "")
                                    );
                                }
                            } else {

                                for (Player player : Bukkit.getOnlinePlayers()) {
                                    final ChatColor att = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor(),
                                            cont = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getControllingID()).getRelationColor();
                                    player.sendMessage(FactionsKore.c(attackingMessage)
                                            .replace("{FACTION_ATTACKING}", att + FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()))
                                            .replace("{FACTION_CONTROLLING}", cont +  FactionsKore.getIntegration().getTagFromId(outpost.getControllingID()))
                                            .replace("{OUTPOST}", outpost.getName())
                                            .replace("{CAP_PERCENT}", outpost.getCapPercent() + "")
                                    );
                                }
                            }
                            break;

                        case CAPTURING:

                            if (onlyBroadcastPassiveMessagesToFactionsInvolved) {
                                for (Player player : FactionsKore.getIntegration().getOnlineMembers(outpost.getAttackingID())) {
                                    final ChatColor att = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor();
                                    player.sendMessage(FactionsKore.c(capturingMessage)
                                            .replace("{FACTION_ATTACKING}", att + FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()))
                                            .replace("{OUTPOST}", outpost.getName())
                                            .replace("{CAP_PERCENT}", outpost.getCapPercent() + "")
                                    );
                                }
                            } else {
                                for (Player player : Bukkit.getOnlinePlayers()) {
                                    final ChatColor att = FactionsKore.getIntegration().getRelationToFaction(player, outpost.getAttackingID()).getRelationColor();
                                    player.sendMessage(FactionsKore.c(capturingMessage)
                                            .replace("{FACTION_ATTACKING}", att + FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID()))
                                            .replace("{OUTPOST}", outpost.getName())
                                            .replace("{CAP_PERCENT}", outpost.getCapPercent() + "")
                                    );
                                }
                            }

                            break;
                    }
                }
            }
        }.runTaskTimer(getPlugin(), 0, 300);
    }

    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        // Drops the disbanded faction from controllingFactions, then resets each outpost it held
        // to cap 0, uncontrolled and INACTIVE. Outposts it was attacking lose their attacker and
        // turn INACTIVE, keeping their cap.
        controllingFactions.remove(e.getFaction());

        for (Outpost out : this.outpostMap.values()) {
            if (out.getControllingID().equals(e.getFaction())) {

                out.setCapPercent(0D);

                // The broadcast runs before the controlling id is cleared, because each player's
                // color comes from their relation to that id.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendMessage(FactionsKore.c(forceLossMessage.replace("{FACTION_LOST}",
                            FactionsKore.getIntegration().getRelationToFaction(player, out.getControllingID()).getRelationColor() + FactionsKore.getIntegration().getTagFromId(e.getFaction()))
                            .replace("{OUTPOST}", out.getName())));
                }

                out.setControllingID("None");
                out.setControlled(false);
                out.setOutpostStatus(OutpostStatus.INACTIVE);

                // Max health is reset only when the outpost's perks include HEALTH_BOOST.
                if (!out.getPotionEffects().isEmpty()) {
                    for (Player player : FactionsKore.getIntegration().getOnlineMembers(e.getFaction())) {
                        if (!out.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) {
                            continue;
                        }

                        player.setMaxHealth(20);
                    }
                }
            }

            if (out.getAttackingID().equals(e.getFaction())) {
                out.setAttackingID("None");
                out.setOutpostStatus(OutpostStatus.INACTIVE);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Puts a quitting member's max health back to 20 when their faction holds a health-boost
        // outpost. runPotionGiver raises it again once they are online and the outpost is still
        // held.
        if (!FactionsKore.getIntegration().hasFaction(e.getPlayer())) {
            return;
        }

        String id = FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer());

        for (Outpost out : this.outpostMap.values()) {
            if (!out.isControlled()) {
                continue;
            }

            if (!out.hasPotionEffects()) {
                continue;
            }

            if (!out.getPotionEffects().containsKey(PotionEffectType.HEALTH_BOOST)) {
                continue;
            }

            if (id.equals(out.getControllingID())) {
                e.getPlayer().setMaxHealth(20);
            }
        }
    }

    private void runInv() {
        // Every 100 ticks, builds one map with the four placeholders of every outpost, hands it to
        // each GUI item and redraws the inventory.
        this.invRun = new BukkitRunnable() {
            @Override
            public void run() {
                for (ItemBuilder build : builder.getItemBuilders()) {
                    Map<String, String> mappings = new HashMap<>();
                    // ###.## keeps at most two decimals and drops trailing zeros, so 45.678 shows
                    // as 45.68 and 100.0 shows as 100.
                    DecimalFormat format = new DecimalFormat("###.##");

                    for (Outpost out : outpostMap.values()) {
                        mappings.put("CAP_PERCENT_" + out.getName().toUpperCase(), format.format(out.getCapPercent()));

                        String tag;

                        if (!out.getAttackingID().equals("None")) {
                            tag = FactionsKore.getIntegration().getTagFromId(out.getAttackingID());

                        } else {
                            tag = "None";
                        }

                        mappings.put("ATTACKING_" + out.getName().toUpperCase(), tag);

                        String controllingTag;

                        if (!out.getControllingID().equals("None")) {
                            controllingTag = FactionsKore.getIntegration().getTagFromId(out.getControllingID());
                        } else {
                            controllingTag = "None";
                        }

                        mappings.put("CONTROLLING_" + out.getName().toUpperCase(), controllingTag);
                        mappings.put("STATUS_" + out.getName().toUpperCase(), out.getOutpostStatus().getName());
                    }

                    build.placeholderMap(mappings);
                }

                getBuilder().updateInventory();
            }
        }.runTaskTimer(getPlugin(), 0, 100);
    }

    /**
     * To string from boolean.
     *
     * @param in the boolean input
     * @return the string representation of the input
     */
    private String fromBool(boolean in) {
        return in ? "True" : "False";
    }

    @Override
    public String onPlaceholderRequest(Player p, String str) {
        // Answers the placeholders registered in the constructor. north_capint on a cap of 57.9
        // returns 57. Unknown outposts or keys, and requests without an underscore, return an
        // empty string.
        if (str.equals("is_gui_active")) {
            return fromBool(this.isGuiEnabled());
        }

        // An outpost name that contains an underscore is split into several parts, and only its
        // first part is looked up.
        String[] query = str.split("_");

        if (query.length == 1) {
            return "";
        }

        if (!this.outpostMap.containsKey(query[0])) {
            return "";
        }

        Outpost outpost = this.outpostMap.get(query[0]);
        String key = query[1];

        switch (key) {
            case "cap":
                return outpost.getCapPercent() + "";
            case "capint":
                return ((int) outpost.getCapPercent()) + "";
            case "controlling":
                String s;

                // A controlling id whose tag lookup returns null is treated as gone and is set to
                // None on the outpost. The attacking case below does the same.
                if (!outpost.getControllingID().equals("None")) {
                    s = FactionsKore.getIntegration().getTagFromId(outpost.getControllingID());
                } else {
                    s = "None";
                }

                if (s == null) {
                    s = "None";
                    outpost.setControllingID("None");
                }

                return s;

            case "attacking":
                String combined;

                if (!outpost.getAttackingID().equals("None")) {
                    combined = FactionsKore.getIntegration().getTagFromId(outpost.getAttackingID());
                } else {
                    combined = "None";
                }

                if (combined == null) {
                    combined = "None";
                    outpost.setAttackingID("None");
                }

                return combined;

            case "status":
                return outpost.getOutpostStatus().getName();

        }

        return "";
    }

}
