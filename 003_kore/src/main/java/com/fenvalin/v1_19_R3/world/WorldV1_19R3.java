/*
 * Adapts one Bukkit world to the NMSWorld interface for the v1_19_R3 server internals, mixing
 * Bukkit API calls with the server's own level reached through the CraftWorld handle.
 * getTileEntity reads the block entity at a Position and wraps it in the most specific wrapper
 * that matches. animateChest takes such a wrapper back, unwraps its handle to a Bukkit block state
 * and opens or closes the lid. Block changes, particles and the chunk provider all act on the
 * world given at construction.
 */
package com.fenvalin.v1_19_R3.world;

import com.fenvalin.nms.chunks.NMSChunkProvider;
import com.fenvalin.nms.struct.Position;
import com.fenvalin.nms.tileentities.NMSTileEntity;
import com.fenvalin.nms.world.NMSWorld;
import com.fenvalin.v1_19_R3.chunks.ChunkProviderV1_19R3;
import com.fenvalin.v1_19_R3.tileentities.TileEntityBeaconV1_19R3;
import com.fenvalin.v1_19_R3.tileentities.TileEntityContainerV1_19R3;
import com.fenvalin.v1_19_R3.tileentities.TileEntityMobSpawnerV1_19R3;
import com.fenvalin.v1_19_R3.tileentities.TileEntityV1_19R3;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntityBeacon;
import net.minecraft.world.level.block.entity.TileEntityContainer;
import net.minecraft.world.level.block.entity.TileEntityMobSpawner;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lidded;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;

public class WorldV1_19R3 implements NMSWorld {
    /**
     * The world every call acts on; getTileEntity and getChunkProvider cast it to CraftWorld, so a
     * world of any other implementation makes them throw ClassCastException.
     */
    private final World world;

    public WorldV1_19R3(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public int getMinHeight() {
        return world.getMinHeight();
    }

    /**
     * Passing false to setType skips the physics update, so neighbouring blocks are not told of
     * the change.
     */
    @Override
    public void setTypeQuickly(Location location, Material material, byte data) {
        // Blocks have no data values since 1.13: the material says it all.
        world.getBlockAt(location).setType(material, false);
    }

    @Override
    public NMSTileEntity getTileEntity(Position position) {
        // Looks the block entity up in the server level at the position's block coordinates; a
        // block without one gives null here.
        TileEntity tileEntity = ((CraftWorld) world).getHandle()
                .getBlockEntity(new BlockPosition(position.getX(), position.getY(), position.getZ()));
        // The checks run in this order, so a block entity that matches more than one of these
        // types gets the first wrapper that matches.
        if (tileEntity instanceof TileEntityBeacon)
            return new TileEntityBeaconV1_19R3((TileEntityBeacon) tileEntity);
        if (tileEntity instanceof TileEntityMobSpawner)
            return new TileEntityMobSpawnerV1_19R3((TileEntityMobSpawner) tileEntity);
        if (tileEntity instanceof TileEntityContainer)
            return new TileEntityContainerV1_19R3((TileEntityContainer) tileEntity);

        // Any other block entity gets the plain wrapper; a position with no block entity gives
        // null, which animateChest accepts and ignores.
        return tileEntity == null ? null : new TileEntityV1_19R3(tileEntity);
    }

    @Override
    public void animateChest(NMSTileEntity tileEntity, boolean open) {
        if (tileEntity == null)
            return;

        // The handle must be a server TileEntity, or this cast throws; its Bukkit block state
        // decides the next step, so only blocks whose state is Lidded, such as chests, are
        // animated and all others are skipped.
        BlockState state = ((TileEntity) tileEntity.getHandle()).getBukkitBlock().getState();
        if (!(state instanceof Lidded))
            return;

        if (open)
            ((Lidded) state).open();
        else
            ((Lidded) state).close();
    }

    @Override
    public NMSChunkProvider getChunkProvider() {
        // Each call makes a new provider around the level's chunk source; nothing is cached here.
        return new ChunkProviderV1_19R3(((CraftWorld) world).getHandle().getChunkSource());
    }

    @Override
    public void playEffect(Location location, String effectName, int data) {
        // The effect name must be the exact name of a Particle constant, such as FLAME, or valueOf
        // throws IllegalArgumentException; the data argument is not used and one particle is
        // spawned.
        world.spawnParticle(Particle.valueOf(effectName), location, 1);
    }

    @Override
    public void spawnDustParticle(Location location, Color color) {
        // Coloured dust needs DustOptions to carry its colour; here it is given a size of 1.
        world.spawnParticle(Particle.REDSTONE, location, 1, new Particle.DustOptions(color, 1));
    }
}
