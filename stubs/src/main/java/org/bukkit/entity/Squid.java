// Stand-in for the Bukkit API (org.bukkit.entity.Squid): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Squid extends Creature {
}
