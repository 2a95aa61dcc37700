// Stand-in for Minecraft's packet that adds a potion effect to an entity (net.minecraft.network.protocol.game.PacketPlayOutEntityEffect).
package net.minecraft.network.protocol.game;

public class PacketPlayOutEntityEffect {
    private final int entityId;

    public PacketPlayOutEntityEffect(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
