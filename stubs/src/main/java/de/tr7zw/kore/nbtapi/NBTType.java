// Stand-in for the NBT API (de.tr7zw.kore.nbtapi.NBTType): only the members FactionsKore calls.
package de.tr7zw.kore.nbtapi;

/**
 * The type of a tag, known by the Java type its value is kept as.
 */
public enum NBTType {
    NBTTagLong(Long.class);

    private final Class<?> valueType;

    NBTType(Class<?> valueType) {
        this.valueType = valueType;
    }

    /** @return true if the value is a tag of this type */
    boolean holds(Object value) {
        return valueType.isInstance(value);
    }
}
