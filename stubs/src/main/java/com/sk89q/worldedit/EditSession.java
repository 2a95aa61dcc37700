// Stand-in for WorldEdit (com.sk89q.worldedit.EditSession): block changes to a world, made at once.
package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import org.bukkit.Material;

public class EditSession implements AutoCloseable {
    private final World world;

    public EditSession(World world) {
        this.world = world;
    }

    public void setBlock(BlockVector3 position, Material type) {
        world.setBlock(position, type);
    }

    @Override
    public void close() {
    }
}
