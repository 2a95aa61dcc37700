package com.fenvalin.kore.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Materials by their names since Minecraft 1.13 (the flattening), each with the older names it had
 * before, so that names from configs and blocks of any version find the same material.
 */
public enum XMaterial {
    AIR, ANDESITE, ANVIL, APPLE, ARROW,
    BAMBOO, BEACON, BEDROCK, BLACK_STAINED_GLASS_PANE, BLACK_WOOL, BLAZE_POWDER, BLAZE_ROD, BONE, BOOK, BOW, BOWL, BREAD,
    BREWING_STAND, BUCKET,
    CACTUS, CAKE, CARROT, CARROTS, CAVE_VINES, CAVE_VINES_PLANT, CHAINMAIL_BOOTS, CHAINMAIL_CHESTPLATE,
    CHAINMAIL_HELMET, CHAINMAIL_LEGGINGS, CHEST, CHIPPED_ANVIL, CLOCK("WATCH"), COAL, COAL_BLOCK, COAL_ORE,
    COBBLESTONE, COBWEB("WEB"), COMPARATOR("REDSTONE_COMPARATOR", "REDSTONE_COMPARATOR_OFF"), COMPASS,
    COOKED_BEEF, CRAFTING_TABLE("WORKBENCH"), CREEPER_SPAWN_EGG, CRYING_OBSIDIAN,
    DAMAGED_ANVIL, DEAD_BUSH, DIAMOND, DIAMOND_AXE, DIAMOND_BLOCK, DIAMOND_BOOTS, DIAMOND_CHESTPLATE,
    DIAMOND_HELMET, DIAMOND_HOE, DIAMOND_LEGGINGS, DIAMOND_ORE, DIAMOND_PICKAXE,
    DIAMOND_SHOVEL("DIAMOND_SPADE"), DIAMOND_SWORD, DIORITE, DIRT, DISPENSER, DRAGON_EGG, DROPPER,
    EGG, EMERALD, EMERALD_BLOCK, EMERALD_ORE, ENCHANTED_BOOK, ENCHANTED_GOLDEN_APPLE,
    ENCHANTING_TABLE("ENCHANTMENT_TABLE"), ENDER_CHEST, ENDER_PEARL, END_STONE("ENDER_STONE"),
    EXPERIENCE_BOTTLE("EXP_BOTTLE"),
    FEATHER, FIRE, FISHING_ROD, FLINT_AND_STEEL, FURNACE,
    GHAST_TEAR, GLASS, GLOWSTONE_DUST, GLOW_BERRIES, GOLDEN_APPLE, GOLDEN_AXE("GOLD_AXE"), GOLDEN_BOOTS("GOLD_BOOTS"),
    GOLDEN_CARROT, GOLDEN_CHESTPLATE("GOLD_CHESTPLATE"), GOLDEN_HELMET("GOLD_HELMET"),
    GOLDEN_HOE("GOLD_HOE"), GOLDEN_LEGGINGS("GOLD_LEGGINGS"), GOLDEN_PICKAXE("GOLD_PICKAXE"),
    GOLDEN_SHOVEL("GOLD_SPADE"), GOLDEN_SWORD("GOLD_SWORD"), GOLD_BLOCK, GOLD_INGOT, GOLD_NUGGET, GOLD_ORE,
    GRANITE, GRASS_BLOCK, GRAVEL, GRAY_STAINED_GLASS_PANE, GUNPOWDER("SULPHUR"),
    HOPPER,
    ICE, IRON_AXE, IRON_BLOCK, IRON_BOOTS, IRON_CHESTPLATE, IRON_HELMET, IRON_HOE, IRON_INGOT, IRON_LEGGINGS,
    IRON_ORE, IRON_PICKAXE, IRON_SHOVEL("IRON_SPADE"), IRON_SWORD, IRON_TRAPDOOR,
    LADDER, LAVA("STATIONARY_LAVA"), LAVA_BUCKET, LEATHER_BOOTS, LEATHER_CHESTPLATE, LEATHER_HELMET,
    LEATHER_LEGGINGS, LEVER, LIGHT_GRAY_STAINED_GLASS, LIME_STAINED_GLASS_PANE, LIME_WOOL,
    MAGMA_CREAM, MELON,
    NETHERITE_AXE, NETHERITE_BOOTS, NETHERITE_CHESTPLATE, NETHERITE_HELMET, NETHERITE_HOE, NETHERITE_LEGGINGS,
    NETHERITE_PICKAXE, NETHERITE_SHOVEL, NETHERITE_SWORD, NETHERRACK, NETHER_STAR,
    NETHER_WART("NETHER_STALK", "NETHER_WARTS"),
    OAK_BUTTON("WOOD_BUTTON"), OAK_LEAVES("LEAVES"), OAK_LOG("LOG"), OAK_PLANKS("WOOD"),
    OAK_SIGN("SIGN", "SIGN_POST"), OAK_WALL_SIGN("WALL_SIGN"), OBSIDIAN,
    PAPER, PLAYER_HEAD, POTATO, POTATOES, POTION, PUMPKIN,
    REDSTONE, REDSTONE_BLOCK, REDSTONE_TORCH("REDSTONE_TORCH_ON"), REDSTONE_WALL_TORCH, REDSTONE_WIRE,
    RED_SAND, RED_STAINED_GLASS_PANE, RED_WOOL, REPEATER("DIODE", "DIODE_BLOCK_OFF"), ROTTEN_FLESH,
    SAND, SANDSTONE, SHEARS, SHULKER_BOX, SLIME_BALL, SNOW, SNOWBALL("SNOW_BALL"), SNOW_BLOCK, SOUL_SAND,
    SPAWNER("MOB_SPAWNER"), SPIDER_EYE, SPLASH_POTION, SPONGE, STICK, STONE, STONE_AXE, STONE_BUTTON, STONE_HOE,
    STONE_PICKAXE, STONE_SHOVEL("STONE_SPADE"), STONE_SWORD, STRING, SUGAR, SUGAR_CANE("SUGAR_CANE_BLOCK"),
    SUSPICIOUS_GRAVEL, SUSPICIOUS_SAND,
    TNT, TORCH, TRAPPED_CHEST, TRIPWIRE,
    VINE,
    WATER("STATIONARY_WATER"), WATER_BUCKET, WET_SPONGE, WHEAT("CROPS"),
    WHITE_STAINED_GLASS_PANE("STAINED_GLASS_PANE"), WHITE_WOOL("WOOL"), WITHER_SKELETON_SKULL,
    WOODEN_AXE("WOOD_AXE"), WOODEN_HOE("WOOD_HOE"), WOODEN_PICKAXE("WOOD_PICKAXE"),
    WOODEN_SHOVEL("WOOD_SPADE"), WOODEN_SWORD("WOOD_SWORD");

    private static final Map<String, XMaterial> NAMES = new HashMap<>();

    static {
        for (XMaterial material : values()) {
            NAMES.put(material.name(), material);
            for (String legacy : material.legacy)
                NAMES.putIfAbsent(legacy, material);
        }
    }

    private final List<String> legacy;

    XMaterial(String... legacy) {
        this.legacy = Arrays.asList(legacy);
    }

    /**
     * Find a material by its name, old or new, in any case, with spaces or dashes for underscores.
     *
     * @param name the name.
     * @return the material, empty if there is none by that name.
     * @throws IllegalArgumentException if no name is given.
     */
    public static Optional<XMaterial> matchXMaterial(String name) {
        if (name == null || name.trim().isEmpty())
            throw new IllegalArgumentException("Cannot match a material without a name");
        return Optional.ofNullable(NAMES.get(name.trim().toUpperCase(Locale.ENGLISH).replace(' ', '_').replace('-', '_')));
    }

    /**
     * Find the material for a material of the server.
     *
     * @param material the server's material.
     * @return the material.
     * @throws IllegalArgumentException if the material is not supported.
     */
    public static XMaterial matchXMaterial(Material material) {
        XMaterial found = NAMES.get(material.name());
        if (found == null)
            throw new IllegalArgumentException("Unsupported material: " + material.name());
        return found;
    }

    /**
     * Find the material of an item.
     *
     * @param itemStack the item.
     * @return the material.
     * @throws IllegalArgumentException if the material is not supported.
     */
    public static XMaterial matchXMaterial(ItemStack itemStack) {
        return matchXMaterial(itemStack.getType());
    }

    /**
     * Get the material of the running server.
     *
     * @return the material, or null if the server has neither its name nor an older one.
     */
    public Material parseMaterial() {
        Material material = Material.getMaterial(name());
        for (int i = 0; material == null && i < legacy.size(); i++)
            material = Material.getMaterial(legacy.get(i));
        return material;
    }

    /**
     * Make an item of this material.
     *
     * @return one item, or null if the server does not have the material.
     */
    public ItemStack parseItem() {
        Material material = parseMaterial();
        return material == null ? null : new ItemStack(material);
    }

    /**
     * Get the data value the material had before the flattening. The flattened names need none.
     *
     * @return the data value, 0.
     */
    public byte getData() {
        return 0;
    }

    /**
     * Check whether an item is of this material.
     *
     * @param itemStack the item.
     * @return true if it is.
     */
    public boolean isSimilar(ItemStack itemStack) {
        return itemStack != null && itemStack.getType() == parseMaterial();
    }
}
