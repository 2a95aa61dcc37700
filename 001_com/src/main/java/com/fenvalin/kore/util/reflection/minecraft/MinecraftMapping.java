package com.fenvalin.kore.util.reflection.minecraft;

/**
 * Represents the type of Minecraft class name mappings that are accessible on the server
 * via reflection.
 */
public enum MinecraftMapping {
    /**
     * Official mappings as produced by Mojang.
     */
    MOJANG, 
    
    /**
     * Obfuscated mappings.
     */
    OBFUSCATED, 
    
    /**
     * Spigot mappings.
     */
    SPIGOT
}
