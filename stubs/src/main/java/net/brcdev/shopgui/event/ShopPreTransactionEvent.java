// Stand-in for the ShopGUIPlus API (net.brcdev.shopgui.event.ShopPreTransactionEvent): fired before a player buys or sells in a shop.
package net.brcdev.shopgui.event;

import net.brcdev.shopgui.shop.ShopManager;
import net.brcdev.shopgui.shop.item.ShopItem;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ShopPreTransactionEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final ShopManager.ShopAction shopAction;
    private final ShopItem shopItem;
    private final Player player;
    private final int amount;
    private double price;
    private boolean cancelled;

    public ShopPreTransactionEvent(ShopManager.ShopAction shopAction, ShopItem shopItem, Player player, int amount, double price) {
        this.shopAction = shopAction;
        this.shopItem = shopItem;
        this.player = player;
        this.amount = amount;
        this.price = price;
    }

    public ShopManager.ShopAction getShopAction() {
        return shopAction;
    }

    public ShopItem getShopItem() {
        return shopItem;
    }

    public Player getPlayer() {
        return player;
    }

    public int getAmount() {
        return amount;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
