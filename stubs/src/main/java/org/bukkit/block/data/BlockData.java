// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData): the state of a block beyond its type.
package org.bukkit.block.data;

public interface BlockData {
}
