/*
 * Wraps a 1.18 server item kind behind NMSItem; destroy speed and new stacks both come from the
 * wrapped item.
 */
package com.fenvalin.v1_18.item;

import com.fenvalin.nms.block.NMSBlock;
import com.fenvalin.nms.item.NMSItem;
import com.fenvalin.nms.item.NMSItemStack;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Represents a kind of item.
 */
public class ItemV1_18 implements NMSItem {
    private final Item item;

    public ItemV1_18(Item item) {
        this.item = item;
    }

    @Override
    public Object getHandle() {
        return this.item;
    }

    @Override
    public float getDestroySpeed(NMSItemStack itemStack, NMSBlock block) {
        // Both arguments must wrap 1.18 server objects, since their handles are cast to ItemStack
        // and Block; the block goes in as the value its o() call returns.
        return item.a((ItemStack) itemStack.getHandle(), ((Block) block.getHandle()).o());
    }

    @Override
    public NMSItemStack newStack(int amount) {
        // Each call makes a fresh stack of the given amount.
        return new ItemStackV1_18(new ItemStack(item, amount));
    }
}
