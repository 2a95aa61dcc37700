// Stand-in for Minecraft's spawn type (net.minecraft.world.entity.EnumMobSpawn): a natural, b chunk generation, c spawner.
package net.minecraft.world.entity;

public enum EnumMobSpawn {
    a, b, c
}
