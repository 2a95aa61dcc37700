// Stand-in for the Bukkit API (org.bukkit.entity.Ocelot): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Ocelot extends Animals {
}
