/*
 * Runs one boss fight around a single spawned living entity, reading its settings from
 * "feature.bosses.<name>" keys in the config. startFight or startFightWithoutPlayer spawns the
 * entity and applies attributes, equipment and the opening phase, then schedules the hologram and,
 * when any phase holds a time-warp attack, a per-tick snapshot task. tryAttack, activeTick, tick
 * and retarget keep no schedule of their own. Hits go through damageBoss or
 * damageBossWithoutDamager, which update totalHealth and per-player damage, switch phases through
 * checkPhase and call endFight at zero health. endFight ranks the online damagers, fires events,
 * sends messages and runs reward commands. The methods share phase, participants, attackMap,
 * minions and fightOver.
 */
package com.fenvalin.kore.bosses;

import com.deanveloper.skullcreator.SkullCreator;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.event.BossDefeatEvent;
import com.fenvalin.kore.event.BossRemoveEvent;
import com.fenvalin.kore.feature.BossFeature;
import com.fenvalin.kore.integration.hologram.Hologram;
import com.fenvalin.kore.util.EntityUtil;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.Pair;
import com.fenvalin.kore.util.ProgressBar;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XSound;
import com.fenvalin.nms.WineSpigot;
import com.fenvalin.nms.chunks.NMSChunkProvider;
import com.fenvalin.nms.struct.EntityAttribute;

import de.tr7zw.kore.nbtapi.NBTEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

@SuppressWarnings("deprecation")
public class Boss {
    /**
     * Gives at most one decimal place, so 12.345 prints as "12.3" and 10.0 as "10"; it is used for
     * health values and the display name.
     */
    private static final DecimalFormat HEALTH_DAMAGE_FORMAT = new DecimalFormat("#.#");
    private EntityType type;

    /**
     * Starts equal to maxHealth. After each accepted hit it is set to the entity's health minus
     * that hit, so it leads the entity's own health until the hit is applied.
     */
    private double totalHealth;
    private double maxHealth;

    /**
     * Keyed by phase number. It must hold the key stored in phase, because tryAttack and
     * damageBoss read phaseMap.get(phase) directly.
     */
    private Map<Integer, Phase> phaseMap;

    private LivingEntity baseEntity;
    /**
     * Filled through addMinion and pruned to valid entities on each hit. While it is non-empty the
     * boss takes no damage and tryAttack skips minion-spawn attacks.
     */
    private List<Entity> minions;

    private World bossWorld;
    private Location spawnLocation;
    private Config config;
    private String name;
    private String bossName;
    private String displayNameFormat;
    /**
     * Holds the spawner and every player who hits the boss; damageBoss checks contains before
     * adding, so a damager is not listed twice.
     */
    private List<Player> participants;
    /**
     * The current key into phaseMap. It starts at 1 and only checkPhase changes it.
     */
    private int phase;
    private boolean immuneToPotions, broadcastDefeat;
    private double baseDamage;
    private double movementSpeed;
    private double kbResistance;
    private boolean wither, elder;
    private boolean spawnedFromSchedule = false;

    private List<String> hologramLines;
    private Hologram bossHologram;
    private List<String> onSpawn;
    private List<String> onDeath;

    private BossFeature bossFeature;

    public void setItemBuilder(ItemBuilder itemBuilder) {
        this.itemBuilder = itemBuilder;
    }

    private ItemBuilder itemBuilder;
    /**
     * Maps a server tick to each participant's location and health at that tick. Only the snapshot
     * task started by the fight methods fills it, and that task drops entries older than
     * maxTimeTicks.
     */
    private Long2ObjectMap<Map<Player, Pair<Location, Double>>> timeWarpMap = new Long2ObjectOpenHashMap<>();
    private boolean hasTimeWarp = false;
    private int maxTimeTicks = 0;
    /**
     * Set from a phase unless the phase's value is -2; this class only stores it and exposes it
     * through the getter.
     */
    private int attackFrequency;
    /**
     * Supplies both the random pick of an attack and the percentage roll against its chance in
     * tryAttack.
     */
    private static final Random ATTACK_RANDOM = ThreadLocalRandom.current();
    /**
     * A percentage compared in endFight with nextFloat() * 100, which lies in [0, 100). The
     * default of -1 therefore never drops the item until a setter supplies a chance.
     */
    private double chanceToDrop = -1;
    //The amount of ticks the boss didn't do anything.
    private int ticks = 0;

    public void setChanceToDrop(double chanceToDrop) {
	this.chanceToDrop = chanceToDrop;
    }

    /**
     * Reads the boss settings once, so later config changes do not reach an existing boss. The
     * display-name format falls back to the plain boss name. BossFeature must already be
     * registered, because every message call goes through it.
     */
    public Boss(EntityType type, double totalHealth, Map<Integer, Phase> phaseMap, Location spawnLocation, World bossWorld, String name, Config config) {
	this.type = type;
	this.bossFeature = FactionsKore.get().getFeature(BossFeature.class);
	this.totalHealth = totalHealth;
	this.maxHealth = totalHealth;
	this.phaseMap = phaseMap;
	this.bossWorld = bossWorld;
	this.spawnLocation = spawnLocation;
	this.minions = new ArrayList<>();
	this.attackMap = new HashMap<>();
	this.participants = new ArrayList<>();

	this.config = config;
	this.name = name;
	this.phase = 1;

	broadcastDefeat = getConfig().getBoolean("feature.bosses." + name + ".broadcast-death");
	immuneToPotions = getConfig().getBoolean("feature.bosses." + name + ".immune-to-potions");

	kbResistance = getConfig().getDouble("feature.bosses." + name + ".kb-resistance");
	movementSpeed = getConfig().getDouble("feature.bosses." + name + ".movement-speed");
	baseDamage = getConfig().getDouble("feature.bosses." + name + ".base-damage");

	bossName = getConfig().getString("feature.bosses." + name + ".name");
	displayNameFormat = getConfig().getString("feature.bosses." + name + ".display-name", bossName);
    }

    /**
     * Besides storing the map, scans it for time-warp attacks. The break ends only the scan of one
     * phase's attacks, so when several phases hold one, the last phase visited sets maxTimeTicks.
     */
    public void setPhaseMap(Map<Integer, Phase> phaseMap) {
	this.phaseMap = phaseMap;

	//Detect time warping phases, so that we can only store relevant data for this boss.
	for (Phase phase : phaseMap.values()) {
	    for (Attack attack : phase.getAttacks()) {
		if (attack.getAttackType() == AttackType.TIME_WARP) {
		    this.hasTimeWarp = true;
		    this.maxTimeTicks = ((TimeWarpAttack) attack).getTime();
		    break;
		}
	    }
	}
    }

    /**
     * The hologram sits 0.5 blocks above the eyes plus 0.27 per line, so 4 lines start 0.5 + 1.08
     * = 1.58 blocks up. The health bar is 10 characters long and filled by the fraction health /
     * maxHealth. Placeholders are replaced before MS.parseSingle runs.
     */
    private Hologram createHologram() {
	Location baseHoloLocation = baseEntity.getEyeLocation().add(0, 0.5 + 0.27 * hologramLines.size(), 0);
	//Create the fancy hologram
	Hologram hologram = FactionsKore.get().getHologramProvider().createHologram(baseHoloLocation);
	String healthBar = ProgressBar.getProgressBar(baseEntity.getHealth() / maxHealth, 1, '\u2588', 10);

	for (String str : hologramLines) {
	    String formatted = MS.parseSingle(str
		    .replace("{HEALTH_BAR}", healthBar)
		    .replace("{HEALTH}", NumberFormat.getInstance().format(baseEntity.getHealth()))
		    .replace("{MAX_HEALTH}", NumberFormat.getInstance().format(maxHealth))
		    .replace("{BOSS_NAME}", bossName));

	    hologram.addLine(formatted);
	}

	return hologram;
    }

    private Config getConfig() {
	return config;
    }

    /**
     * Returns null when nobody has been registered. Only a strictly larger total replaces the
     * current best, so on a tie the entry met first in the map's iteration order wins.
     */
    public UUID getGreatestAttacker() {
	Map.Entry<UUID, Double> greatest = null;

	for (Map.Entry<UUID, Double> entry : attackMap.entrySet()) {
	    if (greatest == null) {
		greatest = entry;
	    }

	    if (entry.getValue() > greatest.getValue()) {
		greatest = entry;
	    }
	}

	if (greatest == null) {
	    return null;
	}

	return greatest.getKey();
    }

    /**
     * @return true once the boss has been idle for 120 ticks
     */
    public boolean tick() {
	// ticks is reset to 0 by retarget when it finds a player and by both damage methods. Until
	// then every call past the 20 * 6 = 120 threshold keeps returning true.
	++this.ticks;
	return this.ticks >= 20 * 6;
    }

    /**
     * Updates the hologram's lines and position.
     */
    public void activeTick() {
	// Does nothing until the hologram exists, which is one tick after spawn because of Wait.until,
	// and does nothing again after the entity or hologram is gone.
	if (baseEntity == null || !baseEntity.isValid()) {
	    return;
	}

	//Update hologram positions
	if (bossHologram == null || bossHologram.isDeleted()) {
	    return;
	}

	Location baseHoloLocation = baseEntity.getEyeLocation().add(0, 0.5 + 0.27 * hologramLines.size(), 0);
	int line = 0;
	String healthBar = ProgressBar.getProgressBar(baseEntity.getHealth() / maxHealth, 1, '\u2588', 10);
	for (String hologramFormat : hologramLines) {
	    String formatted = MS.parseSingle(hologramFormat
		    .replace("{HEALTH_BAR}", healthBar)
		    .replace("{HEALTH}", NumberFormat.getInstance().format(baseEntity.getHealth()))
		    .replace("{MAX_HEALTH}", NumberFormat.getInstance().format(maxHealth))
		    .replace("{BOSS_NAME}", bossName));
	    // Writes lines by index. This matches because createHologram built the hologram from the
	    // same hologramLines list.
	    bossHologram.setLine(line++, formatted);
	}
	// Moves the hologram only after its text is updated, using the same height rule as
	// createHologram.
	bossHologram.teleport(baseHoloLocation);
    }

    /**
     * Picks the nearest targetable player, excluding entities tagged "NPC", inside a 25-block box
     * around the boss. The starting distance of 100 exceeds the box's farthest corner, 25 *
     * sqrt(3) ≈ 43.3, so any player found qualifies. Nothing changes, not even the idle counter,
     * when no player is found.
     */
    public void retarget() {
	if (!(baseEntity instanceof Creature)) {
	    return;
	}

	Player closestPlayer = null;
	double distance = 100;

	for (Entity en : baseEntity.getNearbyEntities(25, 25, 25).stream().filter(x -> !x.hasMetadata("NPC") && x instanceof Player && FactionsKore.isPlayerTargetable((Player) x)).collect(Collectors.toList())) {
	    if (baseEntity.getLocation().toVector().distance(en.getLocation().toVector()) < distance) {
		closestPlayer = (Player) en;
		distance = baseEntity.getLocation().toVector().distance(en.getLocation().toVector());
	    }
	}

	if (closestPlayer == null) {
	    return;
	}

        ticks = 0;
	// Endermen are left without a target, both as the boss and as minions.
	if (!(baseEntity instanceof Enderman) && baseEntity instanceof Creature) {
	    ((Creature) baseEntity).setTarget(closestPlayer);
	}

	for (Entity entity : minions) {
	    if (!(entity instanceof Enderman) && entity instanceof Creature) {
		((Creature) entity).setTarget(closestPlayer);
	    }
	}
    }

    /**
     * A giant gets the AI spawner only on WineSpigot; elsewhere it falls through to the generic
     * spawnEntity. A slime takes its size from "slime-size" and is also given totalHealth.
     */
    private Entity createEntity() {
	Object spawned;

	if (type == EntityType.GIANT && WineSpigot.isWineSpigot()) {
	    spawned = NMS.getTheNMS().getMagicEntities().spawnGiantWithAI(spawnLocation);
	} else if (type == EntityType.SLIME) {
	    spawned = NMS.getTheNMS().getMagicEntities().spawnSlimeWithSize(spawnLocation, getConfig().getInt("feature.bosses." + getName() + ".slime-size"), totalHealth);
	} else if (type == EntityType.SKELETON && isWither()) {
	    spawned = NMS.getTheNMS().getMagicEntities().spawnWitherSkeleton(spawnLocation);
	} else if (type == EntityType.GUARDIAN && isElder()) {
	    spawned = NMS.getTheNMS().getMagicEntities().spawnElderGuardian(spawnLocation);
	} else {
	    spawned = NMS.getTheNMS().getMagicEntities().spawnEntity(bossWorld, spawnLocation, type.getEntityClass());
	}

	return (Entity) spawned;
    }

    public void startFightWithoutPlayer() {
	// Forces chunk loading only around the spawn call and then restores the previous setting, so
	// the world's normal behaviour resumes.
	NMSChunkProvider cp = NMS.getTheNMS().getWorld(bossWorld).getChunkProvider();
	boolean before = cp.isForceChunkLoad();
	cp.setForceChunkLoad(true);
	Entity theEntity = createEntity();
	cp.setForceChunkLoad(before);
	baseEntity = (LivingEntity) theEntity;
	// When the spawn produced no live entity, yetToSpawn is flagged and the handle is removed
	// before any setup runs.
	if(!baseEntity.isValid()){
	    yetToSpawn = true;
	    deleteBossEntity();
	    return;
	}
	NMS.getTheNMS().getMagicEntities().setLoadChunks(theEntity, true);
	if (theEntity instanceof Creature) {
	    NMS.getTheNMS().getMagicEntities().setPersists((Creature) theEntity, true);
	} else {
	    baseEntity.setRemoveWhenFarAway(false);
	}
	yetToSpawn = false;

	//Do not set name if we have any holograms.
	if (hologramLines == null || hologramLines.isEmpty()) {
	    baseEntity.setCustomNameVisible(true);
	    baseEntity.setCustomName(formatDisplayName());
	}

	baseEntity.setCanPickupItems(false);
	// Tags the entity with this plugin as metadata owner. The "boss-id" value is the config name,
	// not the display name.
	baseEntity.setMetadata("nodrops", new FixedMetadataValue(FactionsKore.get(), true));
	baseEntity.setMetadata("boss-id", new FixedMetadataValue(FactionsKore.get(), getName()));
	EntityUtil.applyEquipmentFromConfig(getConfig().getConfigurationSection("feature.bosses." + getName() + ".entity-equipment"), baseEntity.getEquipment());

	if (itemBuilder != null) {
	    baseEntity.getEquipment().setItemInHand(itemBuilder.getStack());
	}

	retarget();
	NBTEntity nbtEntity = new NBTEntity(baseEntity);

	// When both keys are present, "skull-url" takes precedence over "skull-texture".
	if (getConfig().contains("feature.bosses." + getName() + ".skull-url")) {
	    ItemStack skull = SkullCreator.itemFromUrl("http://textures.minecraft.net/texture/" + getConfig().getString("feature.bosses." + getName() + ".skull-url"));
	    baseEntity.getEquipment().setHelmet(skull);
	} else if (getConfig().contains("feature.bosses." + getName() + ".skull-texture")) {
	    ItemStack skull = SkullCreator.itemFromBase64(getConfig().getString("feature.bosses." + getName() + ".skull-texture"));
	    baseEntity.getEquipment().setHelmet(skull);
	}

	// Ageable bosses are forced to adults through the entity's NBT "IsBaby" flag.
	if (baseEntity instanceof Ageable) {
	    nbtEntity.setBoolean("IsBaby", false);
	}

	NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.ATTACK_DAMAGE, baseDamage);
	NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.KB_RESISTANCE, kbResistance);
	NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.MOVEMENT_SPEED, movementSpeed);

	//If the beginning phase has just started, apply it.
	if (phaseMap.containsKey(phase)) {
	    Phase currentPhase = phaseMap.get(phase);
	    if (currentPhase.getEnding() <= maxHealth && maxHealth <= currentPhase.getBeginning()) {
		if (currentPhase.getAttackDamage() != -2) {
		    NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.ATTACK_DAMAGE, currentPhase.getAttackDamage());
		}

		if (currentPhase.getKbres() != -2) {
		    NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.KB_RESISTANCE, currentPhase.getKbres());
		}

		if (currentPhase.getMoveSpeed() != -2) {
		    NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.MOVEMENT_SPEED, currentPhase.getMoveSpeed());
		}

		if (currentPhase.getAttackFrequency() != -2) {
		    this.attackFrequency = currentPhase.getAttackFrequency();
		}
	    }
	}

	// Max health is set before health, because Bukkit rejects a health value above the current
	// maximum.
	baseEntity.setMaxHealth(getTotalHealth());
	baseEntity.setHealth(getTotalHealth());

	if (onSpawn != null) {
	    for (String s : onSpawn) {
		// Replaces the bare token BOSS_NAME, without braces, unlike the hologram placeholders.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), s.replace("BOSS_NAME", bossName));
	    }
	}

	//Wait a tick before creating the hologram.
	Wait.until(1, () -> {
	    if (baseEntity == null || !baseEntity.isValid()) {
		return;
	    }

	    this.bossHologram = createHologram();
	});

	// Each tick, saves every participant's location and health under the current tick and then
	// trims old entries. For example, at tick 1000 with maxTimeTicks 200 it removes 800, 799 and
	// so on until a tick is missing. The task cancels itself once the boss is dead or invalid.
	if (hasTimeWarp) {
	    new BukkitRunnable() {
		@Override
		public void run() {
		    if (baseEntity.isDead() || !baseEntity.isValid()) {
			cancel();
			return;
		    }

		    Map<Player, Pair<Location, Double>> playerLocationMap = new HashMap<>();
		    for (Player player : participants) {
			playerLocationMap.put(player, new Pair<>(player.getLocation(), player.getHealth()));
		    }

		    timeWarpMap.put(NMS.getTheNMS().getCurrentTick(), playerLocationMap);

		    long min = NMS.getTheNMS().getCurrentTick() - maxTimeTicks;
		    if (min <= 0) {
			return;
		    }

		    while (min > 0) {
			if (timeWarpMap.remove(min--) == null) {
			    return;
			}
		    }
		}
	    }.runTaskTimer(FactionsKore.get(), 0L, 1L);
	}
    }

    /**
     * While this is true, tryAttack passes over time-warp attacks.
     */
    public void setCountingBack(boolean countingBack) {
	this.countingBack = countingBack;
    }

    private boolean countingBack = false;

    public Long2ObjectMap<Map<Player, Pair<Location, Double>>> getTimeWarpMap() {
	return timeWarpMap;
    }

    /**
     * Does the same setup as startFightWithoutPlayer, but uses the spawner's world for chunk
     * loading and does not check validity after spawning. At the end it registers the spawner with
     * a start message.
     */
    public void startFight(Player spawner) {
	NMSChunkProvider provider = NMS.getTheNMS().getWorld(spawner.getLocation().getWorld()).getChunkProvider();
	boolean before = provider.isForceChunkLoad();
	provider.setForceChunkLoad(true);

	Entity theEntity = createEntity();
	baseEntity = (LivingEntity) theEntity;

	provider.setForceChunkLoad(before);

	NMS.getTheNMS().getMagicEntities().setLoadChunks(theEntity, true);
	if (theEntity instanceof Creature) {
	    NMS.getTheNMS().getMagicEntities().setPersists((Creature) theEntity, true);
	} else {
	    baseEntity.setRemoveWhenFarAway(false);
	}

	//Do not set name if we have any holograms.
	if (hologramLines == null || hologramLines.isEmpty()) {
	    baseEntity.setCustomNameVisible(true);
	    baseEntity.setCustomName(formatDisplayName());
	}

	baseEntity.setCanPickupItems(false);
	baseEntity.setMetadata("nodrops", new FixedMetadataValue(FactionsKore.get(), true));
	baseEntity.setMetadata("boss-id", new FixedMetadataValue(FactionsKore.get(), getName()));
	EntityUtil.applyEquipmentFromConfig(getConfig().getConfigurationSection("feature.bosses." + getName() + ".entity-equipment"), baseEntity.getEquipment());

	if (itemBuilder != null) {
	    baseEntity.getEquipment().setItemInHand(itemBuilder.getStack());
	}

	retarget();
	NBTEntity nbtEntity = new NBTEntity(baseEntity);

	if (getConfig().contains("feature.bosses." + getName() + ".skull-url")) {
	    ItemStack skull = SkullCreator.itemFromUrl("http://textures.minecraft.net/texture/" + getConfig().getString("feature.bosses." + getName() + ".skull-url"));
	    baseEntity.getEquipment().setHelmet(skull);
	} else if (getConfig().contains("feature.bosses." + getName() + ".skull-texture")) {
	    ItemStack skull = SkullCreator.itemFromBase64(getConfig().getString("feature.bosses." + getName() + ".skull-texture"));
	    baseEntity.getEquipment().setHelmet(skull);
	}

	if (baseEntity instanceof Ageable) {
	    nbtEntity.setBoolean("IsBaby", false);
	}

	NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.ATTACK_DAMAGE, baseDamage);
	NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.KB_RESISTANCE, kbResistance);
	NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.MOVEMENT_SPEED, movementSpeed);

	//If the beginning phase has just started, apply it.
	if (phaseMap.containsKey(phase)) {
	    Phase currentPhase = phaseMap.get(phase);
	    if (currentPhase.getEnding() <= maxHealth && maxHealth <= currentPhase.getBeginning()) {
		if (currentPhase.getAttackDamage() != -2) {
		    NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.ATTACK_DAMAGE, currentPhase.getAttackDamage());
		}

		if (currentPhase.getKbres() != -2) {
		    NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.KB_RESISTANCE, currentPhase.getKbres());
		}

		if (currentPhase.getMoveSpeed() != -2) {
		    NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.MOVEMENT_SPEED, currentPhase.getMoveSpeed());
		}

		if (currentPhase.getAttackFrequency() != -2) {
		    this.attackFrequency = currentPhase.getAttackFrequency();
		}
	    }
	}

	baseEntity.setMaxHealth(getTotalHealth());
	baseEntity.setHealth(getTotalHealth());
	// Runs after health is set; the start message also reads the entity's location, so the entity
	// must exist here.
	this.addPlayerToFight(spawner, spawner, true);

	if (onSpawn != null) {
	    for (String s : onSpawn) {
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), s.replace("BOSS_NAME", bossName));
	    }
	}

	//Wait a tick before creating the hologram.
	Wait.until(1, () -> {
	    if (baseEntity == null || !baseEntity.isValid()) {
		return;
	    }

	    this.bossHologram = createHologram();
	});

	if (hasTimeWarp) {
	    new BukkitRunnable() {
		@Override
		public void run() {
		    if (baseEntity.isDead() || !baseEntity.isValid()) {
			cancel();
			return;
		    }

		    Map<Player, Pair<Location, Double>> playerLocationMap = new HashMap<>();
		    for (Player player : participants) {
			playerLocationMap.put(player, new Pair<>(player.getLocation(), player.getHealth()));
		    }

		    timeWarpMap.put(NMS.getTheNMS().getCurrentTick(), playerLocationMap);

		    long min = NMS.getTheNMS().getCurrentTick() - maxTimeTicks;
		    if (min <= 0) {
			return;
		    }

		    while (min > 0) {
			if (timeWarpMap.remove(min--) == null) {
			    return;
			}
		    }
		}
	    }.runTaskTimer(FactionsKore.get(), 0L, 1L);
	}
    }

    /**
     * When verbose is true, spawner must be non-null, because its name goes into the message;
     * damageBoss passes null only with verbose false. The put resets any earlier damage total for
     * the player to 0.0.
     */
    public void addPlayerToFight(Player player, Player spawner, boolean verbose) {
	if (verbose) {
	    bossFeature.msg(player, getConfig().getString("feature.messages.boss-fight-start"), "BOSS_NAME", getBossName(), "PLAYER", spawner.getName(), "LOCATION", LocationUtil.locationToFancyString(getBaseEntity().getLocation()));
	}

	participants.add(player);
	attackMap.put(player.getUniqueId(), 0.0);
    }

    public void tryAttack() {
	// Shifting block coordinates right by 4 gives chunk coordinates, so x = -1 maps to chunk -1.
	// No attack runs in an unloaded chunk.
	if (!baseEntity.getWorld().isChunkLoaded(baseEntity.getLocation().getBlockX() >> 4, baseEntity.getLocation().getBlockZ() >> 4)) {
	    return;
	}

	// The copy lets failed attacks be removed without changing the phase's own list.
	List<Attack> toIterateAttacks = new ArrayList<>(phaseMap.get(phase).getAttacks());
	retarget();

	for (int i = 0; i < toIterateAttacks.size(); i++) {
	    Attack nextAttack = toIterateAttacks.get(ATTACK_RANDOM.nextInt(toIterateAttacks.size()));
	    // An attack passes when a roll from 0 to 99 is at or below its chance. A chance of 30
	    // passes on 31 of the 100 rolls; a failed attack is dropped from this round's list.
	    if (nextAttack.getChance() < ATTACK_RANDOM.nextInt(100)) {
		toIterateAttacks.remove(nextAttack);
		continue;
	    }

	    if ((nextAttack instanceof MinionSpawnAttack) && !minions.isEmpty()) {
		continue;
	    }

	    if ((nextAttack instanceof TimeWarpAttack) && countingBack) {
		continue;
	    }

	    // The first attack that passes and is not skipped runs, and the method then returns, so at
	    // most one attack fires per call.
	    nextAttack.doAttack();

	    if (getConfig().getBoolean("feature.bosses." + name + ".broadcast-attacks-in-world")) {
		for (Player player : Bukkit.getOnlinePlayers()) {
		    if (player.getWorld() != baseEntity.getWorld()) {
			continue;
		    }

		    bossFeature.msg(player, bossFeature.getUseAttack(), "BOSS_NAME", bossName, "ATTACK_NAME", nextAttack.getAttackType().getName(),
			    "HEALTH", NumberFormat.getInstance().format(baseEntity.getHealth()), "MAX_HEALTH", NumberFormat.getInstance().format(maxHealth));
		}
	    } else {
		for (Entity en : getBaseEntity().getNearbyEntities(25, 25, 25).stream().filter(x -> x instanceof Player).collect(Collectors.toList())) {
		    bossFeature.msg(en, bossFeature.getUseAttack(), "BOSS_NAME", bossName, "ATTACK_NAME", nextAttack.getAttackType().getName(),
			    "HEALTH", NumberFormat.getInstance().format(baseEntity.getHealth()), "MAX_HEALTH", NumberFormat.getInstance().format(maxHealth));
		}
	    }

	    return;
	}
    }

    /**
     * Maps a player UUID to cumulative damage. damageBoss adds to the existing entry, so every
     * damager must first go through addPlayerToFight.
     */
    private Map<UUID, Double> attackMap;

    public Map<UUID, Double> getAttackMap() {
	return attackMap;
    }

    /**
     * Checks run in a fixed order: register the damager, reset the idle counter, prune minions,
     * then minion, potion and phase immunities. Only after all checks pass is the damage counted.
     * A physical hit meets the physical-immunity check; any other hit meets the arrow-immunity
     * check.
     */
    public void damageBoss(EntityDamageByEntityEvent event, double damage, Player damager, boolean physical) {
	if (!participants.contains(damager)) {
	    addPlayerToFight(damager, null, false);
	}

        ticks = 0;
	minions = minions.stream().filter(Entity::isValid).collect(Collectors.toList());

	//The boss is immune while minions are alive; minions 50 or more blocks away take 20 damage.
	if (!minions.isEmpty()) {
	    for (Entity entity : minions) {
		if (entity.getLocation().toVector().distance(getBaseEntity().getLocation().toVector()) >= 50) {
		    ((LivingEntity) entity).damage(20);
		}
	    }
	    bossFeature.msg(damager, bossFeature.getBossImmuneMinionsMessage(), "BOSS_NAME", bossName);
	    event.setCancelled(true);
	    return;
	}

	//Don't do any damage if the boss is immune to potions.
	if (event.getCause() == EntityDamageEvent.DamageCause.MAGIC && immuneToPotions) {
	    event.setCancelled(true);
	    return;
	}

	//Don't do any damage if the current phase is immune to this kind of damage.
	if (phaseMap.get(phase).isImmuneToArrows() && !physical) {
	    bossFeature.msg(damager, bossFeature.getBossImmuneNonPhysicalMessage());
	    event.setCancelled(true);
	    return;
	}

	if (phaseMap.get(phase).isImmuneToPhysical() && physical) {
	    bossFeature.msg(damager, bossFeature.getBossImmunePhysicalMessage());
	    event.setCancelled(true);
	    return;
	}

	double totalDamage = damage + attackMap.get(damager.getUniqueId());

	DecimalFormat decimalFormat = new DecimalFormat("#.#");

	attackMap.replace(damager.getUniqueId(), totalDamage);

	// The event is not cancelled on this path, so the entity takes its own damage separately. This
	// value only predicts the result: health 50 with damage 60 gives -10 and ends the fight.
	totalHealth = baseEntity.getHealth() - damage;
	bossFeature.msg(damager, bossFeature.getAttackedBossMessage(), "HEALTH_AMOUNT", HEALTH_DAMAGE_FORMAT.format(totalHealth), "HEALTH", HEALTH_DAMAGE_FORMAT.format(totalHealth),
		"MAX_HEALTH", maxHealth, "DAMAGE", decimalFormat.format(damage), "BOSS_NAME", bossName, "DAMAGE_TOTAL", decimalFormat.format(totalDamage));
	getBaseEntity().setCustomName(formatDisplayName());
	// The phase is checked before the death test, so the phase matching the new health is chosen
	// first.
	checkPhase();

	if (totalHealth <= 0) {
	    endFight(false);
	}
    }

    /**
     * Flat damage to a boss.
     * @param event   -- The event, which is cancelled if the boss is immune
     * @param damage  -- The damage to deal to the boss
     */
    public void damageBossWithoutDamager(EntityDamageEvent event, double damage) {
	minions = minions.stream().filter(Entity::isValid).collect(Collectors.toList());
        ticks = 0;

	//The boss is immune while minions are alive; minions 50 or more blocks away take 20 damage.
	if (!minions.isEmpty()) {
	    for (Entity entity : minions) {
		if (entity.getLocation().toVector().distance(getBaseEntity().getLocation().toVector()) >= 50) {
		    ((LivingEntity) entity).damage(20);
		}
	    }

	    event.setCancelled(true);
	    return;
	}

	//Don't do any damage if the boss is immune to potions.
	if (event.getCause() == EntityDamageEvent.DamageCause.MAGIC && immuneToPotions) {
	    event.setCancelled(true);
	    return;
	}

	// Follows the same flow as damageBoss, but without registering a participant, without phase
	// immunities and without adding to any player's total.
	totalHealth = baseEntity.getHealth() - damage;
	getBaseEntity().setCustomName(formatDisplayName());
	checkPhase();

	if (totalHealth <= 0) {
	    endFight(false);
	}
    }

    /**
     * Switches to the first phase other than the current one whose range from ending to beginning
     * contains totalHealth. The map's iteration order decides between overlapping ranges. Players
     * within 3 blocks are messaged and pushed away from the boss with an upward velocity of 1.
     * Fields equal to -2 keep the existing attributes. Only one phase change happens per call.
     */
    private void checkPhase() {
	for (int phaseKey : phaseMap.keySet()) {
	    if (phaseKey == this.phase) {
		continue;
	    }

	    Phase phase = phaseMap.get(phaseKey);
	    if (getTotalHealth() >= phase.getEnding() && getTotalHealth() <= phase.getBeginning()) {
		this.phase = phaseKey;

		//Send phase change message
		for (Entity en : baseEntity.getNearbyEntities(3, 3, 3).stream().filter(x -> (x instanceof Player) && FactionsKore.isPlayerTargetable((Player) x)).collect(Collectors.toList())) {
		    Player player = (Player) en;
		    bossFeature.msg(player, bossFeature.getPhaseChangeMessage(), "NEXT_PHASE", this.phase, "BOSS_NAME", getBossName(),
			    "HEALTH", NumberFormat.getInstance().format(baseEntity.getHealth()), "MAX_HEALTH", NumberFormat.getInstance().format(maxHealth));
		    //Knock the player off of the boss
		    Vector launchPlayerTo = baseEntity.getLocation().toVector().subtract(player.getLocation().toVector());
		    launchPlayerTo.setX(launchPlayerTo.getX()).setZ(launchPlayerTo.getZ());
		    player.setVelocity(launchPlayerTo.multiply(-1).setY(1));
		}
	    } else {
		continue;
	    }

	    if (phase.getAttackDamage() != -2) {
		NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.ATTACK_DAMAGE, phase.getAttackDamage());
	    }

	    if (phase.getKbres() != -2) {
		NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.KB_RESISTANCE, phase.getKbres());
	    }

	    if (phase.getMoveSpeed() != -2) {
		NMS.getTheNMS().getMagicEntities().setAttribute(baseEntity, EntityAttribute.MOVEMENT_SPEED, phase.getMoveSpeed());
	    }

	    if (phase.getAttackFrequency() != -2) {
		this.attackFrequency = phase.getAttackFrequency();
	    }

	    return;
	}
    }

    /**
     * Fills {PLAYER_n} and {DAMAGE_n} for n from 1 up to the larger of the list size and 10. With
     * 3 ranked players, placeholders 4 to 10 become "None". Damage is shown with up to two
     * decimals.
     */
    private String formatString(String in, List<Map.Entry<Player, Double>> iteratingList) {
	String result = in;
	DecimalFormat decimalFormat = new DecimalFormat("####.##");

	for (int i = 0; i < Math.max(iteratingList.size(), 10); i++) {
	    String player = iteratingList.size() > i ? iteratingList.get(i).getKey().getDisplayName() : "None";
	    String damage = iteratingList.size() > i ? decimalFormat.format(iteratingList.get(i).getValue()) : "None";
	    result = result.replace(String.format("{PLAYER_%d}", i + 1), player).replace(String.format("{DAMAGE_%d}", i + 1), damage);
	}

	return result;
    }

    /**
     * When the boss's chunk is unloaded, searches that chunk's entities for the same type and UUID
     * and removes the match. The handle is then removed if it is still valid.
     */
    private void deleteBossEntity() {
	if (this.baseEntity == null) {
	    return;
	}

	//Remove the entity straight from its chunk if that chunk isn't loaded
	if (!baseEntity.getWorld().isChunkLoaded(baseEntity.getLocation().getBlockX() >> 4, baseEntity.getLocation().getBlockZ() >> 4)) {
	    Chunk chunk = baseEntity.getLocation().getChunk();
	    for (Entity entity : chunk.getEntities()) {
		if (entity.getType() != baseEntity.getType()) {
		    continue;
		}

		if (entity.getUniqueId().equals(baseEntity.getUniqueId()))
		    entity.remove();
	    }
	}

	if (!baseEntity.isValid()) {
	    return;
	}
	baseEntity.remove();
    }

    /**
     * Fires BossRemoveEvent and removes the hologram, boss and minions. It leaves fightOver unset
     * and gives no drops, messages or rewards.
     */
    public void stopFightNoRewards() {
	BossRemoveEvent removeEvent = new BossRemoveEvent(this);
	Bukkit.getPluginManager().callEvent(removeEvent);

	if (this.bossHologram != null && !this.bossHologram.isDeleted()) {
	    this.bossHologram.delete();
	}

	//Delete normal boss
	deleteBossEntity();
	minions.forEach(Entity::remove);
    }

    /**
     * Set on the first call to endFight so that later calls return at once.
     */
    private boolean fightOver = false;

    /**
     * Pass alreadyDead as true when the entity is already gone; otherwise an invalid entity ends
     * the fight here with no drops or rewards, and fightOver stays set.
     */
    public void endFight(boolean alreadyDead) {
	if (this.fightOver) {
	    return;
	}

	if (this.bossHologram != null && !this.bossHologram.isDeleted()) {
	    this.bossHologram.delete();
	}

	this.fightOver = true;
	//If the entity isn't valid we can't enter our fight anyway.
	if (!baseEntity.isValid() && !alreadyDead) {
	    return;
	}

	if (this.itemBuilder != null) {
	    if ((ThreadLocalRandom.current().nextFloat() * 100) < this.chanceToDrop) {
		baseEntity.getWorld().dropItemNaturally(baseEntity.getLocation(), itemBuilder.getStack());
	    }
	}

	EntityUtil.dropEntityEquipment(getConfig().getConfigurationSection("feature.bosses." + getName() + ".entity-equipment"), baseEntity.getLocation());

	// The ranking order comes from FactionsKore.sortByValues. Offline players are dropped, so rank
	// numbers count only online damagers.
	List<Map.Entry<UUID, Double>> iteratingList = new ArrayList<>(FactionsKore.sortByValues(attackMap).entrySet());
	List<Map.Entry<Player, Double>> formedList = new ArrayList<>();

	iteratingList.forEach(entry -> {
	    Player player = Bukkit.getPlayer(entry.getKey());
	    if (player == null) {
		return;
	    }

	    formedList.add(new AbstractMap.SimpleImmutableEntry<>(player, entry.getValue()));
	});

	// BossRemoveEvent fires before BossDefeatEvent. Both fire before the entity is removed, so
	// listeners can still read it.
	BossRemoveEvent removeEvent = new BossRemoveEvent(this);
	Bukkit.getPluginManager().callEvent(removeEvent);

	BossDefeatEvent bossDefeatEvent = new BossDefeatEvent(this, formedList);
	Bukkit.getPluginManager().callEvent(bossDefeatEvent);

	baseEntity.remove();
	ListIterator<Map.Entry<Player, Double>> iterator = formedList.listIterator();
	minions.forEach(Entity::remove);

	List<String> defeatBossmessage = FactionsKore.get().getFeature(BossFeature.class).getDefeatBossmessage(this);

	if (onDeath != null) {
	    for (String s : onDeath) {
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), s.replace("BOSS_NAME", bossName));
	    }
	}

	// With broadcast-death on, every player gets the message and the sound; otherwise only
	// participants do.
	if (broadcastDefeat) {
	    for (String line : defeatBossmessage) {
		bossFeature.broadcast(formatString(line, formedList), "BOSS_NAME", bossName);
	    }

	    if (bossFeature.isDefeatBossSoundPlays()) {
		for (Player player : Bukkit.getOnlinePlayers()) {
		    player.playSound(player.getLocation(), XSound.ENTITY_ENDER_DRAGON_DEATH.parseSound(), 0.5f, 0.5f);
		}
	    }
	} else {
	    for (Player player : participants) {
		for (String line : defeatBossmessage) {
		    bossFeature.msg(player, formatString(line, formedList), "BOSS_NAME", bossName);
		}

		if (bossFeature.isDefeatBossSoundPlays()) {
		    player.playSound(player.getLocation(), XSound.ENTITY_ENDER_DRAGON_DEATH.parseSound(), 0.5f, 0.5f);
		}
	    }
	}

	// Rank r reads the command list at "rewards.<r>", with rank 1 first in formedList. An entry
	// "25:cmd" runs when nextFloat() * 100 is 25 or less. An entry whose part before the colon is
	// not a number, such as "minecraft:give", fails the parse and runs whole. An entry with no
	// colon or more than one colon also runs whole. {DAMAGE} is rounded to a whole number.
	for (int rank = 0; rank < formedList.size(); rank++) {
	    Map.Entry<Player, Double> mapped = iterator.next();
	    if (getConfig().contains("feature.bosses." + getName() + ".rewards." + (rank + 1))) {
		String reward;
		for (String s : getConfig().getStringList("feature.bosses." + getName() + ".rewards." + (rank + 1))) {
		    reward = s;
		    String[] preSplit = s.split(":");
		    try {
			if (preSplit.length == 2) {
			    double chance = Double.parseDouble(preSplit[0]);
			    if (ThreadLocalRandom.current().nextFloat() * 100 > chance) {
				continue;
			    }
			    reward = preSplit[1];
			}
		    } catch (NumberFormatException ex) {
		    }

		    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), reward.replace("{PLAYER}", mapped.getKey().getName()).replace("{DAMAGE}", Math.round(mapped.getValue()) + ""));
		}
	    }
	}
    }

    /**
     * HEALTH comes from totalHealth rather than the entity, so after a hit the name shows the
     * predicted health.
     */
    private String formatDisplayName() {
	return bossFeature.parseSingleString(displayNameFormat, "HEALTH", HEALTH_DAMAGE_FORMAT.format(getTotalHealth()), "MAX_HEALTH", HEALTH_DAMAGE_FORMAT.format(maxHealth));
    }

    public void addMinion(Entity entity) {
	minions.add(entity);
    }

    public List<Player> getParticipants() {
	return participants;
    }

    public boolean isPlayerParticipating(Player player) {
	return getParticipants().contains(player);
    }

    public Entity getBaseEntity() {
	return baseEntity;
    }

    public EntityType getType() {
	return type;
    }

    public double getTotalHealth() {
	return totalHealth;
    }

    public double getMaxHealth() {
	return maxHealth;
    }

    public Map<Integer, Phase> getPhaseMap() {
	return phaseMap;
    }

    public List<Entity> getMinions() {
	return minions;
    }

    public Location getSpawnLocation() {
	return spawnLocation;
    }

    public String getName() {
	return name;
    }

    public String getBossName() {
	return bossName;
    }

    public boolean isImmuneToPotions() {
	return immuneToPotions;
    }

    public boolean isWither() {
	return wither;
    }

    public void setWither(boolean wither) {
	this.wither = wither;
    }

    public boolean isElder() {
	return elder;
    }

    public void setElder(boolean elder) {
	this.elder = elder;
    }

    public boolean isSpawnedFromSchedule() {
	return spawnedFromSchedule;
    }

    public void setSpawnedFromSchedule(boolean spawnedFromSchedule) {
	this.spawnedFromSchedule = spawnedFromSchedule;
    }

    public List<String> getHologramLines() {
	return hologramLines;
    }

    public void setHologramLines(List<String> hologramLines) {
	this.hologramLines = hologramLines;
    }

    public List<String> getOnSpawn() {
	return onSpawn;
    }

    public void setOnSpawn(List<String> onSpawn) {
	this.onSpawn = onSpawn;
    }

    public List<String> getOnDeath() {
	return onDeath;
    }

    public void setOnDeath(List<String> onDeath) {
	this.onDeath = onDeath;
    }

    public int getAttackFrequency() {
	return attackFrequency;
    }

    public void setAttackFrequency(int attackFrequency) {
	this.attackFrequency = attackFrequency;
    }

    /**
     * Set to true by startFightWithoutPlayer when the spawned entity is not valid, and back to
     * false once setup proceeds.
     */
    public boolean yetToSpawn = false;

    public boolean isFightOver() {
	return fightOver;
    }
}
