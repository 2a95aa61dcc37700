// Stand-in for the Bukkit API (org.bukkit.entity.Giant): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Giant extends Monster {
}
