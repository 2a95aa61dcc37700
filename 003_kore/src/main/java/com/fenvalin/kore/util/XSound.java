package com.fenvalin.kore.util;

import org.bukkit.Sound;

/**
 * Sounds by their names since Minecraft 1.13.
 */
public enum XSound {
    BLOCK_ANVIL_LAND,
    BLOCK_ANVIL_USE,
    BLOCK_GRASS_BREAK,
    BLOCK_GRAVEL_BREAK,
    BLOCK_LAVA_POP,
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_HARP,
    BLOCK_NOTE_BLOCK_HAT,
    BLOCK_NOTE_BLOCK_PLING,
    BLOCK_PISTON_CONTRACT,
    BLOCK_SAND_BREAK,
    BLOCK_STONE_BREAK,
    BLOCK_STONE_BUTTON_CLICK_ON,
    BLOCK_WOODEN_BUTTON_CLICK_ON,
    ENTITY_ARROW_HIT_PLAYER,
    ENTITY_CHICKEN_EGG,
    ENTITY_ENDERMAN_STARE,
    ENTITY_ENDERMAN_TELEPORT,
    ENTITY_ENDER_DRAGON_DEATH,
    ENTITY_GENERIC_EXPLODE,
    ENTITY_GHAST_SHOOT,
    ENTITY_HORSE_ARMOR,
    ENTITY_ITEM_BREAK,
    UI_BUTTON_CLICK;

    /**
     * Get the sound of the running server.
     *
     * @return the sound, or null if the server does not have it.
     */
    public Sound parseSound() {
        try {
            return Sound.valueOf(name());
        } catch (IllegalArgumentException exc) {
            return null;
        }
    }
}
