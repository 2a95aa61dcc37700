/*
 * Bridges RoseStacker spawner stacks into the factions top totals. The two getStackSize methods
 * ask RoseStacker's stack manager about the block and return 0 when it tracks no stack there. The
 * event handlers turn stack growth and shrinkage into add and remove calls on the factions top
 * feature. Each call is keyed by the faction that owns the stack's location, and stacks in
 * wilderness are ignored.
 */
package com.fenvalin.kore.topexpansion.api;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.topexpansion.feature.FactionsTopFeature;
import com.fenvalin.kore.topexpansion.object.EntityData;

import dev.rosewood.rosestacker.RoseStacker;
import dev.rosewood.rosestacker.event.SpawnerStackEvent;
import dev.rosewood.rosestacker.event.SpawnerUnstackEvent;
import dev.rosewood.rosestacker.manager.StackManager;
import dev.rosewood.rosestacker.stack.StackedSpawner;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RoseStackerSpawnerProvider implements IStackedSpawnerProvider, Listener {
    /**
     * Resolved once when the provider is constructed; both event handlers use it.
     */
    private final FactionsTopFeature feature = FactionsKore.get().getFeature(FactionsTopFeature.class);

    @Override
    public int getStackSize(Location spawnerLocation) {
        StackManager stackManager = RoseStacker.getInstance().getManager(StackManager.class);
        StackedSpawner spawnerStack = stackManager.getStackedSpawner(spawnerLocation.getBlock());

        // With no tracked stack this returns 0, where the other providers return 1.
        if (spawnerStack == null)
            return 0;

        return spawnerStack.getStackSize();
    }

    @Override
    public int getStackSize(CreatureSpawner creatureSpawner) {
        StackManager stackManager = RoseStacker.getInstance().getManager(StackManager.class);
        StackedSpawner spawnerStack = stackManager.getStackedSpawner(creatureSpawner.getBlock());

        if (spawnerStack == null)
            return 0;

        return spawnerStack.getStackSize();
    }

    /**
     * Runs late and is skipped for events another handler already cancelled. Only the increase
     * amount is credited, not the full new stack size.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStackedSpawnerPlace(SpawnerStackEvent event) {
        if (FactionsKore.getIntegration().isWildernessAt(event.getStack().getLocation()))
            return;
        String factionID = FactionsKore.getIntegration().getFactionsIdAt(event.getStack().getLocation());
        feature.add(factionID, EntityData.fromSpawner(event.getStack().getSpawner()),
                event.getIncreaseAmount(), event.getStack().getLocation());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStackedSpawnerRemove(SpawnerUnstackEvent event) {
        if (FactionsKore.getIntegration().isWildernessAt(event.getStack().getLocation()))
            return;
        String factionID = FactionsKore.getIntegration().getFactionsIdAt(event.getStack().getLocation());
        // Passes the decrease amount and the stack's current size as separate arguments.
        feature.remove(factionID,
                EntityData.fromSpawner(event.getStack().getSpawner()), event.getDecreaseAmount(),
                event.getStack().getLocation(), event.getStack().getStackSize());
    }
}
