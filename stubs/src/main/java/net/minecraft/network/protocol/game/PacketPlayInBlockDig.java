// Stand-in for Minecraft's dig packet (net.minecraft.network.protocol.game.PacketPlayInBlockDig): only the members the version adapters call.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;

public class PacketPlayInBlockDig {
    private final BlockPosition position;
    private final EnumPlayerDigType action;

    public PacketPlayInBlockDig(EnumPlayerDigType action, BlockPosition position) {
        this.action = action;
        this.position = position;
    }

    /** The block dug. */
    public BlockPosition a() {
        return position;
    }

    /** What the client does. */
    public EnumPlayerDigType d() {
        return action;
    }

    /** Start, abort and stop digging, drop all, drop one, release the item in use, swap hands. */
    public enum EnumPlayerDigType {
        a, b, c, d, e, f, g
    }
}
