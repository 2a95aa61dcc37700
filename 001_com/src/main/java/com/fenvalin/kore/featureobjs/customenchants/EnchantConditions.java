/*
 * Holds the named conditions an enchant effect can require, each a function of the firing event
 * and the EnchantContext that says whether the effect may run. The conditions are grouped by event
 * type in nested classes. When the class initialises, reflection gathers every static
 * MultiFunction field into a map keyed by field name, and Enchant.load queries it with each
 * condition key from config. Each condition reads its config value from the acting condition under
 * its own field name, so config key, field name and data key must be the same.
 */
package com.fenvalin.kore.featureobjs.customenchants;

import com.fenvalin.kore.feature.CustomEnchantFeature;
import com.fenvalin.kore.util.MultiFunction;
import com.fenvalin.kore.util.PlayerUtil;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class EnchantConditions {
    public static class Entity {
        /**
         * The data is a list of entity type enum names; the unchecked cast only fails when the
         * condition runs, if the config value is not a list.
         */
        public static final MultiFunction<EntityEvent, EnchantContext, Boolean> ENTITY_TYPE = (event, context) -> {
            List<String> types = (List<String>) context.getActingCondition().getData("ENTITY_TYPE");
            return types.contains(event.getEntityType().name());
        };
    }

    public static class EntityDamage {
        //Self explanatory, will return true if the damage > config amount
        public static final MultiFunction<EntityDamageEvent, EnchantContext, Boolean> DAMAGE_AMOUNT = (event, context) -> {
            // Casting to Number accepts whole and decimal config values; the test is strict, so
            // with 5 set a damage of exactly 5 fails.
            double requiredDamage = ((Number) context.getActingCondition().getData("DAMAGE_AMOUNT")).doubleValue();
            return event.getDamage() > requiredDamage;
        };

        /**
         * Reads no config data; true when final damage exceeds the context player's health, e.g. 8
         * against 6 health.
         */
        public static final MultiFunction<EntityDamageEvent, EnchantContext, Boolean> KILLS = (event, context) ->
                event.getFinalDamage() > context.getPlayer().getHealth();

        //Self explanatory, checks config data to see if the cause passed in is the same
        public static final MultiFunction<EntityDamageEvent, EnchantContext, Boolean> DAMAGE_CAUSE = (event, context) -> {
            // valueOf is case-sensitive and throws for an unknown cause name when the condition
            // runs, not at load.
            EntityDamageEvent.DamageCause requiredCause = EntityDamageEvent.DamageCause.valueOf((String) context.getActingCondition().getData("DAMAGE_CAUSE"));
            return requiredCause == event.getCause();
        };
    }

    public static class PlayerInteract {
        public static final MultiFunction<PlayerInteractEvent, EnchantContext, Boolean> CLICKED_TYPE = (event, context) -> {
            List<String> types = (List<String>) context.getActingCondition().getData("CLICKED_TYPE");
            // Any action other than clicking a block returns false before the block is read, since
            // air clicks have no clicked block.
            if(event.getAction() != Action.LEFT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_BLOCK)
                return false;
            return types.contains(event.getClickedBlock().getType().name());
        };

        public static final MultiFunction<PlayerInteractEvent, EnchantContext, Boolean> CLICK_TYPE = (event, context) -> {
            List<String> clickTypes = (List<String>) context.getActingCondition().getData("CLICK_TYPE");
            // Entries are Action enum names such as RIGHT_CLICK_AIR.
            return clickTypes.contains(event.getAction().name());
        };

        public static final MultiFunction<PlayerInteractEvent, EnchantContext, Boolean> CAN_BUILD = (event, context) -> {
            Player player = event.getPlayer();

            // A null block means an air click, so there is no location to check.
            if(event.getClickedBlock() == null)
                return false;

            return PlayerUtil.canPlayerBuildThere(player, event.getClickedBlock().getLocation());
        };
    }

    public static class EntityDamageByEntity {
        public static final MultiFunction<EntityDamageByEntityEvent, EnchantContext, Boolean> ATTACKER_TYPE = (event, context) -> {
            List<String> types = (List<String>) context.getActingCondition().getData("ATTACKER_TYPE");

            // A null result from getIndirectDamager makes the condition false instead of failing.
            org.bukkit.entity.Entity actualType = CustomEnchantFeature.getIndirectDamager(event.getDamager());
            if(actualType == null)
                return false;
            return types.contains(actualType.getType().name());
        };

        public static final MultiFunction<EntityDamageByEntityEvent, EnchantContext, Boolean> ATTACKED_TYPE = (event, context) -> {
            List<String> types = (List<String>) context.getActingCondition().getData("ATTACKED_TYPE");

            return types.contains(event.getEntity().getType().name());
        };

        public static final MultiFunction<EntityDamageByEntityEvent, EnchantContext, Boolean> DIRECT_ATTACKER_TYPE = (event, context) -> {
            List<String> types = (List<String>) context.getActingCondition().getData("DIRECT_ATTACKER_TYPE");
            // Unlike ATTACKER_TYPE, this uses the damager entity as the event reports it, with no
            // lookup.
            return types.contains(event.getDamager().getType().name());
        };

        /**
         * Identity comparison: the resolved damager must be the very same player object as the
         * context player.
         */
        public static final MultiFunction<EntityDamageByEntityEvent, EnchantContext, Boolean> IS_ATTACKER = (event, context) ->
                CustomEnchantFeature.getIndirectDamager(event.getDamager()) == context.getPlayer();

        public static final MultiFunction<EntityDamageByEntityEvent, EnchantContext, Boolean> IS_DIRECT_ATTACKER = (event, context) ->
                event.getDamager() == context.getPlayer();

        public static final MultiFunction<EntityDamageByEntityEvent, EnchantContext, Boolean> IS_ATTACKED = (event, context) ->
                event.getEntity() == context.getPlayer();
    }

    /**
     * Built once when the class initialises; getFromName returns null for any name that is not a
     * field, chance among them.
     */
    private static final Map<String, MultiFunction<?, EnchantContext, Boolean>> storage = gatherConditions();

    public static MultiFunction<?, EnchantContext, Boolean> getFromName(String name) {
        return storage.get(name);
    }

    private static Map<String, MultiFunction<?, EnchantContext, Boolean>> gatherConditions() {
        /*
        Collects all inner classes to reflectively access the static fields referencing MultiFunctions located in the
        inner classes.
         */
        Map<String, MultiFunction<?, EnchantContext, Boolean>> toReturn = Maps.newHashMap();
        gatherInner(toReturn, EnchantConditions.class);
        return toReturn;
    }

    private static void gatherInner(Map<String, MultiFunction<?, EnchantContext, Boolean>> collection, Class<?> clazz) {
        // Recurses into nested classes, so fields at any depth are found; field names are the
        // keys, so equal names in two classes would replace one another.
        for(Class<?> inner : clazz.getDeclaredClasses())
            gatherInner(collection, inner);

        for(Field field : clazz.getDeclaredFields()) {
            try {
                // The declared type must be exactly MultiFunction, so the storage map is skipped;
                // the condition fields are public and static, so get(null) reads them.
                if ((field.getModifiers() & Modifier.STATIC) != 0 && field.getType() == MultiFunction.class) {
                    MultiFunction<?, EnchantContext, Boolean> mf = (MultiFunction<?, EnchantContext, Boolean>) field.get(null);
                    collection.put(field.getName(), mf);
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is reported and skipped, so its name is not in the
                // map.
                e.printStackTrace();
            }
        }
    }
}
