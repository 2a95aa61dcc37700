package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * A utility class providing simplistic wrappers for different currency types.
 */
public final class Currencies {
  /**
   * Truncates the balance toward zero, so 12.75 money gives 12.
   */
  public static int getAmount(Player player, CurrencyType type) {
    return type.getBalance.apply(player).intValue();
  }

  /**
   * Check if the player has enough of the currency.
   *
   * @param player The player
   * @param val The amount to check
   * @return True if the player has AT LEAST val
   */
  public static boolean hasEnough(Player player, double val, CurrencyType type) {
    // Compares the full double balance, so fractional amounts count here even though getAmount
    // drops them.
    return type.getBalance.apply(player) >= val;
  }

  /**
   * Withdraw the currency from the player.
   *
   * @param player The player
   * @param val The amount to withdraw
   */
  public static void withdrawPlayer(Player player, double val, CurrencyType type) {
    type.withdraw.accept(player, val);
  }

  /** Types of currencies. */
  public enum CurrencyType {
    MONEY(
        player -> FactionsKore.getEconomy().getBalance(player),
        (player, amount) -> FactionsKore.getEconomy().withdrawPlayer(player, amount)),
    /**
     * XP is withdrawn as a whole number of points. amount.intValue() truncates, so withdrawing 2.9
     * removes 2.
     */
    XP_POINTS(
        player -> (double) SetExpFix.getTotalExperience(player),
        (player, amount) ->
            SetExpFix.setTotalExperience(
                player, SetExpFix.getTotalExperience(player) - amount.intValue()));

    final Function<Player, Double> getBalance;
    final BiConsumer<Player, Double> withdraw;

    public static CurrencyType fromString(String string) {
      // Locale.ROOT keeps the lowercasing the same whatever the default locale is. A null name
      // throws.
      switch (string.toLowerCase(Locale.ROOT)) {
        case "money":
        case "balance":
        case "cash":
          return MONEY;
        case "xp_points":
        case ("xp_point"):
        case ("xp"):
          return XP_POINTS;
        default:
          throw new IllegalArgumentException(
              String.format("Currency type \"%s\" not found!", string));
      }
    }

    CurrencyType(Function<Player, Double> getBalance, BiConsumer<Player, Double> withdraw) {
      this.getBalance = getBalance;
      this.withdraw = withdraw;
    }
  }

  /**
   * Throws so that even reflective construction fails.
   */
  private Currencies() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
