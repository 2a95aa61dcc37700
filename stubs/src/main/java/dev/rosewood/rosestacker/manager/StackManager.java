// Stand-in for the RoseStacker API (dev.rosewood.rosestacker.manager.StackManager): only the members FactionsKore calls.
package dev.rosewood.rosestacker.manager;

import dev.rosewood.rosestacker.stack.StackedSpawner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;

public class StackManager {
    /** The spawner stacks, by the location of their block. */
    private final Map<Location, StackedSpawner> stackedSpawners = new ConcurrentHashMap<>();

    public StackedSpawner getStackedSpawner(Block block) {
        return stackedSpawners.get(block.getLocation());
    }
}
