// Stand-in for the Essentials API (net.ess3.api.IEssentials): only the members FactionsKore calls.
package net.ess3.api;

import org.bukkit.plugin.Plugin;

public interface IEssentials extends Plugin {
    /** @return the worth list, what items sell for */
    IWorth getWorth();

    /** @return the users Essentials knows */
    com.earth2me.essentials.UserMap getUserMap();
}
