/*
 * Enables the limiter once, then detonates TNT with "explode spot from source" and reads how many
 * blocks the blast breaks. bob's faction Cannons claims the chunk at 40,8, and the other tests
 * claim chunks at z 40 and z 72. Each test has its own row, so the limiter's recorded spots don't
 * cross between tests.
 */
package com.fenvalin.kore.cannoning;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * cannon-speed-limiter: TNT shot from one chunk into other land breaks blocks at one spot per time frame
 * (the feature is off until enabled).
 */
class CannonSpeedLimiterTest extends CannoningTest {

    @BeforeAll
    static void enable() {
        run("kore enable cannon-speed-limiter", "wait 1", "join root", "op root", "join bob",
                "tp bob 40 64 8", "as bob /f create Cannons", "as bob /f claim");
    }

    @Test
    void aSecondSpotWithinTheTimeFrameBreaksNothingUntilItHasPassed() {
        // Source 40 is in chunk x 2 (blocks 32 to 47) and target 62 in chunk x 3. The shot
        // therefore crosses into other land, and this first spot breaks.
        assertPrinted(run("place root SAND 62 65 8", "explode 62 65 8 from 40 65 8"), "breaking 1 blocks");
        // Two ticks later, a different spot inside the same 30-tick frame breaks nothing.
        assertPrinted(run("wait 2", "place root SAND 63 65 8", "explode 63 65 8 from 40 65 8"), "breaking 0 blocks");
        // The blocked shot starts the time frame again: 1.5 seconds are 30 ticks.
        assertPrinted(run("wait 28", "explode 63 65 8 from 40 65 8"), "breaking 0 blocks");
        // A full 30 ticks after the last blocked shot, the spot finally breaks.
        assertPrinted(run("wait 30", "explode 63 65 8 from 40 65 8"), "breaking 1 blocks");
    }

    @Test
    void theSameSpotNonFallingBlocksAndShotsWithinOneLandAreNotLimited() {
        run("tp bob 40 64 40", "as bob /f claim");
        assertPrinted(run("place root SAND 70 65 30", "explode 70 65 30 from 40 65 40"), "breaking 1 blocks");
        // The same spot again inside the frame is not limited.
        assertPrinted(run("wait 2", "place root SAND 70 65 30", "explode 70 65 30 from 40 65 40"), "breaking 1 blocks");
        // Stone does not fall, so the limit doesn't apply to it.
        assertPrinted(run("place root STONE 71 65 30", "explode 71 65 30 from 40 65 40"), "breaking 1 blocks");
        // Source 90 and target 72 both lie outside any claim, so the shot stays within one land.
        assertPrinted(run("place root SAND 72 65 30", "explode 72 65 30 from 90 65 30"), "breaking 1 blocks");
    }

    @Test
    void afterTheTimeFrameTheNewSpotIsTheOneThatBreaks() {
        run("tp bob 40 64 72", "as bob /f claim");
        assertPrinted(run("place root SAND 62 65 72", "explode 62 65 72 from 40 65 72"), "breaking 1 blocks");
        assertPrinted(run("wait 40", "place root SAND 63 65 72", "explode 63 65 72 from 40 65 72"), "breaking 1 blocks");
        assertPrinted(run("wait 2", "place root SAND 63 65 72", "explode 63 65 72 from 40 65 72"), "breaking 1 blocks");
    }
}
