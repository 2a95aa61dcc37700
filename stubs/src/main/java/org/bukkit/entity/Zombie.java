// Stand-in for the Bukkit API (org.bukkit.entity.Zombie): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Zombie extends LivingEntity {
    void setBaby(boolean flag);
}
