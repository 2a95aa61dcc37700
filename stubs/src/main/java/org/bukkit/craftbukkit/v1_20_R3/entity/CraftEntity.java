// Stand-in for CraftBukkit 1.20 R3 (org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity): only what the 1.20 R3 adapters call.
package org.bukkit.craftbukkit.v1_20_R3.entity;

import net.minecraft.world.entity.Entity;

/**
 * The stand-in server runs 1.19 R3: no entity of this kind is ever made.
 */
public abstract class CraftEntity implements org.bukkit.entity.Entity {
    public abstract Entity getHandle();
}
