/*
 * Reads and deducts a player's balance in one of three currencies: Vault-style money, total
 * experience points, or experience levels. Each CurrencyType constant carries two functions, one
 * returning the balance as a Double and one deducting an amount, and the static helpers only
 * dispatch to the chosen constant. fromString maps several case-insensitive aliases onto a
 * constant.
 */
package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bukkit.entity.Player;

public final class Currencies {

    public static int getAmount(final Player player, final CurrencyType type) {
        // intValue truncates toward zero, so a money balance of 12.9 is reported as 12.
        return type.getBalance.apply(player).intValue();
    }

    public static boolean hasEnough(final Player player, final double amount, final CurrencyType type) {
        // Compares the untruncated balance, so a balance of 12.5 passes for 12.5 even though
        // getAmount reports 12.
        return type.getBalance.apply(player) >= amount;
    }

    public static void withdrawPlayer(final Player player, final double amount, final CurrencyType type) {
        // No balance check is made before deducting.
        type.withdraw.accept(player, amount);
    }

    private Currencies() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public enum CurrencyType {
        MONEY(player -> FactionsKore.getEconomy().getBalance(player), (player, amount) -> FactionsKore.getEconomy().withdrawPlayer(player, amount)),
        /**
         * The amount is truncated before subtracting, so withdrawing 2.7 points removes 2; the new
         * total is written back through SetExpFix.
         */
        XP_POINTS(player -> (double) SetExpFix.getTotalExperience(player), (player, amount) -> SetExpFix.setTotalExperience(player, SetExpFix.getTotalExperience(player) - amount.intValue())),
        /**
         * Levels are set directly, e.g. level 10 minus 3.9 becomes level 7.
         */
        XP_LEVELS(player -> (double) player.getLevel(), (player, amount) -> player.setLevel(player.getLevel() - amount.intValue()));

        final Function<Player, Double> getBalance;
        final BiConsumer<Player, Double> withdraw;


        public static CurrencyType fromString(final String string) {
            // Locale.ROOT keeps the lower-casing independent of the server locale, so "XP" and
            // "Xp" both match "xp"; a null string throws NullPointerException here.
            switch (string.toLowerCase(Locale.ROOT)) {
                case "money":
                case "balance":
                case "cash":
                    return MONEY;
                case "xp_points":
                case "xp_point":
                case "xp":
                    return XP_POINTS;
                case "xp_levels":
                case "xp_level":
                case "level":
                    return XP_LEVELS;
            }
            // Reached for any alias not listed above.
            throw new IllegalArgumentException(String.format("Currency type \"%s\" not found!", string));
        }

        CurrencyType(final Function<Player, Double> getBalance, final BiConsumer<Player, Double> withdraw) {
            this.getBalance = getBalance;
            this.withdraw = withdraw;
        }
    }
}
