// Stand-in for the Bukkit API (org.bukkit.entity.Monster): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Monster extends Creature {
}
