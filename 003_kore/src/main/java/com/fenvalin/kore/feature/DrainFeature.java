/*
 * Holds the settings for a drain action. On enable it reads, from config, the role allowed to
 * drain, the highest role that can be drained and the minimum amount. The player-facing message
 * strings carry defaults, and the config can override them through ConfigValue.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.TranslatedRole;

import org.bukkit.plugin.Plugin;

public class DrainFeature extends Feature {
    private double minimumDrainAmount;
    private TranslatedRole modRole;
    private TranslatedRole thisAndBelow;

    public DrainFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
        // Enum.valueOf needs the exact constant name. A missing key passes null and throws
        // NullPointerException, and an unknown name throws IllegalArgumentException, so enabling
        // fails either way.
        this.modRole = TranslatedRole.valueOf(getConfig().getString("feature.roleCanUseDrain"));
        this.thisAndBelow = TranslatedRole.valueOf(getConfig().getString("feature.roleAndBelowEffected"));
        // A missing key yields 0.0 from getDouble.
        this.minimumDrainAmount = getConfig().getDouble("feature.minimumDrainAmount");
    }

    public double getMaxBalance() {
        // A fixed value, not read from config, so no upper balance limit applies.
        return Double.MAX_VALUE;
    }

    public double getMinimumDrainAmount() {
        return minimumDrainAmount;
    }

    public TranslatedRole getModRole() {
        return modRole;
    }

    public TranslatedRole getMaximumRoleAffected() {
        return thisAndBelow;
    }

    /**
     * With isDefault set, the literal here serves as the value when the config supplies none.
     */
    @ConfigValue(name = "cant-drain-self-message", isDefault = true)
    private String cantDrainSelfMessage = "&cYou can't drain yourself!";
    public String getCantDrainSelfMessage() {
        return cantDrainSelfMessage;
    }

    @ConfigValue(name = "cant-drain-that-person-message", isDefault = true)
    private String cantDrainThatPerson = "&cYou can't drain that person!";
    public String getCantDrainThatPerson() {
        return cantDrainThatPerson;
    }

    @ConfigValue(name = "cant-drain-role-message", isDefault = true)
    private String cantDrainRoleMessage = "&cYou can't drain players with the role {ROLE} or above!";
    public String getCantDrainRoleMessage() {
        return cantDrainRoleMessage;
    }

    @ConfigValue(name = "drain-all-message", isDefault = true)
    private String drainAllMessage = "&aSuccessfully drained &e{MEMBERS} &amembers for a total of ${TOTAL}.";
    public String getDrainAllMessage() {
        return drainAllMessage;
    }

    @ConfigValue(name = "drain-specific-message", isDefault = true)
    private String drainSpecificMessage = "&aSuccessfully drained &e{PLAYER} &afor a total of ${TOTAL}.";
    public String getDrainSpecificMessage() {
        return drainSpecificMessage;
    }

    @ConfigValue(name = "need-faction-message", isDefault = true)
    private String needFactionMessage = "&cYou need a faction to use this command!";
    public String getNeedFactionMessage() {
        return needFactionMessage;
    }

    @ConfigValue(name = "need-higher-role-message", isDefault = true)
    private String needHigherRoleMessage = "&cYou need to be at least a {ROLE} to use this!";
    public String getNeedHigherRoleMessage() {
        return needHigherRoleMessage;
    }
}
