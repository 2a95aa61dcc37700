package com.fenvalin.kore.pvp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * loot-protection: a player killed by a player drops loot that only the killer (and his faction) may pick up for a while.
 */
class LootProtectionTest extends PvpTest {

    @Test
    void onlyTheKillerPicksUpTheLootUntilItIsFree() {
        run("join ann", "join bob", "join cid", "perm ann factionskore.base.loot-protection", "tp ann 100 64 0", "tp bob 100 64 0",
                "tp cid 100 64 0", "give bob DIAMOND 5", "damage bob 19");
        assertPrinted(run("damage bob 5 by ann"), "[to ann] The loot of bob is yours alone for a while.");
        assertPrinted(run("pickup cid"), "[to cid] This loot is protected for another 30 seconds.");
        assertEquals(0, count("cid", "DIAMOND"));
        run("pickup ann");
        assertEquals(5, count("ann", "DIAMOND"));
        // Once the time is over anyone may pick it up.
        run("tp bob 100 64 0", "give bob EMERALD 2", "damage bob 20 by ann");
        assertNotPrinted(run("pickup cid"), "picked up");
        // 620 ticks are 31 s, past the 30 s of protection.
        assertPrinted(run("wait 620", "pickup cid"), "cid picked up EMERALD x2");
    }

    @Test
    void theKillersFactionMayPickItUpButNotWhenTheKillerHasNoPermission() {
        // The roster entry lets fay join eve's faction, and a tick passes before she does.
        run("join eve", "join fay", "join gus", "perm eve factionskore.base.loot-protection", "as eve /f create Looters",
                "as eve /roster add fay", "wait 1", "as fay /f join Looters", "tp eve 300 64 0", "tp fay 300 64 0", "tp gus 300 64 0", "give gus IRON_INGOT 4");
        run("damage gus 20 by eve");
        assertPrinted(run("pickup fay"), "fay picked up IRON_INGOT x4");
        // Without the permission the killer's victims drop free loot.
        run("give fay COAL 3", "damage fay 20 by gus");
        assertPrinted(run("pickup eve"), "eve picked up COAL x3");
    }
}
