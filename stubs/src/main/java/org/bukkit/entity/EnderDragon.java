// Stand-in for the Bukkit API (org.bukkit.entity.EnderDragon): only the members FactionsKore calls.
package org.bukkit.entity;

public interface EnderDragon extends Mob {
}
