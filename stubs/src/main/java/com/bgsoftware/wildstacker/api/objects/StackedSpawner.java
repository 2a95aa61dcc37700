// Stand-in for the WildStacker API (com.bgsoftware.wildstacker.api.objects.StackedSpawner): only the members FactionsKore calls.
package com.bgsoftware.wildstacker.api.objects;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;

public class StackedSpawner {
    private final CreatureSpawner spawner;
    /**
     * The stack size is fixed at construction here, while WildStacker's StackedSpawner is an
     * interface whose stack amount can change.
     */
    private final int stackAmount;

    public StackedSpawner(CreatureSpawner spawner, int stackAmount) {
        this.spawner = spawner;
        this.stackAmount = stackAmount;
    }

    public int getStackAmount() {
        return stackAmount;
    }

    public Location getLocation() {
        return spawner.getLocation();
    }

    public CreatureSpawner getSpawner() {
        return spawner;
    }
}
