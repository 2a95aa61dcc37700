/*
 * Runs the boss fights: it builds bosses from the "feature.bosses" config, spawns them from a
 * timezone-aware daily schedule or from tagged spawn items, and routes server events to the Boss
 * that owns the hit entity. Active bosses sit in bossMap, keyed by base entity, and bosses whose
 * entity is not out yet wait in yetToSpawn. Repeating tasks move bosses between those two sets and
 * drive ticking, attacks and despawning. onEnable must build the maps and schedule before the
 * tasks start. Per-player damage and kill totals go to data configs keyed by UUID and are read
 * back through placeholders.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.bosses.Attack;
import com.fenvalin.kore.bosses.AttackType;
import com.fenvalin.kore.bosses.Boss;
import com.fenvalin.kore.bosses.ExplosiveShotAttack;
import com.fenvalin.kore.bosses.FireballFrenzyAttack;
import com.fenvalin.kore.bosses.FlurryOfPunchesAttack;
import com.fenvalin.kore.bosses.GroundPoundAttack;
import com.fenvalin.kore.bosses.MinionSpawnAttack;
import com.fenvalin.kore.bosses.Phase;
import com.fenvalin.kore.bosses.PotionSplashAttack;
import com.fenvalin.kore.bosses.ThrowAttack;
import com.fenvalin.kore.bosses.TimeWarpAttack;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.BossDefeatEvent;
import com.fenvalin.kore.event.BossSpawnEvent;
import com.fenvalin.kore.object.HourMinuteTime;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XSound;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.lang.reflect.Field;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Spawns, schedules and manages configurable bosses.
 */
public class BossFeature extends Feature {

    /** Active bosses that are on the map */
    private ConcurrentMap<Entity, Boss> bossMap;
    /**
     * Bosses whose startFight call left their yetToSpawn flag set; the boss tick task retries them
     * and moves each into bossMap once its entity exists.
     */
    private Set<Boss> yetToSpawn;

    /** Map of the boss spawn schedule */
    private Map<HourMinuteTime, String> bossSchedule;
    /**
     * The schedule slot that last triggered a spawn; while the clock still shows this hour and
     * minute, the spawn task skips its whole run, so one slot spawns only once.
     */
    private HourMinuteTime currentSpawn;
    /**
     * Default spawn point for scheduled bosses whose schedule line gives no coordinates.
     */
    private Location bossScheduleLocation;
    /**
     * Zone ID string handed to ZoneId.of, so schedule hours and minutes are read as wall-clock
     * time in that zone rather than the server's.
     */
    private String timeZone;

    /**
     * Compared with each damager's 1-based rank in handleStatsBossKill; only ranks below this
     * value get a kill added.
     */
    @ConfigValue(name = "stats-minimum-placement-for-kill", isDefault = true)
    private int statsMinimumPlacementForKill = 3;

    @ConfigValue(name = "spawned-boss-message", isDefault = true)
    private String spawnedBossMessage = "&aSpawned the &e{BOSS} &aboss!";

    @ConfigValue(name = "spawn-at-broadcast", isDefault = true)
    private String spawnAtBroadcast = "&aThe &e{BOSS} &ahas been spawned at &e{X} {Y} {Z} {WORLD}&a!";

    @ConfigValue(name = "boss-doesnt-exist-message", isDefault = true)
    private String bossDoesntExistMessage = "&cThe {BOSS} boss doesn't exist!";

    @ConfigValue(name = "limit-auto-boss-spawns", isDefault = true)
    private boolean limitAutoBossSpawns = false;

    /**
     * Reflective handle on PotionSplashEvent's private affectedEntities map, looked up in onEnable
     * and used by onSplash to take bosses out of a splash.
     */
    private Field affectedEntities;

    /** Controls if the sound plays for boss defeat enabled */
    @ConfigValue(name = "defeat-boss-sound-plays", isDefault = true)
    private boolean defeatBossSoundPlays = true;

    /**
     * Fallback defeat lines; getDefeatBossmessage returns a boss's own "defeat-message" list in
     * place of these when the config has one.
     */
    @ConfigValue(name = "defeat-boss-message", isDefault = true)
    private List<String> defeatBossmessage = Arrays.asList(
            "&8&m-----------------------------------",
            "",
            "  &eYou defeated {BOSS_NAME}&e!",
            "",
            "  &e1st {PLAYER_1} &7({DAMAGE_1} dmg)",
            "  &22nd {PLAYER_2} &7({DAMAGE_2} dmg)",
            "  &63rd {PLAYER_3} &7({DAMAGE_3} dmg)",
            "",
            "&8&m-----------------------------------"
    );
    @ConfigValue(name = "use-attack-message", isDefault = true)
    private String useAttack = "&a{BOSS_NAME} &eused &a&l{ATTACK_NAME} &eattack!";
    @ConfigValue(name = "attacked-boss-message", isDefault = true)
    private String attackedBossMessage = "&eYou just did &c{DAMAGE} &edamage to {BOSS_NAME}&e! &7&o({DAMAGE_TOTAL} total)";
    @ConfigValue(name = "phase-change-message", isDefault = true)
    private String phaseChangeMessage = "&e&lPHASE! &cThe boss moved to phase &l{NEXT_PHASE}&c!";
    @ConfigValue(name = "cant-attack-boss-minions-message", isDefault = true)
    private String bossImmuneMinionsMessage = "&cYou can't attack the boss while it still has minions alive! Attack the minions first! &7&o(Minions over 50 blocks away will take 20 damage per hit on boss)";
    @ConfigValue(name = "cant-attack-boss-physical-message", isDefault = true)
    private String bossImmunePhysicalMessage = "&cThe boss is currently immune to all physical attacks! Try using a bow!";
    @ConfigValue(name = "cant-attack-boss-nonphysical-message", isDefault = true)
    private String bossImmuneNonPhysicalMessage = "&cThe boss is currently immune to all non-physical attacks! Try using a sword or axe!";

    @ConfigValue(name = "given-boss-item-message", isDefault = true)
    private String givenBossItemMessage = "&aYou've been given a boss spawn item!";
    @ConfigValue(name = "only-in-warzone-message", isDefault = true)
    private String onlyInWarzoneMessage = "&cYou can only spawn bosses in the warzone!";

    /**
     * Repeating schedule checker started by runSpawnTask, only when auto spawning is enabled.
     */
    private BukkitTask spawnTask;
    /** The minimum amount of minutes to the next boss */
    private int minimumMinutes;
    @ConfigValue(name = "boss-when-message", isDefault = true)
    private String bossWhenMessage = "&aThe next boss is spawning in &e{TIME}&a!";
    @ConfigValue(name = "boss-when-no-bosses-message", isDefault = true)
    private String noBossesBossWhenMessage = "&cThere are no bosses set to spawn.";
    /** Map of boss names to the time until next will spawn. */
    private Map<String, Integer> soonestBossSpawnTime;
    /**
     * Boss tick task from runBossTick; onDisable checks its cancellation first.
     */
    private BukkitTask bukkitTask;
    private BukkitTask refreshTask;
    @ConfigValue(name = "boss-despawned-message", isDefault = true)
    private String bossDespawn = "&eThe {BOSS_NAME} &eboss just despawned due to inactivity!";
    private BukkitTask activeTickTask;
    private BukkitTask attackTask;
    @ConfigValue(name = "attack-frequency", isDefault = true)
    private int attackFreq = 100;

    @ConfigValue(isDefault = true, name = "gave-boss-message")
    public String gaveBossMessage = "&aSuccessfully given &e{PLAYER} {TOTAL} {BOSS} &aboss!";

    @ConfigValue(isDefault = true, name = "clear-bosses-message")
    public String clearedBossesMessage = "&aSuccessfully cleared all bosses.";

    /**
     * The constructor only registers metadata: plugin dependencies, the data folder for per-player
     * stats, and the placeholder keys that onPlaceholderRequest answers.
     */
    public BossFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        // WorldGuard is needed because onInteract looks up the regions at the spawn spot for the
        // whitelist and blacklist checks.
        setDependencies("WorldGuard", "WorldEdit");
        // Sets up the folder behind hasDataOn, getDataConfig and createDataConfig, which the stats
        // methods use.
        setDataFolder();

        // The <boss> part is matched against soonestBossSpawnTime keys, so it must be the config
        // key of the boss, not its display name.
        addPlaceholder(new Placeholder(this, "time_<boss>_next", "Gives the time until this boss' next auto spawn"));
        addPlaceholder(new Placeholder(this, "time_<boss>_next_extended", "Gives the time until this boss' next auto spawn"));

        addPlaceholder(new Placeholder(this, "time_next", "Gives the time until the next boss auto spawn"));
        addPlaceholder(new Placeholder(this, "time_next_extended", "Gives the time until the next boss auto spawn (minutes instead of m)"));

        // Damage and kill placeholders read the per-player data configs written when a boss is
        // defeated.
        addPlaceholder(new Placeholder(this, "damage", "Gets the total amount of damage the player has done"));
        addPlaceholder(new Placeholder(this, "damage_<boss>", "Gets the total amount of damage the player has done to a boss"));
        addPlaceholder(new Placeholder(this, "kills", "Gets the amount of kills the player has done"));
        addPlaceholder(new Placeholder(this, "kills_<boss>", "Gets the amount of kills the player has done to a boss"));

    }

    /**
     * Stops every repeating task and then ends all live fights, so no task can touch a boss after
     * the map is cleared.
     */
    @Override
    public void onDisable() {
        // When cancelTask reports false for the boss tick task, the method returns at once: the
        // other tasks are not cancelled and no bosses are cleared.
        if (!cancelTask(bukkitTask))
            return;

        cancelTask(attackTask);
        cancelTask(refreshTask);
        cancelTask(activeTickTask);
        cancelTask(spawnTask);

        clearAllBosses();
    }

    /**
     * Ends each active fight with true passed to endFight, the same value the death handler uses,
     * then empties the map; bosses still waiting in yetToSpawn are not touched.
     */
    public void clearAllBosses() {
        bossMap.values().forEach(boss -> boss.endFight(true));
        bossMap.clear();
    }

    /**
     * Scans every active boss and compares base entities, so the result is true only for a boss's
     * main entity and never for its minions.
     */
    public boolean isBoss(Entity entity) {
        for (Boss boss : bossMap.values()) {
            if (boss.getBaseEntity().equals(entity))
                return true;
        }

        return false;
    }

    /**
     * State is rebuilt from scratch on each enable, so a reload drops pending bosses, countdowns
     * and the last spawn slot before the schedule is parsed again.
     */
    @Override
    public void onEnable() {
        // These collections must exist before any of the repeating tasks below start, because each
        // task reads them on its first run.
        yetToSpawn = new HashSet<>();
        currentSpawn = null;
        soonestBossSpawnTime = new HashMap<>();

        bossMap = new ConcurrentHashMap<>();
        bossSchedule = new HashMap<>();
        // Fallback location used by spawnSync for schedule lines with no coordinates.
        bossScheduleLocation = LocationUtil.parseToLocation(getConfig().getString("feature.auto-spawn-task.spawn-location"));
        timeZone = getConfig().getString("feature.auto-spawn-task.schedule-timezone");

        // Each line is "hour:minute:boss" with an optional ":x:y:z:world". For example,
        // "18:30:dragon:100:64:-20:world" gives the key 18:30 and the value
        // "dragon:100:64:-20:world", so the hour and minute are dropped from the stored value.
        for (String line : getConfig().getStringList("feature.auto-spawn-task.schedule")) {
            String[] timeSplit = line.split(":");
            // Hour:Minute:BossName:Optional-x:Optional-y:Optional-z:Optional-world

            String spawnType = timeSplit[2];
            // Lines naming a boss with no "feature.bosses" section are skipped, so the schedule
            // never points at a boss that spawnBoss would reject.
            if (!getConfig().contains("feature.bosses." + spawnType))
                continue;

            int hour = Integer.parseInt(timeSplit[0]);
            int minute = Integer.parseInt(timeSplit[1]);

            String insert = "";
            // With coordinates present, they are joined back onto the boss name with colons, which
            // is the format spawnSync splits on.
            if (timeSplit.length > 3)
                insert = ":" + timeSplit[3] + ":" + timeSplit[4] + ":" + timeSplit[5] + ":" + timeSplit[6];

            bossSchedule.put(new HourMinuteTime(hour, minute), spawnType + insert);
        }

        // Reflection is set up once here, so each splash event only pays for a field read.
        try {
            affectedEntities = PotionSplashEvent.class.getDeclaredField("affectedEntities");
            affectedEntities.setAccessible(true);
        } catch (NoSuchFieldException exc) {
            exc.printStackTrace();
        }

        // The schedule checker is the only task that depends on config; the four tasks below
        // always run, because item-spawned bosses need them too.
        if (getConfig().getBoolean("feature.auto-spawn-task.enabled"))
            runSpawnTask();

        runAttacking();
        runBossTick();
        runRefreshTask();
        runActiveTick();
    }

    ////////////////////////
    //   STATS HANDLING   //
    ////////////////////////

    /**
     * Called to handle updating stats on a boss defeat.
     *
     * @param boss the boss that was just defeated.
     */
    @EventHandler
    public void handleStatsBossKill(BossDefeatEvent boss) {
        // The damage list is walked in its own order, so index 0 is taken as first place; every
        // listed player gets damage credit, whatever their rank.
        List<Map.Entry<Player, Double>> entries = boss.getDamageList();
        for (int i = 0; i < entries.size(); i++) {
            Map.Entry<Player, Double> data = entries.get(i);
            addBossDamage(boss.getBoss().getName(), data.getKey(), data.getValue());
            // i + 1 converts the index to a 1-based placement. With the default of 3, placements 1
            // and 2 pass the check and get a kill.
            if (i + 1 < statsMinimumPlacementForKill) {
                addBossKill(boss.getBoss().getName(), data.getKey(), 1);
            }
        }


    }

    /**
     * Adds the specified amount of damage to a player.
     *
     * @param bossType the type of the boss defeated
     * @param player   the player to add damage too
     * @param damage   the damage to add
     */
    public void addBossDamage(String bossType, Player player, double damage) {
        // Stats live in one data config per player, named by UUID, and are created on first use.
        String configKey = player.getUniqueId().toString();
        Config config = hasDataOn(configKey) ? getDataConfig(configKey) : createDataConfig(configKey);

        // Two counters are kept: the overall "damage" total and a "<boss>.damage" total under that
        // boss type's section.
        config.set("damage", config.getDouble("damage", 0d) + damage);
        config.set(bossType + ".damage", config.getDouble(bossType + ".damage") + damage);

        // Saved on every call, so a defeat with several damagers writes each player's file
        // separately.
        config.saveConfig();
    }

    /**
     * Adds the specified amount of boss kills to a player.
     *
     * @param bossType the type of the boss defeated
     * @param player   the player to add kills too
     * @param kills    the amount of kils to add
     */
    public void addBossKill(String bossType, Player player, int kills) {
        // Same storage layout as addBossDamage, with a total "killed" and a per-boss
        // "<boss>.killed" counter.
        String configKey = player.getUniqueId().toString();
        Config config = hasDataOn(configKey) ? getDataConfig(configKey) : createDataConfig(configKey);

        config.set("killed", config.getDouble("killed", 0d) + kills);
        config.set(bossType + ".killed", config.getInt(bossType + ".killed") + kills);

        config.saveConfig();
    }

    /**
     * Gets the number of bosses a player has killed.
     *
     * @param bossType the type of boss to check, or null if not relevant.
     * @param player   the player to get boss kills of
     * @return the number of bosses the player has killed
     */
    public int getBossesKilled(String bossType, Player player) {
        // A lookup for a player with no stats creates an empty data config as a side effect.
        String configKey = player.getUniqueId().toString();
        Config config = hasDataOn(configKey) ? getDataConfig(configKey) : createDataConfig(configKey);

        // With a null type, the result is the overall total rather than one boss's count.
        if (bossType == null)
            return config.getInt("killed");
        return config.getInt(bossType + ".killed", 0);
    }

    /**
     * Gets the amount of damage a player has done to bosses.
     *
     * @param bossType the type of boss to check, or null if not relevant.
     * @param player   the player to get boss damage of
     * @return the amount of damage a player has done to bosses.
     */
    public double getBossDamage(String bossType, Player player) {
        String configKey = player.getUniqueId().toString();
        Config config = hasDataOn(configKey) ? getDataConfig(configKey) : createDataConfig(configKey);

        if (bossType == null)
            return config.getInt("damage");
        return config.getInt(bossType + ".damage", 0);
    }

    /**
     * Gets the defeat message of a boos.
     *
     * @param boss the boss to check.
     * @return the message, or the default message if lacking.
     */
    public List<String> getDefeatBossmessage(Boss boss) {
        // The per-boss "defeat-message" list takes priority over the global defeat lines.
        String configPath = "feature.bosses." + boss.getName() + ".defeat-message";
        if (getConfig().contains(configPath))
            return getConfig().getStringList(configPath);

        return defeatBossmessage;
    }

    /**
     * @return the use attack message.
     */
    public String getUseAttack() {
        return useAttack;
    }

    /**
     * @return the attack success message.
     */
    public String getAttackedBossMessage() {
        return attackedBossMessage;
    }

    /**
     * @return the phase change message.
     */
    public String getPhaseChangeMessage() {
        return phaseChangeMessage;
    }

    /**
     * Handles explosive arrows shot by a boss. The arrow carries its damage in its custom name as
     * "EXPLOSIVE_ARROW_ARROW_EXPLOSIVE_<damage>", and when it lands it blows up and hurts nearby
     * players.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onHit(ProjectileHitEvent e) {
        if (bossMap.isEmpty())
            return;

        // Projectiles without a shooter can't belong to a boss, so they are dropped before the
        // per-boss scan.
        if (e.getEntity().getShooter() == null)
            return;

        for (Boss boss : bossMap.values()) {
            if (e.getEntity().getShooter().equals(boss.getBaseEntity())) {
                // Only arrows tagged with this prefix explode; other projectiles shot by the boss
                // are left to normal handling.
                if (e.getEntity().getCustomName() != null && e.getEntity().getCustomName().startsWith("EXPLOSIVE_ARROW_ARROW_EXPLOSIVE")) {
                    double damage;
                    try {
                        // The text after the prefix and underscore is parsed as the damage. For
                        // example, "EXPLOSIVE_ARROW_ARROW_EXPLOSIVE_40" deals 40.
                        damage = Double.parseDouble(e.getEntity().getCustomName().split("EXPLOSIVE_ARROW_ARROW_EXPLOSIVE_")[1]);
                    } catch (NumberFormatException exc) {
                        // A suffix that is not a number falls back to 25 damage.
                        damage = 25d;
                    }

                    NMS.getTheNMS().getWorld(e.getEntity().getWorld()).playEffect(e.getEntity().getLocation(),  "EXPLOSION_HUGE", 0);
                    e.getEntity().getWorld().playSound(e.getEntity().getLocation(), XSound.ENTITY_GENERIC_EXPLODE.parseSound(), 1f, 1f);
                    e.getEntity().remove();

                    // Players are looked up in a 5-block box around the arrow; entities with "NPC"
                    // metadata are left out, so NPCs that are Player instances are not hit.
                    for (Entity nearby : e.getEntity().getNearbyEntities(5, 5, 5).stream()
                            .filter(candidate -> !candidate.hasMetadata("NPC") && candidate instanceof Player).collect(Collectors.toList())) {
                        if (!FactionsKore.isPlayerTargetable((Player) nearby))
                            continue;

                        // The boss's own minions are never hurt by its explosive shot.
                        if (boss.getMinions().contains(nearby))
                            continue;

                        ((LivingEntity) nearby).damage(damage);
                    }
                }
            }
        }
    }

    /**
     * Only suffocation damage is handled here: a minion stuck in blocks is moved to its boss's
     * location, and the damage itself is not cancelled.
     */
    @EventHandler
    public void onMinionDamage(EntityDamageEvent event) {
        // All other causes are ignored before the minion scan, which keeps this cheap on the
        // frequent damage events.
        if (event.getCause() != EntityDamageEvent.DamageCause.SUFFOCATION)
            return;

        Boss owningBoss = null;

        for (Boss boss : bossMap.values()) {
            if (boss.getMinions().contains(event.getEntity())) {
                owningBoss = boss;
                break;
            }
        }

        if (owningBoss == null)
            return;

        // The minion is moved onto the boss's base entity, so it follows the fight instead of
        // staying trapped.
        event.getEntity().teleport(owningBoss.getBaseEntity().getLocation());
    }

    /**
     * Damage from anything tagged "boss-fireball" is cancelled for players that FactionsKore says
     * can't be targeted; every other victim takes the hit as normal.
     */
    @EventHandler
    public void onFireballDamage(EntityDamageByEntityEvent event) {
        if (!event.getDamager().hasMetadata("boss-fireball"))
            return;

        if (event.getEntity() instanceof Player && !FactionsKore.isPlayerTargetable(((Player) event.getEntity()))) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at MONITOR priority so it only sees damage that survived every other handler, and then
     * credits the hit to a player.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void bossDamage(EntityDamageByEntityEvent e) {
        if (bossMap.isEmpty())
            return;

        Player damager;
        Entity entity = e.getEntity();

        // The lookup uses the base entity as the map key, so hits on minions never reach
        // damageBoss.
        if (!bossMap.containsKey(entity))
            return;

        // A projectile counts only when its shooter is a player, who is then treated as the
        // damager. Other projectiles and non-player melee are ignored.
        if (e.getDamager() instanceof Projectile) {
            if (((Projectile) e.getDamager()).getShooter() == null)
                return;

            if (!(((Projectile) e.getDamager()).getShooter() instanceof Player))
                return;

            damager = (Player) ((Projectile) e.getDamager()).getShooter();
        } else if (e.getDamager() instanceof Player) {
            damager = (Player) e.getDamager();
        } else {
            return;
        }

        // Checked after resolving the damager, so cancelled hits never count toward a player's
        // damage.
        if (e.isCancelled())
            return;

        // The last argument marks the hit as physical: true for any cause other than PROJECTILE,
        // so melee and arrows can be checked against the phase immunities.
        bossMap.get(entity).damageBoss(e, e.getFinalDamage(), damager, !e.getCause().equals(EntityDamageEvent.DamageCause.PROJECTILE));
    }

    /**
     * A boss that falls into the void is not killed: the damage is cancelled and the boss is sent
     * back to where it spawned.
     */
    @EventHandler
    public void onVoidDamage(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.VOID)
            return;

        if (!bossMap.containsKey(event.getEntity()))
            return;

        Boss boss = bossMap.get(event.getEntity());
        // Cancelling first means the void damage never lowers the boss's health before the
        // teleport.
        event.setCancelled(true);
        boss.getBaseEntity().teleport(boss.getSpawnLocation());
    }

    /**
     * Covers damage with no entity source, such as fire or falling, at MONITOR priority like
     * bossDamage.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void entityDamage(EntityDamageEvent e) {
        if (bossMap.isEmpty())
            return;

        Entity entity = e.getEntity();

        // Entity-caused damage is left to bossDamage, so no hit is counted twice.
        if (e instanceof EntityDamageByEntityEvent)
            return;

        if (!bossMap.containsKey(entity))
            return;

        // Cancelled damage, for example void damage cancelled in onVoidDamage, is not passed on to
        // the boss.
        if (e.isCancelled())
            return;

        bossMap.get(entity).damageBossWithoutDamager(e, e.getFinalDamage());
    }

    /**
     * Keeps bosses and their minions out of splash potions thrown with the "non-boss" metadata, by
     * editing the event's private affected-entities map in place.
     */
    @EventHandler
    public void onSplash(PotionSplashEvent event) {
        // Potions without the "non-boss" metadata are untouched, so other splashes can still reach
        // bosses.
        if (!event.getEntity().hasMetadata("non-boss"))
            return;

        Map<LivingEntity, Double> affectedEntities = null;

        try {
            // Reads the event's own map rather than a copy, so removing entries changes who the
            // potion affects.
            affectedEntities = (Map<LivingEntity, Double>) this.affectedEntities.get(event);
        } catch (IllegalAccessException exc) {
            exc.printStackTrace();
        }

        if (affectedEntities == null)
            return;

        // Each boss's base entity and every minion is removed. Removing an entity that is not in
        // the map changes nothing.
        for (Boss boss : bossMap.values()) {
            affectedEntities.remove(boss.getBaseEntity());
            Map<LivingEntity, Double> finalAffectedEntities = affectedEntities;
            boss.getMinions().forEach((minion) -> {
                finalAffectedEntities.remove(minion);
            });
        }
    }

    /**
     * Runs at LOW priority so drops are cleared before handlers at normal priority look at them.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onDeath(EntityDeathEvent e) {
        // Any entity whose color-stripped custom name is exactly "MINION" drops nothing, whether
        // or not a tracked boss owns it, and no boss lookup is done.
        if (e.getEntity().getCustomName() != null && ChatColor.stripColor(e.getEntity().getCustomName()).equals("MINION")) {
            e.getDrops().clear();
            return;
        }

        if (bossMap.isEmpty())
            return;

        if (e.getEntity() instanceof Player)
            return;

        // Players and untracked entities return here, so only a boss's base entity reaches the
        // cleanup below.
        if (!bossMap.containsKey(e.getEntity()))
            return;


        bossMap.get(e.getEntity()).endFight(true);
        bossMap.remove(e.getEntity());
        // A boss drops no vanilla loot or experience, only what endFight gives out.
        e.getDrops().clear();
        e.setDroppedExp(0);
    }

    /**
     * Spawns a boss at the specified location.
     *
     * @param type     the type of boss
     * @param location the location to spawn
     * @param owner    the owner of the boss spawn (can be null)
     * @return the Boss created, or null if one couldn't be created for whatever reason
     */
    public Boss spawnBoss(String type, Location location, Player owner) {
        // Builds a Boss from the "feature.bosses.<type>" section, registers it, and starts the
        // fight. It returns null when the type is unknown or a BossSpawnEvent listener cancels the
        // spawn.
        if (!getConfig().contains("feature.bosses." + type))
            return null;

        // A missing "player-spawn-message" gives an empty list, so no announcement is sent.
        List<String> announce = getConfig().contains("feature.bosses." + type + ".player-spawn-message") ? getConfig().getStringList("feature.bosses." + type + ".player-spawn-message") : new ArrayList<>();

        // The entity type is an enum name from config; EntityType.valueOf throws on an unknown
        // name, and nothing is registered in that case.
        Boss newBoss = new Boss(EntityType.valueOf(getConfig().getString(
                "feature.bosses." + type + ".entity-type")),
                getConfig().getDouble("feature.bosses." + type + ".health"),
                new HashMap<>(), location, location.getWorld(), type, getConfig());

        // The wither and elder flags apply only to a skeleton or guardian; for any other type they
        // are ignored.
        if (getConfig().getBoolean("feature.bosses." + type + ".is-wither") && newBoss.getType() == EntityType.SKELETON)
            newBoss.setWither(true);

        if (getConfig().getBoolean("feature.bosses." + type + ".is-elder") && newBoss.getType() == EntityType.GUARDIAN)
            newBoss.setElder(true);

        if (getConfig().contains("feature.bosses." + type + ".on-spawn-commands"))
            newBoss.setOnSpawn(getConfig().getStringList("feature.bosses." + type + ".on-spawn-commands"));

        if (getConfig().contains("feature.bosses." + type + ".on-death-commands"))
            newBoss.setOnDeath(getConfig().getStringList("feature.bosses." + type + ".on-death-commands"));

        // A boss's own attack frequency overrides the global "attack-frequency" default of 100
        // ticks.
        int attackFrequency = getConfig().getInt("feature.bosses." + type + ".attack-frequency", attackFreq);
        newBoss.setAttackFrequency(attackFrequency);

        Map<Integer, Phase> phases = new HashMap<>();
        // Phase keys must be whole numbers; each becomes a Phase keyed by that number, with its
        // own health window, attacks and immunities.
        for (String phaseKey : getConfig().getConfigurationSection("feature.bosses." + type + ".phases").getKeys(false)) {
            int phaseNumber = Integer.parseInt(phaseKey);
            int starting = getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".start-at");
            int ending = getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".end-at");
            List<Attack> attacks = new ArrayList<>();

            // Checked again for every phase, so the in-hand item and its drop chance are set once
            // per phase key with the same values.
            if (getConfig().contains("feature.bosses." + type + ".in-hand-item")) {
                ItemBuilder itemBuilder = new ItemBuilder("feature.bosses." + type + ".in-hand-item", getConfig());
                newBoss.setItemBuilder(itemBuilder);

                newBoss.setChanceToDrop(getConfig().getDouble("feature.bosses." + type + ".in-hand-item.chance-to-drop"));
            }

            // Each key under "attacks" must be an AttackType name, and its settings are read from
            // the section with that name.
            for (String attack : getConfig().getConfigurationSection("feature.bosses." + type + ".phases." + phaseKey + ".attacks").getKeys(false)) {
                // AttackType.valueOf throws on an unknown name, which stops the whole spawn.
                AttackType attackType = AttackType.valueOf(attack);
                int chance = getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".chance");
                switch (attackType) {
                    case POTION_SPLASH:
                        attacks.add(new PotionSplashAttack(chance, getConfig(), newBoss, attackType,
                                "feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack));
                        break;
                    case FLURRY_OF_PUNCHES:
                        attacks.add(new FlurryOfPunchesAttack(chance, getConfig(), newBoss, attackType,
                                getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".punches"),
                                getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".damage")));
                        break;
                    case TIME_WARP:
                        attacks.add(new TimeWarpAttack(chance, newBoss, attackType, getConfig(), getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".time-reversed")));
                        break;
                    case GROUND_POUND:
                        attacks.add(new GroundPoundAttack(chance, getConfig(), newBoss, attackType, getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".damage")));
                        break;
                    case MINION_SPAWN:
                        attacks.add(new MinionSpawnAttack(chance, getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".amount-spawned"), newBoss, attackType,
                                EntityType.valueOf(getConfig().getString("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".type-spawned")), getConfig(),
                                "feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack, !getConfig().getBoolean("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".is-baby"),
                                getConfig().getBoolean("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".is-elder"),
                                getConfig().getBoolean("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".is-wither"),
                                getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".spawned-health"),
                                getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".spawned-damage"),
                                getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".slime-size")
                        ));
                        break;
                    case THROW:
                        // When "velocity" is absent the throw uses 3.0 instead of the 0 that
                        // getDouble would give.
                        double velocity = getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".velocity");
                        attacks.add(new ThrowAttack(chance, getConfig(), newBoss, attackType, getConfig().contains("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".velocity") ? velocity : 3.0D));
                        break;

                    case EXPLOSIVE_SHOT:
                        // An explosive shot without "damage" uses 25, the same fallback as an
                        // unreadable arrow name in onHit.
                        attacks.add(new ExplosiveShotAttack(chance, getConfig(), newBoss, attackType, getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".amount-shot"), getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".damage", 25d)));
                        break;
                    case FIREBALL_FRENZY:
                        attacks.add(new FireballFrenzyAttack(chance, getConfig(), newBoss, attackType, getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".amount-shot"), getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attack + ".damage")));
                        break;
                    default:
                        break;
                }
            }

            // Missing phase stats are passed as -2 rather than 0, which lets Phase tell an absent
            // key from a real zero.
            double baseDamage = getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".base-damage", -2);
            double baseKBRes = getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".kb-resistance", -2);
            double movementSpeed = getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".movement-speed", -2);
            int phaseAttackFreq = getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attack-frequency", -2);

            // Arrow and physical immunities come from the phase's "immunities" section; a missing
            // key reads as false, meaning not immune.
            phases.put(phaseNumber, new Phase(attacks,
                    getConfig().getBoolean("feature.bosses." + type + ".phases." + phaseKey + ".immunities.arrow"),
                    getConfig().getBoolean("feature.bosses." + type + ".phases." + phaseKey + ".immunities.physical"),
                    starting, ending, baseDamage, baseKBRes, movementSpeed, phaseAttackFreq));
        }

        // Without "hologram-lines" the boss gets an empty list.
        List<String> hologramLines = (getConfig().contains("feature.bosses." + type + ".hologram-lines") ? getConfig().getStringList("feature.bosses." + type + ".hologram-lines") : Collections.emptyList());
        newBoss.setHologramLines(hologramLines);
        newBoss.setPhaseMap(phases);

        // The event fires after the boss is fully configured but before any fight starts, so a
        // listener that cancels it leaves nothing spawned.
        BossSpawnEvent spawnEvent = new BossSpawnEvent(newBoss, owner);
        Bukkit.getPluginManager().callEvent(spawnEvent);

        if (spawnEvent.isCancelled())
            return null;

        // With an owner the fight starts tied to that player; scheduled and console spawns use the
        // no-player start.
        if (owner != null)
            newBoss.startFight(owner);
        else
            newBoss.startFightWithoutPlayer();

        // If the fight could not put the entity in the world yet, the boss is parked in yetToSpawn
        // and runBossTick adds it to bossMap later.
        if (newBoss.yetToSpawn)
            yetToSpawn.add(newBoss);
        else
            bossMap.put(newBoss.getBaseEntity(), newBoss);

        // Only player spawns are announced. HEALTH and MAX_HEALTH both get the total health, since
        // the boss has taken no damage yet.
        if (owner != null) {
            for (String message : announce) {
                broadcast(message, "PLAYER", owner.getName(), "HEALTH", newBoss.getTotalHealth(), "MAX_HEALTH", newBoss.getTotalHealth(),
                        "BOSS_NAME", newBoss.getBossName(), "LOCATION", LocationUtil.locationToFancyString(newBoss.getBaseEntity().getLocation()));
            }
        }

        return newBoss;
    }

    /**
     * Gives the player a spawn item for the specified boss.
     *
     * @param player the player to give the item to
     * @param boss   the boss to create a spawn item for.
     * @param amount the amount of items to give
     */
    public void giveSpawnItem(Player player, String boss, int amount) {
        // Unknown boss names give nothing and send no message.
        if (!getConfig().contains("feature.bosses." + boss))
            return;

        // The item's look comes from the boss's "spawn-item" section, and the stack size is set
        // before tagging, so every item in the stack carries the tags.
        ItemStack toGive = new ItemBuilder("feature.bosses." + boss + ".spawn-item", getConfig()).setAmount(amount).getStack();
        // These two NBT tags are what onInteract reads to recognise the item and pick the boss
        // type to spawn.
        NBT.modify(toGive, nbt -> {
            nbt.setBoolean("kore.bosses.is-spawn-egg", true);
            nbt.setString("kore.bosses.boss-name", boss);
        });
        msg(player, givenBossItemMessage);

        PlayerUtil.givePlayerItemSafe(player, toGive);
    }

    /**
     * Turns a right-click with a tagged spawn item into a boss spawn at the block face clicked,
     * after warzone, region and world checks.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        // Empty hands are dropped before NBT is read, since there is no stack to read.
        if (ItemUtils.isAirOrNull(e.getItem())) return;

        ReadableNBT nbt = NBT.readNbt(e.getItem());
        boolean isSpawnEgg = nbt.getBoolean("kore.bosses.is-spawn-egg");

        if (!isSpawnEgg)
            return;

        // Cancelled for any action once the item is a spawn item, so its vanilla use never runs,
        // even on a left-click.
        e.setCancelled(true);

        // Only a right-click on a block goes on, because the spawn spot is worked out from the
        // clicked block.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        // The spawn spot is the block next to the clicked face, and its WorldGuard regions drive
        // the whitelist and blacklist checks below.
        Location checkLocation = e.getClickedBlock().getRelative(e.getBlockFace()).getLocation();
        List<String> playerRegions = new ArrayList<>(NMS.getTheNMS().getWGHook().getRegions(checkLocation));

        // The warzone check uses the clicked block itself, not the adjacent spawn spot, and runs
        // only when "only-allow-in-warzone" is on.
        if (!FactionsKore.getIntegration().isWarzoneAt(e.getClickedBlock().getLocation()) && getConfig().getBoolean("feature.only-allow-in-warzone")) {
            msg(player, onlyInWarzoneMessage);
            return;
        }

        String name = nbt.getString("kore.bosses.boss-name");

        List<String> regionWhitelist = getConfig().getStringList("feature.bosses." + name + ".whitelisted-regions");
        // An empty whitelist or one holding "*" allows every region; the same rule applies to
        // worlds below.
        boolean ignoreRegions = regionWhitelist.isEmpty() || regionWhitelist.contains("*");

        List<String> worldWhitelist = getConfig().getStringList("feature.bosses." + name + ".whitelisted-worlds");
        boolean ignoreWorlds = worldWhitelist.isEmpty() || worldWhitelist.contains("*");

        // Only true when a blacklist exists; the list is read again in the loop below.
        boolean blacklistedIgnoreRegions = !getConfig().getStringList("feature.bosses." + name + ".blacklisted-regions").isEmpty();

        boolean allowWorld = ignoreWorlds;
        boolean allowRegion = ignoreRegions;

        // The world whitelist is matched against the player's current world by name.
        if (!ignoreWorlds)
            if (worldWhitelist.contains(player.getWorld().getName()))
                allowWorld = true;

        if (!ignoreRegions) {
            for (String region : regionWhitelist)
                if (playerRegions.contains(region)) {
                    allowRegion = true;
                    break;
                }
        }

        // The blacklist runs after the whitelist and overrides it. For example, whitelist [arena]
        // with blacklist [arena-center] at a spot in both regions gives a denial.
        if (blacklistedIgnoreRegions) {
            for (String region : getConfig().getStringList("feature.bosses." + name + ".blacklisted-regions")) {
                if (playerRegions.contains(region)) {
                    allowRegion = false;
                    break;
                }
            }
        }

        // The region is checked before the world, so a spot that fails both only shows the region
        // denial message.
        if (!allowRegion) {
            msg(player, getConfig().getString("feature.messages.deny-in-region"));
            return;
        }

        if (!allowWorld) {
            msg(player, getConfig().getString("feature.messages.deny-in-world"));
            return;
        }

        // The spawn happens at the same adjacent block used for the region lookup, with the player
        // as owner.
        Boss spawned = spawnBoss(name, e.getClickedBlock().getRelative(e.getBlockFace()).getLocation(), player);
        if (spawned == null)
            return;

        // An item is used up only when the spawn succeeded. A stack of one is cleared from the
        // hand that was actually used; a larger stack goes down by one.
        if (e.getItem().getAmount() == 1) {
            NMS.getTheNMS().getMagicItems().setItemInHand(player, NMS.getTheNMS().getMagicEvents().getHand(e), null);
        } else {
            e.getItem().setAmount(e.getItem().getAmount() - 1);
        }
    }


    /**
     * Spawns a scheduled boss on the next server tick via runTask. bossData is the schedule value:
     * a boss name, or "name:x:y:z:world".
     */
    public void spawnSync(String bossData) {
        new BukkitRunnable() {
            public void run() {
                // Index 0 is the boss name; with coordinates, indexes 1 to 3 are x, y and z and
                // index 4 is the world name.
                String[] dataSplit = bossData.split(":");

                Location location = bossScheduleLocation;
                // Any extra fields switch from the default schedule location to the given
                // coordinates.
                if (dataSplit.length > 1)
                    location = new Location(Bukkit.getWorld(dataSplit[4]), Double.parseDouble(dataSplit[1]),
                            Double.parseDouble(dataSplit[2]), Double.parseDouble(dataSplit[3]));

                // Scheduled bosses have no owner, so spawnBoss sends no player announcement and
                // starts the fight without a player.
                Boss spawned = spawnBoss(dataSplit[0], location, null);

                if (spawned != null) {
                    broadcast(getConfig().getString("feature.auto-spawn-task.spawn-message"), "BOSS_NAME", spawned.getBossName());
                    spawned.setSpawnedFromSchedule(true);
                    // A new scheduled spawn replaces any older scheduled boss of the same type:
                    // pending ones are dropped from yetToSpawn and active ones have their fight
                    // ended. Bosses spawned from items are left alone.
                    yetToSpawn.removeIf(otherBoss -> otherBoss != spawned && otherBoss.isSpawnedFromSchedule() && otherBoss.getName().equals(spawned.getName()));
                    bossMap.values().forEach(otherBoss -> {
                        if (otherBoss != spawned && otherBoss.isSpawnedFromSchedule() && otherBoss.getName().equals(spawned.getName()))
                            otherBoss.endFight(true);
                    });

                    // Then every living entity in the spawn world whose first "boss-id" metadata
                    // value equals this feature's name, and which maps to an active boss, has its
                    // fight ended with false.
                    for (Entity entity : location.getWorld().getEntities()) {
                        if (!(entity instanceof LivingEntity))
                            continue;

                        if (!entity.hasMetadata("boss-id"))
                            continue;

                        MetadataValue value = entity.getMetadata("boss-id").get(0);
                        if (!value.asString().equals(getName()))
                            continue;

                        Boss boss = bossMap.get(entity);
                        if (boss == null)
                            continue;

                        boss.endFight(false);
                    }
                }
            }
        }.runTask(getPlugin());
    }

    /**
     * Checks the schedule once a second. It keeps the countdown to the next spawn, sends warmup
     * messages or commands, and calls spawnSync when the current minute matches a slot.
     */
    private void runSpawnTask() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // Time is read in the configured zone and cut to hour and minute, so slot keys
                // compare with wall-clock time in that zone.
                ZonedDateTime now = ZonedDateTime.now(ZoneId.of(timeZone));
                HourMinuteTime hourMinuteTime = new HourMinuteTime(now.getHour(), now.getMinute());

                // Once the minute moves past the last spawn slot the guard is cleared; while it is
                // unchanged, the run ends here and the countdown is not updated.
                if (currentSpawn != null) {
                    if (currentSpawn.getHour() != hourMinuteTime.getHour() ||
                            currentSpawn.getMinute() != hourMinuteTime.getMinute()) {
                        currentSpawn = null;
                    } else {
                        return;
                    }
                }

                // Decides the minimum time to the next boss spawn
                int minimumTime = Integer.MAX_VALUE;
                // Schedule value of the soonest slot, used only to look up the boss name for the
                // warmup broadcast.
                String theBoss = null;

                // Each slot's distance from now is measured forward in minutes, wrapping past
                // midnight. A slot equal to now gives 0.
                for (HourMinuteTime time : bossSchedule.keySet()) {
                    int thenHour = time.getHour();
                    int thenMinute = time.getMinute();

                    // Add 24 hours.
                    if (thenHour < hourMinuteTime.getHour()) {
                        thenHour += 24;
                    }

                    // Borrow an hour.
                    if (thenMinute < hourMinuteTime.getMinute()) {
                        thenMinute += 60;
                        thenHour -= 1;

                        // Add 24 hours.
                        if (thenHour < hourMinuteTime.getHour()) {
                            thenHour += 24;
                        }
                    }

                    // For example, at 23:50 a slot at 00:10 becomes hour 24, then borrows to
                    // 23:70, giving (23-23)*60+20 = 20. At 10:30 a slot at 10:15 becomes 09:75 and
                    // then 33:75, giving 23*60+45 = 1425.
                    int diff = ((thenHour - hourMinuteTime.getHour()) * 60) + (thenMinute - hourMinuteTime.getMinute());

                    // Strictly less than, so when two slots tie, the first one found in HashMap
                    // order is chosen.
                    if (diff < minimumTime) {
                        minimumTime = diff;
                        theBoss = bossSchedule.get(time);
                    }

                    int minTime = diff;
                    String spawning = bossSchedule.get(time);
                    // Keyed by boss name without coordinates; compute keeps the smaller of the
                    // stored value and this slot's distance.
                    soonestBossSpawnTime.compute(spawning.split(":")[0], (key, current) -> {
                        if (current == null)
                            return minTime;

                        return Math.min(current, minTime);
                    });
                }

                // Warmup entries are keyed by minutes left, such as "warmup.5". Since the check
                // runs each second, the comparison with the previous minimumMinutes means each
                // value fires only once.
                if (theBoss != null) {
                    if (getConfig().contains("feature.auto-spawn-task.warmup." + minimumTime) && minimumTime != BossFeature.this.minimumMinutes) {
                        String announcement = getConfig().getString("feature.auto-spawn-task.warmup." + minimumTime);

                        // A "command:" prefix, 8 characters, is removed, and the rest runs as a
                        // console command on a later main-thread tick instead of being broadcast.
                        if (announcement.startsWith("command:")) {
                            announcement = announcement.substring(8);
                            String command = announcement;
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                                }
                            }.runTask(getPlugin());
                        } else {
                            // The broadcast fills BOSS_NAME with the configured "name" of the
                            // boss, not its key.
                            broadcast(getConfig().getString("feature.auto-spawn-task.warmup." + minimumTime), "BOSS_NAME", getConfig().getString("feature.bosses." + theBoss.split(":")[0] + ".name"));
                        }
                    }
                }

                // Stored for the next run's warmup check and for the time_next placeholders; with
                // no slots at all it stays at Integer.MAX_VALUE.
                BossFeature.this.minimumMinutes = minimumTime;

                // The exact-minute match triggers the spawn, and currentSpawn stops the next runs
                // in the same minute from spawning again.
                if (bossSchedule.containsKey(hourMinuteTime)) {
                    String boss = bossSchedule.get(hourMinuteTime);

                    spawnSync(boss);
                    currentSpawn = hourMinuteTime;
                    // The boss's countdown is dropped, so its placeholder reads "Unknown" until a
                    // later run fills it again.
                    soonestBossSpawnTime.remove(boss.split(":")[0]);
                }
            }
        };

        // Period of 20 ticks, one second, so each scheduled minute is seen many times and
        // currentSpawn stops repeat spawns.
        spawnTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 20);
    }

    /**
     * Answers the placeholders registered in the constructor by matching prefixes on the part
     * after the plugin's placeholder prefix.
     */
    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Exact time_next forms are checked first; otherwise the generic "time_" branch below
        // would reject them because their second part is not "next".
        if (params.equalsIgnoreCase("time_next"))
            return StringUtil.timeFormattedNoSeconds(minimumMinutes, true);

        if (params.equalsIgnoreCase("time_next_extended"))
            return StringUtil.timeFormattedNoSecondsExtended(minimumMinutes, true);

        // "damage" alone gives the overall total; "damage_<boss>" takes the part after the first
        // underscore as the boss key.
        if (params.startsWith("damage")) {
            String[] split = params.split("_");
            if (split.length == 1)
                return getBossDamage(null, player) + "";

            return getBossDamage(split[1], player) + "";
        }

        if (params.startsWith("kills")) {
            String[] split = params.split("_");

            if (split.length == 1)
                return getBossesKilled(null, player) + "";

            return getBossesKilled(split[1], player) + "";
        }

        // Expects "time_<boss>_next" or "time_<boss>_next_extended"; any other shape gives
        // "Unknown Placeholder".
        if (params.startsWith("time_")) {
            String[] paramArray = params.split("_");
            if (paramArray.length < 3)
                return "Unknown Placeholder";

            if (!paramArray[2].equals("next"))
                return "Unknown Placeholder";

            String bossName = paramArray[1];
            boolean extended = paramArray.length == 4 && paramArray[3].equals("extended");

            // A boss with no countdown yet, or one just spawned, has no entry, so the -1 default
            // gives "Unknown".
            int minimumTime = soonestBossSpawnTime.getOrDefault(bossName, -1);
            if (minimumTime < 0) {
                return "Unknown";
            }

            return extended ? StringUtil.timeFormattedNoSecondsExtended(minimumTime, true) : StringUtil.timeFormattedNoSeconds(minimumTime, true);
        }

        return "Unknown Placeholder";
    }

    /**
     * Every 100 ticks, five seconds, it retries pending spawns, then drops bosses whose entity is
     * gone or whose tick() reports a despawn.
     */
    private void runBossTick() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // Loops over a copy, so removing a boss from yetToSpawn during the loop is
                // allowed; a boss moves to bossMap only once the retry clears its flag.
                for (Boss boss : new HashSet<>(yetToSpawn)) {
                    boss.startFightWithoutPlayer();

                    if (!boss.yetToSpawn) {
                        yetToSpawn.remove(boss);
                        bossMap.put(boss.getBaseEntity(), boss);
                    }
                }

                // Also loops over a copy, because bosses are removed from the map inside the loop.
                for (Boss boss : new HashSet<>(bossMap.values())) {
                    if (!boss.getBaseEntity().isValid()) {
                        boss.stopFightNoRewards();
                        bossMap.remove(boss.getBaseEntity());
                        continue;
                    }

                    // When tick() returns true the boss is announced as despawned and removed
                    // without rewards, the same as an invalid entity but with a broadcast.
                    if (boss.tick()) {
                        broadcast(bossDespawn, "BOSS_NAME", boss.getBossName());
                        boss.stopFightNoRewards();
                        bossMap.remove(boss.getBaseEntity());
                    }
                }
            }
        };

        this.bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 100);
    }

    /**
     * Calls activeTick on every active boss each server tick.
     */
    private void runActiveTick() {
        this.activeTickTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (Boss boss : bossMap.values()) {
                    boss.activeTick();
                }
            }
        }.runTaskTimer(getPlugin(), 0, 1);
    }

    /**
     * Runs each tick but attacks only when the server's current tick is a multiple of the boss's
     * attack frequency. For example, with 100 a boss tries an attack once every 100 ticks.
     */
    private void runAttacking() {
        this.attackTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (Boss boss : bossMap.values()) {
                    // Tied to the global tick count rather than a per-boss counter, so bosses with
                    // the same frequency try to attack on the same ticks.
                    if ((NMS.getTheNMS().getCurrentTick() % boss.getAttackFrequency()) == 0)
                        boss.tryAttack();
                }
            }
        }.runTaskTimer(getPlugin(), 0, 1);
    }

    /**
     * Every 5 ticks, enderman bosses are retargeted and their fire ticks are set to 0; bosses of
     * other types are skipped.
     */
    private void runRefreshTask() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for (Boss boss : bossMap.values()) {
                    if (boss.getType() == EntityType.ENDERMAN) {
                        boss.retarget();
                        boss.getBaseEntity().setFireTicks(0);
                    }
                }
            }
        };

        refreshTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 5);
    }

    /**
     * Read-only view of the live map, so callers see later spawns and removals but cannot change
     * the map themselves.
     */
    public Map<Entity, Boss> getActiveBosses() {
        return Collections.unmodifiableMap(bossMap);
    }

    public String getSpawnedBossMessage() {
        return spawnedBossMessage;
    }

    public String getSpawnAtBroadcast() {
        return spawnAtBroadcast;
    }

    public String getBossDoesntExistMessage() {
        return bossDoesntExistMessage;
    }

    public boolean isDefeatBossSoundPlays() {
        return defeatBossSoundPlays;
    }

    public String getBossImmuneMinionsMessage() {
        return bossImmuneMinionsMessage;
    }

    public String getBossImmunePhysicalMessage() {
        return bossImmunePhysicalMessage;
    }

    public String getBossImmuneNonPhysicalMessage() {
        return bossImmuneNonPhysicalMessage;
    }

    public int getMinimumMinutes() {
        return minimumMinutes;
    }

    public String getBossWhenMessage() {
        return bossWhenMessage;
    }

    public String getNoBossesBossWhenMessage() {
        return noBossesBossWhenMessage;
    }
}
