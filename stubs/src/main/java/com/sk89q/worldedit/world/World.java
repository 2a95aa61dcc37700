// Stand-in for WorldEdit (com.sk89q.worldedit.world.World): a Bukkit world as WorldEdit edits it.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.math.BlockVector3;

import org.bukkit.Material;

public class World {
    private final org.bukkit.World world;

    public World(org.bukkit.World world) {
        this.world = world;
    }

    public void setBlock(BlockVector3 position, Material type) {
        world.getBlockAt(position.getX(), position.getY(), position.getZ()).setType(type);
    }
}
