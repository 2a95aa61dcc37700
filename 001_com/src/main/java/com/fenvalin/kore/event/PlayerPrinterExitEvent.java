package com.fenvalin.kore.event;

import com.fenvalin.kore.object.PlayerPrinterInfo;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerPrinterExitEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final PlayerPrinterInfo printerInfo;
    private final ExitReason exitReason;
    private boolean cancelled;

    /**
     * An event that is called whenever a player exits the printer.
     *
     * @param who The player exiting.
     * @param info The printer info used.
     * @param exitReason The reason for exiting.
     */
    public PlayerPrinterExitEvent(Player who, PlayerPrinterInfo info, ExitReason exitReason) {
        super(who);
        this.printerInfo = info;
        this.exitReason = exitReason;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public PlayerPrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public ExitReason getExitReason() {
        return exitReason;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public enum ExitReason {
        ENEMY_NEAR, ILLEGAL_ACTION, COMMAND, DEFAULT
    }
}
