// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity): a living entity with health and effects.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private double health = 20;
    private double maxHealth = 20;
    private boolean canPickupItems = true;
    private boolean removeWhenFarAway = true;
    private int noDamageTicks;
    private double lastDamage;
    private Player killer;
    private final Map<Attribute, AttributeInstance> attributes = new ConcurrentHashMap<>();
    private final CraftPersistentDataContainer persistentData = new CraftPersistentDataContainer();

    public CraftLivingEntity(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    protected CraftLivingEntity(CraftServer server, EntityType type, Location location, UUID uuid) {
        super(server, type, location, uuid);
    }

    @Override
    public double getMaxHealth() {
        return maxHealth;
    }

    @Override
    public void setMaxHealth(double health) {
        // Any value is taken here, while CraftBukkit rejects a maximum health of zero or less.
        this.maxHealth = health;
        this.health = Math.min(this.health, health);
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        this.canPickupItems = pickup;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        this.removeWhenFarAway = remove;
    }

    @Override
    public void setNoDamageTicks(int ticks) {
        this.noDamageTicks = ticks;
    }

    @Override
    public void setLastDamage(double damage) {
        this.lastDamage = damage;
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
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        takeDamage(event, source);
    }

    /** Damage dealt by an entity with a cause (an arrow's is PROJECTILE), as {@link #damage(double, Entity)}. */
    public void damageBy(Entity damager, EntityDamageEvent.DamageCause cause, double amount) {
        takeDamage(new EntityDamageByEntityEvent(damager, this, cause, amount), damager);
    }

    /** Damage of a cause without a damager (a fall, fire...), as {@link #damage(double, Entity)}. */
    public void damageByCause(double amount, EntityDamageEvent.DamageCause cause) {
        takeDamage(new EntityDamageEvent(this, cause, amount), null);
    }

    private void takeDamage(EntityDamageEvent event, Entity source) {
        if (isDead())
            return;
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        setLastDamageCause(event);
        if (source instanceof Player)
            killer = (Player) source;
        // Hits land even while noDamageTicks is set, unlike the game, which ignores repeated hits
        // during that time.
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0)
            die();
    }

    /**
     * What the game gives when a mob of the type dies, for the types the shipped configs and the tests use: its XP,
     * then its drops (MATERIAL or MATERIAL:amount). Any other mob gives 5 XP if it is a monster, else nothing.
     */
    private static final Map<EntityType, String> DEATH_LOOT = Map.of(
            EntityType.ZOMBIE, "5 ROTTEN_FLESH",
            EntityType.SKELETON, "5 BONE ARROW",
            EntityType.SPIDER, "5 STRING",
            EntityType.CREEPER, "5 GUNPOWDER",
            EntityType.BLAZE, "10 BLAZE_ROD",
            EntityType.IRON_GOLEM, "0 IRON_INGOT:4",
            EntityType.PIG, "2 PORKCHOP:2");

    /**
     * Fires the death event with the mob's XP and drops, drops what it ends with, prints it
     * ("ZOMBIE #7 died: 5 XP, ROTTEN_FLESH x1") and takes the entity out of the world.
     */
    protected void die() {
        String monsterOrNot = Monster.class.isAssignableFrom(getType().getEntityClass()) ? "5" : "0";
        String[] loot = DEATH_LOOT.getOrDefault(getType(), monsterOrNot).split(" ");
        List<ItemStack> drops = new ArrayList<>();
        for (int i = 1; i < loot.length; i++) {
            String[] item = loot[i].split(":");
            drops.add(new ItemStack(Material.valueOf(item[0]), item.length > 1 ? Integer.parseInt(item[1]) : 1));
        }
        EntityDeathEvent event = new EntityDeathEvent(this, drops, Integer.parseInt(loot[0]));
        server.getPluginManager().callEvent(event);
        StringBuilder died = new StringBuilder(getType() + " #" + getEntityId() + " died: " + event.getDroppedExp() + " XP");
        for (ItemStack drop : drops)
            if (drop != null) {
                getWorld().dropItemNaturally(getLocation(), drop);
                died.append(", ").append(drop.getType()).append(" x").append(drop.getAmount());
            }
        server.print(died.toString());
        remove();
    }

    /** The eyes are 1.62 blocks above the feet, as a player's. */
    @Override
    public Location getEyeLocation() {
        // This height is the same for every type, unlike CraftBukkit, which uses each entity's own
        // eye height.
        return getLocation().add(0, 1.62, 0);
    }

    protected void resetLife() {
        health = getMaxHealth();
        killer = null;
        effects.clear();
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        return addPotionEffect(effect);
    }

    /** Boots, leggings, chestplate, helmet and the item in hand of a mob. */
    private final ItemStack[] equipment = new ItemStack[5];

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override
            public ItemStack[] getArmorContents() {
                return java.util.Arrays.copyOf(equipment, 4);
            }

            @Override
            public void setHelmet(ItemStack item) {
                equipment[3] = item;
            }

            @Override
            public void setChestplate(ItemStack item) {
                equipment[2] = item;
            }

            @Override
            public void setLeggings(ItemStack item) {
                equipment[1] = item;
            }

            @Override
            public void setBoots(ItemStack item) {
                equipment[0] = item;
            }

            @Override
            public void setItemInHand(ItemStack item) {
                equipment[4] = item;
            }
        };
    }

    /** Fires the potion effect event (added, or changed if the entity has the type); cancelled, nothing changes. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, effect,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    /** Fires the potion effect event (removed) if the entity has the type; cancelled, the effect stays. */
    @Override
    public void removePotionEffect(PotionEffectType type) {
        PotionEffect old = effects.get(type);
        if (old == null)
            return;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, null, EntityPotionEffectEvent.Action.REMOVED);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            effects.remove(type);
    }

    @Override
    public EntityLiving getHandle() {
        return (EntityLiving) super.getHandle();
    }

    @Override
    protected net.minecraft.world.entity.Entity createHandle() {
        return new EntityInsentient(this);
    }

    /** Paper: sets the player that gets the credit for the kill. */
    public void setKiller(Player killer) {
        this.killer = killer;
    }

    /** Attack damage, movement speed and knockback resistance, at their defaults until set. */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute is made on demand, while CraftBukkit gives null for one the entity does
        // not have.
        return attributes.computeIfAbsent(attribute, CraftAttributeInstance::new);
    }

    /** Mob: whether the mob thinks and moves on its own. */
    public void setAware(boolean aware) {
        if (getHandle() instanceof EntityInsentient)
            ((EntityInsentient) getHandle()).aware = aware;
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

    @Override
    public CraftPersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public org.bukkit.block.Block getTargetBlock(java.util.Set<org.bukkit.Material> transparent, int maxDistance) {
        Location eye = getEyeLocation();
        org.bukkit.util.Vector step = eye.getDirection().multiply(0.1);
        org.bukkit.block.Block block = eye.getBlock();
        // This samples every tenth of a block (5 gives 51 points), so it can pass a block's
        // corner. It also has no cap, unlike CraftBukkit, which visits every block crossed up to
        // 120.
        for (int i = 0; i <= maxDistance * 10; i++, eye.add(step)) {
            block = eye.getBlock();
            boolean passes = transparent == null ? block.getType() == org.bukkit.Material.AIR : transparent.contains(block.getType());
            if (!passes)
                return block;
        }
        return block;
    }
}
