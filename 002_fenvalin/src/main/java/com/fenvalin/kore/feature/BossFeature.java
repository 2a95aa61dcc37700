/*
 * Runs configured boss fights on a Bukkit server. Bosses are built from the feature config in
 * spawnBoss, either from a right-clicked spawn item tagged by giveSpawnItem or from the
 * time-of-day schedule parsed in onEnable. Live bosses are kept in bossMap, keyed by their base
 * entity. The event handlers look entities up there to route damage and deaths to the matching
 * Boss, or to shield bosses and minions. Bosses still flagged yetToSpawn after starting wait in a
 * set until the 100-tick loop moves them into the map. onEnable must run first, since it creates
 * every map and starts the repeating tasks that onDisable cancels.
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
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.BossSpawnEvent;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XSound;

import de.tr7zw.kore.nbtapi.NBTItem;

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
 * Handles spawning, scheduling and fighting of bosses.
 */
public class BossFeature extends Feature {
	// Maps each spawned boss's base entity to its boss.
	private ConcurrentMap<Entity, Boss> bossMap;
	// A set of all bosses yet to spawn.
	private Set<Boss> yetToSpawn;
	// A map of boss spawn hours/minutes to their names.
	private Map<String, String> bossSchedule;
	/**
	 * Holds the "hour:minute" of the last scheduled spawn that fired, or null. The spawn task runs
	 * every 20 ticks, so without it the same schedule minute would match on every run within that
	 * minute and spawn the boss repeatedly.
	 */
	private String currentSpawn;
	// The location for the auto-spawned boss.
	private Location bossScheduleLocation;
	
	/**
	 * Zone ID string from config, passed to ZoneId.of on every spawn task run so schedule times
	 * are compared in that zone rather than the server's default.
	 */
	private String timeZone;
	
	@ConfigValue(name = "spawned-boss-message", isDefault = true)
	private String spawnedBossMessage = "&aSpawned the &e{BOSS} &aboss!";
	@ConfigValue(name = "boss-doesnt-exist-message", isDefault = true)
	private String bossDoesntExistMessage = "&cThe {BOSS} boss doesn't exist!";

	@ConfigValue(name = "limit-auto-boss-spawns", isDefault = true)
	private boolean limitAutoBossSpawns = false;
	
	/**
	 * Reflective handle to PotionSplashEvent's declared affectedEntities field. It is looked up
	 * once in onEnable and read in onSplash to edit the splash's target map directly.
	 */
	private Field affectedEntities;
	
	@ConfigValue(name = "defeat-boss-sound-plays", isDefault = true)
	private boolean defeatBossSoundPlays = true;
	
	/**
	 * Fallback defeat lines, used only when a boss type has no defeat-message list of its own (see
	 * getDefeatBossmessage).
	 */
	@ConfigValue(name = "defeat-boss-message", isDefault = true)
	private List<String> defeatBossmessage = Arrays.asList("&8&m-----------------------------------",
			"",
			"  &eYou defeated {BOSS_NAME}&e!",
			"",
			"  &e1st {PLAYER_1} &7({DAMAGE_1} dmg)",
			"  &22nd {PLAYER_2} &7({DAMAGE_2} dmg)",
			"  &63rd {PLAYER_3} &7({DAMAGE_3} dmg)",
			"",
			"&8&m-----------------------------------");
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
	 * Stays null when feature.auto-spawn-task.enabled is false, because runSpawnTask is then never
	 * called.
	 */
	private BukkitTask spawnTask;
	/**
	 * Minutes until the nearest scheduled spawn as of the last spawn task run. Starts at 0, and
	 * becomes Integer.MAX_VALUE if the schedule is empty. It also serves as the previous value
	 * that stops a warmup message from repeating within the same minute count.
	 */
	private int minimumMinutes;

	@ConfigValue(name = "boss-when-message", isDefault = true)
	private String bossWhenMessage = "&aThe next boss is spawning in &e{TIME}&a!";
	@ConfigValue(name = "boss-when-no-bosses-message", isDefault = true)
	private String noBossesBossWhenMessage = "&cThere are no bosses set to spawn.";

	/**
	 * Maps a boss type (the part of a schedule value before its first colon) to the minutes until
	 * its soonest scheduled spawn. It is filled by the spawn task and read by the time_<boss>_next
	 * placeholders.
	 */
	private Map<String, Integer> soonestBossSpawnTime;

	/**
	 * Handle of the 100-tick boss loop. onDisable uses the result of cancelling it to decide
	 * whether to go on.
	 */
	private BukkitTask bukkitTask;

	private BukkitTask refreshTask;

	@ConfigValue(name = "boss-despawned-message", isDefault = true)
	private String bossDespawn = "&eThe {BOSS_NAME} &eboss just despawned due to inactivity!";

	private BukkitTask activeTickTask;
	private BukkitTask attackTask;
	/**
	 * Period in ticks of the attack loop. It is read only once, when runAttacking schedules the
	 * task, so a changed value takes effect only on the next enable.
	 */
	@ConfigValue(name = "attack-frequency", isDefault = true)
	private int attackFreq = 100;
	@ConfigValue(isDefault = true, name = "gave-boss-message")
	public String gaveBossMessage = "&aSuccessfully given &e{PLAYER} {TOTAL} {BOSS} &aboss!";
	@ConfigValue(isDefault = true, name = "clear-bosses-message")
	public String clearedBossesMessage = "&aSuccessfully cleared all bosses.";

	/**
	 * Instantiates a new feature plugin.
	 *
	 * @param plugin        the plugin
	 * @param name          the config name of the feature
	 * @param description   a description of what the feature does
	 * @param basePermDesc  the description of the base permission
	 * @param adminPermDesc the description of the admin permission
	 */
	public BossFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		// Registers four placeholders. The <boss> forms are parsed in onPlaceholderRequest by
		// splitting on underscores.
		super(plugin, name, description, basePermDesc, adminPermDesc);
		// WorldGuard is reached through the NMS WorldGuard hook in onInteract for region checks.
		setDependencies("WorldGuard", "WorldEdit");

		addPlaceholder(new Placeholder(this, "time_<boss>_next", "Gives the time until this boss' next auto spawn"));
		addPlaceholder(new Placeholder(this, "time_<boss>_next_extended", "Gives the time until this boss' next auto spawn"));
		addPlaceholder(new Placeholder(this, "time_next", "Gives the time until the next boss auto spawn"));
		addPlaceholder(new Placeholder(this, "time_next_extended", "Gives the time until the next boss auto spawn (minutes instead of m)"));
	}
	
	@Override
	public void onDisable() {
		// Stops early when cancelTask reports false for the boss tick task. The other tasks are
		// only cancelled, and bosses only cleared, past this point.
		if (!cancelTask(bukkitTask)) {
			return;
		}
		cancelTask(attackTask);
		cancelTask(refreshTask);
		cancelTask(activeTickTask);
		cancelTask(spawnTask);
		
		// Ends every live fight after the tasks are stopped, so no tick or attack runs against a
		// boss that is being torn down.
		clearAllBosses();
	}

	/**
	 * Calls endFight(true) on every boss in bossMap, then empties the map. Bosses still waiting in
	 * yetToSpawn are not touched.
	 */
	public void clearAllBosses() {
		bossMap.values().forEach(v -> v.endFight(true));
		bossMap.clear();
	}
	
	/**
	 * Scans the bosses and compares each base entity, rather than using the map key lookup that
	 * the event handlers use.
	 */
	public boolean isBoss(Entity entity) {
		for (Boss boss : bossMap.values()) {
			if (boss.getBaseEntity().equals(entity)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onEnable() {		
		// Every collection is recreated on each enable, so state from a previous enable does not
		// carry over. minimumMinutes is the one exception, since it is not reset here.
		yetToSpawn = new HashSet<>();
		currentSpawn = null;
		soonestBossSpawnTime = new HashMap<>();
		bossMap = new ConcurrentHashMap<>();
		bossSchedule = new HashMap<>();
		bossScheduleLocation = LocationUtil.parseToLocation(getConfig().getString("feature.auto-spawn-task.spawn-location"));
		timeZone = getConfig().getString("feature.auto-spawn-task.schedule-timezone");
		
		// Each entry is "hour:minute:type", optionally followed by ":x:y:z:world". For example,
		// "08:05:dragon:100:64:-20:world" is stored under key "8:5" with value
		// "dragon:100:64:-20:world". Entries for types missing under feature.bosses are skipped. A
		// later entry with the same time replaces an earlier one.
		for (String scheduleEntry : getConfig().getStringList("feature.auto-spawn-task.schedule")) {
			String[] timeSplit = scheduleEntry.split(":");
			
			// An entry needs at least three colon-separated parts. With more than three, indexes 3
			// to 6 are read, so all seven parts must be present.
			String spawnType = timeSplit[2];
			if (!getConfig().contains("feature.bosses." + spawnType)) {
				continue;
			}

			int hour = Integer.parseInt(timeSplit[0]);
			int minute = Integer.parseInt(timeSplit[1]);
			
			String insert = "";
			if (timeSplit.length > 3) {
				insert = ":" + timeSplit[3] + ":" + timeSplit[4] + ":" + timeSplit[5] + ":" + timeSplit[6];
			}
			// The key is rebuilt from the parsed ints, which drops leading zeros. This matches the
			// unpadded getHour()+":"+getMinute() string that the spawn task looks up.
			bossSchedule.put(hour + ":" + minute, spawnType + insert);
		}

		try {
			// Looks up the event's private map of affected entities and their intensities so
			// onSplash can drop bosses and minions from it.
			affectedEntities = PotionSplashEvent.class.getDeclaredField("affectedEntities");
			affectedEntities.setAccessible(true);
		} catch (NoSuchFieldException exc) {
			exc.printStackTrace();
		}

		// Only the scheduler is optional. The attack, tick, refresh and active-tick loops always
		// start.
		if (getConfig().getBoolean("feature.auto-spawn-task.enabled"))
			runSpawnTask();
		runAttacking();
		runBossTick();
		runRefreshTask();
		runActiveTick();
	}
	
	/**
	 * A per-boss defeat-message list under the boss's own config path takes priority over the
	 * feature-wide default.
	 */
	public List<String> getDefeatBossmessage(Boss boss) {
		String configPath = "feature.bosses." + boss.getName() + ".defeat-message";
		if (getConfig().contains(configPath)) {
			return getConfig().getStringList(configPath);
		}
		return defeatBossmessage;
	}
	
	public String getUseAttack() {
		return useAttack;
	}

	public String getAttackedBossMessage() {
		return attackedBossMessage;
	}

	public String getPhaseChangeMessage() {
		return phaseChangeMessage;
	}
	
	/**
	 * Handles explosive arrows shot by a boss. The projectile's custom name carries the damage
	 * after a fixed prefix, and the projectile is replaced by an explosion that hurts nearby
	 * players.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onHit(ProjectileHitEvent e) {
		if (bossMap.isEmpty())
			return;
		
		if (e.getEntity().getShooter() == null)
			return;
		
		// Only a boss that is the shooter of this projectile gets past the next checks.
		for (Boss boss : bossMap.values()) {
			if (!e.getEntity().getShooter().equals(boss.getBaseEntity()))
				continue;
			
			if (e.getEntity().getCustomName() == null)
				continue;
			
			if (!e.getEntity().getCustomName().startsWith("EXPLOSIVE_ARROW_ARROW_EXPLOSIVE")) 
				continue;
			
			// A name of "EXPLOSIVE_ARROW_ARROW_EXPLOSIVE_40" gives 40.0. A name equal to the bare
			// prefix, or with a suffix that does not parse, falls back to 25.
			double damage;
			try {
				damage = Double.parseDouble(e.getEntity().getCustomName().replace("EXPLOSIVE_ARROW_ARROW_EXPLOSIVE_", ""));
			} catch (NumberFormatException exc) {
				damage = 25;
			}
			
			NMS.getTheNMS().getWorld(e.getEntity().getWorld()).playEffect(e.getEntity().getLocation(), "EXPLOSION_HUGE", 0);
			e.getEntity().getWorld().playSound(e.getEntity().getLocation(), XSound.ENTITY_GENERIC_EXPLODE.parseSound(), 1, 1);
			// The projectile is removed before the damage pass. Its last location still serves as
			// the centre for getNearbyEntities.
			e.getEntity().remove();
			// Hits only players within a 5-block box of the impact. Entities carrying NPC metadata
			// are excluded, and so are players PlayerUtil.canPlayerTakeDamage rejects and any
			// entity in this boss's minion list.
			for (Entity entity : e.getEntity().getNearbyEntities(5, 5, 5).stream().filter((v) -> !v.hasMetadata("NPC") && v instanceof Player).collect(Collectors.toList())) {
				if (!PlayerUtil.canPlayerTakeDamage((Player) entity, e.getEntity())) {
					continue;
				}
				if (boss.getMinions().contains(entity)) {
					continue;
				}
				((LivingEntity) entity).damage(damage);
				
			}
		}
	}
	
	/**
	 * When a minion suffocates, for example stuck in a block, it is moved to its boss's location.
	 * The event is not cancelled, so that tick's damage still applies.
	 */
	@EventHandler
	public void onMinionDamage(EntityDamageEvent event) {
		if (event.getCause() != EntityDamageEvent.DamageCause.SUFFOCATION)
			return;
		Boss owningBoss = null;
		for (Boss boss : bossMap.values()) {
			if (boss.getMinions().contains(event.getEntity())) {
				owningBoss = boss;
				break;
			}
		}
		if (owningBoss == null) {
			return;
		}
		
		event.getEntity().teleport(owningBoss.getBaseEntity().getLocation());
	}
	
	/**
	 * Runs at MONITOR and ignores cancelled events, so it only records hits that other plugins let
	 * through.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void bossDamage(EntityDamageByEntityEvent e) {
		if (e.isCancelled()) {
			return;
		}
		if (bossMap.isEmpty())
			return;
		
		Entity entity = e.getEntity();
		Player damager;
		// A projectile counts only if its shooter is a player. A direct hit counts only if the
		// damager is a player. Damage from any other entity is dropped here, and entityDamage
		// skips it too, so no handler passes it to the boss.
		if (e.getDamager() instanceof Projectile) {
			if (((Projectile) e.getDamager()).getShooter() == null)
				return;
			if (!(((Projectile) e.getDamager()).getShooter() instanceof Player))
				return;
			damager = (Player) ((Projectile) e.getDamager()).getShooter();
		} else if (e.getDamager() instanceof Player) {
			damager = (Player) e.getDamager();
		} else
			return;
		
		if (!bossMap.containsKey(entity))
			return;
		
		// The last argument is true for any cause other than PROJECTILE. This lets the Boss tell
		// melee from ranged hits, for example for the physical and non-physical immunities.
		bossMap.get(entity).damageBoss(e, e.getFinalDamage(), damager, !e.getCause().equals(EntityDamageEvent.DamageCause.PROJECTILE));
	}

	/**
	 * Cancels void damage to a tracked boss and sends it back to where it spawned instead of
	 * letting it die.
	 */
	@EventHandler
	public void onVoidDamage(EntityDamageEvent event) {
		if (event.getCause() != EntityDamageEvent.DamageCause.VOID)
			return;
		
		if (!bossMap.containsKey(event.getEntity()))
			return;
		
		Boss boss = bossMap.get(event.getEntity());
		event.setCancelled(true);
		boss.getBaseEntity().teleport(boss.getSpawnLocation());
	}
	
	/**
	 * Handles damage with no entity source, such as fire or falls. Entity-caused damage is left to
	 * bossDamage.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void entityDamage(EntityDamageEvent e) {
		if (e.isCancelled()) {
			return;
		}
		if (bossMap.isEmpty())
			return;
		
		Entity entity = e.getEntity();
		if (e instanceof EntityDamageByEntityEvent) {
			return;
		} 
		
		if (!bossMap.containsKey(entity))
			return;
		
		bossMap.get(entity).damageBossWithoutDamager(e, e.getFinalDamage());
	}

	/**
	 * Acts only on splash potions tagged with "non-boss" metadata. It removes every boss and its
	 * minions from the event's affected map so the potion's effects skip them.
	 */
	@EventHandler
	public void onSplash(PotionSplashEvent event) {
		if (!event.getEntity().hasMetadata("non-boss"))
			return;
		
		Map<LivingEntity, Double> affectedEntities = null;
		try {
			affectedEntities = (Map<LivingEntity, Double>) this.affectedEntities.get(event);
		} catch (IllegalAccessException exc) {
			exc.printStackTrace();
		}
		
		if (affectedEntities == null)
			return;

		for (Boss boss : bossMap.values()) {
			affectedEntities.remove(boss.getBaseEntity());
			// Copied to an effectively final local because the lambda below cannot capture the
			// reassigned variable.
			Map<LivingEntity, Double> finalAffectedEntities = affectedEntities;
			boss.getMinions().forEach((minion) -> finalAffectedEntities.remove(minion));
		}
	}
	
	/**
	 * Any entity whose colour-stripped custom name is exactly "MINION" loses its drops, whether or
	 * not it is in a boss's minion list.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void onDeath(EntityDeathEvent e) {
		if (e.getEntity().getCustomName() != null && ChatColor.stripColor(e.getEntity().getCustomName()).equals("MINION")) {
			e.getDrops().clear();
			return;
		}
		
		if (bossMap.isEmpty())
			return;
		
		if (e.getEntity() instanceof Player)
			return;
		
		if (!bossMap.containsKey(e.getEntity()))
			return;
		
		// A tracked boss dying ends its fight with true and leaves the map. Vanilla drops and
		// experience are then cleared.
		bossMap.get(e.getEntity()).endFight(true);
		bossMap.remove(e.getEntity());
		
		e.getDrops().clear();
		e.setDroppedExp(0);
	}
	
	/**
	 * Builds a Boss from feature.bosses.<type> and returns it, or returns null if that type is not
	 * configured. A non-null owner means a player spawn: the owner's announcement lines are
	 * broadcast and startFight(owner) is used. Otherwise startFightWithoutPlayer is called.
	 */
	public Boss spawnBoss(String type, Location location, Player owner) {
		if (!getConfig().contains("feature.bosses." + type))
			return null;
		List<String> announce;
		if (getConfig().contains("feature.bosses." + type + ".player-spawn-message")) {
			announce = getConfig()
					.getStringList("feature.bosses." + type + ".player-spawn-message");
		} else {
			announce = new ArrayList<>();
		}

		if (owner != null) {
			for (String message : announce) {
				broadcast(message, "PLAYER", owner.getName(), "BOSS_NAME",
						getConfig().getString("feature.bosses." + type + ".name"), "LOCATION",
						LocationUtil.locationToFancyString(location));
			}
		}
		
		// entity-type must name an EntityType constant exactly, or valueOf throws.
		Boss newBoss = new Boss(EntityType.valueOf(getConfig().getString("feature.bosses." + type + ".entity-type")),
				getConfig().getDouble("feature.bosses." + type + ".health"), new HashMap<>(), location,
				location.getWorld(), type, getConfig());

		// The wither and elder flags are applied only when the entity type is SKELETON or GUARDIAN
		// respectively. Otherwise they are ignored.
		if (getConfig().getBoolean("feature.bosses." + type + ".is-wither")
				&& newBoss.getType() == EntityType.SKELETON) {
			newBoss.setWither(true);
		}
		if (getConfig().getBoolean("feature.bosses." + type + ".is-elder")
				&& newBoss.getType() == EntityType.GUARDIAN) {
			newBoss.setElder(true);
		}
		
		if (getConfig().contains("feature.bosses." + type + ".on-spawn-commands")) {
			newBoss.setOnSpawn(getConfig().getStringList("feature.bosses." + type + ".on-spawn-commands"));
		}
		if (getConfig().contains("feature.bosses." + type + ".on-death-commands")) {
			newBoss.setOnDeath(getConfig().getStringList("feature.bosses." + type + ".on-death-commands"));
		}

		Map<Integer, Phase> phases = new HashMap<>();
		// Every key under phases must be an integer, since it is parsed with Integer.parseInt and
		// used as the phase number.
		for (String phaseKey : getConfig().getConfigurationSection("feature.bosses." + type + ".phases").getKeys(false)) {
			int phaseNumber = Integer.parseInt(phaseKey);
			int starting = getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".start-at");
			int ending = getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".end-at");
			
			List<Attack> attacks = new ArrayList<>();

			if (getConfig().contains("feature.bosses." + type + ".in-hand-item")) {
				ItemBuilder itemBuilder = new ItemBuilder("feature.bosses." + type + ".in-hand-item", getConfig());
				newBoss.setItemBuilder(itemBuilder);
				newBoss.setChanceToDrop(getConfig().getDouble("feature.bosses." + type + ".in-hand-item.chance-to-drop"));
			}
			
			for (String attackKey : getConfig().getConfigurationSection("feature.bosses." + type
					+ ".phases." + phaseKey + ".attacks").getKeys(false)) {
				// Attack keys must match AttackType constant names exactly. The chance comes from
				// the same attack section.
				AttackType attackType = AttackType.valueOf(attackKey);
				
				int chance = getConfig().getInt(
						"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".chance");
				
				switch (attackType) {
				case POTION_SPLASH:
					attacks.add(new PotionSplashAttack(chance, getConfig(), newBoss, attackType,
							"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey));
					break;
				case FLURRY_OF_PUNCHES:
					attacks.add(new FlurryOfPunchesAttack(chance, getConfig(), newBoss, attackType, 
							getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".punches"),
							getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".damage")));
					break;
				case TIME_WARP:
					attacks.add(new TimeWarpAttack(chance, newBoss, attackType, getConfig(),
							getConfig().getInt("feature.bosses." + type + ".phases." + phaseKey + ".attacks."
									+ attackKey + ".time-reversed")));
					break;
				case GROUND_POUND:
					attacks.add(new GroundPoundAttack(chance, getConfig(), newBoss, attackType,
							getConfig().getDouble(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".damage")));
					break;
				case MINION_SPAWN:
					attacks.add(new MinionSpawnAttack(chance,
							getConfig().getInt(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".amount-spawned"),
							newBoss, attackType, EntityType.valueOf(
									getConfig().getString("feature.bosses." + type + ".phases." + phaseKey + ".attacks."
											+ attackKey + ".type-spawned")),
							getConfig(), "feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey,
							!getConfig().getBoolean(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".is-baby"),
							getConfig().getBoolean(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".is-elder"),
							getConfig().getBoolean(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".is-wither"),
							getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks."
									+ attackKey + ".spawned-health"),
							getConfig().getDouble(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey
									+ ".spawned-damage"),
							getConfig().getInt(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".slime-size")));
					break;

				case THROW:
					double velocity = getConfig().getDouble(
							"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".velocity");
					// velocity defaults to 3 only when the key is absent. A configured 0 is kept.
					attacks.add(new ThrowAttack(chance, getConfig(), newBoss, attackType, getConfig().contains(
							"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".velocity")
									? velocity
									: 3));
					break;
				case EXPLOSIVE_SHOT:
					// damage defaults to 25 through getDouble's default argument when the key is
					// missing.
					attacks.add(new ExplosiveShotAttack(chance, getConfig(), newBoss, attackType, getConfig().getInt(
							"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".amount-shot"),
							getConfig().getDouble(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".damage",
									25)));
					break;
				case FIREBALL_FRENZY:
					attacks.add(new FireballFrenzyAttack(chance, getConfig(), newBoss, attackType,
							getConfig().getInt(
									"feature.bosses." + type + ".phases." + phaseKey + ".attacks." + attackKey + ".amount-shot"),
							getConfig().getDouble("feature.bosses." + type + ".phases." + phaseKey + ".attacks."
									+ attackKey + ".damage")));

				default:
					break;
				}
			}
			
			double baseDamage = getConfig().getDouble("feature.bosses." + type
					+ ".phases." + phaseKey + ".base-damage");
			
			double baseKBRes = getConfig().getDouble("feature.bosses." + type + ".phases."
					+ phaseKey + ".kb-resistance");

			double movementSpeed = getConfig().getDouble("feature.bosses." + type
					+ ".phases." + phaseKey + ".movement-speed");

			// base-damage, kb-resistance and movement-speed pass -2 when their key is absent. This
			// keeps "not configured" distinct from a configured 0.
			phases.put(phaseNumber,
					new Phase(attacks,
							getConfig().getBoolean(
									"feature.bosses." + type + ".phases." + phaseKey + ".immunities.arrow"),
							getConfig().getBoolean(
									"feature.bosses." + type + ".phases." + phaseKey + ".immunities.physical"),
							starting, ending, getConfig()
									.contains("feature.bosses." + type + ".phases." + phaseKey + ".base-damage")
											? baseDamage
											: -2,
							getConfig()
									.contains(
											"feature.bosses." + type + ".phases." + phaseKey + ".kb-resistance")
													? baseKBRes
													: -2,
							getConfig().contains(
									"feature.bosses." + type + ".phases." + phaseKey + ".movement-speed")
											? movementSpeed
											: -2));
		}

		// Hologram lines default to an empty list when the boss has none configured.
		List<String> hologramLines = getConfig().contains("feature.bosses." + type + ".hologram-lines")
				? getConfig().getStringList("feature.bosses." + type + ".hologram-lines") : Collections.emptyList();
		
		newBoss.setHologramLines(hologramLines);
		newBoss.setPhaseMap(phases);

		if (owner != null) {
			newBoss.startFight(owner);
		} else {
			newBoss.startFightWithoutPlayer();
		}
		
		// A boss that started its fight goes straight into bossMap under its base entity. One
		// still flagged yetToSpawn is retried by the 100-tick loop until it can be moved over.
		if (newBoss.yetToSpawn) {
			yetToSpawn.add(newBoss);
		} else {
			bossMap.put(newBoss.getBaseEntity(), newBoss);
		}

		// BossSpawnEvent fires after the boss is registered, for pending bosses as well as live
		// ones.
		BossSpawnEvent spawnEvent = new BossSpawnEvent(newBoss);
		Bukkit.getPluginManager().callEvent(spawnEvent);
		
		return newBoss;
	}
	
	/**
	 * Does nothing for an unknown boss type. The item is tagged with the NBT keys that onInteract
	 * checks: a spawn-egg flag and the boss name.
	 */
	public void giveSpawnItem(Player player, String boss, int amount) {
		if (!getConfig().contains("feature.bosses." + boss))
			return;
		ItemStack toGive = new ItemBuilder("feature.bosses." + boss + ".spawn-item", getConfig()).setAmount(amount)
				.getStack();
		NBTItem nbtItem = new NBTItem(toGive);
		nbtItem.setBoolean("kore.bosses.is-spawn-egg", true);
		nbtItem.setString("kore.bosses.boss-name", boss);
		toGive = nbtItem.getItem();

		msg(player, givenBossItemMessage);
		PlayerUtil.givePlayerItemSafe(player, toGive);
	}

	@EventHandler(priority = EventPriority.LOW)
	public void onInteract(PlayerInteractEvent e) {
		Player player = e.getPlayer();

		// Only right-clicks on a block count, since the boss spawns on the block next to the
		// clicked face.
		if (e.getAction() != Action.RIGHT_CLICK_BLOCK)
			return;

		if (player.getItemInHand() == null)
			return;

		if (player.getItemInHand().getItemMeta() == null)
			return;

		NBTItem nbtItem = new NBTItem(player.getItemInHand());

		if (!nbtItem.getBoolean("kore.bosses.is-spawn-egg"))
			return;

		// The interaction is cancelled as soon as a spawn item is detected, so the item's normal
		// use never happens even when a region or world check later denies the spawn.
		e.setCancelled(true);
		Location checkLocation = e.getClickedBlock().getRelative(e.getBlockFace()).getLocation();
		List<String> playerRegions = new ArrayList<>(NMS.getTheNMS().getWGHook().getRegions(checkLocation));

		// The warzone check uses the clicked block itself, while the region checks use the
		// adjacent block where the boss will appear.
		if (!FactionsKore.getIntegration().isWarzoneAt(e.getClickedBlock().getLocation()) && getConfig().getBoolean("feature.only-allow-in-warzone")) {
			msg(player, onlyInWarzoneMessage);
			return;
		}
		
		String name = nbtItem.getString("kore.bosses.boss-name");
		List<String> regionWhitelist = getConfig().getStringList("feature.bosses." + name + ".whitelisted-regions");
		// An empty whitelist, or one containing "*", allows every region or world.
		boolean ignoreRegions = regionWhitelist.isEmpty() || regionWhitelist.contains("*");
		List<String> worldWhitelist = getConfig().getStringList("feature.bosses." + name + ".whitelisted-worlds");
		boolean ignoreWorlds = worldWhitelist.isEmpty() || worldWhitelist.contains("*");
		boolean blacklistedIgnoreRegions = !getConfig().getStringList("feature.bosses." + name + ".blacklisted-regions")
				.isEmpty();

		boolean allowWorld = ignoreWorlds;
		boolean allowRegion = ignoreRegions;
		if (!ignoreWorlds && worldWhitelist.contains(player.getWorld().getName())) {
			allowWorld = true;
		}
		if (!ignoreRegions) {
			for (String region : regionWhitelist) {
				if (!playerRegions.contains(region))
					continue;

				allowRegion = true;
				break;
			}
		}

		// The blacklist is checked after the whitelist and wins. With whitelist [arena] and
		// blacklist [arena], allowRegion goes true and then false, and the spawn is denied.
		if (blacklistedIgnoreRegions) {
			for (String region : getConfig().getStringList("feature.bosses." + name + ".blacklisted-regions")) {
				if (!playerRegions.contains(region))
					continue;

				allowRegion = false;
				break;
			}
		}

		// A region denial is reported before a world denial, so a player blocked by both sees only
		// the region message.
		if (!allowRegion) {
			msg(player, getConfig().getString("feature.messages.deny-in-region"));
			return;
		}
		if (!allowWorld) {
			msg(player, getConfig().getString("feature.messages.deny-in-world"));
			return;
		}

		spawnBoss(name, e.getClickedBlock().getRelative(e.getBlockFace()).getLocation(), player);
		// Uses up one item from the stack in hand, clearing the slot when it was the last one.
		if (player.getItemInHand().getAmount() == 1) {
			player.setItemInHand(null);
		} else {
			player.getItemInHand().setAmount(player.getItemInHand().getAmount() - 1);
		}
	}

	/**
	 * Spawns a scheduled boss on the main thread, since it is called from the asynchronous spawn
	 * task. The entry is the schedule value: "type", or "type:x:y:z:world" for its own location.
	 * Otherwise the shared schedule location is used.
	 */
	public void spawnSync(final String spawnEntry) {
		new BukkitRunnable() {
			public void run() {
				String[] parts = spawnEntry.split(":");

				Location location = bossScheduleLocation;
				if (parts.length > 1) {
					location = new Location(Bukkit.getWorld(parts[4]), Double.parseDouble(parts[1]),
							Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
				}
				Boss spawned = spawnBoss(parts[0], location, null);
				
				if (spawned == null) {
					return;
				}

				broadcast(getConfig().getString("feature.auto-spawn-task.spawn-message"), "BOSS_NAME",
						spawned.getBossName());

				spawned.setSpawnedFromSchedule(true);

				// Only one scheduled boss of a type is kept. Older scheduled ones of the same type
				// are dropped from the pending set, and those already live have endFight(true)
				// called. Player-spawned bosses are untouched.
				yetToSpawn.removeIf((boss) -> boss != spawned && boss.isSpawnedFromSchedule() && boss.getName().equals(spawned.getName()));
				bossMap.values().forEach((boss) -> {
					if (boss != spawned && boss.isSpawnedFromSchedule() && boss.getName().equals(spawned.getName())) {
						boss.endFight(true);
					}
				});

				// Ends the fight with false for each tracked boss in the spawn world whose entity
				// carries boss-id metadata equal to this feature's getName().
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
		}.runTask(getPlugin());
	}

	/**
	 * Run the spawning boss task.
	 */
	private void runSpawnTask() {
		// Runs asynchronously every 20 ticks. Each run computes the minutes to every schedule
		// entry, sends any warmup for the nearest one, and hands a due spawn to spawnSync.
		BukkitRunnable bukkitRunnable = new BukkitRunnable() {
			@Override
			public void run() {
				ZonedDateTime now = ZonedDateTime.now(ZoneId.of(timeZone));
				String currentTime = now.getHour() + ":" + now.getMinute();
				int hour = now.getHour();
				int minute = now.getMinute();
				// Once a spawn fired this minute, the rest of the minute's runs return here. The
				// countdown values are not updated again until the minute changes.
				if (currentSpawn != null) {
					String[] current = currentSpawn.split(":");
					if (Integer.parseInt(current[0]) == hour && Integer.parseInt(current[1]) == minute) {
						return;
					}
					currentSpawn = null;
				}
				
				int minimumTime = Integer.MAX_VALUE;
				String theBoss = null;
				for (String time : bossSchedule.keySet()) {
					String[] split = time.split(":");
					int thenHour = Integer.parseInt(split[0]);
					int thenMinute = Integer.parseInt(split[1]);
					// Rolls each entry forward to its next occurrence. At 22:50 an entry of 1:10
					// becomes hour 25, then minute 70 with hour 24, giving (24-22)*60+20 = 140. At
					// 10:30 an entry of 10:15 becomes minute 75 with hour 33, giving 1425. An
					// entry equal to now gives 0.
					if (thenHour < hour) {
						thenHour += 24;
					}
					if (thenMinute < minute) {
						thenMinute += 60;
						thenHour--;
						if (thenHour < hour) {
							thenHour += 24;
						}
					}
					int diff = (thenHour - hour) * 60 + (thenMinute - minute);
					if (diff < minimumTime) {
						minimumTime = diff;
						theBoss = bossSchedule.get(time);
					}
					int minTime = diff;
					String spawning = bossSchedule.get(time);
					// Keeps the smaller of the stored and current minutes per boss type. The entry
					// is removed when that type's spawn fires.
					soonestBossSpawnTime.compute(spawning.split(":")[0],
							(k, v) -> v == null ? minTime : Math.min(v, minTime));
				}

				// Warmups are keyed by minutes, as warmup.<n>. The comparison with last run's
				// minimumMinutes makes each fire once. With warmup.5 set, the first run where the
				// nearest spawn is 5 minutes away sees 6 stored and announces, and later runs see
				// 5 and skip.
				if (theBoss != null 
						&& getConfig().contains("feature.auto-spawn-task.warmup." + minimumTime)
						&& minimumTime != minimumMinutes) {
					String announcement = getConfig().getString("feature.auto-spawn-task.warmup." + minimumTime);
					// A "command:" prefix runs the rest as a console command, scheduled onto the
					// main thread. Any other text is broadcast with the nearest boss's display
					// name.
					if (announcement.startsWith("command:")) {
						announcement = announcement.substring("command:".length());
						String command = announcement;
						new BukkitRunnable() {
							@Override
							public void run() {
								Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
							}
						}.runTask(getPlugin());
					} else {
						broadcast(getConfig().getString("feature.auto-spawn-task.warmup." + minimumTime),
								"BOSS_NAME",
								getConfig().getString("feature.bosses." + theBoss.split(":")[0] + ".name"));
					}
				}
				// With an empty schedule this stores Integer.MAX_VALUE, since minimumTime was
				// never lowered.
				minimumMinutes = minimumTime;
				
				// Looked up with the same unpadded "H:M" form used for schedule keys, so 08:05
				// matches "8:5".
				if (bossSchedule.containsKey(currentTime)) {
					spawnSync(bossSchedule.get(currentTime));
					currentSpawn = hour + ":" + minute;
					soonestBossSpawnTime.remove(bossSchedule.get(currentTime).split(":")[0]);
				}
			}
		};

		spawnTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0, 20L);
	}

	@Override
	public String onPlaceholderRequest(Player player, String params) {
		if (params.equalsIgnoreCase("time_next")) {
			return StringUtil.timeFormattedNoSeconds(minimumMinutes, true);
		}
		if (params.equalsIgnoreCase("time_next_extended")) {
			return StringUtil.timeFormattedNoSecondsExtended(minimumMinutes, true);
		}

		if (!params.startsWith("time_")) {
			return "Unknown Placeholder";
		}

		String[] paramArray = params.split("_");
		if (paramArray.length < 3 || !paramArray[2].equals("next"))
			return "Unknown Placeholder";

		String bossName = paramArray[1];
		boolean extended = paramArray.length == 4 && paramArray[3].equals("extended");
		int minimumTime = soonestBossSpawnTime.getOrDefault(bossName, -1);
		if (minimumTime < 0)
			return "Unknown";

		return extended ? StringUtil.timeFormattedNoSecondsExtended(minimumTime, true)
				: StringUtil.timeFormattedNoSeconds(minimumTime, true);
	}

	/**
	 * Every 100 ticks this retries pending spawns, then drops bosses whose base entity is no
	 * longer valid or whose tick() reports a despawn, without rewards. Copies of both collections
	 * are iterated because entries are removed in the loop.
	 */
	private void runBossTick() {
		BukkitRunnable bukkitRunnable = new BukkitRunnable() {
			@Override
			public void run() {
				for (Boss boss : new HashSet<>(yetToSpawn)) {
					boss.startFightWithoutPlayer();
					if (!boss.yetToSpawn) {
						yetToSpawn.remove(boss);
						bossMap.put(boss.getBaseEntity(), boss);
					}
				}
				for (Boss boss : new HashSet<>(bossMap.values())) {
					if (!boss.getBaseEntity().isValid()) {
						boss.stopFightNoRewards();
						bossMap.remove(boss.getBaseEntity());
						continue;
					}
					
					if (boss.tick()) {
						broadcast(bossDespawn, "BOSS_NAME", boss.getBossName());
						boss.stopFightNoRewards();
						bossMap.remove(boss.getBaseEntity());
					}
				}
			}
		};

		bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 100L);
	}

	private void runActiveTick() {
		// Calls activeTick on each live boss every tick, with no delay before the first run.
		activeTickTask = new BukkitRunnable() {
			@Override
			public void run() {
				for (Boss boss : bossMap.values()) {
					boss.activeTick();
				}
			}
		}.runTaskTimer(getPlugin(), 0L, 1L);
	}

	private void runAttacking() {
		// Asks each live boss to try an attack every attackFreq ticks. The attack itself is chosen
		// inside Boss.
		attackTask = new BukkitRunnable() {
			@Override
			public void run() {
				for (Boss boss : bossMap.values()) {
					boss.tryAttack();
				}
			}
		}.runTaskTimer(getPlugin(), 0L, attackFreq);
	}

	private void runRefreshTask() {
		// Every 5 ticks, ENDERMAN bosses are retargeted and have their fire ticks reset to 0.
		// Other boss types are skipped.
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

		refreshTask = bukkitRunnable.runTaskTimer(getPlugin(), 0L, 5L);
	}

	public String getSpawnedBossMessage() {
		return spawnedBossMessage;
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

	/**
	 * Value from the last spawn task run: 0 before any run or when the scheduler is off, and
	 * Integer.MAX_VALUE for an empty schedule.
	 */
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
