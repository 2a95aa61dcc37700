/*
 * Wraps a server item stack and reads its localized display name through the Bukkit API.
 */
package com.fenvalin.v1_19_R2.item;

import com.fenvalin.nms.item.NMSItemStack;

import net.minecraft.world.item.ItemStack;

import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;

public class ItemStackV1_19R2 implements NMSItemStack {
    private final ItemStack stack;

    public ItemStackV1_19R2(ItemStack itemStack) {
        this.stack = itemStack;
    }

    @Override
    public Object getHandle() {
        return stack;
    }

    @Override
    public String getLocaleName() {
        // The name is read from a Bukkit copy, so the wrapped stack itself is left untouched.
        org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(this.stack);
        return bukkitStack.getI18NDisplayName();
    }
}
