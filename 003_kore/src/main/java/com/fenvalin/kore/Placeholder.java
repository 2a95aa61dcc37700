package com.fenvalin.kore;

import com.fenvalin.kore.feature.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to represent a placeholder
 */
public class Placeholder {
    public static final Map<Feature, List<Placeholder>> placeholders = new HashMap<>();
    public final String description;
    public final Feature feature;
    public final String placeholder;

    /**
     * @param placeholder The name of the placeholder
     * @param description The description of the placeholder, used for lores
     * @param feature The feature involved
     */
    public Placeholder(Feature feature, String placeholder, String description) {
        this.description = description;
        this.placeholder = placeholder;
        this.feature = feature;
        List<Placeholder> orDefault = placeholders.getOrDefault(feature, new ArrayList<>());
        orDefault.add(this);
        placeholders.put(feature, orDefault);
    }
}
