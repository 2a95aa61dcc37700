// Stand-in for the Bukkit API (org.bukkit.entity.Horse): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Horse extends Animals {
}
