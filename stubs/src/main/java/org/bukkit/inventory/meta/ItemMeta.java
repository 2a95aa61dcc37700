// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): only the members FactionsKore calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable, ConfigurationSerializable {
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasEnchants();

    boolean hasEnchant(Enchantment ench);

    int getEnchantLevel(Enchantment ench);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment ench);

    void addItemFlags(ItemFlag... itemFlags);

    void removeItemFlags(ItemFlag... itemFlags);

    void setUnbreakable(boolean unbreakable);

    void setCustomModelData(Integer data);

    ItemMeta clone();

    Spigot spigot();

    /** Spigot's additions to item meta. */
    class Spigot {
        private final ItemMeta meta;

        public Spigot(ItemMeta meta) {
            this.meta = meta;
        }

        /**
         * Forwards to the meta's own setUnbreakable, unlike Spigot's base class, whose method
         * throws UnsupportedOperationException unless the server's subclass overrides it.
         */
        public void setUnbreakable(boolean unbreakable) {
            meta.setUnbreakable(unbreakable);
        }
    }
}
