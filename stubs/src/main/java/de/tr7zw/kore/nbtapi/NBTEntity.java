// Stand-in for the NBT API (de.tr7zw.kore.nbtapi.NBTEntity): only the members FactionsKore calls.
package de.tr7zw.kore.nbtapi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;

/**
 * The tags of an entity; the stand-in keeps them by entity id for as long as the server runs.
 */
public class NBTEntity extends NBTCompound {
    private static final Map<UUID, Map<String, Object>> TAGS = new ConcurrentHashMap<>();

    private final UUID entity;

    public NBTEntity(Entity entity) {
        this.entity = entity.getUniqueId();
    }

    @Override
    protected Map<String, Object> read() {
        return TAGS.computeIfAbsent(entity, id -> new LinkedHashMap<>());
    }

    @Override
    protected void write(Consumer<Map<String, Object>> change) {
        change.accept(read());
    }

    /** Merges a compound into the entity's tags: compounds into compounds, other values replaced. */
    public void mergeCompound(NBTCompound compound) {
        write(values -> merge(values, compound.read()));
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            if (entry.getValue() instanceof Map && into.get(entry.getKey()) instanceof Map)
                merge((Map<String, Object>) into.get(entry.getKey()), (Map<String, Object>) entry.getValue());
            else
                into.put(entry.getKey(), entry.getValue() instanceof Map
                        ? new LinkedHashMap<>((Map<String, Object>) entry.getValue()) : entry.getValue());
        }
    }
}
