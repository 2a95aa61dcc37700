// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftThrownPotion): a splash potion in flight.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * Flies with its velocity (0.05 blocks a tick faster down each tick) until it reaches a solid block, or at most five
 * seconds; there it breaks (hit event, then splash event): each living entity within 4 blocks gets the potion's effects,
 * the nearer the longer.
 */
public class CraftThrownPotion extends CraftEntity implements ThrownPotion {
    private ItemStack item;
    private ProjectileSource shooter;
    private int ticks;

    public CraftThrownPotion(CraftServer server, Location location) {
        super(server, EntityType.SPLASH_POTION, location);
    }

    @Override
    public void setItem(ItemStack item) {
        // This stub copies and keeps any item, unlike CraftBukkit, which rejects items other than
        // splash and lingering potions.
        this.item = item.clone();
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    @Override
    public void tick() {
        if (isDead())
            return;
        Vector velocity = getVelocity();
        Location next = getLocation().add(velocity);
        setVelocity(velocity.setY(velocity.getY() - 0.05));
        if (!next.getBlock().getType().isSolid() && ++ticks < 100) {
            setPosition(next.getX(), next.getY(), next.getZ());
            return;
        }
        splash();
    }

    private void splash() {
        server.getPluginManager().callEvent(new ProjectileHitEvent(this));
        Map<LivingEntity, Double> affected = new HashMap<>();
        for (Entity entity : getWorld().getNearbyEntities(getLocation(), 4, 2, 4)) {
            double distance = entity.getLocation().distance(getLocation());
            if (entity instanceof LivingEntity && distance < 4)
                affected.put((LivingEntity) entity, 1 - distance / 4);
        }
        PotionSplashEvent event = new PotionSplashEvent(this, affected);
        server.getPluginManager().callEvent(event);
        remove();
        if (event.isCancelled() || item == null || !(item.getItemMeta() instanceof PotionMeta))
            return;
        // Only the item's custom effects are applied. CraftBukkit also applies the effects of the
        // potion's base type.
        for (Map.Entry<LivingEntity, Double> entry : affected.entrySet())
            for (PotionEffect effect : ((PotionMeta) item.getItemMeta()).getCustomEffects())
                entry.getKey().addPotionEffect(new PotionEffect(effect.getType(), (int) (effect.getDuration() * entry.getValue()), effect.getAmplifier()));
    }
}
