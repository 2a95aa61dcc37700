// Stand-in for the Bukkit API (org.bukkit.entity.FallingBlock): only the members FactionsKore calls.
package org.bukkit.entity;

import org.bukkit.Material;

public interface FallingBlock extends Entity {
    Material getMaterial();

    /** Whether it drops as an item when it lands where its block cannot go. */
    boolean getDropItem();

    void setDropItem(boolean drop);
}
