// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftEnderPearl): a thrown ender pearl in flight.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Flies from its shooter to where it lands, about a block and a half a tick and at most two seconds; on landing it hits (hit event) and
 * teleports its shooter there (teleport event, cause ENDER_PEARL), then is gone.
 */
public class CraftEnderPearl extends CraftEntity implements EnderPearl {
    private final CraftPlayer shooter;
    private final Location target;
    private int ticksLeft;

    public CraftEnderPearl(CraftServer server, CraftPlayer shooter, Location target) {
        super(server, EntityType.ENDER_PEARL, shooter.getLocation());
        this.shooter = shooter;
        this.target = target.clone();
        this.ticksLeft = (int) Math.max(1, Math.min(40, Math.ceil(shooter.getLocation().distance(target) / 1.5)));
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void tick() {
        if (isDead() || --ticksLeft > 0)
            return;
        teleport(target);
        server.getPluginManager().callEvent(new ProjectileHitEvent(this));
        remove();
        if (!shooter.isOnline() || shooter.getWorld() != target.getWorld())
            return;
        PlayerTeleportEvent event = new PlayerTeleportEvent(shooter, shooter.getLocation(), target.clone(),
                PlayerTeleportEvent.TeleportCause.ENDER_PEARL);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        shooter.teleport(event.getTo());
        Location to = event.getTo();
        server.print(shooter.getName() + " landed at " + to.getX() + " " + to.getY() + " " + to.getZ());
    }
}
