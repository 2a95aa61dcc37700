// Stand-in for the Bukkit API (org.bukkit.entity.Arrow): only the members FactionsKore calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Arrow extends Projectile {
    void setShooter(ProjectileSource source);
}
