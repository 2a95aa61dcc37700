// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): only the members FactionsKore calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Damageable, ProjectileSource, Attributable {
    boolean addPotionEffect(PotionEffect effect);

    /** Adds the effect, replacing one of its type as forcing does. */
    @Deprecated
    boolean addPotionEffect(PotionEffect effect, boolean force);

    /** The armour the entity wears. */
    EntityEquipment getEquipment();

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    Player getKiller();

    /** Paper: sets the player that gets the credit for the kill. */
    void setKiller(Player killer);

    Location getEyeLocation();

    PersistentDataContainer getPersistentDataContainer();

    void setCanPickupItems(boolean pickup);

    /** Whether the entity is removed when no player is near. */
    void setRemoveWhenFarAway(boolean remove);

    /** Ticks the entity takes no damage for. */
    void setNoDamageTicks(int ticks);

    void setLastDamage(double damage);

    /** The first block in the line of sight, up to a distance, that is not air (transparent null) or of the given kinds. */
    org.bukkit.block.Block getTargetBlock(java.util.Set<org.bukkit.Material> transparent, int maxDistance);
}
