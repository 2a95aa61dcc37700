// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftGiant): a giant of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Giant;

public class CraftGiant extends CraftCreature implements Giant {
    public CraftGiant(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }
}
