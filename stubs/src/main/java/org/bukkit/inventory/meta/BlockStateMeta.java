// Stand-in for the Bukkit API (org.bukkit.inventory.meta.BlockStateMeta): only the members FactionsKore calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
