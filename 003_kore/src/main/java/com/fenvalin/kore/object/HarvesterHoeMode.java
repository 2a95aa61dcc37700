package com.fenvalin.kore.object;

/**
 * What a harvester hoe does with the cane it breaks.
 */
public enum HarvesterHoeMode {
    /** Puts the cane in the inventory. */
    HARVEST("Harvest"),
    /** Sells the cane, paid out by the money give task. */
    SELL("Sell");

    private final String name;

    HarvesterHoeMode(String name) {
        this.name = name;
    }

    /**
     * @return the name shown on the hoe
     */
    public String getName() {
        return name;
    }
}
