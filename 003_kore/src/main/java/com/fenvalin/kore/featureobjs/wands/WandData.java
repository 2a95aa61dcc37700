package com.fenvalin.kore.featureobjs.wands;

/**
 * A wand item as read from a stack: its type and the uses it has left.
 */
public class WandData {
    private final Wand wand;
    private final int usesRemaining;

    /**
     * @param wand          the wand type
     * @param usesRemaining the uses left, -1 for infinite
     */
    public WandData(Wand wand, int usesRemaining) {
        this.wand = wand;
        this.usesRemaining = usesRemaining;
    }

    public Wand getWand() {
        return wand;
    }

    /**
     * @return the uses left, -1 for infinite
     */
    public int getUsesRemaining() {
        return usesRemaining;
    }
}
