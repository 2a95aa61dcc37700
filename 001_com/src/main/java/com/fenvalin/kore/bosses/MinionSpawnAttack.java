/*
 * Boss attack that spawns totalSpawned minions evenly around the boss, one block out horizontally
 * at foot level. For each minion, doAttack works out the spot from a yaw step of 360 /
 * totalSpawned and spawns the entity through createEntity. It then aims the minion at the nearest
 * player, applies the configured damage, health, display name, "nodrops" marker and optional skull
 * helmet, and registers it with the boss. The isElder, isWither and slimeSize options only change
 * which entity createEntity produces.
 */
package com.fenvalin.kore.bosses;

import com.deanveloper.skullcreator.SkullCreator;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.NMSUtil;
import com.fenvalin.nms.WineSpigot;
import com.fenvalin.nms.struct.EntityAttribute;

import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Spawns an entity as a minion
 */
public class MinionSpawnAttack extends Attack
{
    private int totalSpawned;
    private EntityType typeSpawned;
    /**
     * Yaw step between neighbouring minions, in degrees.
     */
    float degreeChange;
    private double spawnedHealth;
    private double spawnedDamage;
    private boolean isAdult;
    private boolean isElder;
    private boolean isWither;
    private int slimeSize = 0;
    private String minionDisplayName;

    public MinionSpawnAttack(int chance, int totalSpawned, Boss boss, AttackType attackType, EntityType typeSpawned,
							 Config config, String configPath, boolean isAdult, boolean isElder, boolean isWither, double spawnedHealth,
							 double spawnedDamage, int slimeSize)
    {
        super(chance, config, boss, attackType);
        this.totalSpawned = totalSpawned;
        this.typeSpawned = typeSpawned;
        // With totalSpawned 0 the float division gives Infinity, but the spawn loop then never
        // runs, so nothing uses it.
        degreeChange = 360F / totalSpawned;
        this.spawnedHealth = spawnedHealth;
        this.spawnedDamage = spawnedDamage;
        this.isAdult = isAdult;
        this.minionDisplayName = getConfig().getString(configPath + ".display-name", "&2&lMINION");
        this.slimeSize = slimeSize;
        this.isWither = isWither;
        this.isElder = isElder;
    }

    @Override
    public void doAttack()
    {
        //Spawns minions in a circle.
        for(int x = 1; x <= totalSpawned; x++)
        {
            // Requires the boss's base entity to be a LivingEntity; the cast fails otherwise.
            LivingEntity livingEntity = (LivingEntity) getBoss().getBaseEntity();

            Location spawnLocation = livingEntity.getEyeLocation();
            // With totalSpawned 4 the step is 90, so x = 1..4 gives yaws 90, 0, -90 and -180: one
            // minion per quarter turn.
            spawnLocation.setYaw(360 - (degreeChange * x) - 180);
            spawnLocation.setPitch(0);
            // Pitch 0 makes getDirection a horizontal unit vector. Adding it to the boss's foot
            // position puts the minion one block away at the boss's feet level, and the eye
            // location serves only to carry yaw and pitch.
            spawnLocation = spawnLocation.getDirection().add(livingEntity.getLocation().toVector()).toLocation(livingEntity.getWorld());
            // Block coordinates shifted right by 4 give chunk coordinates (16 blocks per chunk);
            // the chunk is loaded before spawning into it.
            spawnLocation.getWorld().loadChunk(spawnLocation.getBlockX() >> 4, spawnLocation.getBlockZ() >> 4);

            LivingEntity minion = (LivingEntity) createEntity(spawnLocation);

            NMS.getTheNMS().getMagicEntities().setLoadChunks(minion, true);
            NMSUtil.setEntityAge(minion, isAdult);
            Player closestPlayer = null;
            // The starting bound of 100 exceeds any distance inside the 15-block box (its corner
            // is about 26 away), so the closest player found always wins.
            double distance = 100;

            for(Entity entity : minion.getNearbyEntities(15, 15, 15).stream().filter(candidate -> candidate instanceof Player).collect(Collectors.toList()))
            {
                if(minion.getLocation().toVector().distance(entity.getLocation().toVector()) < distance)
                {
                    closestPlayer = (Player)entity;
                    distance = minion.getLocation().toVector().distance(entity.getLocation().toVector());
                }
            }
            // When no player is in the box, closestPlayer stays null and is passed to setTarget as
            // is.
            if(minion instanceof Creature)
                ((Creature)minion).setTarget(closestPlayer);
            NMS.getTheNMS().getMagicEntities().setAttribute(minion, EntityAttribute.ATTACK_DAMAGE, spawnedDamage);
            if(minion instanceof Ageable && isAdult)
                ((Ageable)minion).setAdult();
            minion.setCustomNameVisible(true);
            minion.setCustomName(MS.parseSingle(minionDisplayName));
            // Marks the minion with "nodrops" metadata whose accessors all report true or 1;
            // invalidate does nothing.
            minion.setMetadata("nodrops", new MetadataValue()
            {
                @Override public Object value()
                {
                    return true;
                }
                @Override public int asInt()
                {
                    return 1;
                }
                @Override public float asFloat()
                {
                    return 1;
                }
                @Override public double asDouble()
                {
                    return 1;
                }
                @Override public long asLong()
                {
                    return 1;
                }
                @Override public short asShort()
                {
                    return 1;
                }
                @Override public byte asByte()
                {
                    return 1;
                }
                @Override public boolean asBoolean()
                {
                    return true;
                }
                @Override public String asString()
                {
                    return "true";
                }
                @Override public Plugin getOwningPlugin()
                {
                    return FactionsKore.get();
                }
                @Override public void invalidate()
                {

                }
            });
            // Max health is set first because Bukkit rejects a health value above the current
            // maximum.
            minion.setMaxHealth(spawnedHealth);
            minion.setHealth(spawnedHealth);

            // The skull-url value under the boss's config section is appended to the texture
            // server base, and the resulting head becomes the minion's helmet.
            if(getConfig().contains("feature.bosses." + getBoss().getName() + ".skull-url"))
            {
                ItemStack skull = SkullCreator.itemFromUrl("http://textures.minecraft.net/texture/" + getConfig().getString("feature.bosses." + getBoss().getName() + ".skull-url"));
                minion.getEquipment().setHelmet(skull);
            }

            // Hands the finished minion to the boss, after all attributes and equipment are
            // applied.
            getBoss().addMinion(minion);
        }
    }

    /**
     * Chooses a spawner by type. Giants use the AI-enabled variant only when the isWineSpigot
     * check passes, and slimes take slimeSize and spawnedHealth. Skeletons and guardians become
     * wither and elder forms when their flags are set, and every other case uses the generic spawn
     * by entity class.
     */
    private Entity createEntity(Location spawnLocation)
    {
        Object toReturn = null;
        if(typeSpawned == EntityType.GIANT && WineSpigot.isWineSpigot())
        {
            toReturn = NMS.getTheNMS().getMagicEntities().spawnGiantWithAI(spawnLocation);
        }
        else if(typeSpawned == EntityType.SLIME)
        {
            toReturn = NMS.getTheNMS().getMagicEntities().spawnSlimeWithSize(spawnLocation, slimeSize, spawnedHealth);
        }
        else if(typeSpawned == EntityType.SKELETON && isWither)
        {
            toReturn = NMS.getTheNMS().getMagicEntities().spawnWitherSkeleton(spawnLocation);

        }
        else if(typeSpawned == EntityType.GUARDIAN && isElder)
        {
            toReturn = NMS.getTheNMS().getMagicEntities().spawnElderGuardian(spawnLocation);
        }
        else
        {
            toReturn = NMS.getTheNMS().getMagicEntities().spawnEntity(spawnLocation.getWorld(), spawnLocation, typeSpawned.getEntityClass());
        }
        // The spawners return Object, so the result is cast back; callers then cast it further to
        // LivingEntity.
        return (Entity) toReturn;
    }
}
