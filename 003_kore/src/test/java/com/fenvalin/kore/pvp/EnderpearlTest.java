/*
 * Checks that ender pearls land a player only where there is room and inside the world border, and
 * that only one pearl can fly at a time, followed by a cooldown. The cooldown must also hold under
 * a locale that writes decimals with a comma. Each test throws from its own x range.
 */
package com.fenvalin.kore.pvp;

import java.util.Locale;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * anti-pearl-glitch: ender pearls land players only where there is room, within the border; a pearl cooldown.
 */
class EnderpearlTest extends PvpTest {

    /**
     * Joins the three coordinates into one string so that a failure shows the whole position at
     * once.
     */
    private static void assertAt(String name, double x, double y, double z) {
        Location location = player(name).getLocation();
        assertEquals(x + " " + y + " " + z, location.getX() + " " + location.getY() + " " + location.getZ());
    }

    @Test
    void pearlsLandOnlyWhereThePlayerFits() {
        run("op ann", "join ann", "tp ann 100 64 0", "give ann ENDER_PEARL 16");
        assertPrinted(run("throw ann 110 64 0", "wait 30"), "ann landed at 110.0 64.0 0.0");
        // Inside a wall of two blocks: refused.
        run("place ann STONE 120 64 0", "place ann STONE 120 65 0");
        // Two stone blocks fill the player's full height, so the landing is refused and ann stays
        // where the last good pearl put her.
        assertPrinted(run("throw ann 120 64 0", "wait 30"), "[to ann] You can't enderpearl there!");
        assertAt("ann", 110, 64, 0);
        // An open trapdoor is room, a closed one is not.
        run("place ann OAK_TRAPDOOR 140 64 0", "place ann STONE 140 63 0");
        assertPrinted(run("throw ann 140 64 0", "wait 30"), "[to ann] You can't enderpearl there!");
        // Using the trapdoor opens it, and the same throw then lands.
        run("use ann 140 64 0");
        assertPrinted(run("throw ann 140 64 0", "wait 30"), "ann landed at 140.0 64.0 0.0");
        // Past the border: refused.
        assertPrinted(run("throw ann 100 64 40000000", "wait 40"), "[to ann] You can't pearl outside of the world border.");
        // Five pearls were thrown, counting the three refused landings, so 16 − 5 = 11 remain.
        assertEquals(11, count("ann", "ENDER_PEARL"));
    }

    @Test
    void oneFlyingPearlAtATimeThenACooldown() {
        run("join bob", "tp bob 200 64 0", "give bob ENDER_PEARL 16");
        run("throw bob 230 64 0");
        // A second throw while the first pearl flies is refused. After it lands, the cooldown
        // still runs.
        assertPrinted(run("throw bob 210 64 0"), "[to bob] You must wait until your first ender-pearl lands!");
        assertPrinted(run("wait 20", "throw bob 210 64 0"), "[to bob] You are still on pearl cooldown for another 1");
        // Refused pearls are not used up.
        assertEquals(15, count("bob", "ENDER_PEARL"));
        // After the longer wait the cooldown is over, and the throw lands.
        assertPrinted(run("wait 320", "throw bob 210 64 0", "wait 20"), "bob landed at 210.0 64.0 0.0");
    }

    @Test
    void theCooldownHoldsWhereTheDecimalSeparatorIsAComma() {
        Locale before = Locale.getDefault();
        // GERMANY formats numbers with a decimal comma. The old default is restored in finally so
        // that other tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            run("join cid", "tp cid 300 64 0", "give cid ENDER_PEARL 16", "throw cid 310 64 0", "wait 30");
            assertPrinted(run("throw cid 320 64 0"), "[to cid] You are still on pearl cooldown for another 1");
        } finally {
            Locale.setDefault(before);
        }
    }
}
