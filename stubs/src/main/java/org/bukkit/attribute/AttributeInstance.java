// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeInstance): only the members FactionsKore calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    void setBaseValue(double value);
}
