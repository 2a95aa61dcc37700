/*
 * Builds an enchant from the config section feature.enchants.<id>, turning each key under its
 * effects section into an EventHandler. Each handler pairs a source event and an effect event with
 * an EnchantCondition, the effect's own data and a then-do string. Condition names and event types
 * are looked up by name while loading, not when the enchant fires. After loading, isApplicable
 * tests an item's material name against the configured application types, and getLevel reads the
 * enchant's level from the item's NBT.
 */
package com.fenvalin.kore.featureobjs.customenchants;

import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.featureobjs.customenchants.events.EnchantEvent;
import com.fenvalin.kore.featureobjs.customenchants.events.EnchantEvents;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.MultiFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.tr7zw.kore.nbtapi.NBTCompound;
import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an enchant
 */
public class Enchant {
    @Getter
    private final String id, displayName, activationMessage, description;
    @Getter
    private final int maxLevel;
    @Getter
    private final List<EnchantApplicationType> applicationTypes;
    private final List<EventHandler> eventHandlers;
    @Getter
    private final EnchantBook enchantBook;

    /**
     * Package-private, and it returns the field itself, not a copy, so changes made through the
     * result change this enchant.
     */
    List<EventHandler> getEventHandlers() {
        return eventHandlers;
    }

    /**
     * Returns the first handler whose id equals the given one; handler ids are the keys under
     * effects. Optional.get throws NoSuchElementException when none matches, so the id must belong
     * to this enchant.
     */
    EventHandler getFromID(String id) {
        return eventHandlers.stream().filter(handler -> handler.getId().equals(id)).findFirst().get();
    }

    /**
     * Private, so enchants are made only through load; the EnchantBook is built last because it is
     * handed this enchant, and by then every field is set.
     */
    private Enchant(String id, String displayName, String description, String activationMessage, int maxLevel, ItemBuilder bookBuilder,
                    List<EnchantApplicationType> applicationTypes, List<EventHandler> eventHandlers) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.activationMessage = activationMessage;
        this.maxLevel = maxLevel;
        this.applicationTypes = applicationTypes;
        this.eventHandlers = eventHandlers;

        this.enchantBook = new EnchantBook(bookBuilder, this);
    }

    /**
     * @param itemStack the itemstack to check.
     * @return the application type of the enchant on that item or null if not applicable
     */
    @Nullable
    public EnchantApplicationType isApplicable(ItemStack itemStack) {
        // Matches by substring of the material's enum name and checks types in configured order,
        // so the first type that matches wins; e.g. DIAMOND_SWORD with types [WEAPON, SWORD]
        // returns WEAPON.
        String toString = itemStack.getType().toString();

        for(EnchantApplicationType type : applicationTypes) {
            switch(type) {
                case AXE:
                    // PICKAXE also contains AXE, so it is excluded; IRON_AXE passes but
                    // IRON_PICKAXE does not.
                    if(toString.contains("AXE") && !toString.contains("PICKAXE"))
                        return EnchantApplicationType.AXE;
                    break;
                case SWORD:
                    if(toString.contains("SWORD"))
                        return EnchantApplicationType.SWORD;
                    break;
                case ARMOR:
                    if(toString.contains("BOOTS") || toString.contains("CHESTPLATE") || toString.contains("LEGGINGS") || toString.contains("HELMET"))
                        return EnchantApplicationType.ARMOR;
                    break;
                case WEAPON:
                    if(toString.contains("SWORD") || (toString.contains("AXE") && !toString.contains("PICKAXE")))
                        return EnchantApplicationType.WEAPON;
                    break;
                case BOW:
                    if (toString.contains("BOW"))
                        return EnchantApplicationType.BOW;
                    break;
                case PICKAXE:
                    if (toString.contains("PICKAXE"))
                        return EnchantApplicationType.PICKAXE;
                    break;
                case HELMET:
                    if(toString.contains("HELMET"))
                        return EnchantApplicationType.HELMET;
                    break;
                case BOOTS:
                    if(toString.contains("BOOTS"))
                        return EnchantApplicationType.BOOTS;
                    break;
                case LEGGINGS:
                    if(toString.contains("LEGGINGS"))
                        return EnchantApplicationType.LEGGINGS;
                    break;
                case CHESTPLATE:
                    if(toString.contains("CHESTPLATE"))
                        return EnchantApplicationType.CHESTPLATE;
                    break;
                case TOOL:
                    // Here AXE is not filtered, so pickaxes count as tools, along with materials
                    // containing SPADE or HOE.
                    if(toString.contains("AXE") || toString.contains("SPADE") || toString.contains("HOE"))
                        return EnchantApplicationType.TOOL;
                    break;
            }
        }

        // Reached when no configured type matches, and always when applicationTypes is empty.
        return null;
    }

    /**
     * Gets the current enchant level of this enchant using NBTApi
     *
     * @param nbtItem the item to convert.
     * @return the level of the enchant.
     */
    public int getLevel(NBTItem nbtItem) {
        // One compound holds the levels of all custom enchants, each an integer keyed by enchant
        // id.
        NBTCompound compound = nbtItem.getCompound("kore_customenchants_enchants");
        // An item that never got a custom enchant has no compound and so has level 0.
        if(compound == null)
            return 0;
        return compound.getInteger(this.id);
    }

    /**
     * Loads an enchant from the configuration.
     * @param config the config.
     * @param id the id of the enchant.
     * @return the enchant.
     */
    public static Enchant load(Config config, String id) {
        // The trailing dot lets keys be appended directly; id frost gives
        // feature.enchants.frost.display-name.
        String path = "feature.enchants." + id + ".";
        
        String displayName = config.getString(path + "display-name");
        String description = config.getString(path + "description");
        String activationMessage = config.getString(path + "activation-message");

        int maxLevel = config.getInt(path + "max-level");

        List<EnchantApplicationType> applicationTypes = Lists.newArrayList();
        for (String sKey : config.getStringList(path + "application-types")) {
            // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
            // an EnchantApplicationType, which aborts loading.
            applicationTypes.add(EnchantApplicationType.valueOf(sKey));
        }
        
        List<EventHandler> eventHandlers = Lists.newArrayList();
        // The effects section is required; each key becomes the handler id that getFromID searches
        // for.
        for(String effKey : config.getConfigurationSection(path + "effects").getKeys(false)) {
            String effPath = path + "effects." + effKey + ".";
            //The event source
            String eventType = config.getString(effPath + "event");
            String effectType = config.getString(effPath + "apply");

            //Potion effects on equip or held use the generic potion enchant event
            EnchantEvent<?> event;
            if((eventType.equals("equip") || eventType.equals("held")) && effectType.equals("POTION_GIVE"))
                event = EnchantEvent.GENERIC_POTION_ENCHANT;
            else
                event = EnchantEvents.getEffectFromType(eventType, effectType);

            // Stays at 100 unless the conditions section has a chance key.
            double chance = 100D;
            List<MultiFunction<?, EnchantContext, Boolean>> conditionList = Lists.newArrayList();
            Map<String, Object> conditionData = Maps.newHashMap();
            Map<String, Object> enchantData = Maps.newHashMap();

            if(config.contains(effPath + "data")) {
                for(String dataKey : config.getConfigurationSection(effPath + "data").getKeys(false)) {
                    enchantData.put(dataKey, config.get(effPath + "data." + dataKey));
                }
            }

            if(config.contains(effPath + "conditions")) {
                for(String condKey : config.getConfigurationSection(effPath + "conditions").getKeys(false)) {
                    String fullConditionKey = effPath + "conditions." + condKey;

                    // chance is a reserved key: it sets the chance and is kept out of the list and
                    // the data map. Any other key stores its raw value under its own name and adds
                    // the EnchantConditions function of the same name.
                    if(condKey.equals("chance"))
                        chance = config.getDouble(fullConditionKey);
                    else {
                        conditionData.put(condKey, config.get(fullConditionKey));
                        conditionList.add(EnchantConditions.getFromName(condKey));
                    }
                }
            }

            String next = config.getString(effPath + "then-do");

            EnchantCondition condition = new EnchantCondition<>(chance, conditionList, conditionData);
            // The first event comes from the event name alone, while the second is the effect
            // event chosen above from both event and apply.
            eventHandlers.add(new EventHandler(EnchantEvents.fromName(eventType), event, condition, effKey, next, enchantData));
        }

        // The book look comes from the shared feature.enchant-book section, so it is the same for
        // every enchant.
        return new Enchant(id, displayName, description, activationMessage, maxLevel,
                new ItemBuilder("feature.enchant-book", config), applicationTypes, eventHandlers);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Enchant enchant = (Enchant) o;
        // Only id, display name, max level and handlers count; description, activation message,
        // application types and book are ignored.
        return maxLevel == enchant.maxLevel && Objects.equals(id, enchant.id) && Objects.equals(displayName, enchant.displayName) && Objects.equals(eventHandlers, enchant.eventHandlers);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal enchants hash alike.
        return Objects.hash(id, displayName, maxLevel, eventHandlers);
    }
}
