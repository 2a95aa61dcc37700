// Stand-in for the Bukkit API (org.bukkit.entity.ThrownPotion): only the members FactionsKore calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public interface ThrownPotion extends Projectile {
    /** Sets the splash potion it is. */
    void setItem(ItemStack item);

    void setShooter(ProjectileSource source);
}
