// Stand-in for the Bukkit API (org.bukkit.entity.ArmorStand): only the members FactionsKore calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
