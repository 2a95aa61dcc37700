/*
 * When the expansion is enabled, registers its three features, spawner stacking, chunk collectors
 * and mob stacking, and commands for the first two. Each command is built with the feature looked
 * up under the same name just registered, so a feature has to be registered before its command.
 */
package com.fenvalin.kore.expansionstacker;

import com.fenvalin.kore.expansion.FactionsKoreExpansion;
import com.fenvalin.kore.expansionstacker.command.CollectorsCommand;
import com.fenvalin.kore.expansionstacker.command.SpawnerStackingCommand;
import com.fenvalin.kore.expansionstacker.features.CollectionBeaconFeature;
import com.fenvalin.kore.expansionstacker.features.MobStackingFeature;
import com.fenvalin.kore.expansionstacker.features.SpawnerStackingFeature;

/**
 * The main class for the stacker expansion
 */
public class StackerExpansion extends FactionsKoreExpansion {
    @Override
    public void onEnable() {
        registerFeature(new SpawnerStackingFeature(getPlugin(), "spawner-stacking", "Spawner stacking feature", null, "give spawners and bypass spawner taxes"));
        // getFeature returns what was registered under "spawner-stacking" above, cast to its
        // concrete type; reordering the two calls or renaming either side would break that lookup.
        registerCommand(new SpawnerStackingCommand(getPlugin(), "spawner-stacking", (SpawnerStackingFeature) getFeature("spawner-stacking")));
        registerFeature(new CollectionBeaconFeature(getPlugin(), "collectors", "Chunk collectors feature", "use collectors", "give collectors"));
        registerCommand(new CollectorsCommand(getPlugin(), "collectors", (CollectionBeaconFeature) getFeature("collectors")));
        // Mob stacking gets no command, and null for both final strings.
        registerFeature(new MobStackingFeature(getPlugin(), "mob-stacking", "Mob stacking feature", null, null));
    }

    @Override
    public void onDisable() {

    }
}
