package com.fenvalin.nms;

import com.fenvalin.kore.FactionsKore;

/**
 * Tells whether the server is WineSpigot, a 1.8 server fork with its own entity handling.
 */
public final class WineSpigot {
    private WineSpigot() {
    }

    /**
     * Check whether the server is WineSpigot.
     *
     * @return true on WineSpigot.
     */
    public static boolean isWineSpigot() {
        return FactionsKore.isWineSpigot();
    }
}
