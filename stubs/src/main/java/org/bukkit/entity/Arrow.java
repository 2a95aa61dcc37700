// Stand-in for the Bukkit API (org.bukkit.entity.Arrow): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
