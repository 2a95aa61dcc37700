/*
 * Wraps a native ItemStack and reports its localized display name by way of a Bukkit copy of the
 * stack.
 */
package com.fenvalin.v1_19_R3.item;

import com.fenvalin.nms.item.NMSItemStack;

import net.minecraft.world.item.ItemStack;

import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;

/**
 * Represents an NMS ItemStack.
 */
public class ItemStackV1_19R3 implements NMSItemStack {
    private final ItemStack stack;

    public ItemStackV1_19R3(ItemStack itemStack) {
        this.stack = itemStack;
    }

    @Override
    public Object getHandle() {
        return this.stack;
    }

    @Override
    public String getLocaleName() {
        // The name comes from a Bukkit stack built by CraftItemStack.asBukkitCopy, because
        // getI18NDisplayName is a Bukkit ItemStack method.
        org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(stack);
        return bukkitStack.getI18NDisplayName();
    }
}
