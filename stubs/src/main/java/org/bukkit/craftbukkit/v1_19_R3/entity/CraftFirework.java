// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftFirework): a firework rocket.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftMetaFirework;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;

/**
 * Bursts when detonated: its effects are shown (printed with their colours) and it is gone.
 */
public class CraftFirework extends CraftEntity implements Firework {
    private CraftMetaFirework meta = new CraftMetaFirework();

    public CraftFirework(CraftServer server, Location location) {
        super(server, EntityType.FIREWORK, location);
    }

    @Override
    public FireworkMeta getFireworkMeta() {
        return meta.clone();
    }

    @Override
    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = ((CraftMetaFirework) meta).clone();
    }

    /**
     * Bursts at once with no FireworkExplodeEvent; CraftBukkit lets the rocket burst on the next
     * tick and fires that event.
     */
    @Override
    public void detonate() {
        if (isDead())
            return;
        Location at = getLocation();
        server.print("Firework burst at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + meta.getEffects().size() + " effect(s)");
        remove();
    }
}
