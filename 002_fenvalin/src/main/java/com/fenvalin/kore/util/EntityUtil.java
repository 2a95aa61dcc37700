/*
 * Turns a configuration section keyed by slot names (helmet, chestplate, leggings, boots, hand)
 * into item stacks, each built by ItemBuilder from that slot's own sub-section. One method puts
 * the stacks onto an entity's equipment; the other drops each stack at a location after an
 * independent percentage roll read from the slot's chance-to-drop key. Both return at once on a
 * null section and skip any slot key that is absent, so a partial section only touches the slots
 * it names.
 */
package com.fenvalin.kore.util;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class EntityUtil {
    /**
     * Apply the equipment of a configuration section to an entity.
     *
     * @param section the section with the equipment
     * @param equipment the equipment to apply the gear to
     */
    public static void applyEquipmentFromConfig(ConfigurationSection section, EntityEquipment equipment) {
        // A null section leaves the equipment unchanged rather than clearing it.
        if (section == null) {
            return;
        }

        // Only slots present in the section are replaced; slots missing from the config keep
        // whatever the entity already wears.
        if (section.contains("helmet")) {
            equipment.setHelmet(new ItemBuilder(section.getConfigurationSection("helmet")).getStack());
        }
        if (section.contains("chestplate")) {
            equipment.setChestplate(new ItemBuilder(section.getConfigurationSection("chestplate")).getStack());
        }
        if (section.contains("leggings")) {
            equipment.setLeggings(new ItemBuilder(section.getConfigurationSection("leggings")).getStack());
        }
        if (section.contains("boots")) {
            equipment.setBoots(new ItemBuilder(section.getConfigurationSection("boots")).getStack());
        }
        if (section.contains("hand")) {
            equipment.setItemInHand(new ItemBuilder(section.getConfigurationSection("hand")).getStack());
        }
    }

    /**
     * Uses the same slot layout as applyEquipmentFromConfig, so one section can both equip an
     * entity and decide what it drops; each stack is rebuilt from the config here, not taken from
     * the entity.
     */
    public static void dropEntityEquipment(ConfigurationSection section, Location location) {
        if (section == null) {
            return;
        }
        if (section.contains("helmet")) {
            ItemStack helmet = new ItemBuilder(section.getConfigurationSection("helmet")).getStack();
            // The chance is a percentage; a missing chance-to-drop key defaults to 0.0, which
            // never drops because the roll is never below zero.
            double chanceToDrop = section.getDouble("helmet.chance-to-drop", 0.0);

            // The roll is uniform in [0, 100), so a chance of 25 drops when the roll lands in [0,
            // 25), about one time in four, and any value of 100 or more always drops.
            if (ThreadLocalRandom.current().nextDouble(100) < chanceToDrop) {
                location.getWorld().dropItemNaturally(location, helmet);
            }
        }
        if (section.contains("chestplate")) {
            ItemStack chestplate = new ItemBuilder(section.getConfigurationSection("chestplate")).getStack();
            double chanceToDrop = section.getDouble("chestplate.chance-to-drop", 0.0);

            if (ThreadLocalRandom.current().nextDouble(100) < chanceToDrop) {
                location.getWorld().dropItemNaturally(location, chestplate);
            }
        }
        if (section.contains("leggings")) {
            ItemStack leggings = new ItemBuilder(section.getConfigurationSection("leggings")).getStack();
            double chanceToDrop = section.getDouble("leggings.chance-to-drop", 0.0);

            if (ThreadLocalRandom.current().nextDouble(100) < chanceToDrop) {
                location.getWorld().dropItemNaturally(location, leggings);
            }
        }
        if (section.contains("boots")) {
            ItemStack boots = new ItemBuilder(section.getConfigurationSection("boots")).getStack();
            double chanceToDrop = section.getDouble("boots.chance-to-drop", 0.0);

            if (ThreadLocalRandom.current().nextDouble(100) < chanceToDrop) {
                location.getWorld().dropItemNaturally(location, boots);
            }
        }
        // Each slot rolls on its own, so several items, or none, can drop from one call.
        if (section.contains("hand")) {
            ItemStack hand = new ItemBuilder(section.getConfigurationSection("hand")).getStack();
            double chanceToDrop = section.getDouble("hand.chance-to-drop", 0.0);

            if (ThreadLocalRandom.current().nextDouble(100) < chanceToDrop) {
                location.getWorld().dropItemNaturally(location, hand);
            }
        }
    }
}
