// Stand-in for the Bukkit API (org.bukkit.entity.Wolf): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Wolf extends Animals {
}
