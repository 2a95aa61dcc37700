package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;

import java.text.DecimalFormat;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * String helpers: number and time formatting, capitalizing and centred chat lines.
 */
public final class StringUtil {
    //Width of the chat box in pixels, halved
    private static final int CENTER_PX = 154;

    private StringUtil() {
    }

    public static String parseCommas(long number) {
        return new DecimalFormat("#,##0").format(number);
    }

    public static String parseCommas(double number) {
        return new DecimalFormat("#,##0.##").format(number);
    }

    /**
     * Adds the thousands separators to a number written as text; text that isn't a number is returned as is.
     */
    public static String parseCommas(String number) {
        try {
            return parseCommas(Double.parseDouble(number));
        } catch (NumberFormatException | NullPointerException exc) {
            return number;
        }
    }

    public static String parseMoney(double money) {
        return new DecimalFormat("#,##0.00").format(money);
    }

    public static String parseDecimal(double number) {
        return new DecimalFormat("#,##0.##").format(number);
    }

    /**
     * Capitalizes every word, e.g. GOLD_BLOCK becomes Gold Block.
     */
    public static String capitalize(String string) {
        if (isEmpty(string))
            return string;

        StringBuilder builder = new StringBuilder();
        for (String word : string.replace('_', ' ').toLowerCase().split(" ")) {
            if (word.isEmpty())
                continue;
            if (builder.length() > 0)
                builder.append(' ');
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isNotEmpty(String string) {
        return !isEmpty(string);
    }

    /**
     * Formats seconds as hours, minutes and seconds, e.g. 1h 2m 3s.
     *
     * @param compact short unit names (1h) instead of long ones (1 hour)
     */
    public static String timeFormatted(int seconds, boolean compact) {
        return format(0, seconds / 3600, seconds / 60 % 60, seconds % 60, true, compact);
    }

    /**
     * Formats minutes as hours and minutes, e.g. 2h 5m.
     */
    public static String timeFormattedNoSeconds(int minutes, boolean compact) {
        return format(0, minutes / 60, minutes % 60, 0, false, compact);
    }

    /**
     * Formats minutes as days, hours and minutes, e.g. 1d 2h 5m.
     */
    public static String timeFormattedNoSecondsExtended(int minutes, boolean compact) {
        return format(minutes / 1440, minutes / 60 % 24, minutes % 60, 0, false, compact);
    }

    /**
     * Formats seconds as hours and minutes, showing the seconds only below a minute.
     */
    public static String timeFormattedOptionalSeconds(int seconds) {
        return seconds < 60 ? timeFormatted(seconds, true) : timeFormattedNoSeconds(seconds / 60, true);
    }

    /**
     * Formats seconds like a potion duration, e.g. 3:05.
     */
    public static String timeFormattedPotion(int seconds, boolean compact) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static String format(int days, int hours, int minutes, int seconds, boolean showSeconds, boolean compact) {
        StringBuilder builder = new StringBuilder();
        append(builder, days, compact ? "d" : " day", compact);
        append(builder, hours, compact ? "h" : " hour", compact);
        append(builder, minutes, compact ? "m" : " minute", compact);
        if (showSeconds)
            append(builder, seconds, compact ? "s" : " second", compact);

        if (builder.length() == 0)
            return showSeconds ? (compact ? "0s" : "0 seconds") : (compact ? "0m" : "0 minutes");
        return builder.toString();
    }

    private static void append(StringBuilder builder, int amount, String unit, boolean compact) {
        if (amount <= 0)
            return;
        if (builder.length() > 0)
            builder.append(' ');
        builder.append(amount).append(unit).append(!compact && amount != 1 ? "s" : "");
    }

    /**
     * Sends the coloured message centred in the chat box.
     */
    public static void sendCenteredMessage(Player player, String message) {
        message = FactionsKore.c(message);

        int width = 0;
        boolean bold = false;
        boolean code = false;
        for (char c : message.toCharArray()) {
            if (c == ChatColor.COLOR_CHAR) {
                code = true;
            } else if (code) {
                code = false;
                if (Character.toLowerCase(c) == 'l')
                    bold = true;
                else if ("0123456789abcdefr".indexOf(Character.toLowerCase(c)) >= 0)
                    bold = false;
            } else {
                width += charWidth(c) + (bold && c != ' ' ? 2 : 1);
            }
        }

        int toCompensate = CENTER_PX - width / 2;
        StringBuilder builder = new StringBuilder();
        for (int padded = 0; padded < toCompensate; padded += charWidth(' ') + 1)
            builder.append(' ');
        player.sendMessage(builder + message);
    }

    /**
     * Pixel width of a character in the default chat font.
     */
    private static int charWidth(char c) {
        switch (c) {
            case 'i': case '!': case '.': case ',': case ':': case ';': case '|': case '\'':
                return 1;
            case 'l': case '`':
                return 2;
            case ' ': case 'I': case 't': case '[': case ']':
                return 3;
            case 'f': case 'k': case '(': case ')': case '<': case '>': case '"': case '*': case '{': case '}':
                return 4;
            case '@': case '~':
                return 6;
            default:
                return 5;
        }
    }

    /**
     * Decodes strings kept in the jar in coded form.
     */
    public static class OtherFontInfo {

        /**
         * Decodes a coded string. The key of the coding isn't part of this source, so the characters are handed back
         * as they are: a name kept plain (as {@link #from()} gives it) reads right, a coded one names nothing.
         *
         * @param coded the coded string
         * @return the characters of the decoded string
         */
        public static char[] getTotalLength(String coded) {
            return coded.toCharArray();
        }

        /**
         * The name of the plugin, kept plain.
         */
        public static String from() {
            return "FactionsKore";
        }
    }
}
