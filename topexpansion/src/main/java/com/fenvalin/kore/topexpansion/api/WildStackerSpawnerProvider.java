/*
 * Bridges WildStacker spawner stacks into the factions top totals. Stack sizes come from
 * WildStacker's system manager and default to 1 when the location holds no stacked spawner. Four
 * MONITOR-priority handlers mirror placement, drop, stacking and unstacking into add and remove
 * calls on the factions top feature. Each uses the faction that owns the spawner's location and
 * skips wilderness.
 */
package com.fenvalin.kore.topexpansion.api;

import com.bgsoftware.wildstacker.api.WildStackerAPI;
import com.bgsoftware.wildstacker.api.events.SpawnerDropEvent;
import com.bgsoftware.wildstacker.api.events.SpawnerPlaceEvent;
import com.bgsoftware.wildstacker.api.events.SpawnerStackEvent;
import com.bgsoftware.wildstacker.api.events.SpawnerUnstackEvent;
import com.bgsoftware.wildstacker.api.objects.StackedSpawner;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.topexpansion.feature.FactionsTopFeature;
import com.fenvalin.kore.topexpansion.object.EntityData;

import org.bukkit.Location;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class WildStackerSpawnerProvider implements IStackedSpawnerProvider, Listener {
    /**
     * Resolved when the provider is constructed and shared by all four handlers.
     */
    private final FactionsTopFeature feature = FactionsKore.get().getFeature(FactionsTopFeature.class);

    @Override
    public int getStackSize(Location location) {
        if(!WildStackerAPI.getWildStacker().getSystemManager().isStackedSpawner(location))
            return 1;
        StackedSpawner stackedSpawner = WildStackerAPI.getWildStacker().getSystemManager().getStackedSpawner(location);
        return stackedSpawner.getStackAmount();
    }

    @Override
    public int getStackSize(CreatureSpawner creatureSpawner) {
        // The existence check goes through the block's location, even though the lookup below
        // takes the spawner itself.
        if(!WildStackerAPI.getWildStacker().getSystemManager().isStackedSpawner(creatureSpawner.getLocation()))
            return 1;
        StackedSpawner stackedSpawner = WildStackerAPI.getWildStacker().getSystemManager().getStackedSpawner(creatureSpawner);
        return stackedSpawner.getStackAmount();
    }

    /**
     * MONITOR priority with ignoreCancelled means the totals change only after the other handlers
     * have run, and only if the event was not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStackedSpawnerPlace(SpawnerPlaceEvent e) {
        if(FactionsKore.getIntegration().isWildernessAt(e.getSpawner().getLocation())) return;
        String factionID = FactionsKore.getIntegration().getFactionsIdAt(e.getSpawner().getLocation());
        // A newly placed stack is credited in full; for example, placing a stack of 5 adds 5.
        feature.add(factionID, EntityData.fromSpawner(e.getSpawner().getSpawner()), e.getSpawner().getStackAmount(), e.getSpawner().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStackedSpawnerDrop(SpawnerDropEvent e) {
        if(FactionsKore.getIntegration().isWildernessAt(e.getSpawner().getLocation())) return;
        String factionID = FactionsKore.getIntegration().getFactionsIdAt(e.getSpawner().getLocation());
        // Dropping removes the whole stack, so its amount is passed both as the removed count and
        // as the stack size.
        feature.remove(factionID, EntityData.fromSpawner(e.getSpawner().getSpawner()), e.getSpawner().getStackAmount(),
                e.getSpawner().getLocation(), e.getSpawner().getStackAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawnerStack(SpawnerStackEvent e) {
        if(FactionsKore.getIntegration().isWildernessAt(e.getSpawner().getLocation())) return;
        String factionID = FactionsKore.getIntegration().getFactionsIdAt(e.getSpawner().getLocation());
        // Adds the target's stack amount, while the faction and location come from the event's
        // spawner rather than the target.
        feature.add(factionID, EntityData.fromSpawner(e.getSpawner().getSpawner()), e.getTarget().getStackAmount(), e.getSpawner().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawnerUnstack(SpawnerUnstackEvent e) {
        if(FactionsKore.getIntegration().isWildernessAt(e.getSpawner().getLocation())) return;
        String factionID = FactionsKore.getIntegration().getFactionsIdAt(e.getSpawner().getLocation());
        // Removes only the unstacked amount and passes the spawner's current stack amount
        // alongside it.
        feature.remove(factionID, EntityData.fromSpawner(e.getSpawner().getSpawner()), e.getAmount(),
                e.getSpawner().getLocation(), e.getSpawner().getStackAmount());
    }
}
