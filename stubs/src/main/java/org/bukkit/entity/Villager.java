// Stand-in for the Bukkit API (org.bukkit.entity.Villager): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Villager extends Ageable {
}
