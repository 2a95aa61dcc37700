// Stand-in for Minecraft's entity hit result (net.minecraft.world.phys.MovingObjectPositionEntity): only the members the version adapters call.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class MovingObjectPositionEntity extends MovingObjectPosition {
    private final Entity entity;

    public MovingObjectPositionEntity(Entity entity) {
        this.entity = entity;
    }

    /** The entity hit. */
    public Entity a() {
        return entity;
    }
}
