// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.attribute.CraftAttributeInstance): an attribute's base value.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/**
 * Keeps only a base value, with no modifiers, unlike CraftBukkit's.
 */
public class CraftAttributeInstance implements AttributeInstance {
    private double baseValue;

    public CraftAttributeInstance(Attribute attribute) {
        this.baseValue = attribute.getDefaultValue();
    }

    @Override
    public void setBaseValue(double value) {
        this.baseValue = value;
    }
}
