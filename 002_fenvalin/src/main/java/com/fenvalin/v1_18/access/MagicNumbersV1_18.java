/*
 * Resolves Bukkit Material values to server items and blocks through CraftMagicNumbers. Each
 * result is wrapped in ItemV1_18 or BlockV1_18 for the shared NMSMagicNumberAccess interface.
 */
package com.fenvalin.v1_18.access;

import com.fenvalin.nms.access.NMSMagicNumberAccess;
import com.fenvalin.nms.block.NMSBlock;
import com.fenvalin.nms.item.NMSItem;
import com.fenvalin.v1_18.block.BlockV1_18;
import com.fenvalin.v1_18.item.ItemV1_18;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftMagicNumbers;

public class MagicNumbersV1_18 implements NMSMagicNumberAccess {
    @Override
    public NMSItem getItem(Material material) {
        return new ItemV1_18(CraftMagicNumbers.getItem(material));
    }

    @Override
    public NMSBlock getBlock(Material material) {
        return new BlockV1_18(CraftMagicNumbers.getBlock(material));
    }
}
