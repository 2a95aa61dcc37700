package com.fenvalin.kore.featureobjs.customenchants;

import com.fenvalin.kore.featureobjs.customenchants.events.EnchantEvent;

import java.util.Map;

import org.bukkit.event.Event;

/**
 * One effect of an enchant as configured: the event it runs on, what it does, its conditions and data,
 * and the effect run after it ("then-do").
 */
public class EventHandler {
    private final Class<? extends Event> callOn;
    private final EnchantEvent<?> event;
    private final EnchantCondition<?> condition;
    private final String id;
    private final String next;
    private final Map<String, Object> data;

    /**
     * @param callOn the event class it runs on
     * @param event what it does
     * @param condition when it does it
     * @param id the id of the effect in the config
     * @param next the id of the effect to run after it, or null
     * @param data the data of the effect, by key
     */
    public EventHandler(Class<? extends Event> callOn, EnchantEvent<?> event, EnchantCondition<?> condition, String id, String next,
                        Map<String, Object> data) {
        this.callOn = callOn;
        this.event = event;
        this.condition = condition;
        this.id = id;
        this.next = next;
        this.data = data;
    }

    public Class<? extends Event> getCallOn() {
        return callOn;
    }

    public EnchantEvent<?> getEvent() {
        return event;
    }

    public EnchantCondition<?> getCondition() {
        return condition;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the id of the effect to run after this one, or null
     */
    public String getNext() {
        return next;
    }

    /**
     * @param key the data key, e.g. the effect type
     * @return the configured data, or null
     */
    public Object getData(String key) {
        return data.get(key);
    }
}
