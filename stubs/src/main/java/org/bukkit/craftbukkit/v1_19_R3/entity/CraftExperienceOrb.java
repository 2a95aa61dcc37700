// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftExperienceOrb): an orb holding experience.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;

public class CraftExperienceOrb extends CraftEntity implements ExperienceOrb {
    private int experience;

    public CraftExperienceOrb(CraftServer server, Location location) {
        super(server, EntityType.EXPERIENCE_ORB, location);
    }

    @Override
    public void setExperience(int value) {
        this.experience = value;
    }

    /**
     * Unlike CraftBukkit's plain class name, this text includes the experience.
     */
    @Override
    public String toString() {
        return super.toString() + "{experience=" + experience + "}";
    }
}
