// Stand-in for the NBT API (de.tr7zw.kore.nbtapi.NBTCompound): only the members FactionsKore calls.
package de.tr7zw.kore.nbtapi;

import java.util.Map;
import java.util.function.Consumer;

/**
 * A compound tag: named values (strings, numbers, booleans, lists and compounds).
 * Missing values read as Minecraft reads them: "", 0 and false.
 */
public abstract class NBTCompound {
    /** The compound's values, to read only. */
    protected abstract Map<String, Object> read();

    /** Changes the compound's values and stores them. */
    protected abstract void write(Consumer<Map<String, Object>> change);

    public boolean hasTag(String key) {
        return read().containsKey(key);
    }

    public boolean hasKey(String key) {
        return hasTag(key);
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

    public void setBoolean(String key, Boolean value) {
        write(values -> values.put(key, value));
    }

    public Boolean getBoolean(String key) {
        return Boolean.TRUE.equals(read().get(key));
    }

    @Override
    public String toString() {
        return read().toString();
    }
}
