// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block): the state of a container block, with its live inventory.
package org.bukkit.craftbukkit.v1_19_R3.block;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.block.Lidded;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class CraftContainer extends CraftBlockState implements Container, Lidded {
    public CraftContainer(CraftBlock block, Material type) {
        super(block, type);
    }

    /** Whether a block of this type holds an inventory. */
    public static boolean isContainer(Material type) {
        return type.name().matches("CHEST|TRAPPED_CHEST|DISPENSER|DROPPER|HOPPER|FURNACE|BREWING_STAND|SHULKER_BOX");
    }

    @Override
    public Inventory getInventory() {
        CraftBlock block = (CraftBlock) getBlock();
        String name = getType().name();
        int size = name.equals("HOPPER") ? 5 : name.matches("DISPENSER|DROPPER") ? 9
                : name.matches("FURNACE|BREWING_STAND") ? 3 : 27;
        InventoryType type = name.matches("DISPENSER|DROPPER|HOPPER") ? InventoryType.valueOf(name) : InventoryType.CHEST;
        return block.getCraftWorld().getInventory(block.getX(), block.getY(), block.getZ(), size, null, type);
    }

    /** Shows the lid open to the players near (chests only; the lid state is kept like a door's). */
    @Override
    public void open() {
        if (!isOpen())
            toggleLid();
    }

    @Override
    public void close() {
        if (isOpen())
            toggleLid();
    }

    @Override
    public boolean isOpen() {
        CraftBlock block = (CraftBlock) getBlock();
        return block.getCraftWorld().isOpen(block.getX(), block.getY(), block.getZ());
    }

    private void toggleLid() {
        CraftBlock block = (CraftBlock) getBlock();
        block.getCraftWorld().toggleOpen(block.getX(), block.getY(), block.getZ());
    }
}
