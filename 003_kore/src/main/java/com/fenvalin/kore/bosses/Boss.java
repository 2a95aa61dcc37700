/*
 * Runs one boss fight from spawn to defeat. startFight or startFightWithoutPlayer spawns the
 * configured entity and applies its name, health, equipment and NBT attributes, and must run
 * before tryAttack, damageBoss or endFight, since they all use the spawned baseEntity. tryAttack
 * picks at most one random attack from the current phase's list. damageBoss records each player's
 * running damage in attackMap, blocks hits while minions live or the phase is immune, and updates
 * totalHealth, which drives checkPhase and endFight. endFight removes the boss and minions,
 * messages participants and runs reward commands by rank.
 */
package com.fenvalin.kore.bosses;

import com.deanveloper.skullcreator.SkullCreator;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.feature.BossFeature;
import com.fenvalin.kore.util.ItemBuilder;

import de.tr7zw.kore.nbtapi.NBTCompoundList;
import de.tr7zw.kore.nbtapi.NBTEntity;
import de.tr7zw.kore.nbtapi.NBTListCompound;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.server.v1_8_R3.EntityGiantZombie;
import net.minecraft.server.v1_8_R3.EntityHuman;
import net.minecraft.server.v1_8_R3.EntityIronGolem;
import net.minecraft.server.v1_8_R3.EntityPigZombie;
import net.minecraft.server.v1_8_R3.PathfinderGoalFloat;
import net.minecraft.server.v1_8_R3.PathfinderGoalHurtByTarget;
import net.minecraft.server.v1_8_R3.PathfinderGoalLookAtPlayer;
import net.minecraft.server.v1_8_R3.PathfinderGoalMeleeAttack;
import net.minecraft.server.v1_8_R3.PathfinderGoalMoveThroughVillage;
import net.minecraft.server.v1_8_R3.PathfinderGoalMoveTowardsRestriction;
import net.minecraft.server.v1_8_R3.PathfinderGoalNearestAttackableTarget;
import net.minecraft.server.v1_8_R3.PathfinderGoalRandomLookaround;
import net.minecraft.server.v1_8_R3.PathfinderGoalRandomStroll;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftGiant;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Giant;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Boss {
    @Getter private EntityType type;
    /**
     * Starts as the configured maximum health. After each accepted hit in damageBoss it holds the
     * boss's health before that hit minus the hit's damage.
     */
    @Getter private double totalHealth;

    /**
     * Keyed by phase number. The fight starts in phase 1, so tryAttack and damageBoss need a key 1
     * entry.
     */
    @Setter
    @Getter private Map<Integer, Phase> phaseMap;

    private LivingEntity baseEntity;
    /**
     * Entities added by addMinion. Each non-Enderman minion is cast to Creature in retarget and to
     * LivingEntity in damageBoss, so minions are expected to be living creatures.
     */
    @Getter private List<Entity> minions;

    private World bossWorld;
    @Getter private Location spawnLocation;
    private Config config;

    @Getter private String name;
    @Getter private String displayName;
    @Getter private List<Player> participants;
    private int phase;

    private double baseDamage;
    private double movementSpeed;
    private double kbResistance;

    private BossFeature bossFeature;

    /**
     * Running damage per player. addPlayerToFight resets a player's entry to 0, and damageBoss
     * adds to it.
     */
    @Getter private Map<Player, Double> attackMap;

    @Setter private ItemBuilder itemBuilder;
    /**
     * Percent chance, compared against a roll in [0, 100) in endFight. The default of -1 never
     * passes, and 100 always does.
     */
    @Setter private double chanceToDrop = -1;

    /**
     * Only stores the arguments and reads the per-boss settings under feature.bosses.<name>.
     * Nothing is spawned until a startFight method runs.
     */
    public Boss(EntityType type, double totalHealth, Map<Integer, Phase> phaseMap, Location spawnLocation, World bossWorld, String name, Config config) {
        this.type = type;
        this.bossFeature = FactionsKore.get().getFeature(BossFeature.class);
        this.totalHealth = totalHealth;
        this.phaseMap = phaseMap;
        this.bossWorld = bossWorld;
        this.spawnLocation = spawnLocation;
        this.minions = new ArrayList<>();
        this.attackMap = new HashMap<>();
        this.participants = new ArrayList<>();
        this.config = config;
        this.name = name;
        this.phase = 1;
        this.kbResistance = getConfig().getDouble("feature.bosses." + name + ".kb-resistance");
        this.movementSpeed = getConfig().getDouble("feature.bosses." + name + ".movement-speed");
        this.baseDamage = getConfig().getDouble("feature.bosses." + name + ".base-damage");
        this.displayName = getConfig().getString("feature.bosses." + name + ".name");

    }

    private Config getConfig() {
        return config;
    }

    // Attempts to get the player with the greatest amount of damage
    public Player getGreatestAttacker() {
        // The first entry seeds the maximum, and only a strictly larger value replaces it, so on a
        // tie the entry met first in HashMap iteration wins. An empty map returns null.
        Map.Entry<Player, Double> greatest = null;
        for(Map.Entry<Player, Double> entry : attackMap.entrySet()) {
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
     * Counted by tick() and reset to 0 only when retarget finds a player to target.
     */
    private int ticks = 0;

    /**
     * Returns true on the 60th call and every call after it, until a successful retarget resets
     * the counter.
     */
    public boolean tick() {
        ticks++;
        return ticks >= 60;
    }

    /**
     * Points the boss and every non-Enderman minion at the nearest real player within a 25-block
     * box around the boss.
     */
    private void retarget() {
        // Only do latching behavior on creatures
        if (!(baseEntity instanceof Creature))
            return;

        final Creature monster = (Creature) baseEntity;

        Player closestPlayer = null;
        double distance = 100;
        // Entities with NPC metadata are skipped, so only real players can be targeted.
        for(Entity entity : monster.getNearbyEntities(25, 25, 25).stream().filter(entity -> ! entity.hasMetadata("NPC") &&
                (entity instanceof Player)).collect(Collectors.toList())) {
            // The starting limit of 100 is larger than the farthest corner of the 25-block box
            // (about 43.3 blocks), so any player found can become the closest.
            if (Double.compare(monster.getLocation().toVector().distance(entity.getLocation().toVector()), distance) < 0) {
                closestPlayer = (Player) entity;
                distance = monster.getLocation().toVector().distance(entity.getLocation().toVector());
            }
        }

        // With no player in range, targets stay as they were and ticks is not reset.
        if(closestPlayer == null)
            return;

        ticks = 0;

        // Endermen never get an explicit target, neither as the boss nor as a minion.
        if (!(monster instanceof Enderman)) {
            monster.setTarget(closestPlayer);
        }

        for(Entity i : minions) {
            if (( i instanceof Enderman)) {
                continue;
            }
            ((Creature) i).setTarget(closestPlayer);
        }
    }

    /**
     * Spawns a Giant and registers pathfinder goals on its server-side handle so it moves, attacks
     * and chooses targets. In goalSelector and targetSelector a lower priority number is tried
     * first.
     */
    public LivingEntity spawnGiant(Location loc){
        //Target priority
        Giant zombie = (Giant) this.bossWorld.spawnEntity(loc, EntityType.GIANT);
        EntityGiantZombie nmsZombie = ((CraftGiant) zombie).getHandle();

        // PathfinderGoalFloat keeps the giant swimming at the surface in water.
        nmsZombie.goalSelector.a(0, new PathfinderGoalFloat(nmsZombie));
        nmsZombie.goalSelector.a(2, new PathfinderGoalMeleeAttack(nmsZombie, EntityHuman.class, 1.0D, false));
        nmsZombie.goalSelector.a(5, new PathfinderGoalMoveTowardsRestriction(nmsZombie, 1.0D));
        nmsZombie.goalSelector.a(7, new PathfinderGoalRandomStroll(nmsZombie, 1.0D));
        nmsZombie.goalSelector.a(8, new PathfinderGoalLookAtPlayer(nmsZombie, EntityHuman.class, 8.0F));
        nmsZombie.goalSelector.a(8, new PathfinderGoalRandomLookaround(nmsZombie));
        nmsZombie.goalSelector.a(4, new PathfinderGoalMeleeAttack(nmsZombie, EntityIronGolem.class, 1.0D, true));
        nmsZombie.goalSelector.a(6, new PathfinderGoalMoveThroughVillage(nmsZombie, 1.0D, false));
        // The first target goal retaliates against whatever hurt it and calls for help from nearby
        // PigZombies. The second goal targets the nearest player.
        nmsZombie.targetSelector.a(1, new PathfinderGoalHurtByTarget(nmsZombie, true, new Class[] { EntityPigZombie.class }));
        nmsZombie.targetSelector.a(2, new PathfinderGoalNearestAttackableTarget<>(nmsZombie, EntityHuman.class, true));

        return zombie;
    }

    /**
     * Set by startFightWithoutPlayer when the spawned entity is not valid right after spawning, so
     * callers can see the boss did not appear.
     */
    public boolean yetToSpawn = false;

    /**
     * Same setup as startFight, but it first checks that the spawn succeeded and does not add a
     * spawner to the fight.
     */
    public void startFightWithoutPlayer() {
        // The custom-goal giant is used only for GIANT on WineSpigot. Every other case uses the
        // plain world spawn, cast to LivingEntity.
        baseEntity = this.type == EntityType.GIANT && FactionsKore.isWineSpigot() ?
                spawnGiant(this.spawnLocation) :
                (LivingEntity) this.bossWorld.spawnEntity(this.spawnLocation, this.type);

        // If the spawn did not produce a valid entity, setup stops here and baseEntity stays set
        // to that invalid entity.
        if (!baseEntity.isValid()) {
            yetToSpawn = true;
            return;
        }

        yetToSpawn = false;

        // Keep the boss loaded
        ((CraftEntity) baseEntity).getHandle().loadChunks = true;
        // getDisplayName comes from feature.bosses.<name>.name and goes through FactionsKore.c
        // before display.
        baseEntity.setCustomNameVisible(true);
        baseEntity.setCustomName(FactionsKore.c(getDisplayName()));

        // Elder form applies only when the entity is a Guardian and is-elder is true in the
        // config.
        if (baseEntity instanceof Guardian && config.getBoolean("feature.bosses." + getName() + ".is-elder")) {
            ((Guardian) baseEntity).setElder(true);
        }

        // Max health is set before current health so the second call is not limited by the
        // entity's default maximum.
        baseEntity.setMaxHealth(getTotalHealth());
        baseEntity.setHealth(getTotalHealth());

        baseEntity.setCanPickupItems(false);
        // Tags the boss with "nodrops" owned by this plugin. Every accessor reports true or 1.
        baseEntity.setMetadata("nodrops", new MetadataValue() {
            @Override
            public Object value() {
                return true;
            }

            @Override
            public int asInt() {
                return 1;
            }

            @Override
            public float asFloat() {
                return 1;
            }

            @Override
            public double asDouble() {
                return 1;
            }

            @Override
            public long asLong() {
                return 1;
            }

            @Override
            public short asShort() {
                return 1;
            }

            @Override
            public byte asByte() {
                return 1;
            }

            @Override
            public boolean asBoolean() {
                return true;
            }

            @Override
            public String asString() {
                return "true";
            }

            @Override
            public Plugin getOwningPlugin() {
                return FactionsKore.get();
            }

            // Left empty, so the value never changes after it is set.
            @Override
            public void invalidate() {

            }
        });
        LivingEntity monster = baseEntity;
        // The optional item builder supplies the held item, and endFight may drop the same stack.
        if(itemBuilder != null) {
            monster.getEquipment().setItemInHand(itemBuilder.getStack());
        }

        // Runs right after spawning so the boss immediately targets the nearest player instead of
        // waiting for its own AI.
        retarget();

        NBTEntity nms = new NBTEntity(baseEntity);
        NBTCompoundList attrs = nms.getCompoundList("Attributes");
        // The configured skull-url is appended to the Minecraft texture server base to build a
        // player-head helmet.
        if (getConfig().contains("feature.bosses." + getName() + ".skull-url")) {
            ItemStack skull = SkullCreator.itemFromUrl("http://textures.minecraft.net/texture/" + getConfig().getString("feature.bosses." + getName() + ".skull-url"));
            monster.getEquipment().setHelmet(skull);
        }
        // Ageable bosses are forced to adult form through the IsBaby NBT flag.
        if (baseEntity instanceof Ageable) {
            nms.setBoolean("IsBaby", false);
        }
        // Overwrites the Base value of the knockback, speed and damage attributes with the
        // configured values. Any other attribute is left as it is.
        for (NBTListCompound object: attrs) {
            switch (object.getString("Name")) {
                case "generic.knockbackResistance":
                    object.setDouble("Base", kbResistance);
                    break;
                case "generic.movementSpeed":
                    object.setDouble("Base", movementSpeed);
                    break;
                case "generic.attackDamage":
                    object.setDouble("Base", baseDamage);
                    break;
            }
        }
    }

    /**
     * Spawns the boss and applies the same setup as startFightWithoutPlayer, without the validity
     * check. It then enrolls the spawning player and sends them the start message.
     */
    public void startFight(Player spawner) {
        baseEntity = this.type == EntityType.GIANT && FactionsKore.isWineSpigot() ?
                spawnGiant(this.spawnLocation) :
                (LivingEntity) this.bossWorld.spawnEntity(this.spawnLocation, this.type);

        // Keep the boss loaded
        ((CraftEntity) baseEntity).getHandle().loadChunks = true;

        // Unlike startFightWithoutPlayer, this applies name and health without first checking that
        // the spawn succeeded.
        baseEntity.setCustomNameVisible(true);
        baseEntity.setCustomName(FactionsKore.c(getDisplayName()));
        baseEntity.setCanPickupItems(false);

        if (baseEntity instanceof Guardian && config.getBoolean("feature.bosses." + getName() + ".is-elder")) {
            ((Guardian) baseEntity).setElder(true);
        }

        baseEntity.setMetadata("nodrops", new MetadataValue() {
            @Override
            public Object value() {
                return true;
            }

            @Override
            public int asInt() {
                return 1;
            }

            @Override
            public float asFloat() {
                return 1;
            }

            @Override
            public double asDouble() {
                return 1;
            }

            @Override
            public long asLong() {
                return 1;
            }

            @Override
            public short asShort() {
                return 1;
            }

            @Override
            public byte asByte() {
                return 1;
            }

            @Override
            public boolean asBoolean() {
                return true;
            }

            @Override
            public String asString() {
                return "true";
            }

            @Override
            public Plugin getOwningPlugin() {
                return FactionsKore.get();
            }

            @Override
            public void invalidate() {

            }
        });

        baseEntity.setMaxHealth(getTotalHealth());
        baseEntity.setHealth(getTotalHealth());

        LivingEntity monster = baseEntity;
        if(itemBuilder != null) {
            monster.getEquipment().setItemInHand(itemBuilder.getStack());
        }

        retarget();
        NBTEntity nms = new NBTEntity(baseEntity);
        NBTCompoundList attrs = nms.getCompoundList("Attributes");
        if (getConfig().contains("feature.bosses." + getName() + ".skull-url")) {
            ItemStack skull = SkullCreator.itemFromUrl("http://textures.minecraft.net/texture/" + getConfig().getString("feature.bosses." + getName() + ".skull-url"));
            monster.getEquipment().setHelmet(skull);
        }
        if (baseEntity instanceof Ageable) {
            nms.setBoolean("IsBaby", false);
        }
        for (NBTListCompound object: attrs) {
            switch (object.getString("Name")) {
                case "generic.knockbackResistance":
                    object.setDouble("Base", kbResistance);
                    break;
                case "generic.movementSpeed":
                    object.setDouble("Base", movementSpeed);
                    break;
                case "generic.attackDamage":
                    object.setDouble("Base", baseDamage);
                    break;
            }
        }

        // The spawner is passed both as the joining player and as the name shown in the start
        // message.
        addPlayerToFight(spawner, spawner, true);
    }

    /**
     * When verbose is true, spawner must not be null because its name fills {PLAYER}. damageBoss
     * passes null together with verbose false.
     */
    public void addPlayerToFight(Player player, Player spawner, boolean verbose) {
        if (verbose) {
            player.sendMessage(FactionsKore.c(getConfig().getString("feature.messages.boss-fight-start").replace("{BOSS_NAME}", getDisplayName())
                    .replace("{PLAYER}", spawner.getName())));
        }
        // Nothing checks for duplicates here. Calling this again for a player already in the fight
        // adds them to participants twice and resets their damage to 0.
        participants.add(player);
        attackMap.put(player, 0D);
    }

    public void tryAttack() {
        // Works on a copy so failed attacks can be removed without touching the phase's own list.
        List<Attack> toIterateAttacks = new ArrayList<>(phaseMap.get(phase).getAttacks());
        Random random = new Random();
        // Targets are refreshed before each attack roll, whatever the outcome of the roll.
        retarget();

        // The counter rises while failed picks shrink the list, so not every attack gets a roll.
        // For example, with 4 attacks that all fail, picks happen at sizes 4 and 3, and the loop
        // stops when i=2 and the size is 2.
        for (int i = 0; i < toIterateAttacks.size(); i++) {
            // Picks uniformly at random, so the same attack can be drawn again after a skip.
            Attack nextAttack = toIterateAttacks.get(random.nextInt(toIterateAttacks.size()));
            // The roll is 0–99 and passes when chance is at least the roll, so a chance of 30
            // succeeds 31 times in 100 and 100 always succeeds.
            if (nextAttack.getChance() >= random.nextInt(100)) {

                // Minion attacks are only used while no minions are alive
                if (nextAttack instanceof MinionSpawnAttack &&
                        !minions.isEmpty()) {
                    // A skipped minion attack is not removed and still uses up one loop pass.
                    continue;
                }

                nextAttack.doAttack();
                // Every player within 25 blocks is told which attack was used. Unlike retarget,
                // NPC-tagged players are not filtered out.
                for (Entity e : getBaseEntity().getNearbyEntities(25, 25, 25).stream().filter(entity -> {
                    return (entity instanceof Player);
                }).collect(Collectors.toList())) {
                    e.sendMessage(FactionsKore.c(bossFeature.getUseAttack().replace("{BOSS_NAME}", displayName).replace("{ATTACK_NAME}", nextAttack.getAttackType().getName())));
                }

                // At most one attack is performed per call.
                return;
            } else {
                // A failed roll removes that attack so it is not retried in this call.
                toIterateAttacks.remove(nextAttack);
            }
        }
    }

    /**
     * Called for each hit on the boss. The checks run in order (minions alive, then ranged
     * immunity, then melee immunity), and the first one that applies cancels the event before any
     * damage is recorded.
     */
    public void damageBoss(EntityDamageByEntityEvent event, double damage, Player damager, boolean physical) {
        // Players who hit the boss without being enrolled join silently with zero damage, so
        // attackMap.get below has an entry.
        if (!participants.contains(damager)) {
            addPlayerToFight(damager, null, false);
        }

        // Make sure that all the minions are alive.
        minions = minions.stream().filter(Entity::isValid).collect(Collectors.toList());

        // The boss cannot be hurt while any valid minion remains. Minions 50 or more blocks from
        // the boss each take 20 damage per blocked hit, so fled minions cannot stall the fight
        // forever.
        if (!minions.isEmpty()) {
            // If any minions are too far away, damage them.
            for(Entity e : minions) {
                if (e.getLocation().toVector().distance(getBaseEntity().getLocation().toVector()) >= 50) {
                    ((LivingEntity)e).damage(20);
                }
            }

            damager.sendMessage(FactionsKore.c("&cYou can't attack the boss while it still has minions alive! Attack the minions first! &7&o(Minions over 50 " +
                    "blocks away will take 20 damage per hit on boss)"));
            event.setCancelled(true);
            return;
        }

        // physical is false for non-melee hits such as arrows, so this blocks them while the phase
        // is immune to arrows.
        if (phaseMap.get(phase).isImmuneToArrows() && !physical) {
            damager.sendMessage(FactionsKore.c("&cThe boss is currently immune to all non-physical attacks! Try using a sword or axe!"));
            event.setCancelled(true);
            return;
        }

        if (phaseMap.get(phase).isImmuneToPhysical() && physical) {
            damager.sendMessage(FactionsKore.c("&cThe boss is currently immune to all physical attacks! Try using a bow!"));
            event.setCancelled(true);
            return;
        }

        // Adds this hit to the player's running total. For example, 45.5 earlier plus a 12 hit
        // gives 57.5.
        double totalDamage = damage + attackMap.get(damager);
        // "#.#" shows at most one decimal place, so 12.34 is shown as 12.3.
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        damager.sendMessage(FactionsKore.c(bossFeature.getAttackedBossMessage()
                .replace("{DAMAGE}", decimalFormat.format(damage))
                .replace("{BOSS_NAME}", displayName)
                .replace("{DAMAGE_TOTAL}", decimalFormat.format(totalDamage))));
        attackMap.replace(damager, totalDamage);

        // Uses the entity's health before this hit lands. For example, 500 health and a 30 hit
        // stores 470, which checkPhase and the end test then use.
        this.totalHealth = baseEntity.getHealth() - damage;
        checkPhase();

        // The fight ends when the stored health reaches zero or below, even though the event
        // itself still goes through.
        if (Double.compare(totalHealth, 0) <= 0) {
            endFight();
        }
    }

    /**
     * Switches to the first other phase, in map iteration order, whose range from ending (low) to
     * beginning (high) contains totalHealth. For example, a phase with beginning 600 and ending
     * 300 is entered at 450 health.
     */
    private void checkPhase() {
        // The current phase is skipped, so staying inside its range changes nothing.
        for (int integer: phaseMap.keySet()) {
            if (integer == this.phase) {
                continue;
            }
            Phase phase = phaseMap.get(integer);
                if (Double.compare(getTotalHealth(), phase.getEnding()) >= 0 && Double.compare(getTotalHealth(), phase.getBeginning()) <= 0) {
                    this.phase = integer;
                    // Players within 3 blocks are told the new phase number and knocked away from
                    // the boss.
                    for (Entity nearbys : baseEntity.getNearbyEntities(3, 3, 3).stream().filter(entity -> {
                        return (entity instanceof Player);
                    }).collect(Collectors.toList())) {
                        Player players = (Player)nearbys;
                        players.sendMessage(FactionsKore.c(bossFeature.getPhaseChangeMessage().replace("{NEXT_PHASE}", this.phase + "")));
                        // This vector points from the player to the boss. Negating it and setting
                        // Y to 1 throws the player away from the boss and upward.
                        Vector vector = baseEntity.getLocation().toVector().subtract(players.getLocation().toVector());
                        vector.setX(vector.getX());
                        vector.setZ(vector.getZ());
                        players.setVelocity(vector.multiply(-1).setY(1));
                    }
                    // Applies the new phase's attribute values the same way the start methods
                    // apply the configured ones.
                    NBTEntity nms = new NBTEntity(baseEntity);
                    NBTCompoundList attrs = nms.getCompoundList("Attributes");
                    for (NBTListCompound object: attrs) {

                        // A value of -2 leaves the attribute unchanged
                        switch (object.getString("Name")) {
                            case "generic.knockbackResistance":
                                if (phase.getKbres() != -2)
                                    object.setDouble("Base", phase.getKbres());
                                break;
                            case "generic.movementSpeed":
                                if (phase.getMoveSpeed() != -2)
                                    object.setDouble("Base", phase.getMoveSpeed());
                                break;
                            case "generic.attackDamage":
                                if (phase.getAttackDamage() != -2)
                                    object.setDouble("Base", phase.getAttackDamage());
                                break;
                        }
                    }
                    // Only one phase change happens per call, even if more than one range matches.
                    break;
                }



        }
    }


    /**
     * Fills the top-three placeholders from the ranked list. Counts are checked against
     * attackMap.size(), which matches the list because endFight builds the list from that map.
     * Missing ranks become "None" and "0".
     */
    private String formatString(final String in, List<Map.Entry<Player, Double>> iteratingList) {
        // "####.##" allows up to two decimals and drops trailing zeros, so 1234.5 is shown as
        // 1234.5.
        DecimalFormat decimalFormat = new DecimalFormat("####.##");

        String afterOne = in.replace("{PLAYER_1}", attackMap.size() >= 1 ? iteratingList.get(0).getKey().getDisplayName() : "None");
        String afterTwo = afterOne.replace("{PLAYER_2}", attackMap.size() >= 2 ? iteratingList.get(1).getKey().getDisplayName() : "None");
        String afterThree = afterTwo.replace("{PLAYER_3}", attackMap.size() >= 3 ? iteratingList.get(2).getKey().getDisplayName() : "None");
        String afterDamageOne = afterThree.replace("{DAMAGE_1}", attackMap.size() >= 1 ? decimalFormat.format(iteratingList.get(0).getValue()) : "0");
        String afterDamageTwo = afterDamageOne.replace("{DAMAGE_2}", attackMap.size() >= 2 ? decimalFormat.format(iteratingList.get(1).getValue()) + "" : "0");
        String afterDamageThree = afterDamageTwo.replace("{DAMAGE_3}", attackMap.size() >= 3 ? decimalFormat.format(iteratingList.get(2).getValue()) + "" : "0");
        return afterDamageThree.replace("{BOSS_NAME}", displayName);
    }
    
    /**
     * The validity check makes a second call a no-op once the boss has been removed, for example
     * when damageBoss triggers the end again.
     */
    public void endFight() {
        if (!baseEntity.isValid())
            return;

        if (itemBuilder != null) {
            // nextFloat()*100 falls in [0, 100), so a chanceToDrop of 25 drops the item about a
            // quarter of the time.
            if (ThreadLocalRandom.current().nextFloat() * 100 < chanceToDrop) {
                baseEntity.getWorld().dropItemNaturally(baseEntity.getLocation(), itemBuilder.getStack());
            }
        }

        // The boss is removed before any messages or rewards go out.
        baseEntity.remove();

        // Ranks come from the order FactionsKore.sortByValues returns. The same list feeds both
        // the placeholders and the reward ranks.
        List<Map.Entry<Player, Double>> iteratingList = new ArrayList<>(FactionsKore.sortByValues(attackMap).entrySet());
        ListIterator<Map.Entry<Player, Double>> rewardIterator = iteratingList.listIterator();


        // Minions are removed together with the boss so none remain after the fight.
        minions.forEach(Entity::remove);

        List<String> defeatBossmessage = FactionsKore.get().getFeature(BossFeature.class).getDefeatBossmessage();
        // Every participant gets each defeat line with placeholders filled, plus the death sound,
        // whether or not they did any damage.
        for (Player player : participants) {
            for (String string : defeatBossmessage) {
                player.sendMessage(FactionsKore.c(formatString(string, iteratingList)));
            }
            player.playSound(player.getLocation(), Sound.ENDERDRAGON_DEATH, .5F, .5F);
        }

        // Rank i+1 runs the console commands listed under rewards.<i+1>, if that key exists. Ranks
        // with no configured rewards are skipped.
        for (int i = 0; i < iteratingList.size(); i++) {
            // The iterator advances before the config check, so it stays in step with i when a
            // rank is skipped.
            Map.Entry<Player, Double> mapped = rewardIterator.next();
            if (!getConfig().contains("feature.bosses." + getName() + ".rewards." + (i + 1))) {
                continue;
            }
            for (String command : getConfig().getStringList("feature.bosses." + getName() + ".rewards." + (i + 1))) {
                // {DAMAGE} is rounded to a whole number, so 152.6 becomes 153.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{PLAYER}", mapped.getKey().getName()).replace("{DAMAGE}", Math.round(mapped.getValue()) + ""));
            }
        }
    }

    /**
     * Only adds to the list. Nothing is spawned or targeted here.
     */
    public void addMinion(Entity entity) {
        minions.add(entity);
    }

    /**
     * Checks the participants list, which includes players who joined silently by hitting the
     * boss.
     */
    public boolean isPlayerParticipating(Player player) {
        return getParticipants().contains(player);
    }

    /**
     * Null until startFight or startFightWithoutPlayer has run.
     */
    public Entity getBaseEntity() {
        return baseEntity;
    }
}
