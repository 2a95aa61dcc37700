package com.fenvalin.kore.object.map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps when each key's cooldown ends.
 *
 * @param <K> the type of the keys put on cooldown
 */
public class CooldownMap<K> {
    private final Map<K, Long> cooldownEnds = new ConcurrentHashMap<>();

    /**
     * Puts a key on cooldown.
     *
     * @param key the key
     * @param millis the length of the cooldown, in milliseconds
     */
    public void setCooldown(K key, long millis) {
        cooldownEnds.put(key, System.currentTimeMillis() + millis);
    }

    /**
     * Puts a key on cooldown unless it already is.
     *
     * @return true if the key was already on cooldown (nothing was set), false if the cooldown was set
     */
    public boolean trySetCooldown(K key, long millis) {
        if (isOnCooldown(key))
            return true;

        setCooldown(key, millis);
        return false;
    }

    public boolean isOnCooldown(K key) {
        return getCooldownRemaining(key) > 0;
    }

    /**
     * @return the milliseconds left on the key's cooldown, 0 if it has none
     */
    public long getCooldownRemaining(K key) {
        Long end = cooldownEnds.get(key);
        if (end == null)
            return 0;

        long remaining = end - System.currentTimeMillis();
        if (remaining <= 0) {
            cooldownEnds.remove(key);
            return 0;
        }
        return remaining;
    }
}
