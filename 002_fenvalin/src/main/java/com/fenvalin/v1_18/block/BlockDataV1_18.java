/*
 * Wraps a server block state behind NMSBlockData. getHandle returns the raw state, and getItem
 * builds a single-item stack wrapped as ItemStackV1_18.
 */
package com.fenvalin.v1_18.block;

import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.item.NMSItemStack;
import com.fenvalin.v1_18.item.ItemStackV1_18;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.IBlockData;

public class BlockDataV1_18 implements NMSBlockData {
    private final IBlockData data;

    @Override
    public Object getHandle() {
        return data;
    }

    @Override
    public NMSItemStack getItem() {
        // The result of Item.a applied to data.b() decides the outcome: null makes getItem return
        // null, otherwise a one-item stack is wrapped.
        Item itemOf = Item.a(data.b());
        if(itemOf == null)
            return null;
        return new ItemStackV1_18(new ItemStack(itemOf));
    }

    public BlockDataV1_18(IBlockData data) {
        this.data = data;
    }
}
