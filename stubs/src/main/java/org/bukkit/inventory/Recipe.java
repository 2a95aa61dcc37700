// Stand-in for the Bukkit API (org.bukkit.inventory.Recipe): only the members FactionsKore calls.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
