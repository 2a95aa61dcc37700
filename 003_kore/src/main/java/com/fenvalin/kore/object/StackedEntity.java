package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.util.NMSUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftLivingEntity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * An entity that is stacked somewhere in the world.
 */
@SuppressWarnings("deprecation")
public class StackedEntity {
    /* The type of this entity. */
    private EntityType entityType;
    /* The living entity of this stack. */
    private LivingEntity livingEntity;
    /* The amount of this entity that has been stacked. */
    private int stackAmount;
    /* The loot table for this entity. */
    private Map<Material, Integer> lootTable;
    /* The custom name format for this entity. */
    private String customNameFormat;
    /* Whether to kill the whole stack. */
    private boolean killWholeStack;
    /* Whether players get xp for killing this entity. */
    private boolean xpForPlayers;
    /* Method for making the entity an adult */
    private Method setBaby;
    /* Field to edit for if the entity came from a mob spawner */
    private Field fromMobSpawner;
    /* Maxmium stack amount of this entity */
    private int max;
    /* Whether or not the AI should be enabled for this stacked entity */
    private boolean allowAI;
    /* Max health of this stacked entity */
    private double maxHealth;
    /* Method to remove an entity */
    private Method removeEntity;
    /* Method to add an entity */
    private Method addEntity;
    /* Whether the entity at this location is passive. */
    private boolean passive;

    public StackedEntity(EntityType type, LivingEntity entity, int stackAmount,
                         Map<Material, Integer> lootTable, String customNameFormat,
                         boolean killWholeStack, boolean xpForPlayers, int max, double maxHealth) {
        this.entityType = type;
        this.livingEntity = entity;
        this.stackAmount = stackAmount;
        this.lootTable = lootTable;
        this.customNameFormat = customNameFormat;
        this.xpForPlayers = xpForPlayers;
        this.killWholeStack = killWholeStack;
        this.max = max;
        this.maxHealth = maxHealth;

        this.livingEntity.setCustomNameVisible(true);
        this.livingEntity.setCanPickupItems(false);
        // {ENTITY_TYPE} becomes the enum name with underscores as spaces, so MUSHROOM_COW shows as
        // "MUSHROOM COW". {AMOUNT} becomes the stack count.
        this.livingEntity.setCustomName(FactionsKore.c(customNameFormat
                .replace("{ENTITY_TYPE}", type.toString().replace("_", " "))
                .replace("{AMOUNT}", stackAmount + "")));
        // Max health is set before health, because Bukkit rejects a health value above the current
        // maximum.
        this.livingEntity.setMaxHealth(maxHealth);
        this.livingEntity.setHealth(maxHealth);

        try {
            Class<?> stackingFeatureClass = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
            addEntity = stackingFeatureClass.getDeclaredMethod("addEntity", LivingEntity.class, StackedEntity.class);
            removeEntity = stackingFeatureClass.getDeclaredMethod("removeEntity", LivingEntity.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            e.printStackTrace();
        }

        // This task runs off the main thread, so setBaby, passive and fromMobSpawner stay unset
        // until it has run. The later tasks check setBaby for null, and overrideBehavior catches
        // any exception.
        new BukkitRunnable() {
            public void run() {
                try {
                    // Only ageable types get an age method. COW and the other passive ones use
                    // setAdult(); ZOMBIE and PIG_ZOMBIE use setBaby(false). Other types leave
                    // setBaby null.
                    if (isAgeable(entityType)){
                        passive = isPassive(entityType);
                        if (passive){
                            setBaby = entity.getClass().getMethod("setAdult");
                        } else {
                            setBaby = entity.getClass().getMethod("setBaby", boolean.class);
                        }
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }


                try {
                    //Look up the NMS flag marking a creature as spawned by a mob spawner.
                    Class<?> creatureClass = Class.forName("net.minecraft.server." + NMSUtil.version() + ".EntityCreature");
                    fromMobSpawner = creatureClass.getField("fromMobSpawner");

                    overrideBehavior(entity);

                    Class<?> stackingFeatureClass = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
                    addEntity = stackingFeatureClass.getDeclaredMethod("addEntity", LivingEntity.class, StackedEntity.class);
                    removeEntity = stackingFeatureClass.getDeclaredMethod("removeEntity", LivingEntity.class);
                } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException e) {
                    e.printStackTrace();
                    return;
                }

            }
        }.runTaskAsynchronously(FactionsKore.get());
    }

    /**
     * Call to set the value for allowAI
     */
    public void setAllowAI () {
        this.allowAI = true;
    }

    /**
     * Call to normalize this entity to a regular entity.
     */
    public void normalize(){
        // Only the visible name is cleared. The stack amount and registration stay as they were.
        this.livingEntity.setCustomName(null);
        this.livingEntity.setCustomNameVisible(false);
    }

    /**
     * @return The location of this entity (of the base entity.)
     */
    public Location getLocation(){
        // This follows the current base entity, which moves to a new spawn after every removal.
        return this.getBaseEntity().getLocation();
    }

    /**
     * @return The entity type of this entity.
     */
    public EntityType getEntityType() {
        return entityType;
    }

    /**
     * @return The amount of this entity that has been stacked at this location.
     */
    public int getStackAmount() {
        return stackAmount;
    }

    /**
     * @return The base entity this stack is based off of.
     */
    public LivingEntity getBaseEntity() {
        return livingEntity;
    }

    /**
     * @return The loot table map for this entity.
     */
    public Map<Material, Integer> getLootTable() {
        return lootTable;
    }

    /**
     * @return If the whole stack should be killed.
     */
    public boolean isKillWholeStack() {
        return killWholeStack;
    }

    /**
     * @return Whether players get xp for killing this entity.
     */
    public boolean isXpForPlayers() {
        return xpForPlayers;
    }

    /**
     * @return The format that is used for this entity's name.
     */
    public String getCustomNameFormat() {
        return customNameFormat;
    }

    /**
     * Gets whether an entity can add a supplied amount to this stack.
     *
     * @param totalAdded The total added.
     * @return Whether the entity can add the amount to the stack.
     */
    public boolean canAddToStack(int totalAdded) {
        // Checks without changing anything: 45 + 5 with max 50 is allowed, 45 + 6 is not.
        return stackAmount + totalAdded <= max;
    }

    /**
     * Updates the hologram and amount and adds a number to the stack.
     * If the stack amount is going to be over max, it will be set to the max and false will be returned.
     *
     * @param totalAdded The total to add.
     * @return Whether the stack stayed within its maximum.
     */
    public boolean addToStack(int totalAdded) {
        //If the amount to add will go over the maximum stack size.
        this.stackAmount = this.stackAmount + totalAdded;
        // Overflow is clamped and the name is left as it was. With 45 stacked, max 50 and 10
        // added, the amount becomes 50 and false is returned.
        if (this.stackAmount > this.max) {
            this.stackAmount = this.max;
            return false;
        }

        this.livingEntity.setCustomName(FactionsKore.c(this.customNameFormat
                .replace("{ENTITY_TYPE}", this.entityType.toString().replace("_", " "))
                .replace("{AMOUNT}", this.stackAmount + "")));
        return true;
    }

    /**
     * Spawns a new entity from this entity's attributes.
     *
     * @return The newly spawned entity.
     */
    public LivingEntity spawnNewEntity() {
        CraftWorld world = (CraftWorld) livingEntity.getWorld();
        // Spawned with reason SPAWNER, so listeners see the replacement as spawner-made.
        return (LivingEntity) world.spawn(livingEntity.getLocation(), entityType.getEntityClass(), CreatureSpawnEvent.SpawnReason.SPAWNER);
    }

    /**
     * Removes a supplied amount from the stack.
     * Updates the hologram and the amount.
     *
     * @param amount The amount to remove.
     */
    public void removeAmountForceful(int amount) {
        this.stackAmount = this.stackAmount - amount;

        // Any amount is accepted. Removing 5 from a stack of 3 gives -2, and the whole stack is
        // removed.
        if (this.stackAmount <= 0){
            remove();
            return;
        }

        // Each removal replaces the base entity with a fresh spawn at the same location, so
        // getBaseEntity() returns a different object afterwards.
        LivingEntity newEntity = this.spawnNewEntity();

        newEntity.setCustomName(FactionsKore.c(this.customNameFormat
                .replace("{ENTITY_TYPE}", this.entityType.toString().replace("_", " "))
                .replace("{AMOUNT}", this.stackAmount + "")));
        newEntity.setCustomNameVisible(true);


        // The old entity is unregistered while livingEntity still points at it. The new one is
        // registered only after the swap, so the registry never holds both.
        try {
            removeEntity.invoke(null, livingEntity);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        livingEntity.remove();
        this.livingEntity = newEntity;

        // The replacement entity only gets its behaviour and age one tick later, on the main
        // thread. The task reads the livingEntity field when it runs, so it acts on whichever
        // entity is current by then.
        new BukkitRunnable() {
            public void run() {
                overrideBehavior(livingEntity);

                if (setBaby == null) return;

                try {
                    if (passive){
                        setBaby.invoke(livingEntity);
                    } else {
                        setBaby.invoke(livingEntity, false);
                    }
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                }

            }
        }.runTask(FactionsKore.get());

        livingEntity.setMaxHealth(maxHealth);
        livingEntity.setHealth(maxHealth);

        //Add the entity to the factions-kore stack.
        try {
            addEntity.invoke(null, livingEntity, this);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a supplied amount from the stack as if it was naturally killed.
     * Updates the hologram and the amount.
     *
     * @param amount The amount to remove.
     */
    public void removeAmountNatural(int amount) {
        // An amount larger than the stack removes the whole stack. Removing 5 from 3 goes to
        // remove(); removing 3 from 3 leaves 0 and also calls remove().
        if (stackAmount - amount >= 0) {
            this.stackAmount = this.stackAmount - amount;

            if (stackAmount == 0){
                remove();
                return;
            }

            LivingEntity newEntity = this.spawnNewEntity();

            newEntity.setCustomName(FactionsKore.c(this.customNameFormat
                    .replace("{ENTITY_TYPE}", this.entityType.toString().replace("_", " "))
                    .replace("{AMOUNT}", this.stackAmount + "")));
            newEntity.setCustomNameVisible(true);

            try {
                removeEntity.invoke(null, livingEntity);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }

            livingEntity.remove();
            this.livingEntity = newEntity;

            new BukkitRunnable() {
                public void run() {
                    try {
                        overrideBehavior(livingEntity);

                        if (setBaby == null) return;

                        if (passive){
                            setBaby.invoke(livingEntity);
                        } else {
                            setBaby.invoke(livingEntity, false);
                        }
                    } catch (IllegalAccessException | InvocationTargetException ignored) {
                    }
                }
            }.runTask(FactionsKore.get());

            livingEntity.setMaxHealth(this.maxHealth);
            livingEntity.setHealth(this.maxHealth);

            //Add the entity to the factions-kore stack.
            try {
                addEntity.invoke(null, livingEntity, this);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            this.remove();
        }
    }

    /**
     * @see #removeAmountNatural(int)
     */
    public void removeOne(){
        this.removeAmountNatural(1);
    }

    /**
     * Removes this stacked entity from the world.
     */
    public void remove(){
        try {
            removeEntity.invoke(null, livingEntity);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            livingEntity.remove();
            // stackAmount drops to 0 and the entity leaves the world even if unregistering fails.
            this.stackAmount = 0;
            return;
        }

        livingEntity.remove();
        this.stackAmount = 0;
    }

    private void overrideBehavior(LivingEntity e) {
        // Once setAllowAI() has been called, entities of this stack are never flagged, and nothing
        // here turns that back off.
        if (this.allowAI) {
            return;
        }

        try {
            // Sets the NMS fromMobSpawner flag on the handle behind the Bukkit entity. It is
            // applied again to each replacement entity, because a freshly spawned one does not
            // carry it.
            fromMobSpawner.set(((CraftLivingEntity) e).getHandle(), true);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * ZOMBIE and PIG_ZOMBIE are ageable but not passive, which is why they take setBaby(false)
     * instead of setAdult().
     */
    private boolean isAgeable(EntityType type) {
        switch (type) {
            case RABBIT:
            case SHEEP:
            case HORSE:
            case PIG:
            case COW:
            case WOLF:
            case OCELOT:
            case MUSHROOM_COW:
            case PIG_ZOMBIE:
            case ZOMBIE:
            case CHICKEN:
            case VILLAGER:
                return true;
            default:
                return false;
        }
    }

    private boolean isPassive(EntityType type) {
        switch (type){
            case RABBIT:
            case SHEEP:
            case HORSE:
            case PIG:
            case COW:
            case WOLF:
            case OCELOT:
            case MUSHROOM_COW:
            case CHICKEN:
            case VILLAGER:
                return true;
            default:
                return false;
        }
    }
}
