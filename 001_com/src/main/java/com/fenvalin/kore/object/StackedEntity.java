/*
 * Makes one Bukkit living entity stand for a whole stack of mobs of one type, tracking the count,
 * a formatted custom name and a persistent "mob_amount" tag on the entity. Adding to the stack
 * only raises the count up to max. Removing part of it spawns a fresh entity at the same spot,
 * copies the name, health, AI and age settings onto it, and discards the old one. Entity swaps are
 * reported to the mob-stacking feature through static methods found by reflection in the
 * constructors: removeEntity for the old entity, addEntity for the new one. Forced removals also
 * fire one death event per mob while that feature's listenToDeaths flag is switched off.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.NMSVersion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings("unchecked")
public class StackedEntity {
	//The spawner location, possibly.
	@Getter @Setter
	private Location spawnerLocation;
	
	//Meta
	@Getter
	private Map<String, Object> stackedEntityMetadata;
	//The custom entity type.
	@Getter @Setter
	private String customEntityType;
	
	//The entity type
	@Getter
	private EntityType entityType;
	//The actual entity
	private LivingEntity livingEntity;
	//The stack amount that we have stored
	@Getter
	private int stackAmount;
	//The loot table from this type of mob.
	@Getter
	private Map<Material, RandIntRange> lootTable;
	//The custom name format
	@Getter
	private String customNameFormat;
	@Getter
	private boolean killWholeStack, xpForPlayers;
	/**
	 * Set only when the type is ageable; it picks whether setBaby holds the no-argument setAdult
	 * or setBaby(boolean), and so how it is invoked.
	 */
	private boolean passive;

	/**
	 * Upper bound on stackAmount, checked by canAddToStack and enforced by addToStack.
	 */
	private int max;
	/**
	 * While false, overrideBehavior turns AI off on every entity passed to it.
	 */
	private boolean allowAI = false;
	
	/**
	 * Reapplied as both max and current health to each replacement entity, so every swap leaves
	 * the new entity at full health.
	 */
	private double maxHealth;
	
	public Location getLocation() {
		return getBaseEntity().getLocation();
	}
	
	public LivingEntity getBaseEntity() {
		return livingEntity;
	}
	
	/**
	 * Sets up the entity at once: name, health and amount tag are applied, and its AI is turned
	 * off. The livingEntity field must be assigned before updateAmountTag, which writes to that
	 * field.
	 */
	public StackedEntity(EntityType entityType, LivingEntity livingEntity, int stackAmount, Map<Material, RandIntRange> lootTable, String customNameFormat, boolean killWholeStack,
			boolean xpForPlayers, int max, double maxHealth) {
		this.entityType = entityType;
		this.livingEntity = livingEntity;
		this.stackAmount = stackAmount;
		this.lootTable = lootTable;
		this.customNameFormat = customNameFormat;
		this.xpForPlayers = xpForPlayers;
		this.killWholeStack = killWholeStack;
		this.max = max;
		
		livingEntity.setCanPickupItems(false);
		this.stackedEntityMetadata = new HashMap<>();
		
		this.maxHealth = maxHealth;

		this.livingEntity.setCanPickupItems(false);
		this.updateCustomName(this.livingEntity);
		this.livingEntity.setMaxHealth(maxHealth);
		this.livingEntity.setHealth(maxHealth);
		updateAmountTag(this.stackAmount);
		
		
		// If the age method isn't found, setBaby stays null and replacement entities keep the age
		// they spawned with.
		try {
			if (isAgeable(entityType)) {
				if (passive = isPassive(entityType))
					setBaby = livingEntity.getClass().getMethod("setAdult");
				else setBaby = livingEntity.getClass().getMethod("setBaby", boolean.class);
			}
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		
		try {
			this.overrideBehavior(livingEntity);
			Class<?> mobStackingFeature = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
			addEntity = mobStackingFeature.getDeclaredMethod("addEntity", LivingEntity.class, StackedEntity.class);
			removeEntity = mobStackingFeature.getDeclaredMethod("removeEntity", LivingEntity.class);
			booleanFlagField = mobStackingFeature.getDeclaredField("listenToDeaths");
		} catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other constructor, this one leaves the entity's name, health, pickup flag, tag
	 * and AI untouched; it only stores state and resolves the reflective handles.
	 */
	public StackedEntity(EntityType entityType, LivingEntity livingEntity, int stackAmount, Map<Material, RandIntRange> lootTable, String customNameFormat, boolean killWholeStack,
						 boolean xpForPlayers, int max, double maxHealth, boolean normalEntity) {
		this.entityType = entityType;
		this.livingEntity = livingEntity;
		this.stackAmount = stackAmount;
		this.lootTable = lootTable;
		this.customNameFormat = customNameFormat;
		this.xpForPlayers = xpForPlayers;
		this.killWholeStack = killWholeStack;
		this.max = max;

		this.stackedEntityMetadata = new HashMap<>();

		this.maxHealth = maxHealth;
		
		try {
			if (isAgeable(entityType)) {
				if (passive = isPassive(entityType))
					setBaby = livingEntity.getClass().getMethod("setAdult");
				else setBaby = livingEntity.getClass().getMethod("setBaby", boolean.class);
			}
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		
		try {
			Class<?> mobStackingFeature = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
			addEntity = mobStackingFeature.getDeclaredMethod("addEntity", LivingEntity.class, StackedEntity.class);
			removeEntity = mobStackingFeature.getDeclaredMethod("removeEntity", LivingEntity.class);
			booleanFlagField = mobStackingFeature.getDeclaredField("listenToDeaths");
		} catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set that this entity can have AI.
	 */
	public void setAllowAI() {
		this.allowAI = true;
	}
	
	/**
	 * Restore the entity to a normal state and remove the amount tag.
	 */
	public void normalize() {
		this.livingEntity.setCustomName(null);
		this.livingEntity.setCustomNameVisible(false);
		
		this.updateAmountTag(-1);
	}
	
	//The mob stacking feature's "listenToDeaths" flag.
	private Field booleanFlagField;
	
	/**
	 * With max 64 and stackAmount 60, adding 4 gives 64 and passes; adding 5 gives 65 and fails.
	 */
	public boolean canAddToStack(int totalAdded) {
		return (totalAdded + stackAmount) <= max;
	}
	
	/**
	 * Writes the listenToDeaths field on the "mob-stacking" feature object; any failure is
	 * swallowed.
	 */
	public void trySetValue(boolean value) {
		if (booleanFlagField == null)
			return;
		
		try {
			booleanFlagField.set(FactionsKore.get().getFeature("mob-stacking"), value);
		}catch (Throwable exc) {
		}
	}

	/**
	 * On overflow the count is clamped and false returned without refreshing name or tag: with
	 * stack 60, max 64, adding 10 leaves stackAmount 64 while the name still shows 60.
	 */
	public boolean addToStack(int totalAdded) {
		stackAmount += totalAdded;

		if (stackAmount > max) {
			stackAmount = max;
			return false;
		}

		this.updateCustomName(livingEntity);
		this.updateAmountTag(stackAmount);

		return true;
	}
	
	/**
	 * Spawns the replacement in the same world and location with the SPAWNER reason. A spawned
	 * zombie's vehicle is removed and the zombie ejected. If the old entity was last hurt by
	 * suffocation or contact, the new one gets 20 ticks of damage immunity.
	 */
	public LivingEntity spawnNewEntity() {
		LivingEntity spawn = (LivingEntity)NMS.getTheNMS().getMagicEntities().spawnEntity(livingEntity.getWorld(),
				livingEntity.getLocation(), entityType.getEntityClass(), CreatureSpawnEvent.SpawnReason.SPAWNER);
		
		if (spawn instanceof Zombie) {
			if (spawn.getVehicle() != null) {
				spawn.getVehicle().remove();
				spawn.eject();
			}
		}
		
		if (livingEntity.getLastDamageCause() != null && (livingEntity.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.SUFFOCATION || livingEntity.getLastDamageCause().getCause() == EntityDamageEvent.DamageCause.CONTACT)) {
			spawn.setNoDamageTicks(20);
			spawn.setLastDamage(10);
		}
			
		spawn.setCanPickupItems(false);

		return spawn;
	}
	
	/**
	 * The loop fires min(old stack, amount) death events: stack 3, amount 5 gives 3 events and
	 * then remove(); stack 10, amount 4 gives 4 events and a replacement holding 6. listenToDeaths
	 * is false during the loop.
	 */
	public void removeAmountForceful(int amount) {
		stackAmount -= amount;

		// Call a death event
		this.trySetValue(false);
		for (int i = 0; i < Math.min(stackAmount + amount, amount); i++) {
			EntityDeathEvent event = NMS.getTheNMS().getMagicEvents().constructDeathEvent(null, livingEntity, new ArrayList<>());
			Bukkit.getPluginManager().callEvent(event);
		}
		this.trySetValue(true);

		if (stackAmount <= 0) {
			this.remove();
			return;
		}

		// The old entity is unregistered and removed, and the field is swapped before AI, age,
		// health and tag are applied, because those helpers act on livingEntity. The new entity is
		// registered last.
		LivingEntity newEntity = spawnNewEntity();
		this.updateCustomName(newEntity);
		
		try {
			removeEntity.invoke(null, livingEntity);
		} catch (IllegalAccessException | InvocationTargetException exc) {
			exc.printStackTrace();
		}
		livingEntity.remove();
		livingEntity = newEntity;
		overrideBehavior(livingEntity);
		
		if (setBaby != null) {
			try {
				// Passive types get setAdult(); the rest get setBaby(false). Invocation errors are
				// ignored.
				if (passive)
					setBaby.invoke(livingEntity);
				else setBaby.invoke(livingEntity, false);
			} catch (IllegalAccessException | InvocationTargetException e) {}
		}
		
		livingEntity.setMaxHealth(maxHealth);
		livingEntity.setHealth(maxHealth);

		this.updateAmountTag(stackAmount);
		try {
			addEntity.invoke(null, livingEntity, this);
		} catch (IllegalAccessException | InvocationTargetException exc) {
			exc.printStackTrace();
		}
	}
	
	// Updates a custom name on an entity depending on preset rules.
	private void updateCustomName(LivingEntity entity) {
		String name = MS.parseSingle(customNameFormat, 
				"ENTITY_TYPE", entityType.toString().replace("_", " "),
				"AMOUNT", stackAmount);
		entity.setCustomName(name);
		entity.setCustomNameVisible(true);
	}

	// Remove the given amount, not lethal
	public void removeAmountNatural(int amount) {
		if (stackAmount - amount < 0) {
			this.remove();
			return;
		} 
		
		stackAmount -= amount;
		
		if (stackAmount == 0) {
			this.remove();
			return;
		}
		
		LivingEntity newEntity = spawnNewEntity();
		this.updateCustomName(newEntity);
		

		try {
			removeEntity.invoke(null, livingEntity);
		} catch (IllegalAccessException | InvocationTargetException exc) {
			exc.printStackTrace();
		}
		livingEntity.remove();
		livingEntity = newEntity;

		// AI and age changes are applied to newEntity one tick later through the scheduler, while
		// health and tag are applied right away.
		new BukkitRunnable() {
			public void run() {
				try {
					overrideBehavior(newEntity);
					if (setBaby == null)
						return;

					if (passive)
						setBaby.invoke(newEntity);
					else setBaby.invoke(newEntity, false);
				} catch (IllegalAccessException | InvocationTargetException e) {}
			}
		}.runTask(FactionsKore.get());

		livingEntity.setMaxHealth(maxHealth);
		livingEntity.setHealth(maxHealth);
		
		this.updateAmountTag(stackAmount);
		try {
			addEntity.invoke(null, livingEntity, this);
		} catch (IllegalAccessException | InvocationTargetException exc) {
			exc.printStackTrace();
		}
	}
	
	public void removeOne() {
		removeAmountNatural(1);
	}
	
	/**
	 * Unregisters and despawns the entity without death events and sets the count to 0.
	 */
	public void remove() {
		try {
			removeEntity.invoke(null, livingEntity);
		} catch (IllegalAccessException | InvocationTargetException exc) {
			exc.printStackTrace();
		}
		livingEntity.remove();
		stackAmount = 0;
	}
	
	@SuppressWarnings("deprecation")
	private void updateAmountTag(int amount) {
		if (!FactionsKore.isWineSpigot() && FactionsKore.get().getNmsVersion().majorEquals(NMSVersion.v1_8))
			return;
		
		NamespacedKey amountKey = new NamespacedKey(FactionsKore.get(), "mob_amount");
		
		if (amount == -1) {
			livingEntity.getPersistentDataContainer().remove(amountKey);
			return;
		}

		livingEntity.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, amount);
	}
	
	private Method setBaby, addEntity, removeEntity;
	
	//Override the behavior that may be useless on spawned entities.
	private void overrideBehavior(LivingEntity e) {
		if (allowAI)
			return;

		NMS.getTheNMS().getMagicEntities().setMobAI(e, false);
	}
	
	/**
	 * Decides whether an age method is looked up. ZOMBIE and ZOMBIFIED_PIGLIN are ageable but not
	 * passive, so they get setBaby(false).
	 */
	private boolean isAgeable(EntityType entityType) {
		switch(entityType) {
			case RABBIT:
			case SHEEP:
			case HORSE:
			case PIG:
			case COW:
			case WOLF:
			case OCELOT:
			case MUSHROOM_COW:
			case ZOMBIFIED_PIGLIN:
			case ZOMBIE:
			case CHICKEN:
			case VILLAGER:
				return true;
			default:
				return false;
		}
	}
	
	private boolean isPassive(EntityType entityType) {
		switch(entityType) {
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
	
	@SuppressWarnings("deprecation")
	public static int getSavedStackedEntityAmount(LivingEntity livingEntity) {
		if (!FactionsKore.isWineSpigot() && FactionsKore.get().getNmsVersion().majorEquals(NMSVersion.v1_8))
			return -1;
		
		NamespacedKey amountKey = new NamespacedKey(FactionsKore.get(), "mob_amount");
		PersistentDataContainer persistentDataContainer = livingEntity.getPersistentDataContainer();
		if (persistentDataContainer == null) {
			return -1;
		}
		
		if (!persistentDataContainer.has(amountKey, PersistentDataType.INTEGER))
			return -1;
		
		return persistentDataContainer.get(amountKey, PersistentDataType.INTEGER);
	}
}
