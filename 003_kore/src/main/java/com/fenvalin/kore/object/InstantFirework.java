package com.fenvalin.kore.object;

import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;

/**
 * A firework that bursts with its effect as soon as it is made.
 */
public class InstantFirework {
    public InstantFirework(FireworkEffect effect, Location location) {
        Firework firework = location.getWorld().spawn(location, Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffect(effect);
        firework.setFireworkMeta(meta);
        firework.detonate();
    }
}
