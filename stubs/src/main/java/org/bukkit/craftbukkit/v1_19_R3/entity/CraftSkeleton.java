// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftSkeleton): a skeleton of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Skeleton;

public class CraftSkeleton extends CraftCreature implements Skeleton {
    public CraftSkeleton(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }
}
