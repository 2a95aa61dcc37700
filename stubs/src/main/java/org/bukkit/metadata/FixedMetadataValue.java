// Stand-in for the Bukkit API (org.bukkit.metadata.FixedMetadataValue): only the members FactionsKore calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * A value a plugin attaches to an entity under a key.
 */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public int asInt() {
        // A string that is not a number throws here, as it does in asDouble; Bukkit's conversion
        // gives 0 instead.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(asString());
    }

    @Override
    public float asFloat() {
        return (float) asDouble();
    }

    @Override
    public double asDouble() {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(asString());
    }

    @Override
    public long asLong() {
        return (long) asDouble();
    }

    @Override
    public short asShort() {
        return (short) asInt();
    }

    @Override
    public byte asByte() {
        return (byte) asInt();
    }

    @Override
    public boolean asBoolean() {
        // A number 1 becomes "1" here and parses as false; Bukkit gives true for any nonzero
        // number.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(asString());
    }

    @Override
    public String asString() {
        return String.valueOf(value);
    }

    /** A fixed value is never recomputed. */
    @Override
    public void invalidate() {
    }
}
