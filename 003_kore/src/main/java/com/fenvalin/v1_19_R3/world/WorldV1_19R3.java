package com.fenvalin.v1_19_R3.world;

import com.fenvalin.nms.world.NMSWorld;

import org.bukkit.World;

public class WorldV1_19R3 implements NMSWorld {
    private final World world;

    public WorldV1_19R3(World world) {
        this.world = world;
    }

    @Override
    public int getMinHeight() {
        return world.getMinHeight();
    }
}
