// Stand-in for the Bukkit API (org.bukkit.entity.ExperienceOrb): only the members FactionsKore calls.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    void setExperience(int value);
}
