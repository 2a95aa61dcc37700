// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.CraftWorldBorder): a world's border, in memory.
package org.bukkit.craftbukkit.v1_19_R3;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public class CraftWorldBorder implements WorldBorder {
    private final World world;
    private double size = 5.9999968E7;
    private double centerX;
    private double centerZ;

    public CraftWorldBorder(World world) {
        this.world = world;
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public void setSize(double newSize) {
        this.size = Math.max(1.0, Math.min(newSize, 5.9999968E7));
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    @Override
    public void setCenter(double x, double z) {
        // Any coordinates are taken unchecked here, unlike CraftBukkit, which limits the centre.
        this.centerX = x;
        this.centerZ = z;
    }
}
