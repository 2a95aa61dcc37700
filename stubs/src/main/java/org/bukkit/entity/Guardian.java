// Stand-in for the Bukkit API (org.bukkit.entity.Guardian): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Guardian extends Monster {
}
