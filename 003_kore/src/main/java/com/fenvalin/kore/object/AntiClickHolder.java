package com.fenvalin.kore.object;

import com.fenvalin.kore.util.GuiBuilder;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class AntiClickHolder implements InventoryHolder {
    private GuiBuilder builder;

    public AntiClickHolder() {
    }

    public AntiClickHolder(GuiBuilder builder) {
        this.builder = builder;
    }

    @Override
    public Inventory getInventory() {
        return builder == null ? null : builder.getBuiltInventory();
    }
}
