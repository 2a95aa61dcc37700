// Stand-in for the Bukkit API (org.bukkit.entity.Silverfish): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Silverfish extends Monster {
}
