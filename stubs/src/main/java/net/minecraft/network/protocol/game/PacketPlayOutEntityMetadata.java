// Stand-in for Minecraft's packet that sends an entity's metadata (net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata).
package net.minecraft.network.protocol.game;

public class PacketPlayOutEntityMetadata {
    private final int entityId;

    public PacketPlayOutEntityMetadata(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
