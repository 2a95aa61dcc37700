// Stand-in for the Bukkit API (org.bukkit.entity.Sheep): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Sheep extends Animals {
}
