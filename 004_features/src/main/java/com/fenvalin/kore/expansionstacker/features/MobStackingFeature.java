package com.fenvalin.kore.expansionstacker.features;

import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.object.StackedDrops;

import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

/**
 * The mob stacking feature ("mob-stacking"). Only what the collectors feature calls on it is declared here:
 * the mob stacking job itself is not part of this expansion yet, so no mob stacking feature is registered.
 */
public abstract class MobStackingFeature extends Feature {

    public MobStackingFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    /**
     * Works out the drops of a whole stack of entities that go straight into a collection beacon.
     *
     * @param entityType the type of the stacked entities
     * @param amount     how many entities the stack holds
     * @return the drops, or null to fall back on the collector's insta-collect material
     */
    public abstract StackedDrops handleCollectionBeaconLoot(EntityType entityType, int amount);
}
