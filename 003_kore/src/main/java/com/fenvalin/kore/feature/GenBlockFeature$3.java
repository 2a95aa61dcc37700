/*
 * Two lookup tables turn enum ordinals into fixed case numbers. One covers Bukkit BlockFace,
 * giving UP, DOWN, NORTH, SOUTH, EAST and WEST the numbers 1 to 6. The other covers
 * GenBlockFeature.GenBlockDirection, giving H_E, H_N, H_S, H_W, V_D and V_U the numbers 1 to 6.
 * Both are filled once, when the class is first initialised, and any constant not listed maps to
 * 0.
 */
package com.fenvalin.kore.feature;

import org.bukkit.block.BlockFace;

class GenBlockFeature$3 {
    static final int[] $SwitchMap$com$fenvalin$kore$feature$GenBlockFeature$GenBlockDirection;
    /**
     * Only the six listed faces get a number; any other face the enum defines keeps 0.
     */
    static final int[] $SwitchMap$org$bukkit$block$BlockFace;

    static {
        // Sized from the enum as loaded at runtime, so any ordinal the running server reports is a
        // valid index.
        $SwitchMap$org$bukkit$block$BlockFace = new int[BlockFace.values().length];
        // Constants missing from the running server version are skipped
        try {
            $SwitchMap$org$bukkit$block$BlockFace[BlockFace.UP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$block$BlockFace[BlockFace.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$block$BlockFace[BlockFace.NORTH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$block$BlockFace[BlockFace.SOUTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$block$BlockFace[BlockFace.EAST.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$bukkit$block$BlockFace[BlockFace.WEST.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        // Built after the BlockFace table. Each try guards only its own constant, so one absent at
        // runtime leaves its slot at 0 while the rest still fill.
        $SwitchMap$com$fenvalin$kore$feature$GenBlockFeature$GenBlockDirection = new int[GenBlockFeature.GenBlockDirection.values().length];
        try {
            // Case numbers follow the order listed here, H_E first, regardless of the ordinals the
            // enum assigns.
            $SwitchMap$com$fenvalin$kore$feature$GenBlockFeature$GenBlockDirection[GenBlockFeature.GenBlockDirection.H_E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$feature$GenBlockFeature$GenBlockDirection[GenBlockFeature.GenBlockDirection.H_N.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$feature$GenBlockFeature$GenBlockDirection[GenBlockFeature.GenBlockDirection.H_S.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$feature$GenBlockFeature$GenBlockDirection[GenBlockFeature.GenBlockDirection.H_W.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$feature$GenBlockFeature$GenBlockDirection[GenBlockFeature.GenBlockDirection.V_D.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$feature$GenBlockFeature$GenBlockDirection[GenBlockFeature.GenBlockDirection.V_U.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }
}
