/*
 * Maps a Bukkit Material to this server version's native item or block, looking it up through
 * CraftMagicNumbers and wrapping the result in the matching version-specific wrapper.
 */
package com.fenvalin.v1_19_R3.access;

import com.fenvalin.nms.access.NMSMagicNumberAccess;
import com.fenvalin.nms.block.NMSBlock;
import com.fenvalin.nms.item.NMSItem;
import com.fenvalin.v1_19_R3.block.BlockV1_19R3;
import com.fenvalin.v1_19_R3.item.ItemV1_19R3;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;

/**
 * Access to magic number items.
 */
public class MagicNumbersV1_19R3 implements NMSMagicNumberAccess {
    @Override
    public NMSItem getItem(Material material) {
        // Each call builds a fresh wrapper rather than reusing one.
        return new ItemV1_19R3(CraftMagicNumbers.getItem(material));
    }

    @Override
    public NMSBlock getBlock(Material material) {
        return new BlockV1_19R3(CraftMagicNumbers.getBlock(material));
    }
}
