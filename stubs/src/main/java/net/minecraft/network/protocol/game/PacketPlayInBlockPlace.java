// Stand-in for Minecraft's use-item packet (net.minecraft.network.protocol.game.PacketPlayInBlockPlace): only the members the version adapters call.
package net.minecraft.network.protocol.game;

import net.minecraft.world.EnumHand;

public class PacketPlayInBlockPlace {
    private final EnumHand hand;

    public PacketPlayInBlockPlace(EnumHand hand) {
        this.hand = hand;
    }

    /** The hand used. */
    public EnumHand a() {
        return hand;
    }
}
