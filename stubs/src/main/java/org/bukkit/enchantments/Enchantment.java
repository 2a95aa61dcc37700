// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): only the members FactionsKore calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Enchantment {
    private static final Map<String, Enchantment> byName = new LinkedHashMap<>();

    public static final Enchantment PROTECTION_ENVIRONMENTAL = register("PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment PROTECTION_FALL = register("PROTECTION_FALL", 4);
    public static final Enchantment THORNS = register("THORNS", 3);
    public static final Enchantment DAMAGE_ALL = register("DAMAGE_ALL", 5);
    public static final Enchantment KNOCKBACK = register("KNOCKBACK", 2);
    public static final Enchantment FIRE_ASPECT = register("FIRE_ASPECT", 2);
    public static final Enchantment LOOT_BONUS_MOBS = register("LOOT_BONUS_MOBS", 3);
    public static final Enchantment DIG_SPEED = register("DIG_SPEED", 5);
    public static final Enchantment SILK_TOUCH = register("SILK_TOUCH", 1);
    public static final Enchantment DURABILITY = register("DURABILITY", 3);
    public static final Enchantment LOOT_BONUS_BLOCKS = register("LOOT_BONUS_BLOCKS", 3);
    public static final Enchantment ARROW_DAMAGE = register("ARROW_DAMAGE", 5);
    public static final Enchantment ARROW_KNOCKBACK = register("ARROW_KNOCKBACK", 2);
    public static final Enchantment ARROW_FIRE = register("ARROW_FIRE", 1);
    public static final Enchantment ARROW_INFINITE = register("ARROW_INFINITE", 1);
    public static final Enchantment MENDING = register("MENDING", 1);

    private final String name;
    private final int maxLevel;

    protected Enchantment(String name, int maxLevel) {
        this.name = name;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String name, int maxLevel) {
        Enchantment enchantment = new Enchantment(name, maxLevel) {
        };
        byName.put(name, enchantment);
        return enchantment;
    }

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Only the sixteen constants above are known here, so any other enchantment name, which Bukkit
     * resolves, gives null.
     */
    public static Enchantment getByName(String name) {
        return name == null ? null : byName.get(name);
    }

    public static Enchantment[] values() {
        return byName.values().toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        // Shows only the name; Bukkit's toString shows the namespaced key as well, as
        // Enchantment[key, name].
        return "Enchantment[" + name + "]";
    }
}
