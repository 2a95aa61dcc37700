// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer): only the members FactionsKore calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Values plugins keep on an entity, by key.
 */
public interface PersistentDataContainer {
    <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value);

    /** @return true if a value of this type is kept under the key */
    <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type);

    /** @return the value of this type kept under the key, or null */
    <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type);

    void remove(NamespacedKey key);
}
