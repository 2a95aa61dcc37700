/*
 * Builds a table that gives each of 36 Bukkit Material constants its own number from 1 to 36. The
 * table is indexed by the constant's ordinal, and every other slot stays 0. The static initializer
 * first fills switchCases through initSwitchCases. It then sizes the table to the running Material
 * enum and writes one entry per constant, each in its own try block. A constant that the running
 * Material enum does not define throws NoSuchFieldError, which is caught, so its slot stays 0 and
 * the later entries are still written.
 */
package com.fenvalin.kore.feature;

import org.bukkit.Material;

/**
 * All its work runs in the static initializer, once, when the JVM first initializes the class, for
 * example on the first read of the table field.
 */
class EnderpearlFeature$2
{
    /**
     * Indexed by Material.ordinal(). A value from 1 to 36 names one listed constant, while 0 means
     * the material is not listed or did not exist at load time, so any reader must treat 0 as no
     * match.
     */
    static final int[] $SwitchMap$org$bukkit$Material;
    /**
     * Source of the numbers written into the table. After initSwitchCases runs, slot i holds i +
     * 1; before that the field is null.
     */
    private static int[] switchCases;
    
    static {
        // Must run first, because every entry below reads switchCases. A null array would throw
        // NullPointerException, which the catch blocks do not handle, so class initialization
        // would fail.
        initSwitchCases();
        // Sized from values() of the Material class present at run time, so every ordinal that can
        // occur has a slot. Constants that are absent have no ordinal and need none.
        $SwitchMap$org$bukkit$Material = new int[Material.values().length];
        // Each labeled block writes one entry. The break only leaves a block that ends right after
        // its catch, so whether the condition holds or not, control goes on to the next entry and
        // the store already made stands.
        Label_0078: {
            try {
                // SKULL gets switchCases[0], which is 1. If Material has no SKULL field, the
                // access throws NoSuchFieldError before the store, so no slot is written.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.SKULL.ordinal()] = EnderpearlFeature$2.switchCases[0];
                "".length();
                // The discarded length() call and this comparison of one character against three
                // change no state. The table ends up the same whatever the result.
                if (" ".length() >= "   ".length()) {
                    break Label_0078;
                }
            }
            catch (NoSuchFieldError noSuchFieldError) {}
        }
        Label_0106: {
            try {
                // BED gets 2. The store happens before the bit expression below is checked, so
                // that check cannot undo it.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.BED.ordinal()] = EnderpearlFeature$2.switchCases[1];
                "".length();
                if (((0x70 ^ 0x7F ^ (0xA6 ^ 0x83)) & (0x53 ^ 0x67 ^ (0x28 ^ 0x36) ^ -" ".length())) >= (0x71 ^ 0x55 ^ (0xB ^ 0x2B))) {
                    break Label_0106;
                }
            }
            catch (NoSuchFieldError noSuchFieldError2) {}
        }
        Label_0134: {
            try {
                // Its own try block means a missing BED_BLOCK, which gets 3 when present, does not
                // stop BED or BREWING_STAND from being recorded.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.BED_BLOCK.ordinal()] = EnderpearlFeature$2.switchCases[2];
                "".length();
                if (" ".length() <= -" ".length()) {
                    break Label_0134;
                }
            }
            catch (NoSuchFieldError noSuchFieldError3) {}
        }
        Label_0162: {
            try {
                // BREWING_STAND gets switchCases[3] = 0xAC ^ 0xA8 = 4.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.BREWING_STAND.ordinal()] = EnderpearlFeature$2.switchCases[3];
                "".length();
                if (null != null) {
                    break Label_0162;
                }
            }
            catch (NoSuchFieldError noSuchFieldError4) {}
        }
        Label_0190: {
            try {
                // STAINED_GLASS_PANE and THIN_GLASS, just below, get 5 and 6. They are distinct
                // numbers even though both name glass panes.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.STAINED_GLASS_PANE.ordinal()] = EnderpearlFeature$2.switchCases[4];
                "".length();
                if (" ".length() == 0) {
                    break Label_0190;
                }
            }
            catch (NoSuchFieldError noSuchFieldError5) {}
        }
        Label_0218: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.THIN_GLASS.ordinal()] = EnderpearlFeature$2.switchCases[5];
                "".length();
                if ("   ".length() != "   ".length()) {
                    break Label_0218;
                }
            }
            catch (NoSuchFieldError noSuchFieldError6) {}
        }
        Label_0246: {
            try {
                // CAKE gets switchCases[6] = 0x18 ^ 0x1F = 7. On a server without CAKE, its slot
                // would not exist at all, and nothing else shifts, because each number is fixed by
                // its index here and not by position in Material.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.CAKE.ordinal()] = EnderpearlFeature$2.switchCases[6];
                "".length();
                if ("  ".length() == 0) {
                    break Label_0246;
                }
            }
            catch (NoSuchFieldError noSuchFieldError7) {}
        }
        Label_0274: {
            try {
                // STONE_SLAB2, STEP and WOOD_STEP receive 8, 9 and 10 in turn, one number per slab
                // constant.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.STONE_SLAB2.ordinal()] = EnderpearlFeature$2.switchCases[7];
                "".length();
                if ((0x83 ^ 0x87) < "   ".length()) {
                    break Label_0274;
                }
            }
            catch (NoSuchFieldError noSuchFieldError8) {}
        }
        Label_0302: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.STEP.ordinal()] = EnderpearlFeature$2.switchCases[8];
                "".length();
                if (-"   ".length() >= 0) {
                    break Label_0302;
                }
            }
            catch (NoSuchFieldError noSuchFieldError9) {}
        }
        Label_0330: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.WOOD_STEP.ordinal()] = EnderpearlFeature$2.switchCases[9];
                "".length();
                if (-" ".length() >= (0xAE ^ 0xAA)) {
                    break Label_0330;
                }
            }
            catch (NoSuchFieldError noSuchFieldError10) {}
        }
        Label_0358: {
            try {
                // LEAVES gets 11 and LEAVES_2 gets 12, from 0x2B ^ 0x20 and 0x38 ^ 0x34.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.LEAVES.ordinal()] = EnderpearlFeature$2.switchCases[10];
                "".length();
                if ((0xA2 ^ 0xA6) <= ((0xD4 ^ 0xC0) & ~(0xB1 ^ 0xA5))) {
                    break Label_0358;
                }
            }
            catch (NoSuchFieldError noSuchFieldError11) {}
        }
        Label_0386: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.LEAVES_2.ordinal()] = EnderpearlFeature$2.switchCases[11];
                "".length();
                if (((110 + 196 - 269 + 167 ^ 46 + 80 - 114 + 117) & (0xE8 ^ 0x9C ^ (0x1F ^ 0x26) ^ -" ".length())) > 0) {
                    break Label_0386;
                }
            }
            catch (NoSuchFieldError noSuchFieldError12) {}
        }
        Label_0414: {
            try {
                // AIR gets 13 (0x2B ^ 0x26). Listing it gives AIR its own non-zero case rather
                // than the 0 used for unlisted materials.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.AIR.ordinal()] = EnderpearlFeature$2.switchCases[12];
                "".length();
                if (" ".length() <= 0) {
                    break Label_0414;
                }
            }
            catch (NoSuchFieldError noSuchFieldError13) {}
        }
        Label_0442: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.FIRE.ordinal()] = EnderpearlFeature$2.switchCases[13];
                "".length();
                if (-" ".length() > 0) {
                    break Label_0442;
                }
            }
            catch (NoSuchFieldError noSuchFieldError14) {}
        }
        Label_0470: {
            try {
                // LAVA gets 15 and WATER, next, gets 16. Both are listed separately from FIRE at
                // 14.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.LAVA.ordinal()] = EnderpearlFeature$2.switchCases[14];
                "".length();
                if (((0xA ^ 0x22) & ~(0x39 ^ 0x11)) != 0x0) {
                    break Label_0470;
                }
            }
            catch (NoSuchFieldError noSuchFieldError15) {}
        }
        Label_0498: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.WATER.ordinal()] = EnderpearlFeature$2.switchCases[15];
                "".length();
                if (((0x16 ^ 0x45 ^ (0xC8 ^ 0xC2)) & (4 ^ 0x78 ^ (0x1B ^ 0x3E) ^ -" ".length())) < -" ".length()) {
                    break Label_0498;
                }
            }
            catch (NoSuchFieldError noSuchFieldError16) {}
        }
        Label_0526: {
            try {
                // VINE gets 17. CROPS, NETHER_STALK, POTATO and CARROT follow with 18 to 21.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.VINE.ordinal()] = EnderpearlFeature$2.switchCases[16];
                "".length();
                if (" ".length() != " ".length()) {
                    break Label_0526;
                }
            }
            catch (NoSuchFieldError noSuchFieldError17) {}
        }
        Label_0554: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.CROPS.ordinal()] = EnderpearlFeature$2.switchCases[17];
                "".length();
                if (((0xC ^ 0x15) & ~(0x10 ^ 0x9)) > ((0x6A ^ 0x72) & ~(0x41 ^ 0x59))) {
                    break Label_0554;
                }
            }
            catch (NoSuchFieldError noSuchFieldError18) {}
        }
        Label_0582: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.NETHER_STALK.ordinal()] = EnderpearlFeature$2.switchCases[18];
                "".length();
                if ("  ".length() == 0) {
                    break Label_0582;
                }
            }
            catch (NoSuchFieldError noSuchFieldError19) {}
        }
        Label_0610: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.POTATO.ordinal()] = EnderpearlFeature$2.switchCases[19];
                "".length();
                if ("   ".length() <= "  ".length()) {
                    break Label_0610;
                }
            }
            catch (NoSuchFieldError noSuchFieldError20) {}
        }
        Label_0638: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.CARROT.ordinal()] = EnderpearlFeature$2.switchCases[20];
                "".length();
                if (null != null) {
                    break Label_0638;
                }
            }
            catch (NoSuchFieldError noSuchFieldError21) {}
        }
        Label_0666: {
            try {
                // LADDER gets switchCases[21] = 0x7B ^ 0x6D = 0x16 = 22.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.LADDER.ordinal()] = EnderpearlFeature$2.switchCases[21];
                "".length();
                if (null != null) {
                    break Label_0666;
                }
            }
            catch (NoSuchFieldError noSuchFieldError22) {}
        }
        Label_0694: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.DEAD_BUSH.ordinal()] = EnderpearlFeature$2.switchCases[22];
                "".length();
                if (-" ".length() >= 0) {
                    break Label_0694;
                }
            }
            catch (NoSuchFieldError noSuchFieldError23) {}
        }
        Label_0722: {
            try {
                // WEB gets 24, SNOW 25 and TRIPWIRE 26. Each write is still guarded on its own
                // against a missing field.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.WEB.ordinal()] = EnderpearlFeature$2.switchCases[23];
                "".length();
                if (null != null) {
                    break Label_0722;
                }
            }
            catch (NoSuchFieldError noSuchFieldError24) {}
        }
        Label_0750: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.SNOW.ordinal()] = EnderpearlFeature$2.switchCases[24];
                "".length();
                if (-"  ".length() >= 0) {
                    break Label_0750;
                }
            }
            catch (NoSuchFieldError noSuchFieldError25) {}
        }
        Label_0778: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.TRIPWIRE.ordinal()] = EnderpearlFeature$2.switchCases[25];
                "".length();
                if ((0x94 ^ 0x90) <= 0) {
                    break Label_0778;
                }
            }
            catch (NoSuchFieldError noSuchFieldError26) {}
        }
        Label_0806: {
            try {
                // LONG_GRASS gets 27 and DOUBLE_PLANT 28.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.LONG_GRASS.ordinal()] = EnderpearlFeature$2.switchCases[26];
                "".length();
                if (" ".length() < (" ".length() & ~" ".length())) {
                    break Label_0806;
                }
            }
            catch (NoSuchFieldError noSuchFieldError27) {}
        }
        Label_0834: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.DOUBLE_PLANT.ordinal()] = EnderpearlFeature$2.switchCases[27];
                "".length();
                if (" ".length() <= 0) {
                    break Label_0834;
                }
            }
            catch (NoSuchFieldError noSuchFieldError28) {}
        }
        Label_0862: {
            try {
                // TORCH, LEVER, WOOD_BUTTON and STONE_BUTTON get 29 through 32 in that order.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.TORCH.ordinal()] = EnderpearlFeature$2.switchCases[28];
                "".length();
                if (" ".length() != " ".length()) {
                    break Label_0862;
                }
            }
            catch (NoSuchFieldError noSuchFieldError29) {}
        }
        Label_0890: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.LEVER.ordinal()] = EnderpearlFeature$2.switchCases[29];
                "".length();
                if (-" ".length() >= 0) {
                    break Label_0890;
                }
            }
            catch (NoSuchFieldError noSuchFieldError30) {}
        }
        Label_0918: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.WOOD_BUTTON.ordinal()] = EnderpearlFeature$2.switchCases[30];
                "".length();
                if ("   ".length() <= -" ".length()) {
                    break Label_0918;
                }
            }
            catch (NoSuchFieldError noSuchFieldError31) {}
        }
        Label_0946: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.STONE_BUTTON.ordinal()] = EnderpearlFeature$2.switchCases[31];
                "".length();
                if (null != null) {
                    break Label_0946;
                }
            }
            catch (NoSuchFieldError noSuchFieldError32) {}
        }
        Label_0974: {
            try {
                // GOLD_PLATE gets switchCases[32] = 0x91 ^ 0xB0 = 0x21 = 33. IRON_PLATE and
                // WOOD_PLATE follow with 34 and 35.
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.GOLD_PLATE.ordinal()] = EnderpearlFeature$2.switchCases[32];
                "".length();
                if ((("   ".length() ^ (0x1A ^ 0x40)) & (165 + 23 - 65 + 85 ^ 117 + 118 - 105 + 7 ^ -" ".length())) != 0x0) {
                    break Label_0974;
                }
            }
            catch (NoSuchFieldError noSuchFieldError33) {}
        }
        Label_1002: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.IRON_PLATE.ordinal()] = EnderpearlFeature$2.switchCases[33];
                "".length();
                if ("  ".length() <= -" ".length()) {
                    break Label_1002;
                }
            }
            catch (NoSuchFieldError noSuchFieldError34) {}
        }
        Label_1030: {
            try {
                EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.WOOD_PLATE.ordinal()] = EnderpearlFeature$2.switchCases[34];
                "".length();
                if ("  ".length() <= 0) {
                    break Label_1030;
                }
            }
            catch (NoSuchFieldError noSuchFieldError35) {}
        }
        // The last entry needs no label, since nothing follows it. STONE_PLATE gets
        // switchCases[35] = 0x96 ^ 0xB2 = 36, the highest number in the table.
        try {
            EnderpearlFeature$2.$SwitchMap$org$bukkit$Material[Material.STONE_PLATE.ordinal()] = EnderpearlFeature$2.switchCases[35];
            "".length();
            // The empty body means this check has no effect whichever way it goes.
            if (" ".length() <= 0) {}
        }
        catch (NoSuchFieldError noSuchFieldError36) {}
    }
    
    /**
     * Allocates a 36-slot array and stores 1 through 36 in order, one per table entry. The first
     * three values come from the lengths of strings of one, two and three spaces; the rest come
     * from XOR of two byte constants.
     */
    private static void initSwitchCases() {
        (EnderpearlFeature$2.switchCases = new int[36])[0] = " ".length();
        EnderpearlFeature$2.switchCases[1] = "  ".length();
        EnderpearlFeature$2.switchCases[2] = "   ".length();
        // 0xAC ^ 0xA8 = 0x04, so slot 3 holds 4. The pattern is index plus one throughout.
        EnderpearlFeature$2.switchCases[3] = 0xAC ^ 0xA8;
        EnderpearlFeature$2.switchCases[4] = 0x9D ^ 0x98;
        EnderpearlFeature$2.switchCases[5] = 0x8C ^ 0x8A;
        EnderpearlFeature$2.switchCases[6] = 0x18 ^ 0x1F;
        EnderpearlFeature$2.switchCases[7] = 0x12 ^ 0x1A;
        EnderpearlFeature$2.switchCases[8] = 0x34 ^ 0x3D;
        EnderpearlFeature$2.switchCases[9] = 0x18 ^ 0x12;
        EnderpearlFeature$2.switchCases[10] = 0x2B ^ 0x20;
        EnderpearlFeature$2.switchCases[11] = 0x38 ^ 0x34;
        EnderpearlFeature$2.switchCases[12] = 0x2B ^ 0x26;
        EnderpearlFeature$2.switchCases[13] = 0x50 ^ 0x5E;
        EnderpearlFeature$2.switchCases[14] = 0x35 ^ 0x3A;
        // 0x29 ^ 0x39 = 0x10 = 16. The values stay distinct and ascending, so no two listed
        // materials share a number.
        EnderpearlFeature$2.switchCases[15] = 0x29 ^ 0x39;
        EnderpearlFeature$2.switchCases[16] = 0x22 ^ 0x33;
        EnderpearlFeature$2.switchCases[17] = 0x75 ^ 0x67;
        EnderpearlFeature$2.switchCases[18] = 0x11 ^ 0x2;
        EnderpearlFeature$2.switchCases[19] = 0x2 ^ 0x16;
        EnderpearlFeature$2.switchCases[20] = 0xBB ^ 0xAE;
        EnderpearlFeature$2.switchCases[21] = 0x7B ^ 0x6D;
        // 0x12 ^ 0x5 = 0x17 = 23, the value DEAD_BUSH receives.
        EnderpearlFeature$2.switchCases[22] = 0x12 ^ 0x5;
        EnderpearlFeature$2.switchCases[23] = 0x7A ^ 0x62;
        EnderpearlFeature$2.switchCases[24] = 0x68 ^ 0x71;
        EnderpearlFeature$2.switchCases[25] = 0x4 ^ 0x1E;
        EnderpearlFeature$2.switchCases[26] = 0x2F ^ 0x34;
        EnderpearlFeature$2.switchCases[27] = 0x4A ^ 0x56;
        EnderpearlFeature$2.switchCases[28] = 0x67 ^ 0x7A;
        EnderpearlFeature$2.switchCases[29] = 0x11 ^ 0xF;
        EnderpearlFeature$2.switchCases[30] = 0x95 ^ 0x8A;
        EnderpearlFeature$2.switchCases[31] = 0x34 ^ 0x14;
        // 0x91 ^ 0xB0 = 0x21 = 33, read for GOLD_PLATE.
        EnderpearlFeature$2.switchCases[32] = 0x91 ^ 0xB0;
        EnderpearlFeature$2.switchCases[33] = 0xE5 ^ 0xC7;
        EnderpearlFeature$2.switchCases[34] = 0x11 ^ 0x32;
        // 0x96 ^ 0xB2 = 0x24 = 36 fills the last slot. Adding a table entry would need the array
        // length raised to match; otherwise its index would throw ArrayIndexOutOfBoundsException,
        // which is not caught and would fail class initialization.
        EnderpearlFeature$2.switchCases[35] = 0x96 ^ 0xB2;
    }
}
