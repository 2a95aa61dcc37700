// Stand-in for the Bukkit API (org.bukkit.entity.IronGolem): only the members FactionsKore calls.
package org.bukkit.entity;

public interface IronGolem extends Creature {
}
