/*
 * Builds a one-column tower and checks that [Elevator] signs made by a permitted player move a
 * user to the floor above or below, or several floors away. Sign text is written as lines split by
 * "|".
 */
package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * elevator-signs: [Elevator] up/down signs take players to the floor above or below.
 */
class ElevatorSignTest extends KoreServerTest {

    /** A tower at 10 10 with floors of stone at y 63, 70 and 76. */
    @BeforeAll
    static void tower() {
        // Ann is an op, so her signs are accepted; bob only uses them. The stone at 63, 70 and 76
        // forms the floors, and the signs at 65 and 72 stand over the lower two.
        run("op ann", "join ann", "join bob", "place ann STONE 10 63 10", "place ann STONE 10 70 10",
                "place ann STONE 10 76 10", "place ann OAK_WALL_SIGN 10 65 10", "place ann OAK_WALL_SIGN 10 72 10");
    }

    private static double y(String player) {
        return server.getPlayerExact(player).getLocation().getY();
    }

    @Test
    void signsTakePlayersToTheNextFloorUpOrDown() {
        assertPrinted(run("sign ann 10 65 10 [Elevator]|up"), "[to ann] Elevator sign created.");
        // The written "up" is stored as "Up"; likewise "[elevator]" and "DOWN" are accepted below.
        assertPrinted(run("block 10 65 10"), "OAK_WALL_SIGN [[Elevator] | Up |  | ]");
        run("sign ann 10 72 10 [elevator]|DOWN");
        List<String> out = run("use bob 10 65 10");
        assertPrinted(out, "[to bob] Whoosh!");
        assertPrinted(out, "[sound bob] BLOCK_PISTON_CONTRACT");
        // From the sign at 65 the next floor up is the stone at 70, so bob stands at y 71; the
        // down sign at 72 brings him back onto the stone at 63, at y 64.
        assertEquals(71, y("bob"));
        run("use bob 10 72 10");
        assertEquals(64, y("bob"));
    }

    @Test
    void theThirdLineSaysHowManyFloorsToGo() {
        run("place ann OAK_WALL_SIGN 10 66 10", "sign ann 10 66 10 [Elevator]|up|2", "use bob 10 66 10");
        // Two floors up from 66 passes the stone at 70 and lands on the one at 76, at y 77.
        assertEquals(77, y("bob"));
    }

    @Test
    void onlyPlayersWithPermissionMakeElevatorSigns() {
        run("place bob OAK_WALL_SIGN 12 65 12");
        assertPrinted(run("sign bob 12 65 12 [Elevator]|up"), "[to bob] You don't have permission to make elevator signs.");
        // The refused sign keeps its first line but shows ERROR on the second, and using it does
        // nothing.
        assertPrinted(run("block 12 65 12"), "[[Elevator] | ERROR |  | ]");
        assertNotPrinted(run("use bob 12 65 12"), "Whoosh!");
    }
}
