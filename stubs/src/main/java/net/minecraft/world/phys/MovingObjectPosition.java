// Stand-in for Minecraft's hit result (net.minecraft.world.phys.MovingObjectPosition): only the members the version adapters call.
package net.minecraft.world.phys;

public abstract class MovingObjectPosition {
}
