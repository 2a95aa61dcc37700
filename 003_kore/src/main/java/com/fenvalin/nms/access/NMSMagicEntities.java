package com.fenvalin.nms.access;

import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.struct.EntityAttribute;
import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Giant;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.SmallFireball;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.util.Vector;

/**
 * Access to entity details that differ between server versions.
 */
public interface NMSMagicEntities {
    GameProfile getGameProfile(Player player);

    /**
     * Spawn a giant that attacks players (a plain giant stands still).
     *
     * @param location where to spawn it.
     * @return the giant.
     */
    Giant spawnGiantWithAI(Location location);

    Slime spawnSlimeWithSize(Location location, int size, double health);

    Skeleton spawnWitherSkeleton(Location location);

    Guardian spawnElderGuardian(Location location);

    /**
     * Spawn a fireball that hurts the players near where it hits (but not its spawner) and breaks no blocks.
     *
     * @param location where to spawn it.
     * @param spawner  the entity that shoots it.
     * @param velocity its velocity.
     * @param damage   the damage to each player it hurts.
     * @return the fireball.
     */
    SmallFireball spawnBossFireball(Location location, LivingEntity spawner, Vector velocity, double damage);

    /**
     * Create an entity without adding it to the world.
     */
    <T extends Entity> T createEntity(World world, Location location, Class<T> clazz);

    void setKiller(LivingEntity entity, Player killer);

    <T extends Entity> T spawnEntity(World world, Location location, Class<T> clazz);

    <T extends Entity> T spawnEntity(World world, Location location, Class<T> clazz, CreatureSpawnEvent.SpawnReason reason);

    FallingBlock spawnFallingBlock(Location location, Material material, byte data);

    /**
     * Save the data of a player (inventory, location, effects...) to a text tag.
     */
    String saveToTag(Player player);

    /**
     * Load the data of a player from a text tag made by {@link #saveToTag(Player)}.
     */
    void loadFromTag(Player player, String tag);

    void setLoadChunks(Entity entity, boolean value);

    /**
     * Keep the chunk of an entity that does not move loaded while the entity lives.
     */
    void setImmovableLoadChunks(Entity entity, boolean value);

    /**
     * Spawn a falling block that calls back when it lands instead of turning into a block.
     */
    FallingBlock spawnFallingBlockLandCallback(Location location, NMSBlockData blockData, Consumer<FallingBlock> onLand);

    /**
     * Check whether the spawn rules of an entity allow it where it stands.
     */
    boolean canEntitySpawn(LivingEntity entity);

    /**
     * Check whether an entity has the room it needs where it stands.
     */
    default boolean isEntitySpawnUnobstructed(LivingEntity entity) {
        return canEntitySpawn(entity);
    }

    void setAttribute(LivingEntity entity, EntityAttribute attribute, double value);

    void setPersists(Creature entity, boolean value);

    void setNoClip(Entity entity, boolean value);

    void setFromSpawner(Entity entity, boolean value);

    void setMobAI(Entity entity, boolean value);

    /**
     * Make a creeper explode now.
     */
    default void detonateCreeper(Creeper creeper) {
        creeper.explode();
    }
}
