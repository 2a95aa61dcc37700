// Stand-in for the Bukkit API (org.bukkit.entity.Snowman): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Snowman extends Creature {
}
