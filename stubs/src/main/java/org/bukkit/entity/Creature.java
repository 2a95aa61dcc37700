// Stand-in for the Bukkit API (org.bukkit.entity.Creature): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Creature extends Mob {

    void setTarget(org.bukkit.entity.LivingEntity target);
}
