// Stand-in for the Bukkit API (org.bukkit.entity.Projectile): only the members FactionsKore calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
