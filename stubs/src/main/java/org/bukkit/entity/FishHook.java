// Stand-in for the Bukkit API (org.bukkit.entity.FishHook): only the members FactionsKore calls.
package org.bukkit.entity;

public interface FishHook extends Projectile {
}
