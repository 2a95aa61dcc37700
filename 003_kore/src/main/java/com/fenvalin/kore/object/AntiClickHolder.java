/*
 * Inventory holder that returns its builder's built inventory, or null when it was created without
 * a builder.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.util.GuiBuilder;

import org.bukkit.inventory.Inventory;

public class AntiClickHolder extends GuiBuilderHolder {

    public AntiClickHolder() {
        super(null);
    }

    public AntiClickHolder(GuiBuilder builder) {
        super(builder);
    }

    @Override
    public Inventory getInventory() {
        return getBuilder() == null ? null : getBuilder().getBuiltInventory();
    }
}
