// Stand-in for the Bukkit API (org.bukkit.entity.Blaze): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Blaze extends Monster {
}
