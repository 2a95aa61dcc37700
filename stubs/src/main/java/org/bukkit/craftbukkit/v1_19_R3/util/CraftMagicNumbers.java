// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers): maps Bukkit materials to the server's blocks and items.
package org.bukkit.craftbukkit.v1_19_R3.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.Material;

public final class CraftMagicNumbers {
    private static final Map<Material, Block> BLOCKS = new ConcurrentHashMap<>();
    private static final Map<Material, Item> ITEMS = new ConcurrentHashMap<>();
    private static final Map<Object, Material> MATERIALS = new ConcurrentHashMap<>();

    private CraftMagicNumbers() {
    }

    /** The block of a material (air for a material that is no block). */
    public static Block getBlock(Material material) {
        if (!material.isBlock())
            material = Material.AIR;
        Block block = block(material);
        // the block's item (made with the block, so that Item.a(Block) finds it)
        getItem(material);
        return block;
    }

    private static Block block(Material material) {
        return BLOCKS.computeIfAbsent(material, m -> {
            Block made = new Block(mineableWith(m.name()));
            MATERIALS.put(made, m);
            return made;
        });
    }

    /** The state of a material's block; the legacy data value is gone since 1.13, so this is the default state. */
    public static IBlockData getBlock(Material material, byte data) {
        return getBlock(material).o();
    }

    /** The item of a material, or null for air. */
    public static Item getItem(Material material) {
        if (!material.isItem())
            return null;
        return ITEMS.computeIfAbsent(material, m -> {
            String name = m.name();
            String tool = name.endsWith("_PICKAXE") ? "pickaxe" : name.endsWith("_AXE") ? "axe"
                    : name.endsWith("_SHOVEL") ? "shovel" : null;
            Item item = new Item(m.isBlock() ? block(m) : null, tool, tool == null ? 1.0F : tierSpeed(name));
            MATERIALS.put(item, m);
            return item;
        });
    }

    public static Material getMaterial(Block block) {
        return MATERIALS.getOrDefault(block, Material.AIR);
    }

    public static Material getMaterial(Item item) {
        return MATERIALS.getOrDefault(item, Material.AIR);
    }

    private static float tierSpeed(String tool) {
        if (tool.startsWith("WOODEN_"))
            return 2;
        if (tool.startsWith("STONE_"))
            return 4;
        if (tool.startsWith("IRON_"))
            return 6;
        if (tool.startsWith("DIAMOND_"))
            return 8;
        if (tool.startsWith("NETHERITE_"))
            return 9;
        return 12; // golden
    }

    /** The tool kind that breaks a block fast, as Minecraft's mineable tags say. */
    private static String mineableWith(String block) {
        if (block.endsWith("_LOG") || block.endsWith("_PLANKS") || block.endsWith("_SIGN") || block.contains("CHEST")
                && !block.equals("ENDER_CHEST") || block.matches("CRAFTING_TABLE|PUMPKIN|MELON|LADDER|BAMBOO|OAK_BUTTON"))
            return "axe";
        if (block.matches("DIRT|GRASS_BLOCK|SAND|RED_SAND|GRAVEL|SUSPICIOUS_SAND|SUSPICIOUS_GRAVEL|SOUL_SAND|SNOW|SNOW_BLOCK|CLAY"))
            return "shovel";
        if (block.matches("STONE|GRANITE|DIORITE|ANDESITE|COBBLESTONE|SANDSTONE|OBSIDIAN|CRYING_OBSIDIAN|NETHERRACK|END_STONE"
                + "|SPAWNER|ENDER_CHEST|FURNACE|DISPENSER|DROPPER|HOPPER|BREWING_STAND|ENCHANTING_TABLE|IRON_TRAPDOOR|STONE_BUTTON")
                || block.endsWith("_ORE") || block.endsWith("ANVIL") || block.endsWith("_BLOCK") && !block.equals("SNOW_BLOCK"))
            return "pickaxe";
        return null;
    }
}
