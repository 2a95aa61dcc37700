package com.fenvalin.kore.event;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fires when a player claims the raiding outpost rewards waiting for his faction. Listeners may change the commands
 * that run, or cancel to keep the rewards waiting.
 */
public class RaidingOutpostClaimRewardEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final List<String> commandsToExecute;
    private boolean cancelled;

    public RaidingOutpostClaimRewardEvent(Player who, List<String> commandsToExecute) {
        super(who);
        this.commandsToExecute = commandsToExecute;
    }

    /**
     * @return the reward commands that will run
     */
    public List<String> getCommandsToExecute() {
        return commandsToExecute;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }
}
