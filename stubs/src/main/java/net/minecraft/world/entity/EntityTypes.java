// Stand-in for Minecraft's entity types (net.minecraft.world.entity.EntityTypes): only the members the version adapters call.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.world.entity.item.EntityFallingBlock;
import net.minecraft.world.entity.monster.EntityGiantZombie;
import net.minecraft.world.entity.monster.EntityGuardianElder;
import net.minecraft.world.entity.monster.EntitySkeletonWither;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.level.World;

import org.bukkit.entity.EntityType;

public class EntityTypes<T extends Entity> {
    private static final Map<EntityType, EntityTypes<?>> BY_BUKKIT_TYPE = new ConcurrentHashMap<>();

    public static final EntityTypes<EntityGuardianElder> A = new EntityTypes<>(EntityType.ELDER_GUARDIAN, EntityGuardianElder::new);
    public static final EntityTypes<EntityFallingBlock> L = new EntityTypes<>(EntityType.FALLING_BLOCK, EntityFallingBlock::new);
    public static final EntityTypes<EntitySlime> aL = new EntityTypes<>(EntityType.SLIME, EntitySlime::new);
    public static final EntityTypes<EntitySkeletonWither> bl = new EntityTypes<>(EntityType.WITHER_SKELETON, EntitySkeletonWither::new);
    /** 1.20 R3's names of the types above. */
    public static final EntityTypes<EntityGuardianElder> B = A;
    public static final EntityTypes<EntityFallingBlock> M = L;
    public static final EntityTypes<EntitySlime> aM = aL;
    public static final EntityTypes<EntitySkeletonWither> bn = bl;
    private static final EntityTypes<EntityGiantZombie> GIANT = new EntityTypes<>(EntityType.GIANT, EntityGiantZombie::new);

    private final EntityType bukkitType;
    private final BiFunction<EntityTypes<?>, World, T> factory;

    private EntityTypes(EntityType bukkitType, BiFunction<EntityTypes<?>, World, T> factory) {
        this.bukkitType = bukkitType;
        this.factory = factory;
        BY_BUKKIT_TYPE.put(bukkitType, this);
    }

    /** The type of a Bukkit entity type: the one above, or a plain entity, mob or creature. */
    public static EntityTypes<?> of(EntityType bukkitType) {
        EntityTypes<?> type = BY_BUKKIT_TYPE.get(bukkitType);
        if (type != null)
            return type;
        // Any type not listed above gets a generic class, chosen by whether it is alive and its
        // kind, while Minecraft has a dedicated class for each type.
        if (!bukkitType.isAlive())
            return new EntityTypes<>(bukkitType, Entity::new);
        if (bukkitType == EntityType.SLIME || bukkitType == EntityType.MAGMA_CUBE || bukkitType == EntityType.GHAST)
            return new EntityTypes<>(bukkitType, EntityInsentient::new);
        return new EntityTypes<>(bukkitType, EntityCreature::new);
    }

    public EntityType getBukkitType() {
        return bukkitType;
    }

    /** Makes a new entity of this type, not yet in the world. */
    public T a(World level) {
        return factory.apply(this, level);
    }
}
