package com.fenvalin.kore.featureobjs.customenchants.events;

import org.bukkit.event.Event;

/**
 * An effect that enchants can have: its id (the "apply" key in the config), the event it works on, and what
 * it does. Every effect registers itself in {@link EnchantEvents}.
 *
 * @param <T> the event
 */
public class EnchantEvent<T extends Event> {
    /**
     * Potion effects for as long as an item is worn ("equip") or held ("held"): the enchant context gives them
     * and takes them back as items are put on, taken off or switched, so running the effect does nothing more.
     */
    public static final EnchantEvent<Event> GENERIC_POTION_ENCHANT = new EnchantEvent<>("GENERIC_POTION_ENCHANT", Event.class,
            (event, context) -> {
            });

    private final String id;
    private final Class<T> eventClass;
    private final EnchantConsumer<T> eventHandler;

    public EnchantEvent(String id, Class<T> eventClass, EnchantConsumer<T> eventHandler) {
        this.id = id;
        this.eventClass = eventClass;
        this.eventHandler = eventHandler;

        EnchantEvents.register(this);
    }

    public String getId() {
        return id;
    }

    public Class<T> getEventClass() {
        return eventClass;
    }

    public EnchantConsumer<T> getEventHandler() {
        return eventHandler;
    }
}
