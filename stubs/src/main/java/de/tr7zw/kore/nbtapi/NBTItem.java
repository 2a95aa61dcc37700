// Stand-in for the NBT API (de.tr7zw.kore.nbtapi.NBTItem): only the members FactionsKore calls.
package de.tr7zw.kore.nbtapi;

import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftMetaItem;
import org.bukkit.inventory.ItemStack;

/**
 * The tags of a copy of an item; {@link #getItem()} gives the copy with the changed tags.
 */
public class NBTItem extends NBTCompound {
    private final ItemStack item;

    public NBTItem(ItemStack item) {
        if (item == null || item.getType().isAir())
            throw new IllegalArgumentException("Can't use NBT on null or air items");
        this.item = item.clone();
    }

    @Override
    protected Map<String, Object> read() {
        return ((CraftMetaItem) item.getItemMeta()).getNbt();
    }

    @Override
    protected void write(Consumer<Map<String, Object>> change) {
        CraftMetaItem meta = (CraftMetaItem) item.getItemMeta();
        change.accept(meta.getNbt());
        item.setItemMeta(meta);
    }

    /**
     * Get the item with its tags.
     *
     * @return the item.
     */
    public ItemStack getItem() {
        return item.clone();
    }
}
