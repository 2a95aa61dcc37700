package com.fenvalin.kore.feature;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A custom Feature logger, similar to the Plugin logger, which prepends a prefix.
 */
public class FeatureLogger extends Logger {
    private final String featureName;

    protected FeatureLogger(Feature feature) {
        super(feature.getClass().getCanonicalName(), null);
        this.featureName = feature.getName();
        setParent(feature.getPlugin().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage("[" + featureName + "] " + record.getMessage());
        super.log(record);
    }
}
