// Stand-in for the Bukkit API (org.bukkit.entity.Bat): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Bat extends Mob {
}
