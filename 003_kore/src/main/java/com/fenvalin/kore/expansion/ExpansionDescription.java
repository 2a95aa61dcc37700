package com.fenvalin.kore.expansion;

/**
 * The name and description of an expansion, read from its kore-properties.yml.
 */
public class ExpansionDescription {
    private final String name;
    private final String description;

    public ExpansionDescription(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Gets the name of the expansion.
     *
     * @return the name of the expansion.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the description of the expansion.
     *
     * @return the description of the expansion.
     */
    public String getDescription() {
        return description;
    }
}
