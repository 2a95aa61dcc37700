// Stand-in for the NBT API (de.tr7zw.kore.nbtapi.NBTCompound): only the members FactionsKore calls.
package de.tr7zw.kore.nbtapi;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

/**
 * A compound tag: named values (strings, numbers, booleans, lists and compounds).
 * Missing values read as Minecraft reads them: "", 0 and false.
 */
public abstract class NBTCompound implements ReadableNBT {
    /** The compound's values, to read only. */
    protected abstract Map<String, Object> read();

    /** Changes the compound's values and stores them. */
    protected abstract void write(Consumer<Map<String, Object>> change);

    public boolean hasTag(String key) {
        return read().containsKey(key);
    }

    public boolean hasTag(String key, NBTType type) {
        return type.holds(read().get(key));
    }

    public boolean hasKey(String key) {
        return hasTag(key);
    }

    public void removeKey(String key) {
        write(values -> values.remove(key));
    }

    public void setString(String key, String value) {
        write(values -> values.put(key, value));
    }

    public String getString(String key) {
        Object value = read().get(key);
        return value == null ? "" : value.toString();
    }

    public void setInteger(String key, Integer value) {
        write(values -> values.put(key, value));
    }

    public Integer getInteger(String key) {
        Object value = read().get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void setLong(String key, Long value) {
        write(values -> values.put(key, value));
    }

    public Long getLong(String key) {
        Object value = read().get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public void setDouble(String key, Double value) {
        write(values -> values.put(key, value));
    }

    public Double getDouble(String key) {
        Object value = read().get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0D;
    }

    public void setBoolean(String key, Boolean value) {
        write(values -> values.put(key, value));
    }

    public Boolean getBoolean(String key) {
        // Only a stored Boolean reads true: an SNBT 1b, kept as Integer 1, gives false here, where
        // NBT-API reads any nonzero byte as true.
        return Boolean.TRUE.equals(read().get(key));
    }

    public void setShort(String key, Short value) {
        write(values -> values.put(key, value));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(String key, T defaultValue) {
        Object value = read().get(key);
        return defaultValue != null && defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
    }

    /** The compound under the key, or null if there is none. */
    @Override
    public NBTCompound getCompound(String key) {
        return read().get(key) instanceof Map ? new Child(this, key) : null;
    }

    /** The compound under the key, added empty if there is none. */
    public NBTCompound addCompound(String key) {
        if (!(read().get(key) instanceof Map))
            write(values -> values.put(key, new LinkedHashMap<String, Object>()));
        return new Child(this, key);
    }

    public NBTCompound getOrCreateCompound(String key) {
        return addCompound(key);
    }

    @Override
    public Set<String> getKeys() {
        return new LinkedHashSet<>(read().keySet());
    }

    @Override
    public String toString() {
        return read().toString();
    }

    /** A compound inside another one; its changes are stored through its parent. */
    private static final class Child extends NBTCompound {
        private final NBTCompound parent;
        private final String key;

        Child(NBTCompound parent, String key) {
            this.parent = parent;
            this.key = key;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Map<String, Object> read() {
            return (Map<String, Object>) parent.read().get(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void write(Consumer<Map<String, Object>> change) {
            parent.write(values -> change.accept((Map<String, Object>) values.get(key)));
        }
    }
}
