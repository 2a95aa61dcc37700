/*
 * Serves PlaceholderAPI placeholders under the "kore" identifier and hands each request to the
 * plugin feature named by the text before the first underscore. A missing player or UUID, an
 * unknown feature or a feature that is off all yield an empty string.
 */
package com.fenvalin.kore;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/**
 * Class to represent a placeholders system
 */
public class Placeholders extends PlaceholderExpansion {
    @Override
    public String getIdentifier() {
        return "kore";
    }

    @Override
    public String getAuthor() {
        return "exampledev";
    }

    @Override
    public String getVersion() {
        return "v0.4";
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player p, String params) {
        if (isNull(p))
            return "";
        if (isNull(p.getUniqueId()))
            return "";
        // The first underscore-separated token picks the feature, so "bank_balance" selects
        // "bank"; with no underscore the whole string is used.
        String format = params.split("_")[0];
        if (isNull(FactionsKore.get().getFeature(format)))
            return "";
        if (isZero(FactionsKore.get().getFeature(format).isOn()))
            return "";
        // Every occurrence of the feature name plus underscore is removed, so "bank_balance"
        // forwards "balance", while plain "bank" is forwarded unchanged.
        return FactionsKore.get().getFeature(format).onPlaceholderRequest(p, params.replace(format + "_", ""));
    }

    private static boolean isZero(boolean b) {
        return !b;
    }

    private static boolean isNull(Object o) {
        return o == null;
    }
}
