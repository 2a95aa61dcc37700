// Stand-in for the Bukkit API (org.bukkit.entity.Firework): only the members FactionsKore calls.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Entity {
    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);

    /** Bursts the firework now. */
    void detonate();
}
