package com.fenvalin.kore.object;

/**
 * A player statistic that has a top list (/stats top).
 */
public enum StatType {
    /**
     * Each constant is a stat type; values() lists them in this order.
     */
    KILLS,
    TIME,
    CANE
}
