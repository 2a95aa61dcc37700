// Stand-in for the Bukkit API (org.bukkit.entity.ElderGuardian): only the members FactionsKore calls.
package org.bukkit.entity;

public interface ElderGuardian extends Guardian {
}
