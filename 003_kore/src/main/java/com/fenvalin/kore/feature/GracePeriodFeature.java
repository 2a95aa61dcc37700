package com.fenvalin.kore.feature;

import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.util.StringUtil;

import org.bukkit.plugin.Plugin;

/**
 * A server-wide grace period that admins start and end; other features ask {@link #isGracePeriod()}.
 */
public class GracePeriodFeature extends Feature {
    //How long a started grace period lasts.
    @ConfigValue(name = "grace-minutes")
    private int graceMinutes;

    @ConfigValue(name = "time-left-message")
    private String timeLeftMessage;

    @ConfigValue(name = "no-grace-message")
    private String noGraceMessage;

    public GracePeriodFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {

    }

    //When the grace period ends, in millis; 0 if there is none.
    private long getGraceEnd() {
        return getConfig().getLong("feature.cached.grace-end");
    }

    public boolean isGracePeriod() {
        return getGraceEnd() > System.currentTimeMillis();
    }

    /**
     * Starts a grace period of the configured length, or ends the current one.
     */
    public void setGracePeriod(boolean grace) {
        getConfig().set("feature.cached.grace-end", grace ? System.currentTimeMillis() + graceMinutes * 60_000L : 0L);
        getConfig().saveConfig();
    }

    /**
     * @return the message with the time left of the grace period.
     */
    public String getGraceTimeFormat() {
        if (!isGracePeriod())
            return noGraceMessage;

        int secondsLeft = (int) ((getGraceEnd() - System.currentTimeMillis()) / 1000);
        return timeLeftMessage.replace("{TIME}", StringUtil.timeFormatted(secondsLeft, true));
    }
}
