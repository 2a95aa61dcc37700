// Stand-in for the Bukkit API (org.bukkit.entity.Pig): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Pig extends Animals {
}
