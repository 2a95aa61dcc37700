/*
 * Declares block operations a version-specific implementation may override; the glow-berry and
 * level defaults throw UnsupportedOperationException, while isReplaceable falls back to Bukkit.
 */
package com.fenvalin.nms.access;

import org.bukkit.block.Block;

/**
 * Block functions that are unsupported unless an implementation provides them.
 */
public interface NMSFlattenedBlocks {
    default boolean hasGlowBerries(Block block) {
        throw new UnsupportedOperationException();
    }

    default void setGlowBerries(Block block, boolean glowBerries) {
        throw new UnsupportedOperationException();
    }

    default void setLevel(Block block, int level, boolean applyPhysics) {
        throw new UnsupportedOperationException();
    }

    default boolean isReplaceable(Block block) {
        return block.isReplaceable();
    }
}
