package com.fenvalin.nms.world;

import com.fenvalin.nms.chunks.NMSChunkProvider;
import com.fenvalin.nms.struct.Position;
import com.fenvalin.nms.tileentities.NMSTileEntity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Access to world details that differ between server versions.
 */
public interface NMSWorld {
    /**
     * Get the lowest block height of the world.
     *
     * @return the minimum height.
     */
    int getMinHeight();

    /**
     * Set a block without physics or lighting updates.
     *
     * @param location the location.
     * @param material the type.
     * @param data     the legacy data value (0 for the default).
     */
    void setTypeQuickly(Location location, Material material, byte data);

    /**
     * Get the tile entity of a block.
     *
     * @param position the position of the block.
     * @return the tile entity, or null if the block has none.
     */
    NMSTileEntity getTileEntity(Position position);

    /**
     * Open or close the lid of a chest for the players that see it.
     *
     * @param tileEntity the chest.
     * @param open       true to open it, false to close it.
     */
    void animateChest(NMSTileEntity tileEntity, boolean open);

    NMSChunkProvider getChunkProvider();

    /**
     * Show a particle effect.
     *
     * @param location   where.
     * @param effectName the name of the particle.
     * @param data       the effect's data.
     */
    void playEffect(Location location, String effectName, int data);

    /**
     * Show a coloured dust particle.
     *
     * @param location where.
     * @param color    the colour.
     */
    void spawnDustParticle(Location location, Color color);
}
