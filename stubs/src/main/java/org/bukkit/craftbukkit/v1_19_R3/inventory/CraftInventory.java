// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.inventory.CraftInventory): an inventory in memory.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold the stacks themselves: a stack got from a slot changes the slot when changed. */
public class CraftInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final String title;
    private final InventoryType type;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public CraftInventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.type = type;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The slots that addItem and firstEmpty use. */
    protected int getStorageSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null)
                throw new IllegalArgumentException("Item cannot be null");
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < getStorageSize() && left > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int moved = Math.min(left, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < getStorageSize() && left > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, max));
                    items[slot] = placed;
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... toRemove) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toRemove.length; i++) {
            ItemStack item = toRemove[i];
            if (item == null)
                throw new IllegalArgumentException("Item cannot be null");
            int left = item.getAmount();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here != null && here.isSimilar(item)) {
                    int taken = Math.min(left, here.getAmount());
                    here.setAmount(here.getAmount() - taken);
                    if (here.getAmount() <= 0)
                        items[slot] = null;
                    left -= taken;
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++)
            contents[i] = getItem(i);
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > this.items.length)
            throw new IllegalArgumentException("Invalid inventory size; expected " + this.items.length + " or less");
        for (int i = 0; i < this.items.length; i++)
            setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public boolean contains(Material material) {
        // A null material gives false here, unlike CraftBukkit, which throws
        // IllegalArgumentException.
        for (int i = 0; i < items.length; i++)
            if (getItem(i) != null && items[i].getType() == material)
                return true;
        return false;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < getStorageSize(); i++)
            if (getItem(i) == null)
                return i;
        return -1;
    }

    @Override
    public void clear(int index) {
        items[index] = null;
    }

    @Override
    public void clear() {
        for (int i = 0; i < items.length; i++)
            items[i] = null;
    }

    @Override
    public List<HumanEntity> getViewers() {
        // Nothing in this stub adds viewers, so this live list stays empty unless a caller fills
        // it. CraftBukkit lists the players who have the inventory open.
        return viewers;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
