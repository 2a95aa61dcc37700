package com.fenvalin.kore.util;

import com.fenvalin.kore.NMS;
import com.fenvalin.kore.object.AffineTransform;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * A line of dust particles between two points relative to where it is drawn.
 */
public class ParticleLine {
    /** The distance between two particles. */
    private static final double STEP = 0.25;

    private final Vector from;
    private final Vector to;
    private int range = 32;
    private AffineTransform transform = new AffineTransform();
    private Color color = Color.RED;

    public ParticleLine(Vector from, Vector to) {
        this.from = from;
        this.to = to;
    }

    /**
     * @param range the line is only drawn when a player is this close
     */
    public ParticleLine range(int range) {
        this.range = range;
        return this;
    }

    public ParticleLine transform(AffineTransform transform) {
        this.transform = transform;
        return this;
    }

    public ParticleLine color(Color color) {
        this.color = color;
        return this;
    }

    /**
     * Draws the transformed line from the location.
     */
    public void spawnAt(Location location) {
        boolean anyone = false;
        for (Entity entity : location.getWorld().getNearbyEntities(location, range, range, range)) {
            if (entity instanceof Player && !entity.hasMetadata("NPC")) {
                anyone = true;
                break;
            }
        }
        if (!anyone)
            return;

        Vector start = transform.apply(from);
        Vector line = transform.apply(to).subtract(start);
        int steps = (int) Math.ceil(line.length() / STEP);
        for (int i = 0; i <= steps; i++) {
            Vector at = start.clone().add(line.clone().multiply(steps == 0 ? 0 : (double) i / steps));
            NMS.getTheNMS().getWorld(location.getWorld()).spawnDustParticle(location.clone().add(at), color);
        }
    }
}
