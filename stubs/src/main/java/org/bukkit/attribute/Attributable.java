// Stand-in for the Bukkit API (org.bukkit.attribute.Attributable): only the members FactionsKore calls.
package org.bukkit.attribute;

public interface Attributable {
    /** The attribute of the entity, or null if it has none. */
    AttributeInstance getAttribute(Attribute attribute);
}
