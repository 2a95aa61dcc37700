package com.fenvalin.kore.topexpansion.object;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/**
 * The kind of a spawner that factions top values: the entity it spawns.
 * There is one instance per kind, so instances can be compared with ==.
 */
public final class EntityData {
    /**
     * ConcurrentHashMap makes computeIfAbsent atomic, so two threads asking for the same type get
     * the same instance, which the == comparison relies on. A null type throws
     * NullPointerException.
     */
    private static final Map<EntityType, EntityData> BY_TYPE = new ConcurrentHashMap<>();

    private final EntityType entityType;

    private EntityData(EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * @param entityType The spawned entity type.
     * @return The data of spawners of that type.
     */
    public static EntityData fromType(EntityType entityType) {
        return BY_TYPE.computeIfAbsent(entityType, EntityData::new);
    }

    /**
     * @param creatureSpawner The spawner.
     * @return The data of what the spawner spawns.
     */
    public static EntityData fromSpawner(CreatureSpawner creatureSpawner) {
        return fromType(creatureSpawner.getSpawnedType());
    }

    /**
     * @param name The name of an entity type, as written by {@link #toString()}.
     * @return The data of that type.
     * @throws IllegalArgumentException if there is no entity type of that name.
     */
    public static EntityData valueOf(String name) {
        // toString writes EntityType.name(), so valueOf(toString()) gives back the same instance.
        return fromType(EntityType.valueOf(name));
    }

    @Override
    public String toString() {
        return entityType.name();
    }
}
