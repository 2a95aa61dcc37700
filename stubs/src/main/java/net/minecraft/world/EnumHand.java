// Stand-in for Minecraft's hand (net.minecraft.world.EnumHand): a is the main hand, b the offhand.
package net.minecraft.world;

public enum EnumHand {
    a, b
}
