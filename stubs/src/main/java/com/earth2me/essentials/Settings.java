// Stand-in for Essentials (com.earth2me.essentials.Settings): the settings, at their defaults.
package com.earth2me.essentials;

import java.math.BigDecimal;

public class Settings implements ISettings {
    /** Essentials' default max-money. */
    private static final BigDecimal MAX_MONEY = new BigDecimal("10000000000000");

    @Override
    public BigDecimal getMaxMoney() {
        return MAX_MONEY;
    }
}
