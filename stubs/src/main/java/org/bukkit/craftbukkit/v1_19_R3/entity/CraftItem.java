// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftItem): an item lying in the world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class CraftItem extends CraftEntity implements Item {
    private ItemStack stack;

    public CraftItem(CraftServer server, Location location, ItemStack stack) {
        super(server, EntityType.DROPPED_ITEM, location);
        this.stack = stack;
    }

    /**
     * Returns the held stack itself, whereas CraftBukkit returns a copy, so edits to it change the
     * item.
     */
    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    private int pickupDelay;

    @Override
    public void setPickupDelay(int delay) {
        this.pickupDelay = delay;
    }
}
