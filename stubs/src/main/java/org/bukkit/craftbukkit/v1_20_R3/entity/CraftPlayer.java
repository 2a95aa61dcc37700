// Stand-in for CraftBukkit 1.20 R3 (org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer): only what the 1.20 R3 adapters call.
package org.bukkit.craftbukkit.v1_20_R3.entity;

import net.minecraft.server.level.EntityPlayer;

/**
 * The stand-in server runs 1.19 R3: no entity of this kind is ever made.
 */
public abstract class CraftPlayer extends CraftLivingEntity implements org.bukkit.entity.Player {
    @Override
    public abstract EntityPlayer getHandle();
}
