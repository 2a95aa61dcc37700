package com.fenvalin.kore.object;

import com.fenvalin.kore.util.GuiBuilder;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holds an inventory built by a {@link GuiBuilder}, so that listeners can find the builder of an open inventory.
 */
public class GuiBuilderHolder implements InventoryHolder {
    private final GuiBuilder builder;

    public GuiBuilderHolder(GuiBuilder builder) {
        this.builder = builder;
    }

    public GuiBuilder getBuilder() {
        return builder;
    }

    @Override
    public Inventory getInventory() {
        return builder.getBuiltInventory();
    }
}
