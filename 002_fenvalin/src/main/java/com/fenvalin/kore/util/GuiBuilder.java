/*
 * Builds a Bukkit inventory GUI from a config section: size, title, item definitions keyed by id,
 * a slot-to-id map and an optional filler pane. The constructor reads the config, creates one
 * ItemBuilder per item entry and calls formInventory, which lays the items and filler into the
 * inventory; setSize, setName and updateInventory run formInventory again. Each call to
 * getBuiltInventory registers the inventory in a shared static map. A repeating task started at
 * class load redraws rainbow items in every registered inventory that still has viewers and drops
 * those with none. handleCommandClick runs the clicked item's commands from the console.
 */
package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.object.AntiClickHolder;
import com.fenvalin.kore.object.GuiBuilderHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class GuiBuilder {
    /**
     * Shared by all instances and read by the refresh task; an inventory is added only through
     * getBuiltInventory and removed by the task once it has no viewers.
     */
    private static final Map<Inventory, GuiBuilder> inventories = new HashMap<>();

    /**
     * Keys are the child names under the "items" section; slots maps a slot index to one of these
     * keys.
     */
    protected Map<String, ItemBuilder> builtItems;
    protected Map<Integer, String> slots;

    protected Config config;
    protected String path;
    protected boolean filler;
    protected int size;
    protected String name;
    protected Inventory builtInventory;
    protected String builtName;
    protected Map<String, Object> metadata;
    /**
     * Shared template, so each instance works on a clone of it or on a configured dummy-item, and
     * meta changes in formInventory stay per instance.
     */
    protected static final ItemStack DEFAULT_DUMMY = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
    protected ItemStack myDummyItem;
    static {
        ItemMeta dummyMeta = DEFAULT_DUMMY.getItemMeta();
        dummyMeta.setDisplayName(FactionsKore.c("&7"));
        dummyMeta.addEnchant(Enchantment.DURABILITY, 0, true);
        dummyMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        DEFAULT_DUMMY.setItemMeta(dummyMeta);

        // Refreshes rainbow items in open inventories and forgets inventories nobody is viewing
        new BukkitRunnable() {
            @Override
            public void run() {
                // Stale inventories are collected here and removed after the loop, because
                // removing keys while iterating the key set would throw
                // ConcurrentModificationException.
                Set<Inventory> toRemove = new HashSet<>();
                for (Inventory inventory : inventories.keySet()) {
                    GuiBuilder builder = inventories.get(inventory);
                    if (inventory.getViewers().isEmpty()) {
                        toRemove.add(inventory);
                        continue;
                    }

                    boolean shouldUpdate = false;
                    // For each rainbow item, updateRainbow changes its stack, then every slot
                    // whose mapped id equals that item's id gets the new stack.
                    for (ItemBuilder itemBuilder : builder.getItemBuilders()) {
                        if (!itemBuilder.isRainbowDisplay()) {
                            continue;
                        }

                        itemBuilder.updateRainbow();
                        for (int z = 0; z < builder.size; z++) {
                            if (!builder.slots.containsKey(z)) {
                                continue;
                            }
                            ItemBuilder newBuilder = builder.builtItems.get(builder.slots.get(z));
                            if (!newBuilder.getId().equals(itemBuilder.getId())) {
                                continue;
                            }

                            inventory.setItem(z, itemBuilder.getStack());
                            shouldUpdate = true;
                        }
                    }

                    // Viewers are refreshed only when at least one slot was rewritten in this
                    // pass.
                    if (shouldUpdate) {
                        for (HumanEntity entity : inventory.getViewers()) {
                            if (!(entity instanceof Player)) {
                                return;
                            }

                            ((Player) entity).updateInventory();
                        }
                    }
                }

                for (Inventory inventory : toRemove) {
                    inventories.remove(inventory);
                }
            }
        }.runTaskTimer(FactionsKore.get(), 0L, 20L);
    }

    protected boolean permanent = false;
    protected boolean antiClick;
    protected Object owner;

    /**
     * The shorter constructors chain down with no-click off, an empty placeholder map and a null
     * owner.
     */
    public GuiBuilder(String path, Config config) {
        this(path, config, false);
    }

    public GuiBuilder(String path, Config config, boolean noClick) {
        this(path, config, noClick, new HashMap<>());
    }

    public GuiBuilder(String path, Config config, boolean noClick, Map<String, String> initialPlaceholders) {
        this(path, config, noClick, initialPlaceholders, null);
    }

    /**
     * owner is set before the title goes through doPlaceholders. The maps, path and config must
     * all be set before formInventory runs at the end.
     */
    public GuiBuilder(String path, Config config, boolean noClick, Map<String, String> initialPlaceholders, Object owner) {
        this.builtItems = new HashMap<>();
        this.metadata = new HashMap<>();

        this.owner = owner;
        this.slots = new HashMap<>();
        // A missing size reads as 0.
        size = config.getInt(path + ".size");
        name = doPlaceholders(config.getString(path + ".name"));
        this.path = path;
        this.config = config;
        this.filler = config.getBoolean(path + ".fill-null-slots");

        if (config.contains(path + ".items")) {
            for (String string : config.getConfigurationSection(path + ".items").getKeys(false)) {
                // Each item receives the same initial placeholders and owner as the GUI.
                ItemBuilder itemBuilder = new ItemBuilder(path + ".items." + string, config, initialPlaceholders, owner);
                builtItems.put(string, itemBuilder);
            }
        }

        if (!config.contains(path + ".dummy-item")) {
            myDummyItem = DEFAULT_DUMMY.clone();
        } else {
            myDummyItem = new ItemBuilder(path + ".dummy-item", config).getStack();
        }

        this.antiClick = noClick;
        // The holder type decides how clicks are handled, and both holders wrap this builder.
        // builtName keeps the coloured title so formInventory can tell when the title has changed.
        this.builtInventory = Bukkit.createInventory(noClick ? new AntiClickHolder(this) : new GuiBuilderHolder(this), size, FactionsKore.c(name));
        this.builtName = FactionsKore.c(name);
        formInventory();
    }

    /**
     * Player is checked first, but both branches hand the owner to PlaceholderAPI; any other owner
     * type leaves the text unchanged.
     */
    private String doPlaceholders(String in) {
        if (owner == null) {
            return in;
        } else if (owner instanceof Player) {
            return PlaceholderAPI.setPlaceholders((Player) owner, in);
        } else if (owner instanceof OfflinePlayer) {
            return PlaceholderAPI.setPlaceholders((OfflinePlayer) owner, in);
        }
        return in;
    }

    protected void formInventory() {
        // A new inventory is made only when the coloured title or the size changed, for example
        // after setSize(27) on a 54-slot GUI. The replacement is a new object and is not in the
        // registry until getBuiltInventory is called again.
        if (!FactionsKore.c(this.name).equals(builtName) || builtInventory.getSize() != size) {
            builtInventory = Bukkit.createInventory(antiClick ? new AntiClickHolder(this) : new GuiBuilderHolder(this), size, builtName = FactionsKore.c(name));
        }

        // Each slot key must parse as an int, or parseInt throws NumberFormatException. Entries
        // naming an unknown item id are skipped, and old entries in slots are kept, so reforming
        // only adds or overwrites.
        if (config.contains(path + ".slots")) {
            for (String string : config.getConfigurationSection(path + ".slots").getKeys(false)) {
                int slot = Integer.parseInt(string);
                String item = config.getString(path + ".slots." + string);

                if (!builtItems.containsKey(item))
                    continue;

                slots.put(slot, item);
            }
        }

        // "filler-glowing" adds a hidden enchant to the pane; otherwise the enchant is removed
        // only from the default pane, so a configured dummy-item keeps its own meta.
        if (config.getBoolean(path + ".filler-glowing")) {
            ItemMeta itemMeta = myDummyItem.getItemMeta();
            itemMeta.addEnchant(Enchantment.DURABILITY, 1, true);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            myDummyItem.setItemMeta(itemMeta);
        } else if (!config.contains(path + ".dummy-item")) {
            ItemMeta itemMeta = myDummyItem.getItemMeta();
            itemMeta.removeEnchant(Enchantment.DURABILITY);
            itemMeta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
            myDummyItem.setItemMeta(itemMeta);
        }

        // Unmapped slots get the pane only when "fill-null-slots" is true; otherwise they are left
        // as they were.
        for (int z = 0; z < size; z++) {
            if (slots.containsKey(z)) {
                ItemBuilder itemBuilder = builtItems.get(slots.get(z));
                builtInventory.setItem(z, itemBuilder.getStack());
            } else if (filler) {
                builtInventory.setItem(z, myDummyItem);
            }
        }
    }

    /**
     * Re-registering the same inventory replaces the map entry, so repeated calls are harmless.
     */
    public Inventory getBuiltInventory() {
        inventories.put(builtInventory, this);
        return builtInventory;
    }

    /**
     * Returns a copy; changing the list does not change builtItems.
     */
    public List<ItemBuilder> getItemBuilders() {
        return new ArrayList<>(builtItems.values());
    }

    /**
     * Takes effect at once, because formInventory rebuilds the inventory when the size differs.
     */
    public void setSize(int size) {
        this.size = size;
        formInventory();
    }

    /**
     * The raw name is stored as given; only the coloured form is compared and used as the title.
     */
    public void setName(String name) {
        this.name = name;
        formInventory();
    }

    public boolean isPlayerViewing(Player player) {
        return builtInventory.getViewers().contains(player);
    }

    public String getName() {
        return name;
    }

    public void updateInventory() {
        formInventory();
    }

    /**
     * Acts only when a player clicks the top inventory. Each command has {PLAYER} replaced by the
     * clicker's name, so "give {PLAYER} diamond 1" runs as console with that name.
     */
    public void handleCommandClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) event.getWhoClicked();
        Inventory openInventory = player.getOpenInventory().getTopInventory();
        if (openInventory != event.getClickedInventory())
            return;

        int slotClicked = event.getSlot();
        String key = slots.get(slotClicked);
        if (key == null)
            return;
        ItemBuilder builder = builtItems.get(key);
        if (builder == null)
            return;

        if (!builder.getCommands().isEmpty()) {
            builder.getCommands().forEach(str -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), str.replace("{PLAYER}", player.getName())));
        }
    }

    /**
     * The item is placed only if a slot in the config names this key when formInventory next runs;
     * it is also covered by the rainbow refresh through getItemBuilders.
     */
    public void addSyntheticItem(ItemBuilder builder, String key) {
        this.builtItems.put(key, builder);
    }

    /**
     * Returns the live map, so callers store per-GUI data in it directly.
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
