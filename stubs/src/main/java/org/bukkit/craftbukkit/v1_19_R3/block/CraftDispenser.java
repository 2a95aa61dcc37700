// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.CraftDispenser): the state of a dispenser, with its live inventory.
package org.bukkit.craftbukkit.v1_19_R3.block;

import org.bukkit.Material;
import org.bukkit.block.Dispenser;

public class CraftDispenser extends CraftContainer implements Dispenser {
    public CraftDispenser(CraftBlock block, Material type) {
        super(block, type);
    }
}
