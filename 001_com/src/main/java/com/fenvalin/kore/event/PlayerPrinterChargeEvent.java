package com.fenvalin.kore.event;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerPrinterChargeEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private boolean cancelled = false;
    private Block placedBlock;
    private double amountCharged;

    /**
     * Event gets called upon charged printer
     * @param player Player that has charged the printer
     * @param placedBlock Block of "charged" printer
     * @param amountCharged Amount that the printer is supposed to be charged
     */
    public PlayerPrinterChargeEvent(Player player, Block placedBlock, double amountCharged) {
        super(player);
        this.placedBlock = placedBlock;
        this.amountCharged = amountCharged;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        this.cancelled = b;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public double getAmountCharged() {
        return amountCharged;
    }

    public void setAmountCharged(double amountCharged) {
        this.amountCharged = amountCharged;
    }

    public Block getPlacedBlock() {
        return placedBlock;
    }
}
