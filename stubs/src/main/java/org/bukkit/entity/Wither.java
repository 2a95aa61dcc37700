// Stand-in for the Bukkit API (org.bukkit.entity.Wither): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Wither extends Monster {
}
