/*
 * Wraps a native block state and can produce a wrapped item stack for the item tied to that state.
 */
package com.fenvalin.v1_19_R3.block;

import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.item.NMSItemStack;
import com.fenvalin.v1_19_R3.item.ItemStackV1_19R3;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.IBlockData;

/**
 * Represents block data.
 */
public class BlockDataV1_19R3 implements NMSBlockData {
    private final IBlockData data;

    @Override
    public Object getHandle() {
        return this.data;
    }

    @Override
    public NMSItemStack getItem() {
        // Passes data.b() to Item.a; when that lookup yields null, getItem returns null instead of
        // a wrapper, so callers must check for null.
        Item itemOf = Item.a(data.b());
        if (itemOf == null)
            return null;
        
        // Otherwise a new native ItemStack of that item is built and wrapped on each call.
        return new ItemStackV1_19R3(new ItemStack(itemOf));
    }

    public BlockDataV1_19R3(IBlockData data) {
        this.data = data;
    }
}
