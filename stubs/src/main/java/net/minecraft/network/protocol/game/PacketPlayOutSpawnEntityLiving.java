// Stand-in for Minecraft's packet that spawns a living entity, until 1.19 (net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving).
package net.minecraft.network.protocol.game;

public class PacketPlayOutSpawnEntityLiving {
    private final int entityId;

    public PacketPlayOutSpawnEntityLiving(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
