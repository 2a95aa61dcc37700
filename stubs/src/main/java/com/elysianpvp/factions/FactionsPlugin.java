// Stand-in for the Elysian Factions plugin (com.elysianpvp.factions.FactionsPlugin): only the members FactionsKore calls.
package com.elysianpvp.factions;

import com.elysianpvp.factions.factory.factions.FactionFactory;
import com.elysianpvp.factions.factory.factions.land.FactionLandFactory;
import com.elysianpvp.factions.factory.users.FactionUserFactory;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Here one store per kind of data (factions with their members and upgrades, lands, users) answers
 * for the plugin's factories, repositories and facades of that data.
 */
public class FactionsPlugin extends JavaPlugin {
    private static FactionsPlugin instance;
    private final FactionFactory factionFactory = new FactionFactory();
    private final FactionLandFactory landFactory = new FactionLandFactory();
    private final FactionUserFactory userFactory = new FactionUserFactory();

    public FactionsPlugin() {
        instance = this;
    }

    public static FactionsPlugin getInstance() {
        return instance;
    }

    public FactionFactory getFactionFactory() {
        return factionFactory;
    }

    public FactionFactory getFactionRepository() {
        return factionFactory;
    }

    public FactionFactory getFactionMemberFactory() {
        return factionFactory;
    }

    public FactionFactory getFactionUpgradeFacade() {
        return factionFactory;
    }

    public FactionLandFactory getFactionLandFactory() {
        return landFactory;
    }

    public FactionLandFactory getFactionLandRepository() {
        return landFactory;
    }

    public FactionLandFactory getFactionRegionFactory() {
        return landFactory;
    }

    public FactionUserFactory getFactionUserFactory() {
        return userFactory;
    }
}
