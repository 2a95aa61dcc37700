// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftSlime): a slime of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Slime;

public class CraftSlime extends CraftLivingEntity implements Slime {
    private int size = 1;

    public CraftSlime(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * Only stores the value; CraftBukkit also resizes the slime and its health.
     */
    @Override
    public void setSize(int size) {
        this.size = size;
    }
}
