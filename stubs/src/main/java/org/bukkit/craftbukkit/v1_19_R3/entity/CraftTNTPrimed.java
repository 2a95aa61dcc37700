// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftTNTPrimed): primed TNT in a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

/**
 * Primed TNT that remembers where it was primed.
 */
public class CraftTNTPrimed extends CraftEntity implements TNTPrimed {
    private final Location source;

    public CraftTNTPrimed(CraftServer server, Location location, Location source) {
        super(server, EntityType.PRIMED_TNT, location);
        this.source = source;
    }

    @Override
    public Location getSourceLoc() {
        return source == null ? null : source.clone();
    }
}
