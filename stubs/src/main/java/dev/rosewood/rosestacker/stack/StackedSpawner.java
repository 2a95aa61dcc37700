// Stand-in for the RoseStacker API (dev.rosewood.rosestacker.stack.StackedSpawner): only the members FactionsKore calls.
package dev.rosewood.rosestacker.stack;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;

public class StackedSpawner {
    private final CreatureSpawner spawner;
    /**
     * The size is fixed at construction in this stub, unlike RoseStacker, where stacking changes
     * it.
     */
    private final int stackSize;

    public StackedSpawner(CreatureSpawner spawner, int stackSize) {
        this.spawner = spawner;
        this.stackSize = stackSize;
    }

    public int getStackSize() {
        return stackSize;
    }

    public Location getLocation() {
        return spawner.getLocation();
    }

    public CreatureSpawner getSpawner() {
        return spawner;
    }
}
