// Stand-in for Minecraft's item kind (net.minecraft.world.item.Item): only the members the version adapters call.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.IBlockData;

public class Item {
    private static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();

    /** The tool kind of the item ("pickaxe", "axe", "shovel"), or null. */
    private final String toolKind;
    private final float speed;

    /**
     * @param block    the block this item places, or null.
     * @param toolKind the tool kind, or null if the item is no tool.
     * @param speed    how fast the tool breaks the blocks of its kind.
     */
    public Item(Block block, String toolKind, float speed) {
        this.toolKind = toolKind;
        this.speed = speed;
        if (block != null)
            BY_BLOCK.put(block, this);
    }

    /** The item of a block, or null if it has none. */
    public static Item a(Block block) {
        return BY_BLOCK.get(block);
    }

    /** 1.17's name of {@link #a(Block)}. */
    public static Item getItemOf(Block block) {
        return a(block);
    }

    /** The destroy speed of a stack of this item on a block: 1 unless it is the tool for the block. */
    public float a(ItemStack stack, IBlockData state) {
        return toolKind != null && toolKind.equals(state.b().getMineableWith()) ? speed : 1.0F;
    }
}
