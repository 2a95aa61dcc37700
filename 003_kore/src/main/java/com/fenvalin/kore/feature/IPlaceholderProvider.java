package com.fenvalin.kore.feature;

import com.fenvalin.kore.Placeholder;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Something that provides PlaceholderAPI placeholders (%kore_<name>_<params>%).
 */
public interface IPlaceholderProvider {

    /**
     * Gets the provided placeholders.
     */
    List<Placeholder> getPlaceholders();

    /**
     * Answers a placeholder request.
     *
     * @param player the player the placeholder is parsed for
     * @param params the placeholder without the provider's prefix
     * @return the value, or null if this provider doesn't know the placeholder
     */
    default String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
