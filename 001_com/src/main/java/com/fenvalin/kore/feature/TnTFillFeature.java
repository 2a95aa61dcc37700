/*
 * Holds settings for a TNT-fill feature: a maximum radius read from config and four message
 * templates whose brace placeholders, such as {RADIUS} and {TIME}, are left for callers to
 * replace.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.config.annotation.ConfigValue;

import org.bukkit.plugin.Plugin;

public class TnTFillFeature extends Feature
{
    public TnTFillFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
    {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    /**
     * Has no initializer, so it reads 0 until a value is assigned.
     */
    @ConfigValue(name = "max-radius")
    private int radius;

    @ConfigValue(isDefault = true, name = "fill-message")
    public String fillMessage = "&aSuccessfully put &c{TNT} &atnt into &e{DISPENSERS} &adispensers in a &e{RADIUS} &ablock radius. &7&o(Took {TIME}ms)";

    @ConfigValue(isDefault = true, name = "unfill-message")
    public String unfillMessage = "&aSuccessfully cleared all tnt from &e{DISPENSERS} &adispensers in a &e{RADIUS} &ablock radius. &7&o(Took {TIME}ms)";

    @ConfigValue(isDefault = true, name = "no-dispensers-message")
    public String noDispensersMessage = "&cCouldn't find any dispensers in a {RADIUS} radius.";

    @ConfigValue(isDefault = true, name = "max-radius-message")
    public String maxRadiusMessage = "&cYou may only use /tntfill with a maximum radius of {RADIUS}!";

    /**
     * Nothing is started in onEnable, so there is nothing to undo here.
     */
    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {

    }

    /**
     * Gives read access to the private radius.
     */
    public int getRadius()
    {
        return radius;
    }

}
