package com.fenvalin.kore.cannoning;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * cannonutils: admins water the dispensers around them; anti-cannon-blow keeps TNT from breaking its own claim
 * (the feature is off until enabled).
 */
class CannonUtilsTest extends CannoningTest {

    @BeforeAll
    static void enable() {
        // The wait lets the enabled feature start before tests use it.
        run("kore enable cannonutils", "wait 1", "join root", "op root", "join bob");
    }

    @Test
    void waterIsPlacedInFrontOfTheDispensersThatHaveRoom() {
        // Dispensers face north: the block in front is at z - 1.
        run("tp root 100 64 100", "place root DISPENSER 102 64 100", "place root DISPENSER 100 65 103",
                "place root STONE 100 65 102", "place root DISPENSER 110 64 100");
        // Only the dispenser at 102 64 100 counts. The one at 100 65 103 has stone in front, and
        // the one at x 110 is outside the radius of 5.
        assertPrinted(run("as root /cannonutils water 5"), "[to root] Successfully placed water at 1 dispensers in");
        assertEquals(Material.WATER, typeAt(102, 64, 99));
        assertEquals(Material.STONE, typeAt(100, 65, 102));
        assertEquals(Material.AIR, typeAt(110, 64, 99));
    }

    @Test
    void tntFromAClaimBreaksNothingOfThatClaimButElsewhere() {
        // Bob's claims are the chunks at x 40 and x 24, so the stone at x 20 is in his land. The
        // stones at x 60 and x 100 are in wilderness.
        run("tp bob 40 64 8", "as bob /f create Cannons", "as bob /f claim", "tp bob 24 64 8", "as bob /f claim",
                "place root STONE 20 64 8", "place root STONE 60 64 8", "place root STONE 100 64 8");
        assertPrinted(run("explode 20 65 8 from 40 65 8"), "breaking 0 blocks");
        assertEquals(Material.STONE, typeAt(20, 64, 8));
        // Into the wilderness, and from the wilderness, TNT breaks blocks as usual.
        assertPrinted(run("explode 60 65 8 from 40 65 8"), "breaking 1 blocks");
        assertPrinted(run("explode 100 65 8 from 110 65 8"), "breaking 1 blocks");

        // With the feature off, TNT breaks its own claim again.
        run("kore disable cannonutils", "wait 1");
        assertPrinted(run("explode 20 65 8 from 40 65 8"), "breaking 1 blocks");
        // Enabling the feature again leaves it on for the other tests in this class.
        run("kore enable cannonutils", "wait 1");
    }

    @Test
    void wateringWithoutARadiusShowsTheHelp() {
        assertPrinted(run("as root /cannonutils water"), "[to root] /cannonutils water (radius) - Waters nearby dispensers");
        // An unknown subcommand shows the same help line as a missing radius.
        assertPrinted(run("as root /cannonutils fill 3"), "[to root] /cannonutils water (radius) - Waters nearby dispensers");
    }
}
