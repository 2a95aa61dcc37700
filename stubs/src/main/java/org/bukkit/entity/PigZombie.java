// Stand-in for the Bukkit API (org.bukkit.entity.PigZombie): only the members FactionsKore calls.
package org.bukkit.entity;

public interface PigZombie extends Zombie {
}
