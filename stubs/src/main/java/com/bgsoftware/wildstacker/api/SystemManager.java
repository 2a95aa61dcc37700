// Stand-in for the WildStacker API (its system manager): only the members FactionsKore calls.
package com.bgsoftware.wildstacker.api;

import com.bgsoftware.wildstacker.api.objects.StackedSpawner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;

public class SystemManager {
    /** The spawner stacks, by the location of their block. */
    private final Map<Location, StackedSpawner> stackedSpawners = new ConcurrentHashMap<>();

    /**
     * Always false: this stub holds no stacks, unlike WildStacker.
     */
    public boolean isStackedSpawner(Location location) {
        return stackedSpawners.containsKey(location.getBlock().getLocation());
    }

    public StackedSpawner getStackedSpawner(Location location) {
        return stackedSpawners.get(location.getBlock().getLocation());
    }

    public StackedSpawner getStackedSpawner(CreatureSpawner creatureSpawner) {
        return getStackedSpawner(creatureSpawner.getLocation());
    }
}
