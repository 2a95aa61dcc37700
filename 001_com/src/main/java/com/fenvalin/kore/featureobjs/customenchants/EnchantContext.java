package com.fenvalin.kore.featureobjs.customenchants;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.CustomEnchantFeature;
import com.fenvalin.kore.featureobjs.customenchants.events.EnchantEvent;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.nms.event.ArmorEquipEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * A context containing the enchants of a player
 */
public class EnchantContext {
    private Enchant actingEnchant;
    private EventHandler actingHandler;
    private EnchantCondition<?> actingCondition;
    private final Player player;
    private final Map<Enchant, Integer> enchantLevelMap;
    private final CustomEnchantFeature feature;
    private final Map<String, Object> context;

    private boolean bypassingConditions = false;

    public <T> T getContext(String key) {
        return (T) context.get(key);
    }

    public void addContext(String key, Object obj) {
        this.context.put(key, obj);
    }

    public <T> T removeContext(String key) {
        return (T) this.context.remove(key);
    }

    private EnchantContext(CustomEnchantFeature feature, Player player, Map<Enchant, Integer> enchantLevels) {
        this.player = player;
        this.feature = feature;
        this.enchantLevelMap = enchantLevels;
        this.context = Maps.newHashMap();
    }

    /**
     * Un-equips all enchants from the player
     */
    public void unEquipAll() {
        this.enchantLevelMap.forEach((key, value) -> {
            key.getEventHandlers().forEach(handler -> {
                if (handler.getCallOn() != ArmorEquipEvent.class && handler.getCallOn() != PlayerItemHeldEvent.class)
                    return;
                if (handler.getEvent() != EnchantEvent.GENERIC_POTION_ENCHANT)
                    return;

                List<String> serializedPotions = (List<String>) handler.getData("POTION_GIVE");
                List<PotionEffect> deserializedPotions = Lists.newArrayList();
                serializedPotions.forEach(str -> deserializedPotions.add(EnchantUtils.deserializePotion(str.replace("{LEVEL}", (value - 1) + ""))));
                deserializedPotions.forEach(eff -> player.removePotionEffect(eff.getType()));
            });
        });
    }

    /**
     * Equip's all enchants on teh player
     */
    public void equipAll() {
        this.enchantLevelMap.forEach((key, value) -> {
            key.getEventHandlers().forEach(handler -> {
                if (handler.getCallOn() != ArmorEquipEvent.class && handler.getCallOn() != PlayerItemHeldEvent.class)
                    return;
                if (handler.getEvent() != EnchantEvent.GENERIC_POTION_ENCHANT)
                    return;

                List<String> serializedPotions = (List<String>) handler.getData("POTION_GIVE");
                List<PotionEffect> deserializedPotions = Lists.newArrayList();
                serializedPotions.forEach(str -> deserializedPotions.add(EnchantUtils.deserializePotion(str.replace("{LEVEL}", (value - 1) + ""))));
                deserializedPotions.forEach(player::addPotionEffect);
            });
        });
    }

    /**
     * Runs an armor equip event and runs any event handlers that require it.
     * @param event The event that ran.
     */
    public void runArmorEquip(ArmorEquipEvent event) {
        runArmorEquip(event.getPlayer(), event.getOldArmorPiece(), event.getNewArmorPiece());
    }

    /**
     * Runs an armor equip event and runs any event handlers that require it.
     * @param player The player to call the armor equip event on.
     * @param newItem The new item.
     */
    public void runArmorEquip(Player player, ItemStack oldItem, ItemStack newItem) {
        this.handleUnequip(player, oldItem);

        Map<Enchant, Integer> newEnchants = getFeature().getEnchantsOnItem(newItem);
        for (Map.Entry<Enchant, Integer> entry : newEnchants.entrySet()) {
            Enchant enchant = entry.getKey();
            for (EventHandler handler : enchant.getEventHandlers()) {
                if (handler.getCallOn() != ArmorEquipEvent.class)
                    continue;

                if (handler.getEvent() != EnchantEvent.GENERIC_POTION_ENCHANT)
                    continue;

                List<String> serializedPotions = (List<String>) handler.getData("POTION_GIVE");
                List<PotionEffect> deserializedPotions = Lists.newArrayList();
                serializedPotions.forEach(str -> deserializedPotions.add(EnchantUtils.deserializePotion(str.replace("{LEVEL}", (newEnchants.get(enchant) - 1) + ""))));
                deserializedPotions.forEach(player::addPotionEffect);
            }
        }
    }

    /**
     * Runs a hold event and runs any event handlers that require it.
     * @param event The event that ran.
     */
    public void runHold(PlayerItemHeldEvent event) {
        runHold(event.getPlayer(), event.getPreviousSlot(), event.getNewSlot());
    }

    /**
     * Runs a hold event and runs any event handlers that require it.
     * @param player The player to call the hold event on.
     * @param oldSlot The old slot.
     * @param newSlot The new slot.
     */
    public void runHold(Player player, int oldSlot, int newSlot) {
        if (oldSlot >= 0)
            handleSwitchHands(player, player.getInventory().getItem(oldSlot));

        Map<Enchant, Integer> newEnchants = getFeature().getEnchantsOnItem(player.getInventory().getItem(newSlot));
        for (Map.Entry<Enchant, Integer> entry : newEnchants.entrySet()) {
            Enchant enchant = entry.getKey();
            for (EventHandler handler : enchant.getEventHandlers()) {
                if (handler.getCallOn() != PlayerItemHeldEvent.class)
                    continue;

                if (handler.getEvent() != EnchantEvent.GENERIC_POTION_ENCHANT)
                    continue;

                List<String> serializedPotions = (List<String>) handler.getData("POTION_GIVE");
                List<PotionEffect> deserializedPotions = Lists.newArrayList();
                serializedPotions.forEach(str -> deserializedPotions.add(EnchantUtils.deserializePotion(str.replace("{LEVEL}", (newEnchants.get(enchant) - 1) + ""))));
                deserializedPotions.forEach(player::addPotionEffect);
            }
        }
    }

    /**
     * Handles switching hands with an item
     * @param itemStack the previous item held
     */
    private void handleSwitchHands(Player player, ItemStack itemStack) {
        Map<Enchant, Integer> previous = getFeature().getEnchantsOnItem(itemStack);
        for (Map.Entry<Enchant, Integer> entry : previous.entrySet()) {
            Enchant enchant = entry.getKey();
            for (EventHandler handler : enchant.getEventHandlers()) {
                if (handler.getCallOn() != PlayerItemHeldEvent.class)
                    continue;

                if (handler.getEvent() != EnchantEvent.GENERIC_POTION_ENCHANT)
                    continue;

                List<String> serializedPotions = (List<String>) handler.getData("POTION_GIVE");
                List<PotionEffect> deserializedPotions = Lists.newArrayList();
                serializedPotions.forEach(str -> deserializedPotions.add(EnchantUtils.deserializePotion(str.replace("{LEVEL}", (previous.get(enchant) - 1) + ""))));
                deserializedPotions.forEach(eff -> player.removePotionEffect(eff.getType()));
            }
        }
    }

    /**
     * Handles unequipping an item
     * @param player the unequipping player.
     * @param itemStack the item to unequip
     */
    private void handleUnequip(Player player, ItemStack itemStack) {
        Map<Enchant, Integer> previous = getFeature().getEnchantsOnItem(itemStack);
        for (Map.Entry<Enchant, Integer> entry : previous.entrySet()) {
            Enchant enchant = entry.getKey();
            for (EventHandler handler : enchant.getEventHandlers()) {
                if (handler.getCallOn() != ArmorEquipEvent.class)
                    continue;

                if (handler.getEvent() != EnchantEvent.GENERIC_POTION_ENCHANT)
                    continue;

                List<String> serializedPotions = (List<String>) handler.getData("POTION_GIVE");
                List<PotionEffect> deserializedPotions = Lists.newArrayList();
                serializedPotions.forEach(str -> deserializedPotions.add(EnchantUtils.deserializePotion(str.replace("{LEVEL}", (previous.get(enchant) - 1) + ""))));
                deserializedPotions.forEach(eff -> player.removePotionEffect(eff.getType()));
            }
        }
    }

    /**
     * Runs all enchant events of the given event type.
     * @param event The event to be ran.
     */
    public <T extends Event> void runEvents(T event) {
        for (Enchant ench : this.enchantLevelMap.keySet()) {
            boolean anyActivated = false;
            int level = getLevel(ench);

            for (EventHandler handler : ench.getEventHandlers()) {
                if (!handler.getCallOn().isAssignableFrom(event.getClass()))
                    continue;

                anyActivated |= runNextEnchant(event, ench, handler);
            }

            if (anyActivated && ench.getActivationMessage() != null && !ench.getActivationMessage().isEmpty()) {
                getFeature().msg(this.player, ench.getActivationMessage(),
                        "LEVEL_ROMAN", EnchantUtils.toRomanNumerals(level),
                        "LEVEL", level);
            }
        }
    }

    /**
     * Runs the next enchant sequentially.
     * @param event The event to be ran the next enchant on
     * @param enchant The enchant to run next
     * @param handler The enchant event to be ran
     */
    @SuppressWarnings("unchecked")
    private <T extends Event> boolean runNextEnchant(T event, Enchant enchant, EventHandler handler) {
        try {
            this.actingCondition = handler.getCondition();
            this.actingEnchant = enchant;
            this.actingHandler = handler;

            EnchantCondition<T> enchantCondition = (EnchantCondition<T>) handler.getCondition();
            EnchantEvent<T> enchantEvent = (EnchantEvent<T>) handler.getEvent();
            if (enchantCondition.allConditions(this, event) || this.bypassingConditions) {
                enchantEvent.getEventHandler().accept(event, this);
            } else {
                return false;
            }

            if (handler.getNext() == null)
                return true;

            if (handler.getNext().equals(handler.getId())) {
                Bukkit.getLogger()
                        .severe(String.format("[%s] - Cyclical \"then-do\" reference for custom enchant effect %s!", FactionsKore.get().getName(), handler.getId()));
                return true;
            }

            EventHandler fromID = enchant.getFromID(handler.getNext());
            if (fromID.getEvent().getEventClass().isAssignableFrom(event.getClass())) {
                this.bypassingConditions = true;
                runNextEnchant(event, enchant, fromID);
                this.bypassingConditions = false;
            } else {
                Bukkit.getLogger()
                        .severe(String.format("[%s] - Non similar .event class defined for \"then-do\" effect %s!", FactionsKore.get().getName(), fromID.getId()));
            }
            return true;
        } finally {
            this.actingEnchant = null;
            this.actingCondition = null;
            this.actingHandler = null;
        }
    }

    /**
     * Gets the level of a given enchant
     * @param enchant the enchant to get the level for
     * @return the level for the enchant
     */
    public int getLevel(Enchant enchant) {
        return this.enchantLevelMap.getOrDefault(enchant, 0);
    }

    /**
     * Gets the level of the enchant executing
     * @return the level of the enchant currently activating
     */
    public int getActingLevel() {
        return this.enchantLevelMap.getOrDefault(this.actingEnchant, 0);
    }

    /**
     * Loads a list of enchants to be used from a player
     */
    public static EnchantContext load(CustomEnchantFeature feature, Player player) {
        return new EnchantContext(feature, player, feature.getAllEnchantsFromPlayerFast(player));
    }

    /**
     * Loads a list of enchants to be used from a stack of items
     */
    public static EnchantContext load(CustomEnchantFeature feature, Player player, ItemStack itemStack) {
        return new EnchantContext(feature, player, feature.getEnchantsFromItemFast(itemStack));
    }

    /**
     * Loads a list of enchants to be used from preloaded enchants
     */
    public static EnchantContext loadPreloaded(CustomEnchantFeature feature, Player player, Map<Enchant, Integer> levels) {
        return new EnchantContext(feature, player, levels);
    }

    public Enchant getActingEnchant() {
        return actingEnchant;
    }

    public EventHandler getActingHandler() {
        return actingHandler;
    }

    public EnchantCondition<?> getActingCondition() {
        return actingCondition;
    }

    public Player getPlayer() {
        return player;
    }

    public CustomEnchantFeature getFeature() {
        return feature;
    }
}
