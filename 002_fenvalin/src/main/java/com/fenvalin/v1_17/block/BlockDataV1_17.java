/*
 * Wraps a server block state behind NMSBlockData. getHandle returns the raw state, and getItem
 * turns the state's block into a single-item stack wrapped as ItemStackV1_17.
 */
package com.fenvalin.v1_17.block;

import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.item.NMSItemStack;
import com.fenvalin.v1_17.item.ItemStackV1_17;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.IBlockData;

public class BlockDataV1_17 implements NMSBlockData {
    private final IBlockData data;

    @Override
    public Object getHandle() {
        return data;
    }

    @Override
    public NMSItemStack getItem() {
        Item itemOf = Item.getItemOf(data.getBlock());
        // When no item is found, getItem returns null instead of a wrapped stack, so callers must
        // check the result.
        if(itemOf == null)
            return null;
        return new ItemStackV1_17(new ItemStack(itemOf));
    }

    public BlockDataV1_17(IBlockData data) {
        this.data = data;
    }
}
