// Stand-in for the Bukkit API (org.bukkit.entity.EnderPearl): a thrown ender pearl.
package org.bukkit.entity;

public interface EnderPearl extends Projectile {
}
