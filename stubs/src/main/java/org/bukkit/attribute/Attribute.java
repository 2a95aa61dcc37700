// Stand-in for the Bukkit API (org.bukkit.attribute.Attribute): only the members FactionsKore calls.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_ATTACK_DAMAGE(2), GENERIC_MOVEMENT_SPEED(0.25), GENERIC_KNOCKBACK_RESISTANCE(0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The base value of a mob that nothing changed. */
    public double getDefaultValue() {
        return defaultValue;
    }
}
