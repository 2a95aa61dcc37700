/*
 * Splits a six-digit hex colour string into its red, green and blue components.
 */
package com.fenvalin.kore.util;

public class TextColor {
    private String hexCode;
    public int red;
    public int green;
    public int blue;


    public TextColor(String hexCode) {
        // For example, "FF8000" gives red 255, green 128 and blue 0; text that is not hex throws
        // NumberFormatException.
        int hex = Integer.parseInt(hexCode, 16);
        red = (hex >> 16) & 0xFF;
        green = (hex >> 8) & 0xFF;
        blue = hex & 0xFF;
    }



}
