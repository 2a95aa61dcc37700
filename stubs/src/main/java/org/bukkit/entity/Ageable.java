// Stand-in for the Bukkit API (org.bukkit.entity.Ageable): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    void setAdult();

    boolean isAdult();
}
