/*
 * Exposes nine messages bound to config keys by ConfigValue, through the getters that the
 * class-level Lombok Getter generates for every field; the empty enable and disable hooks mean the
 * feature has no behaviour of its own.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.config.annotation.ConfigValue;

import lombok.Getter;

import org.bukkit.plugin.Plugin;

/**
 * The configurable messages shared by every command (messages.yml).
 */
@Getter
public class MessagesFeature extends Feature {
    @ConfigValue(name = "no-permission")
    private String noPermissionMessage;

    @ConfigValue(name = "must-be-player")
    private String mustBePlayerMessage;

    @ConfigValue(name = "feature-disabled")
    private String featureDisabledMessage;

    @ConfigValue(name = "player-not-found")
    private String playerNotFoundMessage;

    @ConfigValue(name = "faction-not-found")
    private String factionNotFoundMessage;

    @ConfigValue(name = "invalid-number")
    private String invalidNumberMessage;

    @ConfigValue(name = "help-header")
    private String helpHeader;

    @ConfigValue(name = "help-format")
    private String helpFormat;

    @ConfigValue(name = "help-admin-format")
    private String helpAdminFormat;

    /**
     * Sets none of the message fields itself; each stays null unless something fills it by its
     * ConfigValue key.
     */
    public MessagesFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {

    }
}
