/*
 * Tests rank reclaiming by calling fullReclaim on the feature directly and capturing the server
 * output of that one call. Permissions are set once in @BeforeAll and shared by both tests. The
 * balance after each call shows which reward was paid and how often.
 */
package com.fenvalin.kore.economy;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.ReclaimFeature;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * reclaim: a player reclaims the rewards of the ranks they hold once, the highest of each group.
 * It has no command: other plugins call the feature.
 */
class ReclaimTest extends EconomyTest {

    @BeforeAll
    static void players() {
        // bob holds both vip and mvp, but only mvp, the higher rank of the group, pays out
        // (250000, not 250000 + 100000). cal holds only vip, dot holds neither, and ann is op.
        run("op ann", "join ann", "join bob", "join cal", "join dot",
                "perm bob factionskore.reclaim.vip", "perm bob factionskore.reclaim.mvp", "perm cal factionskore.reclaim.vip");
    }

    static List<String> reclaim(String player) {
        // Earlier output is discarded first, so the returned list holds only the messages of this
        // reclaim.
        server.takeOutput();
        FactionsKore.get().getFeature(ReclaimFeature.class).fullReclaim(server.getPlayerExact(player));
        return server.takeOutput();
    }

    @Test
    void aPlayerReclaimsTheHighestRankOfAGroupOnce() {
        assertPrinted(reclaim("bob"), "[to bob] Successfully reclaimed your MVP rank!");
        assertEquals(250000, balance("bob"));
        // The second reclaim is refused and pays nothing, so the balance stays at 250000.
        assertPrinted(reclaim("bob"), "[to bob] You've already reclaimed your MVP rank!");
        assertEquals(250000, balance("bob"));
        assertPrinted(reclaim("cal"), "[to cal] Successfully reclaimed your VIP rank!");
        assertEquals(100000, balance("cal"));
    }

    @Test
    void withoutARankNothingIsReclaimedAndAdminsReclaimAgain() {
        assertPrinted(reclaim("dot"), "[to dot] Couldn't reclaim any ranks!");
        assertEquals(0, balance("dot"));
        // ann's first reclaim is not checked; the second one still succeeds, and her balance shows
        // both payments, 2 × 250000 = 500000.
        reclaim("ann");
        assertPrinted(reclaim("ann"), "[to ann] Successfully reclaimed your MVP rank!");
        assertEquals(500000, balance("ann"));
    }
}
