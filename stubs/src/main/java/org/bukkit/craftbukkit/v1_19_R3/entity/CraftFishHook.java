// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftFishHook): the hook of a cast fishing rod.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FishHook;
import org.bukkit.projectiles.ProjectileSource;

public class CraftFishHook extends CraftEntity implements FishHook {
    private final CraftPlayer shooter;

    public CraftFishHook(CraftServer server, CraftPlayer shooter, Location location) {
        super(server, EntityType.FISHING_HOOK, location);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }
}
