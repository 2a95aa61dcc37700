package com.fenvalin.nms.access;

import com.fenvalin.nms.block.NMSBlock;
import com.fenvalin.nms.item.NMSItem;

import org.bukkit.Material;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.NotNull;

/**
 * Magic number access for items, blocks and class processing.
 */
public interface NMSMagicNumberAccess {
    /**
     * Get an item with the same default data as the provided material.
     *
     * @param material the material.
     * @return the NMSItem.
     */
    NMSItem getItem(Material material);

    /**
     * Get a block with the same default data as the provided material.
     *
     * @param material the material.
     * @return the NMSBlock.
     */
    NMSBlock getBlock(Material material);

    /**
     * Process a class, and edit the bytes at runtime.
     *
     * @param desc      The description of the plugin containing the class.
     * @param clazzName The class name.
     * @param clazzData The class bytes to convert.
     * @return The modified class bytes.
     */
    default byte[] processClass(@NotNull PluginDescriptionFile desc, @NotNull String clazzName, byte[] clazzData) {
        return clazzData;
    }
}
