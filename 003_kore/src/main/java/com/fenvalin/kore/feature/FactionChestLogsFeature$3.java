/*
 * A lookup table from each Bukkit ClickType ordinal to a fixed case number, so code can branch on
 * a small int per click type. DROP, CONTROL_DROP, RIGHT, LEFT, SHIFT_LEFT, SHIFT_RIGHT, NUMBER_KEY
 * and DOUBLE_CLICK get 1 to 8, and every other click type stays 0.
 */
package com.fenvalin.kore.feature;

import org.bukkit.event.inventory.ClickType;

class FactionChestLogsFeature$3 {
    /**
     * Indexed by ClickType.ordinal(); a stored 0 means that click type has no assigned case.
     */
    static final int[] $SwitchMap$org$bukkit$event$inventory$ClickType;

    static {
        // Sized from the enum as it is loaded at runtime, so every ordinal the running server
        // reports is a valid index, even where constants differ from build time.
        $SwitchMap$org$bukkit$event$inventory$ClickType = new int[ClickType.values().length];
        // Constants missing from the running server version are skipped
        try {
            // Case numbers are fixed by their place in this block, not by ordinal: DROP gets 1
            // whatever its ordinal is.
            $SwitchMap$org$bukkit$event$inventory$ClickType[ClickType.DROP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$event$inventory$ClickType[ClickType.CONTROL_DROP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$event$inventory$ClickType[ClickType.RIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$event$inventory$ClickType[ClickType.LEFT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$event$inventory$ClickType[ClickType.SHIFT_LEFT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$event$inventory$ClickType[ClickType.SHIFT_RIGHT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$event$inventory$ClickType[ClickType.NUMBER_KEY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$event$inventory$ClickType[ClickType.DOUBLE_CLICK.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
    }
}
