// Stand-in for Minecraft's packet that spawns an entity (net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity).
package net.minecraft.network.protocol.game;

public class PacketPlayOutSpawnEntity {
    private final int entityId;

    public PacketPlayOutSpawnEntity(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
