// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftZombie): a zombie (or zombie pigman) of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Zombie;

public class CraftZombie extends CraftCreature implements Zombie {
    private boolean baby;

    public CraftZombie(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    /**
     * Only stores the flag; CraftBukkit makes the zombie itself a baby.
     */
    @Override
    public void setBaby(boolean flag) {
        this.baby = flag;
    }

    public static class CraftPigZombie extends CraftZombie implements PigZombie {
        public CraftPigZombie(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }
}
