// Stand-in for the Bukkit API (org.bukkit.Material): the 1.19 names FactionsKore uses.
package org.bukkit;

import java.util.Locale;

/**
 * Holds only a subset of the real constants, each with a one-letter kind that sets its solidity
 * and stack size; any other name, such as a music disc, gives null from getMaterial and
 * matchMaterial, where Bukkit would return the material.
 */
public enum Material {
    // kind: S = solid block, B = non-solid block, I = item (64), P = item (16), T = item that does not stack
    AIR("B"), STONE("S"), GRANITE("S"), DIORITE("S"), ANDESITE("S"), GRASS_BLOCK("S"), DIRT("S"), COBBLESTONE("S"),
    OAK_PLANKS("S"), OAK_LOG("S"), OAK_LEAVES("S"), BEDROCK("S"), SAND("S"), RED_SAND("S"), GRAVEL("S"),
    SUSPICIOUS_SAND("S"), SUSPICIOUS_GRAVEL("S"), GOLD_ORE("S"), IRON_ORE("S"), COAL_ORE("S"), DIAMOND_ORE("S"),
    EMERALD_ORE("S"), GLASS("S"), LIGHT_GRAY_STAINED_GLASS("S"), SANDSTONE("S"), WHITE_WOOL("S"), BLACK_WOOL("S"),
    LIME_WOOL("S"), RED_WOOL("S"), GOLD_BLOCK("S"), IRON_BLOCK("S"), DIAMOND_BLOCK("S"), EMERALD_BLOCK("S"),
    REDSTONE_BLOCK("S"), COAL_BLOCK("S"), TNT("S"), OBSIDIAN("S"), CRYING_OBSIDIAN("S"), SPAWNER("S"), CHEST("S"),
    TRAPPED_CHEST("S"), ENDER_CHEST("S"), CRAFTING_TABLE("S"), FURNACE("S"), DISPENSER("S"), DROPPER("S"), HOPPER("S"),
    ANVIL("S"), CHIPPED_ANVIL("S"), DAMAGED_ANVIL("S"), BEACON("S"), BREWING_STAND("S"), ENCHANTING_TABLE("S"),
    SOUL_SAND("S"), NETHERRACK("S"), END_STONE("S"), SPONGE("S"), WET_SPONGE("S"), ICE("S"), SNOW_BLOCK("S"),
    PUMPKIN("S"), MELON("S"), CACTUS("S"), SHULKER_BOX("S"), DRAGON_EGG("S"), BAMBOO("S"), IRON_TRAPDOOR("S"),
    BLACK_STAINED_GLASS_PANE("S"), GRAY_STAINED_GLASS_PANE("S"), LIME_STAINED_GLASS_PANE("S"),
    RED_STAINED_GLASS_PANE("S"), WHITE_STAINED_GLASS_PANE("S"),
    GLASS_PANE("S"), OAK_TRAPDOOR("S"), OAK_FENCE_GATE("S"), JUKEBOX("S"), NOTE_BLOCK("S"), END_PORTAL_FRAME("S"),
    STONE_PRESSURE_PLATE("B"), OAK_PRESSURE_PLATE("B"), LIGHT_WEIGHTED_PRESSURE_PLATE("B"), HEAVY_WEIGHTED_PRESSURE_PLATE("B"),
    RAIL("B"), POWERED_RAIL("B"), DETECTOR_RAIL("B"), ACTIVATOR_RAIL("B"), WHITE_WALL_BANNER("B"),
    WATER("B"), LAVA("B"), FIRE("B"), TORCH("B"), LADDER("B"), LEVER("B"), STONE_BUTTON("B"), OAK_BUTTON("B"),
    OAK_SIGN("B"), OAK_WALL_SIGN("B"), REDSTONE_WIRE("B"), REDSTONE_TORCH("B"), REDSTONE_WALL_TORCH("B"),
    REPEATER("B"), COMPARATOR("B"), TRIPWIRE("B"), VINE("B"), COBWEB("B"), DEAD_BUSH("B"),
    SNOW("B"), SUGAR_CANE("B"), CAVE_VINES("B"), CAVE_VINES_PLANT("B"), WHEAT("B"), CARROTS("B"), POTATOES("B"),
    NETHER_WART("B"), PLAYER_HEAD("S"), WITHER_SKELETON_SKULL("S"), CAKE("S"),
    DIAMOND("I"), IRON_INGOT("I"), GOLD_INGOT("I"), GOLD_NUGGET("I"), EMERALD("I"), COAL("I"), REDSTONE("I"),
    GUNPOWDER("I"), PAPER("I"), BOOK("I"), STICK("I"), STRING("I"), BONE("I"), ROTTEN_FLESH("I"), FEATHER("I"), SUGAR("I"), BOWL("I"),
    ARROW("I"), BLAZE_ROD("I"), BLAZE_POWDER("I"), GHAST_TEAR("I"), SPIDER_EYE("I"), SLIME_BALL("I"), MAGMA_CREAM("I"), GLOWSTONE_DUST("I"), NETHER_STAR("I"),
    EXPERIENCE_BOTTLE("I"), GLOW_BERRIES("I"), PORKCHOP("I"), CARROT("I"), POTATO("I"), BREAD("I"), APPLE("I"), COOKED_BEEF("I"),
    GOLDEN_CARROT("I"), GOLDEN_APPLE("I"), ENCHANTED_GOLDEN_APPLE("I"), CREEPER_SPAWN_EGG("I"),
    ENDER_PEARL("P"), SNOWBALL("P"), EGG("P"), BUCKET("P"), CLOCK("I"), COMPASS("I"),
    WATER_BUCKET("T"), LAVA_BUCKET("T"), POTION("T"), SPLASH_POTION("T"), ENCHANTED_BOOK("T"), FISHING_ROD("T"),
    BOW("T"), SHEARS("T"), FLINT_AND_STEEL("T"), OAK_BOAT("T"), MINECART("T"),
    WOODEN_SWORD("T"), STONE_SWORD("T"), IRON_SWORD("T"), GOLDEN_SWORD("T"), DIAMOND_SWORD("T"), NETHERITE_SWORD("T"),
    WOODEN_PICKAXE("T"), STONE_PICKAXE("T"), IRON_PICKAXE("T"), GOLDEN_PICKAXE("T"), DIAMOND_PICKAXE("T"), NETHERITE_PICKAXE("T"),
    WOODEN_AXE("T"), IRON_AXE("T"), DIAMOND_AXE("T"), NETHERITE_AXE("T"), WOODEN_SHOVEL("T"), IRON_SHOVEL("T"),
    DIAMOND_SHOVEL("T"), WOODEN_HOE("T"), IRON_HOE("T"), DIAMOND_HOE("T"), NETHERITE_HOE("T"),
    LEATHER_HELMET("T"), LEATHER_CHESTPLATE("T"), LEATHER_LEGGINGS("T"), LEATHER_BOOTS("T"),
    IRON_HELMET("T"), IRON_CHESTPLATE("T"), IRON_LEGGINGS("T"), IRON_BOOTS("T"),
    DIAMOND_HELMET("T"), DIAMOND_CHESTPLATE("T"), DIAMOND_LEGGINGS("T"), DIAMOND_BOOTS("T"),
    NETHERITE_HELMET("T"), NETHERITE_CHESTPLATE("T"), NETHERITE_LEGGINGS("T"), NETHERITE_BOOTS("T"),
    STONE_AXE("T"), GOLDEN_AXE("T"), STONE_SHOVEL("T"), GOLDEN_SHOVEL("T"), NETHERITE_SHOVEL("T"), STONE_HOE("T"),
    GOLDEN_HOE("T"), CHAINMAIL_HELMET("T"), CHAINMAIL_CHESTPLATE("T"), CHAINMAIL_LEGGINGS("T"), CHAINMAIL_BOOTS("T"),
    GOLDEN_HELMET("T"), GOLDEN_CHESTPLATE("T"), GOLDEN_LEGGINGS("T"), GOLDEN_BOOTS("T");

    private final String kind;

    Material(String kind) {
        this.kind = kind;
    }

    public boolean isBlock() {
        return kind.equals("S") || kind.equals("B");
    }

    public boolean isSolid() {
        return kind.equals("S");
    }

    public boolean isItem() {
        // Every constant but AIR counts as an item here; Bukkit reports false for blocks with no
        // item form, such as WATER, LAVA, FIRE or OAK_WALL_SIGN.
        return this != AIR;
    }

    /** Music discs; the stand-in has none. */
    public boolean isRecord() {
        return name().startsWith("MUSIC_DISC");
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return kind.equals("T") ? 1 : kind.equals("P") ? 16 : 64;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException exc) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        if (name == null)
            return null;
        String filtered = name.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        // The MINECRAFT prefix is cut after the colon is gone, so "minecraftstone" also gives
        // STONE, while Bukkit strips the prefix only together with its colon.
        if (filtered.startsWith("MINECRAFT"))
            filtered = filtered.substring("MINECRAFT".length());
        return getMaterial(filtered);
    }
}
