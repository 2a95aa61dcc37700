package com.fenvalin.kore.util;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Replaces both kinds of placeholders in a message.
 */
public final class Placeholders {

    private Placeholders() {
    }

    /**
     * Replaces the {KEY} placeholders ("KEY", value pairs), then the PlaceholderAPI ones when PlaceholderAPI is on,
     * and colours the message.
     */
    public static String parseFully(String message, Object... placeholders) {
        // A null message stays null, and no placeholders are replaced.
        if (message == null)
            return null;

        message = MS.replace(message, placeholders);
        // PlaceholderAPI is used only while enabled, and then resolves placeholders for no player.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"))
            message = PlaceholderAPI.setPlaceholders((OfflinePlayer) null, message);
        return message;
    }
}
