// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftGuardian): a guardian of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Guardian;

public class CraftGuardian extends CraftCreature implements Guardian {
    public CraftGuardian(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }
}
