// Stand-in for Minecraft's move type (net.minecraft.world.entity.EnumMoveType): a is the entity's own move.
package net.minecraft.world.entity;

public enum EnumMoveType {
    a
}
