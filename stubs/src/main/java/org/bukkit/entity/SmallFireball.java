// Stand-in for the Bukkit API (org.bukkit.entity.SmallFireball): only the members FactionsKore calls.
package org.bukkit.entity;

public interface SmallFireball extends Fireball {
}
