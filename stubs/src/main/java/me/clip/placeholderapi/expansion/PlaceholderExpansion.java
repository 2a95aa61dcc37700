// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi.expansion.PlaceholderExpansion): an expansion answering %identifier_params%.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    /** @return the identifier, the part of %identifier_params% before the first underscore */
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean canRegister() {
        return true;
    }

    /** @return true to stay registered when PlaceholderAPI reloads (this stand-in has no reload) */
    public boolean persist() {
        return false;
    }

    /** @return true if the expansion is now registered */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }

    /** @return true if the expansion was registered and is no more */
    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    /**
     * @param player the player the text is for, or null
     * @param params the part after the identifier and its underscore
     * @return the value, or null if the placeholder is unknown
     */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player != null ? player.getPlayer() : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
