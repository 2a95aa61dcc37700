// Stand-in for the Bukkit API (org.bukkit.entity.Ghast): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Ghast extends Mob {
}
