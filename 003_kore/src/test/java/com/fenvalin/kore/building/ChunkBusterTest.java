/*
 * Checks chunk busters on the shared server: amy's faction Red claims the chunks at 100 and 200,
 * and the tests run in a fixed order because the successful bust in the last one puts amy on
 * cooldown. Each test gives amy a 1x1 buster into slot 0 and places it as a beacon; in the GUI
 * that opens, slot 2 confirms and slot 6 cancels.
 */
package com.fenvalin.kore.building;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * chunkbuster: a placed chunk buster clears the chunk(s) below it once its confirmation GUI is confirmed, and is
 * refused while its player is combat tagged.
 * The busting test runs last: it leaves the player on cooldown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChunkBusterTest extends KoreServerTest {

    @BeforeAll
    static void setUp() {
        // Two chunks are claimed so the cancel test has its own land at 200, 64, 200, away from
        // the bust at 100.
        run("join amy", "perm amy factionskore.base.chunkbuster", "as amy /f create Red", "tp amy 100 64 100",
                "as amy /f claim", "tp amy 200 64 200", "as amy /f claim", "tp amy 100 64 100");
    }

    @Test
    @Order(3)
    void clearsTheChunkBelowOnceConfirmed() {
        // Marker blocks probe the bust's limits: x 100 lies in the chunk spanning 96 to 111, so 97
        // and 110 are inside, 112 is in the next chunk, and 70 is above the buster.
        run("place amy STONE 97 60 97", "place amy STONE 110 -10 110", "place amy BEDROCK 100 -64 100",
                "place amy STONE 100 70 100", "place amy STONE 112 60 100", "chunkbuster give amy 1 1", "hold amy 0",
                "place amy BEACON 100 64 100");
        assertEquals(Material.STONE, typeAt(97, 60, 97));
        assertPrinted(run("click amy 2"), "[to amy] You just used a 1x1 chunkbuster.");
        run("wait 40");
        assertEquals(Material.AIR, typeAt(97, 60, 97));
        assertEquals(Material.AIR, typeAt(110, -10, 110));
        assertEquals(Material.BEDROCK, typeAt(100, -64, 100)); // blacklisted
        assertEquals(Material.STONE, typeAt(100, 70, 100));    // above the buster
        assertEquals(Material.STONE, typeAt(112, 60, 100));    // the next chunk
        // A second buster right after the bust is refused by the cooldown, which is why this test
        // runs last.
        assertPrinted(run("chunkbuster give amy 1 1", "place amy BEACON 101 64 100"), "[to amy] You can't use another chunk buster for another");
    }

    @Test
    @Order(0)
    void refusedInCombatUntilTheTagRunsOut() {
        // ben damages amy so that she is combat tagged before she places the buster.
        run("join ben", "as ben /f create Blue", "tp ben 102 64 100", "damage amy 1 by ben", "chunkbuster give amy 1 1", "hold amy 0");
        assertPrinted(run("place amy BEACON 100 64 100"), "[to amy] You can't use chunkbusters while in combat!");
        // After the wait the tag has run out and placing opens the GUI; slot 6 then cancels it, so
        // this test does not bust.
        assertPrinted(run("wait 300", "place amy BEACON 100 64 100", "inv amy"), "Open: Use this chunk buster?");
        run("click amy 6", "wait 40");
    }

    @Test
    @Order(1)
    void cancellingGivesTheBusterBack() {
        run("tp amy 200 64 200", "place amy STONE 200 60 200", "chunkbuster give amy 1 1", "hold amy 0",
                "place amy BEACON 200 64 200", "click amy 6", "wait 40");
        assertEquals(Material.STONE, typeAt(200, 60, 200));
        assertEquals(Material.BEACON, player("amy").getInventory().getItem(0).getType());
        run("tp amy 100 64 100");
    }

    @Test
    @Order(2)
    void onlyInOwnLandAndNotWhilePaused() {
        run("tp amy 400 64 400", "chunkbuster give amy 1 1", "hold amy 0");
        // 400, 64, 400 was never claimed, so placing there is refused.
        assertPrinted(run("place amy BEACON 400 64 400"), "[to amy] You can't chunk bust outside of claimed chunks!");
        run("tp amy 100 64 100");
        List<String> out = run("chunkbuster pause", "chunkbuster pause");
        assertPrinted(out, "Successfully PAUSED chunk busters.");
        assertPrinted(out, "Chunk Busters are already paused!");
        assertPrinted(run("place amy BEACON 102 64 102"), "[to amy] Chunk busters are currently paused.");
        // Unpausing is needed before the last test, which busts at 100.
        run("chunkbuster unpause");
        // The second number is the radius, and 2 is refused because it is even.
        assertPrinted(run("chunkbuster give amy 1 2"), "You must specify an odd number for radius!");
    }
}
