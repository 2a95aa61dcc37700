package com.fenvalin.kore.event.blueprint;

import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Called when a schematic spawner is blocked by an enemy player.
 */
public class SchematicSpawnerBlockByEnemyPlayerEvent extends SchematicSpawnerBlockEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final Player offendingPlayer;

    public SchematicSpawnerBlockByEnemyPlayerEvent(SchematicSpawner spawner, Player enemy) {
        super(spawner, SchematicSpawner.BlockedReason.ENEMY_PLAYER);

        this.offendingPlayer = enemy;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    /**
     * The player that is offending the blueprint.
     *
     * @return The offending player.
     */
    public Player getOffendingPlayer() {
        return offendingPlayer;
    }
}
