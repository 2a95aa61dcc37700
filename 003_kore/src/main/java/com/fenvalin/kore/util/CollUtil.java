package com.fenvalin.kore.util;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Collection helpers.
 */
public class CollUtil {
    /**
     * Get a random element of the list.
     *
     * @param list the list to pick from
     * @return a random element, null if the list is empty.
     */
    public static <T> T getRandomElement(List<T> list) {
        if (list.isEmpty())
            return null;
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }
}
