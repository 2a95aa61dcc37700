// Stand-in for the Bukkit API (org.bukkit.block.data.type.Gate): the block data of a fence gate.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Openable;

public interface Gate extends Openable {
}
