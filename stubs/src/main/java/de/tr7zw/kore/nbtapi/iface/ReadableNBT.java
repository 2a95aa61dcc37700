// Stand-in for the NBT API (de.tr7zw.kore.nbtapi.iface.ReadableNBT): only the members FactionsKore calls.
package de.tr7zw.kore.nbtapi.iface;

import java.util.Set;

import de.tr7zw.kore.nbtapi.NBTType;

/**
 * Tags to read; missing values read as "", 0 and false.
 */
public interface ReadableNBT {
    boolean hasTag(String key);

    boolean hasTag(String key, NBTType type);

    String getString(String key);

    Integer getInteger(String key);

    Long getLong(String key);

    Boolean getBoolean(String key);

    /** The value under the key if it is of the default's type, else the default. */
    <T> T getOrDefault(String key, T defaultValue);

    /** The compound under the key, or null if there is none. */
    ReadableNBT getCompound(String key);

    Set<String> getKeys();
}
