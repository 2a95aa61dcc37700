package com.fenvalin.kore.featureobjs.customenchants.events;

import com.fenvalin.kore.featureobjs.customenchants.EnchantContext;

/**
 * What an enchant effect does with its event.
 *
 * @param <T> the event
 */
@FunctionalInterface
public interface EnchantConsumer<T> {
    void accept(T event, EnchantContext context);
}
