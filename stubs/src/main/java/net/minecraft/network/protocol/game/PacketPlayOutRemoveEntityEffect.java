// Stand-in for Minecraft's packet that removes a potion effect from an entity (net.minecraft.network.protocol.game.PacketPlayOutRemoveEntityEffect).
package net.minecraft.network.protocol.game;

public class PacketPlayOutRemoveEntityEffect {
    private final int entityId;

    public PacketPlayOutRemoveEntityEffect(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
