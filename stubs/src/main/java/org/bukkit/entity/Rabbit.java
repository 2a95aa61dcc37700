// Stand-in for the Bukkit API (org.bukkit.entity.Rabbit): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Rabbit extends Animals {
}
