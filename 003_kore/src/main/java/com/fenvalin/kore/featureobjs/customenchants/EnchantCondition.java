package com.fenvalin.kore.featureobjs.customenchants;

import com.fenvalin.kore.util.MultiFunction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The conditions of an enchant effect: a chance and named checks of the event, with their configured data.
 *
 * @param <T> the event checked
 */
public class EnchantCondition<T> {
    private final double chance;
    private final List<MultiFunction<?, EnchantContext, Boolean>> conditions;
    private final Map<String, Object> data;

    /**
     * @param chance the chance in percent that the effect runs when the checks pass
     * @param conditions the checks
     * @param data the data of the checks, by their names
     */
    public EnchantCondition(double chance, List<MultiFunction<?, EnchantContext, Boolean>> conditions, Map<String, Object> data) {
        this.chance = chance;
        this.conditions = conditions;
        this.data = data;
    }

    /**
     * Checks the event. A check that is unknown, or made for another kind of event, fails.
     *
     * @return true if every check passes and the chance hits
     */
    @SuppressWarnings("unchecked")
    public boolean allConditions(EnchantContext context, T event) {
        for (MultiFunction<?, EnchantContext, Boolean> condition : conditions) {
            try {
                if (condition == null || !((MultiFunction<T, EnchantContext, Boolean>) condition).apply(event, context))
                    return false;
            } catch (ClassCastException exc) {
                return false;
            }
        }

        return ThreadLocalRandom.current().nextDouble() * 100 < chance;
    }

    /**
     * @param key the name of a check
     * @return its configured data, or null
     */
    public Object getData(String key) {
        return data.get(key);
    }
}
