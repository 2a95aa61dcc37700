// Stand-in for Essentials (com.earth2me.essentials.ISettings): only the members FactionsKore calls.
package com.earth2me.essentials;

import java.math.BigDecimal;

public interface ISettings {
    /** @return the largest balance a player may have */
    BigDecimal getMaxMoney();
}
