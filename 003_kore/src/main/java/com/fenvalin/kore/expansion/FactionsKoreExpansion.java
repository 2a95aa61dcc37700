package com.fenvalin.kore.expansion;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.FactionsKoreCommand;
import com.fenvalin.kore.dependencies.SoftDependency;
import com.fenvalin.kore.feature.Feature;

import org.bukkit.plugin.Plugin;

public abstract class FactionsKoreExpansion {

    /**
     * Called when the expansion is enabled; set up anything the expansion needs here.
     */
    public abstract void onEnable();

    /**
     * Called when the expansion is disabled; release anything set up in onEnable().
     */
    public abstract void onDisable();

    /**
     * @param feature The feature to be registered to this expansion.
     */
    public void registerFeature(Feature feature) {
        FactionsKore.get().registerFeature(this, feature);
    }

    /**
     * @param factionsKoreCommand The command to be registered to this expansion.
     */
    public void registerCommand(FactionsKoreCommand<?> factionsKoreCommand) {
        FactionsKore.get().registerCommand(this, factionsKoreCommand);
    }

    /**
     * @param softDependency The soft dependency to be registered to this expansion.
     */
    public void registerSoftDependency(SoftDependency softDependency) {
        FactionsKore.get().registerSoftDependency(this, softDependency);
    }

    /**
     * @param s The name of the command you're trying to receive.
     * @return The fetched command from the registered commands of FactionsKore.
     */
    public FactionsKoreCommand<?> getCommand(String s) {
        return FactionsKore.get().getCmd(s);
    }

    /**
     * @param s The name of the feature you're trying to receive.
     * @return The fetched feature from the registered features of FactionsKore.
     */
    public Feature getFeature(String s) {
        return FactionsKore.get().getFeature(s);
    }

    /**
     * @param s The name of the dependency you're trying to receive.
     * @return The fetched dependency from the registered soft dependencies in FactionsKore.
     */
    public SoftDependency getSoftDependency(String s) {
        return FactionsKore.get().getSoftDependency(s);
    }

    /**
     * @return The name of this expansion, from its expansion description.
     */
    public final String getName() {
        return FactionsKore.get().getExpansionDescription(this).getName();
    }

    /**
     * @return The description of this expansion, from its expansion description.
     */
    public final String getDescription() {
        return FactionsKore.get().getExpansionDescription(this).getDescription();
    }

    /**
     * @return The kore plugin instance.
     */
    public final Plugin getPlugin() {
        return FactionsKore.get();
    }
}
