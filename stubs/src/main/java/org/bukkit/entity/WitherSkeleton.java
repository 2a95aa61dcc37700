// Stand-in for the Bukkit API (org.bukkit.entity.WitherSkeleton): only the members FactionsKore calls.
package org.bukkit.entity;

public interface WitherSkeleton extends Skeleton {
}
