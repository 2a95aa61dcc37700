/*
 * Event raised when a spawner item is generated. It tells listeners the source and lets them
 * replace the item stack before the firing code reads it back via getItemStack.
 */
package com.fenvalin.kore.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class SpawnerItemGenerateEvent extends Event {

    private final static HandlerList HANDLER_LIST = new HandlerList();

    private final Source source;
    /**
     * Not final: setItemStack lets a listener swap the item, and later listeners see the
     * replacement.
     */
    private ItemStack itemStack;

    public SpawnerItemGenerateEvent(ItemStack itemStack) {
        // The one-argument form records the source as OTHER.
        this.source = Source.OTHER;
        this.itemStack = itemStack;
    }
    public SpawnerItemGenerateEvent(Source source, ItemStack itemStack) {
        this.source = source;
        this.itemStack = itemStack;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

    public Source getSource() {
        return source;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public enum Source {
        COMMAND, SHOP, OTHER
    }
}
