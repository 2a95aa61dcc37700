// Stand-in for the Bukkit API (org.bukkit.entity.Spider): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Spider extends Monster {
}
