// Stand-in for the Bukkit API (org.bukkit.entity.Cow): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Cow extends Animals {
}
