// Stand-in for the Bukkit API (org.bukkit.block.data.Openable): only the members FactionsKore calls.
package org.bukkit.block.data;

/**
 * Block data of a block that opens and closes (doors, trapdoors, fence gates).
 */
public interface Openable extends BlockData {
    boolean isOpen();
}
