/*
 * Checks that, once enabled, a pressed button is on cooldown for every non-admin player and that
 * the cooldown runs out in real time.
 */
package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * button-cooldown: a pressed button goes on cooldown (the feature is off until enabled).
 */
class ButtonCooldownTest extends KoreServerTest {

    @BeforeAll
    static void enable() {
        run("kore enable button-cooldown", "wait 1", "join bob", "join amy", "op root", "join root");
    }

    @Test
    void aPressedButtonIsOnCooldownForEveryone() {
        run("place bob STONE_BUTTON 3 64 3", "place bob STONE 4 64 3", "place bob OAK_BUTTON 5 64 3");
        assertNotPrinted(run("use bob 3 64 3"), "cooldown");
        // The second press by bob and the first by amy are both refused, so the cooldown belongs
        // to the button, not to the player who pressed it.
        assertPrinted(run("use bob 3 64 3"), "[to bob] This button is on cooldown for another");
        assertPrinted(run("use amy 3 64 3"), "[to amy] This button is on cooldown for another");
        // Other blocks and other buttons are not held up, nor are admins.
        assertNotPrinted(run("use bob 4 64 3", "use bob 4 64 3", "use bob 5 64 3", "use root 3 64 3"), "cooldown");
    }

    @Test
    void theCooldownEndsAfterItsLength() throws Exception {
        editConfig("button-cooldown", "cooldown-length: 2.5", "cooldown-length: 0.2");
        // A fresh button one block higher, so a cooldown left on 3 64 3 by the other test plays no
        // part.
        run("place bob STONE_BUTTON 3 65 3", "use bob 3 65 3");
        assertPrinted(run("use bob 3 65 3"), "This button is on cooldown for another 0.");
        // The cooldown is timed by the clock, not by ticks: no wait runs, yet 300 ms later the
        // 0.2-second cooldown is over.
        Thread.sleep(300);
        assertNotPrinted(run("use bob 3 65 3"), "cooldown");
        editConfig("button-cooldown", "cooldown-length: 0.2", "cooldown-length: 2.5");
    }
}
