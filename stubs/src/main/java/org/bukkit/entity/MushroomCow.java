// Stand-in for the Bukkit API (org.bukkit.entity.MushroomCow): only the members FactionsKore calls.
package org.bukkit.entity;

public interface MushroomCow extends Cow {
}
