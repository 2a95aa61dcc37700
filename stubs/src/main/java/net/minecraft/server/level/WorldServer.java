// Stand-in for Minecraft's server world (net.minecraft.server.level.WorldServer): only the members the version adapters call, backed by a stand-in world.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.World;

import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class WorldServer extends World {
    private final ChunkProviderServer chunkSource = new ChunkProviderServer(this);

    public WorldServer(CraftWorld world) {
        super(world);
    }

    public ChunkProviderServer getChunkSource() {
        return chunkSource;
    }

    /**
     * Adds a new entity to the world; a creature's spawn fires the creature spawn event first, and cancelled, it
     * is not added.
     */
    public boolean addFreshEntity(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
        if (entity.getBukkitEntity() instanceof LivingEntity && !(entity.getBukkitEntity() instanceof Player)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent((LivingEntity) entity.getBukkitEntity(), reason);
            getWorld().getCraftServer().getPluginManager().callEvent(event);
            if (event.isCancelled())
                return false;
        }
        getWorld().addEntity(entity.getBukkitEntity());
        return true;
    }
}
