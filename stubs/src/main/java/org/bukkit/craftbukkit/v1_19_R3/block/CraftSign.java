// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.CraftSign): a sign's snapshot with its lines.
package org.bukkit.craftbukkit.v1_19_R3.block;

import org.bukkit.Material;
import org.bukkit.block.Sign;

public class CraftSign extends CraftBlockState implements Sign {
    private final String[] lines;

    public CraftSign(CraftBlock block, Material type, String[] lines) {
        super(block, type);
        this.lines = lines;
    }

    @Override
    public String[] getLines() {
        return lines.clone();
    }
}
