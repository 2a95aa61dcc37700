/*
 * Wraps a server item stack behind NMSItemStack. getHandle returns the stack itself, and
 * getLocaleName converts it to a Bukkit stack to read a display name.
 */
package com.fenvalin.v1_17.item;

import com.fenvalin.nms.item.NMSItemStack;

import net.minecraft.world.item.ItemStack;

import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;

public class ItemStackV1_17 implements NMSItemStack {
    private final net.minecraft.world.item.ItemStack stack;

    public ItemStackV1_17(net.minecraft.world.item.ItemStack itemStack) {
        this.stack = itemStack;
    }

    @Override
    public Object getHandle() {
        return stack;
    }

    @Override
    public String getLocaleName() {
        // Converting through CraftItemStack lets the Bukkit display-name lookup be used on the
        // wrapped stack.
        org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(stack);
        return bukkitStack.getI18NDisplayName();
    }
}
