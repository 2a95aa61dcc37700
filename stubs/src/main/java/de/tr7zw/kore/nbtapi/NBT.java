// Stand-in for the NBT API (de.tr7zw.kore.nbtapi.NBT): only the members FactionsKore calls.
package de.tr7zw.kore.nbtapi;

import java.util.function.Consumer;
import java.util.function.Function;

import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Reads and changes the tags of an item in place.
 */
public final class NBT {
    private NBT() {
    }

    /** Changes the item's tags; the item itself gets the changes. */
    public static void modify(ItemStack item, Consumer<NBTCompound> change) {
        NBTItem nbt = new NBTItem(item);
        change.accept(nbt);
        item.setItemMeta(nbt.getItem().getItemMeta());
    }

    /** Changes the item's tags (the item itself gets the changes) and returns what the change returns. */
    public static <T> T modify(ItemStack item, Function<NBTCompound, T> change) {
        NBTItem nbt = new NBTItem(item);
        T result = change.apply(nbt);
        item.setItemMeta(nbt.getItem().getItemMeta());
        return result;
    }

    /** Changes the entity's tags. */
    public static void modify(Entity entity, Consumer<NBTCompound> change) {
        change.accept(new NBTEntity(entity));
    }

    /** The item's tags, to read. */
    public static ReadableNBT readNbt(ItemStack item) {
        return new NBTItem(item);
    }

    /** Reads something from the item's tags. */
    public static <T> T get(ItemStack item, Function<NBTCompound, T> read) {
        return read.apply(new NBTItem(item));
    }

    /** Reads something from the entity's tags. */
    public static <T> T get(Entity entity, Function<NBTCompound, T> read) {
        return read.apply(new NBTEntity(entity));
    }
}
