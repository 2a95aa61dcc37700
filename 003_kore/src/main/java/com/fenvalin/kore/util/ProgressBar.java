package com.fenvalin.kore.util;

/**
 * Builds text progress bars, e.g. for a capture in progress.
 */
public class ProgressBar {
    /**
     * Gets a progress bar: the done part in green, the rest in grey.
     *
     * @param current how far it is
     * @param max     the value at which it is full
     * @param symbol  the character the bar is made of
     * @param length  how many characters long the bar is
     * @return the bar, with colour codes
     */
    public static String getProgressBar(double current, double max, char symbol, int length) {
        int done = max <= 0 ? 0 : (int) Math.round(Math.max(0, Math.min(1, current / max)) * length);

        StringBuilder builder = new StringBuilder("&a");
        for (int i = 0; i < length; i++) {
            if (i == done)
                builder.append("&7");
            builder.append(symbol);
        }
        return builder.toString();
    }
}
