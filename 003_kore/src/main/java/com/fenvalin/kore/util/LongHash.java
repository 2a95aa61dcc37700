package com.fenvalin.kore.util;

/**
 * Packs two ints, such as the x and z of a chunk, into one long and back.
 */
public final class LongHash {
    private LongHash() {
    }

    /**
     * @param msw the most significant word, e.g. a chunk's x
     * @param lsw the least significant word, e.g. a chunk's z
     * @return both words in one long
     */
    public static long toLong(int msw, int lsw) {
        return ((long) msw << 32) + lsw - Integer.MIN_VALUE;
    }

    public static int msw(long l) {
        return (int) (l >> 32);
    }

    public static int lsw(long l) {
        return (int) l + Integer.MIN_VALUE;
    }
}
