package com.fenvalin.kore.expansionstacker.features;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.StackedEntityCreateEvent;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.event.StackedEntityMergeEvent;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.object.RandIntRange;
import com.fenvalin.kore.object.StackedDrops;
import com.fenvalin.kore.object.StackedEntity;
import com.fenvalin.kore.util.XMaterial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * The mob stacking feature ("mob-stacking"): the mobs that spawners spawn are stacked into one entity of their type
 * nearby, which shows the amount in its name and amount tag. Killing it kills one (or the whole stack), drops their
 * loot through a {@link StackedEntityDeathEvent} and keeps the rest of the stack alive.
 */
public class MobStackingFeature extends Feature {
    //The stacked entities by their base entity.
    private static final Map<LivingEntity, StackedEntity> stackedEntities = new ConcurrentHashMap<>();
    //The loot tables by entity type.
    private final Map<EntityType, Map<Material, RandIntRange>> lootTables = new HashMap<>();

    //Whether deaths are handled; a stacked entity turns this off while it calls the death events of a forceful removal.
    public boolean listenToDeaths = true;

    @ConfigValue(name = "stack-radius")
    private int stackRadius;

    /**
     * New stacks get this maximum; the throwaway stack for untracked deaths uses 1.
     */
    @ConfigValue(name = "max-stack-size")
    private int maxStackSize;

    @ConfigValue(name = "custom-name-format")
    private String customNameFormat;

    @ConfigValue(name = "kill-whole-stack")
    private boolean killWholeStack;

    @ConfigValue(name = "xp-only-for-players")
    private boolean xpForPlayers;

    public MobStackingFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onEnable() {
        // Cleared first so a re-enable does not keep types removed from the config.
        lootTables.clear();
        // Each key under feature.loot must be an EntityType name and each material a name
        // XMaterial knows. An unknown one throws and stops the enable.
        if (getConfig().contains("feature.loot")) {
            for (String type : getConfig().getConfigurationSection("feature.loot").getKeys(false)) {
                Map<Material, RandIntRange> lootTable = new HashMap<>();
                for (String material : getConfig().getConfigurationSection("feature.loot." + type).getKeys(false))
                    lootTable.put(XMaterial.matchXMaterial(material).get().parseMaterial(), new RandIntRange(getConfig().getString("feature.loot." + type + "." + material)));
                lootTables.put(EntityType.valueOf(type), lootTable);
            }
        }

        //Take up the stacks that are still in the worlds by their amount tag.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Entities whose saved amount tag is above zero are taken up again as stacks.
                if (entity instanceof LivingEntity && !(entity instanceof Player) && StackedEntity.getSavedStackedEntityAmount((LivingEntity) entity) > 0)
                    stack((LivingEntity) entity, StackedEntity.getSavedStackedEntityAmount((LivingEntity) entity));
            }
        }
    }

    @Override
    public void onDisable() {
        stackedEntities.clear();
    }

    public static void addEntity(LivingEntity livingEntity, StackedEntity stackedEntity) {
        stackedEntities.put(livingEntity, stackedEntity);
    }

    public static void removeEntity(LivingEntity livingEntity) {
        stackedEntities.remove(livingEntity);
    }

    public static boolean isStackedEntity(LivingEntity livingEntity) {
        return stackedEntities.containsKey(livingEntity);
    }

    /**
     * Works out the drops of a whole stack of entities that go straight into a collection beacon.
     *
     * @param entityType the type of the stacked entities
     * @param amount     how many entities the stack holds
     * @return the drops, or null to fall back on the collector's insta-collect material
     */
    public StackedDrops handleCollectionBeaconLoot(EntityType entityType, int amount) {
        // Collection beacons get no looting, no vanilla drops and no xp.
        if (!lootTables.containsKey(entityType))
            return null;
        return dropsOf(lootTables.get(entityType), amount, 0, Collections.emptyList(), 0);
    }

    /**
     * Stacks what a spawner spawns (as many mobs as its spawner stack holds) into a stack of its type nearby, or makes
     * the spawned mob a new stack. A cancelled {@link StackedEntityCreateEvent} (a collector took it) spawns nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawnerSpawn(SpawnerSpawnEvent e) {
        if (!(e.getEntity() instanceof LivingEntity))
            return;

        // With a spawner stack of 5, one spawn adds 5 mobs.
        int amount = spawnerStackSize(e.getSpawner());
        StackedEntityCreateEvent createEvent = new StackedEntityCreateEvent(e.getLocation(), e.getEntityType(), amount);
        Bukkit.getPluginManager().callEvent(createEvent);
        if (createEvent.isCancelled()) {
            e.setCancelled(true);
            return;
        }

        // Only the first stack that passes every check takes the spawn, in the map's iteration
        // order, not the nearest one.
        for (StackedEntity stackedEntity : stackedEntities.values()) {
            Location location = stackedEntity.getLocation();
            // The world is compared before the distance because Location.distance throws for
            // locations in different worlds. Stacks with an invalid base entity are skipped so a
            // merge never lands on a mob that is gone.
            if (stackedEntity.getEntityType() != e.getEntityType() || !stackedEntity.getBaseEntity().isValid() || location.getWorld() != e.getLocation().getWorld()
                    || location.distance(e.getLocation()) > stackRadius || !stackedEntity.canAddToStack(amount))
                continue;

            stackedEntity.addToStack(amount);
            Bukkit.getPluginManager().callEvent(new StackedEntityMergeEvent(stackedEntity, e.getLocation(), amount));
            // Cancelling the spawn keeps the merged mobs from also appearing as a separate entity.
            e.setCancelled(true);
            return;
        }

        stack((LivingEntity) e.getEntity(), amount);
    }

    /**
     * The death of a mob: its drops (the whole stack's if it is killed whole) go through a {@link StackedEntityDeathEvent}
     * into the death, and the rest of a stack lives on.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(EntityDeathEvent e) {
        if (!listenToDeaths || e.getEntity() instanceof Player)
            return;

        LivingEntity entity = e.getEntity();
        StackedEntity stackedEntity = stackedEntities.get(entity);
        // An untracked mob gets a throwaway stack of 1 that is never registered, so it goes
        // through the same drop and event path but never kills a whole stack.
        if (stackedEntity == null)
            stackedEntity = new StackedEntity(entity.getType(), entity, 1, lootTables.getOrDefault(entity.getType(), Collections.emptyMap()), customNameFormat,
                    false, xpForPlayers, 1, entity.getMaxHealth(), true);

        int killed = stackedEntity.isKillWholeStack() ? stackedEntity.getStackAmount() : 1;
        Player killer = entity.getKiller();
        int lootingLevel = killer == null ? 0 : killer.getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.LOOT_BONUS_MOBS);
        // With the xp option on and no player killer, the kill gives no xp.
        StackedDrops stackedDrops = dropsOf(stackedEntity.getLootTable(), killed, lootingLevel, e.getDrops(),
                stackedEntity.isXpForPlayers() && killer == null ? 0 : e.getDroppedExp());

        StackedEntityDeathEvent deathEvent = new StackedEntityDeathEvent(stackedEntity, lootingLevel, killed, stackedDrops, e);
        Bukkit.getPluginManager().callEvent(deathEvent);
        // dropsOf copies the drops into a new list, so clearing the event's drops here does not
        // empty the stacked drops.
        e.getDrops().clear();
        e.getDrops().addAll(deathEvent.getStackedDrops().getDrops());
        e.setDroppedExp(deathEvent.getStackedDrops().getXp());

        // Only registered stacks shrink; the throwaway stack is dropped after the event.
        if (stackedEntities.containsKey(entity))
            stackedEntity.removeAmountNatural(killed);
    }

    //Makes a living entity the base entity of a stack of the given amount.
    private void stack(LivingEntity entity, int amount) {
        addEntity(entity, new StackedEntity(entity.getType(), entity, amount, lootTables.getOrDefault(entity.getType(), Collections.emptyMap()),
                customNameFormat, killWholeStack, xpForPlayers, maxStackSize, entity.getMaxHealth()));
    }

    //How many spawners the spawner's stack holds (1 without spawner stacking).
    private int spawnerStackSize(CreatureSpawner spawner) {
        SpawnerStackingFeature spawnerStacking = FactionsKore.get().getFeature(SpawnerStackingFeature.class);
        if (spawnerStacking == null || !spawnerStacking.isOn() || !spawnerStacking.isStackedSpawner(spawner))
            return 1;
        return spawnerStacking.getStackedSpawner(spawner).getStackSize();
    }

    //The drops of a number of entities: drawn from the loot table, or without one the drops of one entity times the number.
    private StackedDrops dropsOf(Map<Material, RandIntRange> lootTable, int amount, int lootingLevel, List<ItemStack> dropsOfOne, int xpOfOne) {
        List<ItemStack> drops = new ArrayList<>();
        // Vanilla drops are only used when the type has no loot table. Example: 2 bones per mob
        // with 3 killed gives one stack of 6 bones.
        if (lootTable.isEmpty()) {
            for (ItemStack drop : dropsOfOne) {
                if (drop == null)
                    continue;
                ItemStack stack = drop.clone();
                stack.setAmount(drop.getAmount() * amount);
                drops.add(stack);
            }
        }
        lootTable.forEach((material, range) -> {
            int total = 0;
            // Each entity draws on its own, so the total is the sum of amount separate draws.
            for (int i = 0; i < amount; i++)
                total += range.draw(lootingLevel);
            if (total > 0)
                drops.add(new ItemStack(material, total));
        });
        // Xp scales the same way: 5 xp for one mob with 3 killed gives 15.
        return new StackedDrops(drops, xpOfOne * amount);
    }
}
