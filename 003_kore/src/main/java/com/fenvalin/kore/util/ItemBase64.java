package com.fenvalin.kore.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns items into Base64 text and back, to keep them in configs.
 */
public class ItemBase64 {
    /**
     * Encodes an item.
     *
     * @param itemStack the item.
     * @return the item as Base64 text.
     */
    public static String toBase64(ItemStack itemStack) {
        return itemStackArrayToBase64(new ItemStack[]{itemStack});
    }

    /**
     * Decodes an item encoded by {@link #toBase64(ItemStack)}.
     *
     * @param data the Base64 text.
     * @return the item, or null if the text does not hold one.
     */
    public static ItemStack itemStackFromBase64(String data) throws IOException {
        ItemStack[] stacks = itemStackArrayFromBase64(data);
        return stacks.length == 0 ? null : stacks[0];
    }

    /**
     * Encodes items, empty slots included.
     *
     * @param items the items.
     * @return the items as Base64 text.
     */
    public static String itemStackArrayToBase64(ItemStack[] items) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try (BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {
                dataOutput.writeInt(items.length);
                for (ItemStack item : items)
                    dataOutput.writeObject(item);
            }
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (IOException exc) {
            throw new IllegalStateException("Unable to save item stacks.", exc);
        }
    }

    /**
     * Decodes items encoded by {@link #itemStackArrayToBase64(ItemStack[])}.
     *
     * @param data the Base64 text.
     * @return the items.
     * @throws IOException if the text does not hold items.
     */
    public static ItemStack[] itemStackArrayFromBase64(String data) throws IOException {
        try (BukkitObjectInputStream dataInput = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = new ItemStack[dataInput.readInt()];
            for (int i = 0; i < items.length; i++)
                items[i] = (ItemStack) dataInput.readObject();
            return items;
        } catch (ClassNotFoundException | IllegalArgumentException exc) {
            throw new IOException("Unable to decode class type.", exc);
        }
    }
}
