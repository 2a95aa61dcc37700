/*
 * Builds a Bukkit inventory from a configuration section. Each constructor reads the size, title,
 * filler flag and item definitions under the given path, creates the inventory and lays out items
 * through formInventory. The items section maps keys to ItemBuilder objects, and the slots section
 * maps slot numbers to those keys. setSize, setName and updateInventory all rerun formInventory,
 * which reuses the current inventory unless its title or size has changed.
 */
package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.object.AntiClickHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GuiBuilder {
    private Map<String, ItemBuilder> builtItems = new HashMap<>();
    private Map<Integer, String> slots = new HashMap<>();
    private Config config;
    private String path; //no trailing dot
    private boolean filler;
    private int size;
    private String name;
    private Inventory builtInventory;

    public GuiBuilder(String path, Config config, boolean antiClick) {
        this.size = config.getInt(path + ".size");
        this.name = config.getString(path + ".name");
        this.path = path;
        this.config = config;
        this.filler = config.getBoolean(path + ".fill-null-slots");

        for (String key : config.getConfigurationSection(path + ".items").getKeys(false)) {
            ItemBuilder builder = new ItemBuilder(path + ".items." + key, config);
            builtItems.put(key, builder);
        }

        // Set before formInventory runs, since a rebuild there reads this field; the field's
        // initializer to false runs before the constructor body even though it is declared further
        // down.
        this.antiClick = antiClick;

        AntiClickHolder holder = antiClick ? new AntiClickHolder() : null;
        this.builtInventory = Bukkit.createInventory(holder, size, FactionsKore.c(name));
        this.formInventory();
    }


    public GuiBuilder(String path, Config config) {
        this.size = config.getInt(path + ".size");
        this.name = config.getString(path + ".name");
        this.path = path;
        this.config = config;
        this.filler = config.getBoolean(path + ".fill-null-slots");

        for (String key : config.getConfigurationSection(path + ".items").getKeys(false)) {
            ItemBuilder builder = new ItemBuilder(path + ".items." + key, config);
            builtItems.put(key, builder);
        }

        this.builtInventory = Bukkit.createInventory(null, size, FactionsKore.c(name));
        this.formInventory();
    }

    private boolean antiClick = false;
    private void formInventory() {
        // A new inventory is created only when the colored title or the size no longer matches;
        // otherwise the existing inventory is refilled in place.
        if (!FactionsKore.c(name).equals(builtInventory.getName()) || builtInventory.getSize() != size) {
            AntiClickHolder holder = antiClick ? new AntiClickHolder() : null;
            builtInventory = Bukkit.createInventory(holder, size, FactionsKore.c(name));
        }

        // Slot keys must parse as integers, or parseInt throws NumberFormatException; entries
        // naming a key absent from the items section are skipped.
        for (String key : config.getConfigurationSection(path + ".slots").getKeys(false)) {
            int slot = Integer.parseInt(key);
            String item = config.getString(path + ".slots." + key);
            if (!builtItems.containsKey(item))
                continue;

            slots.put(slot, item);
        }

        ItemStack filler = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 8);
        ItemMeta itemMeta = filler.getItemMeta();
        itemMeta.setDisplayName(FactionsKore.c("&7"));
        filler.setItemMeta(itemMeta);

        // The meta is applied a second time because the enchant and the hidden-enchant flag are
        // added after the first setItemMeta call.
        if (config.getBoolean(path + ".filler-glowing")) {
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            filler.setItemMeta(itemMeta);
        }

        // Slots at or beyond size are never reached. With size 27 and slot 0 mapped to a known
        // item, slot 0 gets that item's stack and slots 1 to 26 get the filler pane when
        // fill-null-slots is true; otherwise they keep whatever they held.
        for (int z = 0; z < size; z++) {
            if (slots.containsKey(z)) {
                ItemBuilder builder = builtItems.get(slots.get(z));
                builtInventory.setItem(z, builder.getStack());
            } else if (this.filler) {
                builtInventory.setItem(z, filler);
            }
        }
    }

    public Inventory getBuiltInventory() {
        return this.builtInventory;
    }

    public List<ItemBuilder> getItemBuilders() {
        return new ArrayList<>(builtItems.values());
    }

    public void setSize(int size) {
        this.size = size;
        this.formInventory();
    }

    public void setName(String name) {
        this.name = name;
        this.formInventory();
    }

    public String getName() {
        return this.name;
    }

    public void updateInventory() {
        this.formInventory();
    }
}
