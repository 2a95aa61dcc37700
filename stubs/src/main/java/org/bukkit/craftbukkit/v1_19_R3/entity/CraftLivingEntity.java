// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity): a living entity with health and effects.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private double health = 20;
    private Player killer;

    public CraftLivingEntity(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    protected CraftLivingEntity(CraftServer server, EntityType type, Location location, UUID uuid) {
        super(server, type, location, uuid);
    }

    public double getMaxHealth() {
        return 20;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth())
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        this.health = health;
        if (health == 0 && !isDead())
            die();
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    /** Fires the damage event and, unless it is cancelled, takes the damage; at no health left the entity dies. */
    @Override
    public void damage(double amount, Entity source) {
        if (isDead())
            return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        takeDamage(event, source);
    }

    /** Damage of a cause without a damager (a fall, fire...), as {@link #damage(double, Entity)}. */
    public void damageByCause(double amount, EntityDamageEvent.DamageCause cause) {
        if (isDead())
            return;
        takeDamage(new EntityDamageEvent(this, cause, amount), null);
    }

    private void takeDamage(EntityDamageEvent event, Entity source) {
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        if (source instanceof Player)
            killer = (Player) source;
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0)
            die();
    }

    /** Fires the death event, drops what it says and takes the entity out of the world. */
    protected void die() {
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent event = new EntityDeathEvent(this, drops, 0);
        server.getPluginManager().callEvent(event);
        for (ItemStack drop : drops)
            if (drop != null)
                getWorld().dropItemNaturally(getLocation(), drop);
        remove();
    }

    protected void resetLife() {
        health = getMaxHealth();
        killer = null;
        effects.clear();
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public Player getKiller() {
        return killer;
    }
}
