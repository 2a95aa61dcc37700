// Stand-in for Minecraft's compound tag (net.minecraft.nbt.NBTTagCompound): named numbers, written as SNBT text.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class NBTTagCompound {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Puts a long. */
    public void a(String key, long value) {
        values.put(key, value);
    }

    /** Puts a double. */
    public void a(String key, double value) {
        values.put(key, value);
    }

    /** Whether the tag has a key. */
    public boolean e(String key) {
        return values.containsKey(key);
    }

    /** A long, 0 if absent. */
    public long i(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /** A double, 0 if absent. */
    public double k(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0D;
    }

    /** As SNBT: {Key:1L,Other:2.5d}. */
    @Override
    public String toString() {
        return values.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue() + (e.getValue() instanceof Long ? "L" : "d"))
                .collect(Collectors.joining(",", "{", "}"));
    }
}
