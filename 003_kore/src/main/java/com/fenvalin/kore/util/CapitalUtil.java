/*
 * Title-cases words split on underscores or spaces, so "DIAMOND_SWORD" becomes "Diamond Sword".
 */
package com.fenvalin.kore.util;

public class CapitalUtil {
    public static String capitalize(String string) {
        String[] strings = string.replace("_", " ").toLowerCase().split(" ");
        StringBuilder toReturn = new StringBuilder();
        for (String next : strings) {
            String nextFirst = next.substring(0, 1);
            String nextSecond = next.substring(1);
            toReturn.append(nextFirst.toUpperCase()).append(nextSecond.toLowerCase()).append(" ");
        }
        // Trim removes the single space appended after the final word.
        return toReturn.toString().trim();
    }
}
