/*
 * Defines the custom-enchant effects that act on Bukkit events and looks them up by event and
 * effect name. Each nested class holds EnchantEvent constants for one event type. Each effect
 * reads its configured data from the context's acting handler, replaces placeholders such as
 * {LEVEL}, evaluates the text with EnchantUtils.evaluate, and applies the result to the event, an
 * entity or the player. The storage map is keyed "EventSimpleName.id" and filled through register.
 * getEffectFromType resolves a config event name with fromName, then finds a matching effect in
 * storage.
 */
package com.fenvalin.kore.featureobjs.customenchants.events;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.CustomEnchantFeature;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.feature.MobCoinsFeature;
import com.fenvalin.kore.featureobjs.customenchants.EnchantContext;
import com.fenvalin.kore.featureobjs.customenchants.exc.EnchantEventEffectNotSupportedException;
import com.fenvalin.kore.featureobjs.customenchants.exc.EnchantNotFoundException;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.event.ArmorEquipEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.coreprotect.CoreProtect;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Main class containing all the {@link EnchantEvent}s for custom enchants.
 */
public class EnchantEvents {
    /**
     * The events related to {@link EntityDeathEvent}.
     */
    public static class EntityDeath {
        /**
         * Boosts the dropped experience based on the {BOOST_XP} data tag.
         */
        public static final EnchantEvent<EntityDeathEvent> BOOST_XP = new EnchantEvent<>("BOOST_XP", EntityDeathEvent.class, (event, context) -> {
            // The acting enchant's level fills {LEVEL}; if the data evaluates to 1.5 and the mob
            // dropped 7 experience, the cast truncates 10.5 down to 10.
            int enchantLevel = context.getLevel(context.getActingEnchant());
            String eval = context.getActingHandler().getData("BOOST_XP").toString().replace("{LEVEL}", enchantLevel + "");
            double xpBoost = EnchantUtils.evaluate(eval);
            event.setDroppedExp((int) (event.getDroppedExp() * xpBoost));
        });

        /**
         * Boosts the dropped drops
         */
        public static final EnchantEvent<EntityDeathEvent> BOOST_DROPS = new EnchantEvent<>("BOOST_DROPS", EntityDeathEvent.class, (event, context) -> {
            // Looked up on every call, so turning mob stacking on or off takes effect without a
            // reload.
            Feature stackingFeature = FactionsKore.get().getFeature("mob-stacking");

            Boolean stackedEvent = (Boolean) context.getContext("stacked-event");
            // With mob stacking on, only events flagged "stacked-event" as true get boosted; a
            // missing flag counts as false. With stacking off or absent, every death is boosted.
            if((stackedEvent == null || !stackedEvent) && stackingFeature != null && stackingFeature.isOn()) {
                return;
            }

            int level = context.getActingLevel();
            String eval = context.getActingHandler().getData("BOOST_DROPS").toString().replace("{LEVEL}", level + "");
            double dropModifier = EnchantUtils.evaluate(eval);
            for (ItemStack drop : event.getDrops()) {
                // Rounds up, so any multiplier above 1 adds at least one item: 3 items at 1.5
                // gives ceil(4.5) = 5. The ItemStack objects in the drop list are changed in
                // place.
                drop.setAmount((int) Math.ceil(drop.getAmount() * dropModifier));
            }
        });

        /**
         * Donates mobcoins to a player upon killing a mob
         */
        public static final EnchantEvent<EntityDeathEvent> GIVE_MOBCOIN = new EnchantEvent<>("GIVE_MOBCOIN", EntityDeathEvent.class, new EnchantConsumer<EntityDeathEvent>() {
            // Cached on this one anonymous consumer instance and fetched lazily on first use,
            // after the features have been registered.
            private MobCoinsFeature mobCoinsFeature;

            @Override
            public void accept(EntityDeathEvent event, EnchantContext context) {
                if (mobCoinsFeature == null) {
                    mobCoinsFeature = ((MobCoinsFeature) FactionsKore.get().getFeature("mobcoins"));
                }
                String eval = context.getActingHandler().getData("GIVE_MOBCOIN").toString().replace("{LEVEL}", context.getLevel(context.getActingEnchant()) + "");
                // The cast truncates toward zero, so an evaluated 2.9 gives 2 coins.
                int coinsToGive = (int) EnchantUtils.evaluate(eval);
                mobCoinsFeature.silentGivePlayerMobCoin(context.getPlayer(), coinsToGive);
            }
        });
    }

    /**
     * The events related to {@link EntityDamageEvent}.
     */
    public static class EntityDamage {
        /**
         * Modifies the damage of an {@link EntityDamageEvent event}.
         */
        public static final EnchantEvent<EntityDamageEvent> DAMAGE_MOD = new EnchantEvent<>("DAMAGE_MOD", EntityDamageEvent.class, (event, context) -> {
            // Skips non-living targets, since {MAX_HEALTH} needs a LivingEntity.
            if (!(event.getEntity() instanceof LivingEntity))
                return;

            int enchantLevel = context.getActingLevel();
            // {DAMAGE} is the raw damage and {FDAMAGE} the damage after modifiers, both read
            // before this effect changes anything.
            String evaluation = context.getActingHandler().getData("DAMAGE_MOD").toString().replace("{LEVEL}", enchantLevel + "")
                    .replace("{DAMAGE}", event.getDamage() + "")
                    .replace("{FDAMAGE}", event.getFinalDamage() + "")
                    .replace("{MAX_HEALTH}", ((LivingEntity) event.getEntity()).getMaxHealth() + "");
            double value = EnchantUtils.evaluate(evaluation);
            // Replaces the event's base damage instead of adding to it, so the formula must
            // include {DAMAGE} to keep the original hit.
            event.setDamage(value);
        });

        /**
         * Damages the entity which was damaged in the event.
         */
        public static final EnchantEvent<EntityDamageEvent> DAMAGE = new EnchantEvent<>("DAMAGE", EntityDamageEvent.class, (event, context) -> {
            if (!(event.getEntity() instanceof LivingEntity))
                return;
            LivingEntity attacked = (LivingEntity) event.getEntity();
            int enchantLevel = context.getActingLevel();
            String evaluation = context.getActingHandler().getData("DAMAGE").toString().replace("{LEVEL}", enchantLevel + "")
                    .replace("{DAMAGE}", event.getDamage() + "")
                    .replace("{FDAMAGE}", event.getFinalDamage() + "")
                    .replace("{MAX_HEALTH}", ((LivingEntity) event.getEntity()).getMaxHealth() + "");
            double value = EnchantUtils.evaluate(evaluation);
            // Deals a separate hit on top of the event's own damage; the event's damage value
            // itself is left unchanged.
            attacked.damage(value);
        });

        /**
         * Heals the entity which was damaged in the event
         */
        public static final EnchantEvent<EntityDamageEvent> HEAL = new EnchantEvent<>("HEAL", EntityDamageEvent.class, (event, context) -> {
            if (!(event.getEntity() instanceof LivingEntity))
                return;
            LivingEntity attacked = (LivingEntity) event.getEntity();

            int enchantLevel = context.getActingLevel();
            String evaluation = context.getActingHandler().getData("HEAL").toString().replace("{LEVEL}", enchantLevel + "")
                    .replace("{DAMAGE}", event.getDamage() + "")
                    .replace("{FDAMAGE}", event.getFinalDamage() + "")
                    .replace("{MAX_HEALTH}", ((LivingEntity) event.getEntity()).getMaxHealth() + "");
            double toHeal = EnchantUtils.evaluate(evaluation);
            // Capped at max health because Bukkit rejects a health above the maximum: health 18,
            // max 20, heal 5 gives 20.
            attacked.setHealth(Math.min(attacked.getHealth() + toHeal, attacked.getMaxHealth()));
        });
    }

    /**
     * The events related to {@link EntityDamageByEntityEvent}
     */
    public static class EntityDamageByEntity {
        /**
         * Gives a serialized potion to the opposite player (if attacker, gives to defender)
         */
        public static final EnchantEvent<EntityDamageByEntityEvent> POTION_GIVE_OTHER = new EnchantEvent<>("POTION_GIVE_OTHER", EntityDamageByEntityEvent.class, (event, context) -> {
            // The damager is resolved to a living source, so a projectile counts as its shooter;
            // an unresolved damager or a non-living victim ends the effect.
            LivingEntity damager = CustomEnchantFeature.getIndirectDamager(event.getDamager());
            if (damager == null || !(event.getEntity() instanceof LivingEntity))
                return;

            // If this enchant activated on the attacker, change who we give the potion to.
            LivingEntity attacker = context.getPlayer() == damager ? (LivingEntity) event.getEntity() : damager;

            // The handler data must be a list of serialized potion strings here, not a single
            // string.
            List<String> serializedPotions = (List<String>) context.getActingHandler().getData("POTION_GIVE_OTHER");
            List<PotionEffect> deserializedPotions = Lists.newArrayList();
            serializedPotions.forEach(str -> {
                // Substitutes level minus one, so level 3 writes "2" into each potion string
                // before it is deserialized.
                deserializedPotions.add(EnchantUtils.deserializePotion(str.replace("{LEVEL}", context.getLevel(context.getActingEnchant()) - 1 + "")));
            });
            deserializedPotions.forEach(attacker::addPotionEffect);
        });

        /**
         * Damages the opposite entity (if the player was attacked, the damager)
         */
        public static final EnchantEvent<EntityDamageByEntityEvent> DAMAGE_OTHER = new EnchantEvent<>("DAMAGE_OTHER", EntityDamageByEntityEvent.class, (event, context) -> {
            // Uses the same attacker resolution as POTION_GIVE_OTHER, and stops under the same
            // conditions.
            LivingEntity damager = CustomEnchantFeature.getIndirectDamager(event.getDamager());
            if (damager == null || !(event.getEntity() instanceof LivingEntity))
                return;

            // If this enchant activated on the attacker, change who we apply damage to.
            LivingEntity attacked = (LivingEntity) (event.getEntity() == context.getPlayer() ? damager : event.getEntity());

            int enchantLevel = context.getActingLevel();
            // {MAX_HEALTH} always comes from the entity that was hit, even when the damage goes to
            // the damager.
            String evaluation = context.getActingHandler().getData("DAMAGE_OTHER").toString().replace("{LEVEL}", enchantLevel + "")
                    .replace("{DAMAGE}", event.getDamage() + "")
                    .replace("{FDAMAGE}", event.getFinalDamage() + "")
                    .replace("{MAX_HEALTH}", ((LivingEntity) event.getEntity()).getMaxHealth() + "");
            double value = EnchantUtils.evaluate(evaluation);
            attacked.damage(value);
        });

        /**
         * Heals the opposite entity (if the player was attacked, the damager)
         */
        public static final EnchantEvent<EntityDamageByEntityEvent> HEAL_OTHER = new EnchantEvent<>("HEAL_OTHER", EntityDamageByEntityEvent.class, (event, context) -> {
            // Picks the healing target the same way as DAMAGE_OTHER: the holder's opponent.
            LivingEntity damager = CustomEnchantFeature.getIndirectDamager(event.getDamager());
            if (damager == null || !(event.getEntity() instanceof LivingEntity))
                return;

            // If this enchant activated on the attacker, change who we apply healing to.
            LivingEntity attacked = (LivingEntity) (event.getEntity() == context.getPlayer() ? damager : event.getEntity());

            int enchantLevel = context.getActingLevel();
            String evaluation = context.getActingHandler().getData("HEAL_OTHER").toString().replace("{LEVEL}", enchantLevel + "")
                    .replace("{DAMAGE}", event.getDamage() + "")
                    .replace("{FDAMAGE}", event.getFinalDamage() + "")
                    .replace("{MAX_HEALTH}", ((LivingEntity) event.getEntity()).getMaxHealth() + "");
            double toHeal = EnchantUtils.evaluate(evaluation);
            // Same clamp as HEAL, applied to whichever side was chosen above.
            attacked.setHealth(Math.min(attacked.getHealth() + toHeal, attacked.getMaxHealth()));
        });

        /**
         * Heal the entity that caused the damage/event
         */
        public static final EnchantEvent<EntityDamageByEntityEvent> HEAL_ATTACKER = new EnchantEvent<>("HEAL_ATTACKER", EntityDamageByEntityEvent.class, (event, context) -> {
            // Unlike the *_OTHER effects, the damager is healed no matter which side holds the
            // enchant.
            if (!(event.getEntity() instanceof LivingEntity))
                return;

            // Returns when the damager can't be resolved to a living entity, for example damage
            // from a block.
            LivingEntity healing = CustomEnchantFeature.getIndirectDamager(event.getDamager());
            if (healing == null)
                return;

            int enchantLevel = context.getActingLevel();
            String evaluation = context.getActingHandler().getData("HEAL_ATTACKER").toString().replace("{LEVEL}", enchantLevel + "")
                    .replace("{DAMAGE}", event.getDamage() + "")
                    .replace("{FDAMAGE}", event.getFinalDamage() + "")
                    .replace("{MAX_HEALTH}", ((LivingEntity) event.getEntity()).getMaxHealth() + "");
            double toHeal = EnchantUtils.evaluate(evaluation);
            healing.setHealth(Math.min(healing.getHealth() + toHeal, healing.getMaxHealth()));
        });
    }

    /**
     * The events related to {@link PlayerInteractEvent}
     */
    public static class PlayerInteract {
        /**
         * Sets the block which was interacted with to a block given by a string
         */
        public static final EnchantEvent<PlayerInteractEvent> SET_BLOCK = new EnchantEvent<>("SET_BLOCK", PlayerInteractEvent.class, (event, context) -> {
            // The data is cast to String; the material is resolved before the block check, so an
            // unmatched name fails on get() even when no block was clicked.
            String typeStr = (String) context.getActingHandler().getData("SET_BLOCK");
            Material type = XMaterial.matchXMaterial(typeStr).get().parseMaterial();
            if (event.getClickedBlock() == null) return;
            event.getClickedBlock().setType(type);
        });

        /**
         * Breaks the clicked block naturally, logging the removal with CoreProtect if available
         */
        public static final EnchantEvent<PlayerInteractEvent> BREAK_BLOCK = new EnchantEvent<>("BREAK_BLOCK", PlayerInteractEvent.class, (event, context) -> {
            // Clicks on air carry no block, so there is nothing to break.
            if (event.getClickedBlock() == null) return;
            // Both checks let the effect run without CoreProtect installed or before its API is
            // ready.
            if (Bukkit.getPluginManager().isPluginEnabled("CoreProtect")) {
                if (CoreProtect.getInstance().getAPI() != null) {
                    // Logged before breaking so the recorded type and data are those of the block,
                    // not the air left afterwards.
                    CoreProtect.getInstance().getAPI().logRemoval(event.getPlayer().getName(),
                            event.getClickedBlock().getLocation(), event.getClickedBlock().getType(), event.getClickedBlock().getData());
                }
            }
            // Drops the block's items as if it had been mined normally.
            event.getClickedBlock().breakNaturally();
        });
    }

    /**
     * Events related to players
     */
    public static class Player {
        /**
         * Gives the player mobcoins when this event is activated
         */
        public static final EnchantEvent<PlayerEvent> GIVE_MOBCOIN = new EnchantEvent<>("GIVE_MOBCOIN", PlayerEvent.class, new EnchantConsumer<PlayerEvent>() {
            // Same lazy cache as the death-event version, but on a separate instance, so each
            // resolves the feature independently.
            private MobCoinsFeature mobCoinsFeature;

            @Override
            public void accept(PlayerEvent event, EnchantContext context) {
                if (mobCoinsFeature == null) {
                    mobCoinsFeature = ((MobCoinsFeature) FactionsKore.get().getFeature("mobcoins"));
                }
                String eval = context.getActingHandler().getData("GIVE_MOBCOIN").toString().replace("{LEVEL}", context.getLevel(context.getActingEnchant()) + "");
                int coinsToGive = (int) EnchantUtils.evaluate(eval);
                mobCoinsFeature.silentGivePlayerMobCoin(context.getPlayer(), coinsToGive);
            }
        });
    }

    /**
     * Generic enchants which are not event/type specific.
     */
    public static class Generic {
        /**
         * Gives potions to the player with the effect
         */
        public static final EnchantEvent<Event> POTION_GIVE = new EnchantEvent<>("POTION_GIVE", Event.class, (event, context) -> {
            // Same list-of-strings format as POTION_GIVE_OTHER, also with level minus one, but the
            // effects go to the enchant holder.
            List<String> serializedPotions = (List<String>) context.getActingHandler().getData("POTION_GIVE");
            List<PotionEffect> deserializedPotions = Lists.newArrayList();
            serializedPotions.forEach(str -> {
                deserializedPotions.add(EnchantUtils.deserializePotion(str.replace("{LEVEL}", context.getLevel(context.getActingEnchant()) - 1 + "")));
            });
            deserializedPotions.forEach(eff -> context.getPlayer().addPotionEffect(eff));
        });
        
        /**
         * Cancels/uncancels an event
         */
        public static final EnchantEvent<Event> CANCEL = new EnchantEvent<>("CANCEL", Event.class, (event, context) -> {
            // Events that can't be cancelled are ignored. The data must be a Boolean, so this can
            // uncancel an event as well as cancel it.
            if(!(event instanceof Cancellable)) return;
            ((Cancellable) event).setCancelled((boolean) context.getActingHandler().getData("CANCEL"));
        });

        /**
         * Cancels an event based on a chance
         */
        public static final EnchantEvent<Event> CANCEL_CHANCE = new EnchantEvent<>("CANCEL_CHANCE", Event.class, (event, context) -> {
            // Only ever cancels; an event already cancelled elsewhere is never uncancelled here.
            if (!(event instanceof Cancellable)) return;
            String eval = context.getActingHandler().getData("CANCEL_CHANCE").toString().replace("{LEVEL}", context.getLevel(context.getActingEnchant()) + "");
            double chance = EnchantUtils.evaluate(eval);
            // The chance is a percentage: 25 cancels when the roll in [0, 100) is below 25, about
            // one time in four; 100 or more always cancels and 0 or less never does.
            if (ThreadLocalRandom.current().nextDouble() * 100 < chance) {
                ((Cancellable) event).setCancelled(true);
            }
        });

        /**
         * Runs a list of commands for this event
         */
        public static final EnchantEvent<Event> RUN_COMMAND = new EnchantEvent<>("RUN_COMMAND", Event.class, (event, context) -> {
            // The data must be a list of commands; each is run separately, in list order.
            List<String> commands = (List<String>) context.getActingHandler().getData("RUN_COMMAND");
            for (String command : commands) {
                // The player is the sender, so each command runs with that player's permissions.
                Bukkit.dispatchCommand(context.getPlayer(), command.replace("{PLAYER}", context.getPlayer().getName()));
            }
        });
    }

    /**
     * Keys are "SimpleName.id", for example "EntityDeathEvent.BOOST_XP". Entries come only through
     * register.
     */
    private static final Map<String, EnchantEvent<?>> storage = Maps.newHashMap();

    /*
     * Loop through every declared enchant event field and load its value.
     */
    static {
        // getDeclaredClasses returns the nested groups such as EntityDeath and Generic.
        for (Class inner : EnchantEvents.class.getDeclaredClasses()) {
            for (Field f : inner.getFields()) {
                try {
                    // Generics are erased, so each EnchantEvent constant matches whatever its type
                    // argument. getFields returns public fields only.
                    if ((f.getModifiers() & Modifier.STATIC) != 0 && f.getType() == EnchantEvent.class) {
                        // Reading a static field forces its nested class to initialize, which
                        // builds each EnchantEvent constant declared in it.
                        EnchantEvent event = (EnchantEvent) f.get(null);
                    }
                } catch (IllegalAccessException e) {
                    // A failure is printed and the loop moves on to the remaining fields.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets an enchant event from a given name of the enchant event and the event
     * type that we are searching for.
     * 
     * @param eventType the type of event that we are looking for
     * @param effectType the type of effect that the event requires
     * @return the enchant event, this will never be null
     */
    public static EnchantEvent<?> getEffectFromType(String eventType, String effectType) {
        // Accepts a short alias or a fully qualified class name; see fromName.
        Class<? extends Event> fromType = fromName(eventType);

        if (fromType == null) {
            throw new IllegalArgumentException("\"eventtype\" isn't defined! Value: " + eventType);
        }

        // Attempt to look for the structure key.
        String key = fromType.getSimpleName() + "." + effectType;

        // If we aren't able to find the enchant with the key, try iterating through our
        // list and find the specified effect.
        EnchantEvent<?> event = storage.get(key);
        // Falls back to any effect with the same id whose event class is a supertype.
        // "entitydamagebyentity" with "DAMAGE" misses the key "EntityDamageByEntityEvent.DAMAGE"
        // but finds the EntityDamageEvent one, and Generic effects on Event match any type.
        if (event == null) {
            for (EnchantEvent<?> check : storage.values()) {
                if (check.getEventClass().isAssignableFrom(fromType) && check.getId().equals(effectType)) {
                    event = check;
                    break;
                }
            }
        }

        // No exact or supertype match means the effect can't serve this event type.
        if (event == null) {
            throw new EnchantNotFoundException(
                    "Requested effect type \"" + effectType + "\" could not be applied to \"" + eventType + "\"!");
        }

        // Simple names can collide across packages, so even an exact key hit is checked for real
        // type compatibility.
        if (!event.getEventClass().isAssignableFrom(fromType)) {
            throw new EnchantEventEffectNotSupportedException("Requested effect type \"" + effectType
                    + "\" is not compatible with \"" + eventType + "\" .event!");
        }

        // Not null: each failure path above throws.
        return event;
    }

    /**
     * Registers a new enchant event.
     * 
     * @param event the event to register
     */
    static void register(EnchantEvent<?> event) {
        // A later event with the same class simple name and id replaces the earlier one.
        storage.put(event.getEventClass().getSimpleName() + "." + event.getId(), event);
    }

    /**
     * Gets the event class from a string name
     * 
     * @param eventType the type of the event
     * @return the event if it exists, otherwise null
     */
    public static Class<? extends Event> fromName(String eventType) {
        // eventType must not be null, since switching on a null String throws
        // NullPointerException. The aliases are matched case-sensitively.
        switch (eventType) {
        case "entitydeath":
            return EntityDeathEvent.class;
        case "entitydamage":
            return EntityDamageEvent.class;
        case "entitydamagebyentity":
            return EntityDamageByEntityEvent.class;
        case "interact":
            return PlayerInteractEvent.class;
        case "equip":
            return ArmorEquipEvent.class;
        case "held":
            return PlayerItemHeldEvent.class;
        case "itemdamage":
            return PlayerItemDamageEvent.class;
        default:
            // Any other value is treated as a fully qualified class name, such as
            // "org.bukkit.event.block.BlockBreakEvent".
            try {
                // Try to load from java class.
                Class<?> potential = Class.forName(eventType);
                // A class that exists but is not a Bukkit Event gives null, the same as an unknown
                // name.
                if (Event.class.isAssignableFrom(potential)) {
                    return (Class<? extends Event>) potential;
                }
                return null;
            } catch (ClassNotFoundException exc) {
                return null;
            }
        }
    }
}
