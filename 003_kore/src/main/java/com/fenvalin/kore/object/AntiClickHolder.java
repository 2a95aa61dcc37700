package com.fenvalin.kore.object;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class AntiClickHolder implements InventoryHolder {

    @Override
    public Inventory getInventory() {
        return null;
    }
}
