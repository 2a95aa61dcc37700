// Stand-in for the Bukkit API (org.bukkit.entity.Chicken): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Chicken extends Animals {
}
