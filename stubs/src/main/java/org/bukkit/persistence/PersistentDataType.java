// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataType): only the members FactionsKore calls.
package org.bukkit.persistence;

/**
 * The type of a value kept in a persistent data container.
 *
 * @param <T> the type the value is stored as
 * @param <Z> the type the value is read as
 */
public interface PersistentDataType<T, Z> {
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;

    Class<Z> getComplexType();
}
