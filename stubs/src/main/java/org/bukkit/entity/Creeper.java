// Stand-in for the Bukkit API (org.bukkit.entity.Creeper): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Creeper extends Monster {
    /** Makes the creeper explode now. */
    void explode();

    /** A powered (charged) creeper's explosion is twice as big. */
    void setPowered(boolean value);
}
