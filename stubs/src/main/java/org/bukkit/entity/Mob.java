// Stand-in for the Bukkit API (org.bukkit.entity.Mob): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    /** Whether the mob thinks and moves on its own. */
    void setAware(boolean aware);
}
