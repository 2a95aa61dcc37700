// Stand-in for Minecraft's block position (net.minecraft.core.BlockPosition): only the members the version adapters call.
package net.minecraft.core;

import java.util.Objects;

/**
 * Holds three coordinates only, unlike Minecraft's, which extends BaseBlockPosition.
 */
public class BlockPosition {
    private final int x, y, z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int u() {
        return x;
    }

    public int v() {
        return y;
    }

    public int w() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPosition && ((BlockPosition) o).x == x && ((BlockPosition) o).y == y && ((BlockPosition) o).z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }
}
