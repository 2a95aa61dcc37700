// Stand-in for the Bukkit API (org.bukkit.util.BlockVector): only the members FactionsKore calls.
package org.bukkit.util;

/** A vector of whole block coordinates. */
public class BlockVector extends Vector {
    public BlockVector(double x, double y, double z) {
        super(Math.floor(x), Math.floor(y), Math.floor(z));
    }
}
