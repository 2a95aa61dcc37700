package com.fenvalin.kore.featureobjs;

import org.bukkit.event.Listener;

/**
 * A sub listener of a feature that wants to know when the feature drops it.
 */
public interface FeatureListener extends Listener {

    /**
     * Called after the listener was unregistered because its feature removed it or was disabled.
     */
    void onFeatureDisable();
}
