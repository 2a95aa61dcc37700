// Stand-in for the Bukkit API (org.bukkit.entity.Warden): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Warden extends Monster {
}
