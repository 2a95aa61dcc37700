// Stand-in for CraftBukkit 1.20 R3 (org.bukkit.craftbukkit.v1_20_R3.CraftWorld): only what the 1.20 R3 adapters call.
package org.bukkit.craftbukkit.v1_20_R3;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.Location;

/**
 * The stand-in server runs 1.19 R3: no world of this kind is ever made.
 */
public abstract class CraftWorld implements org.bukkit.World {
    public abstract WorldServer getHandle();

    /** Makes the server's entity of a Bukkit entity class, not yet in the world. */
    public abstract Entity createEntity(Location location, Class<? extends org.bukkit.entity.Entity> clazz);

    /** As {@link #createEntity}. */
    public abstract Entity makeEntity(Location location, Class<? extends org.bukkit.entity.Entity> clazz);
}
