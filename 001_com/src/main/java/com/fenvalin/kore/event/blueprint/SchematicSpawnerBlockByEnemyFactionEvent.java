/*
 * Specialises the schematic spawner block event for the enemy faction reason, adding the ID of the
 * faction responsible.
 */
package com.fenvalin.kore.event.blueprint;

import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;

import org.bukkit.event.HandlerList;

/**
 * Called when a schematic spawner is blocked by an enemy faction.
 */
public class SchematicSpawnerBlockByEnemyFactionEvent extends SchematicSpawnerBlockEvent {
    /**
     * A separate handler list, so listeners registered for this class form their own set; Bukkit
     * dispatches to whichever list getHandlers returns.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final String enemyFactionID;

    public SchematicSpawnerBlockByEnemyFactionEvent(SchematicSpawner spawner, String enemyFaction) {
        super(spawner, SchematicSpawner.BlockedReason.ENEMY_FACTION);

        this.enemyFactionID = enemyFaction;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    public String getEnemyFactionID() {
        return enemyFactionID;
    }
}
