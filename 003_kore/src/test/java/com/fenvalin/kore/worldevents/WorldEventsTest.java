package com.fenvalin.kore.worldevents;

import com.fenvalin.kore.KoreServerTest;

/**
 * What the tests of the world event jobs share.
 */
abstract class WorldEventsTest extends KoreServerTest {

    /** The player joins with the feature's base permission and makes a faction. */
    static void factionLeader(String player, String feature, String tag) {
        // Each world event needs its feature's base permission; creating the faction makes the
        // player its leader.
        run("join " + player, "perm " + player + " factionskore.base." + feature, "as " + player + " /f create " + tag);
    }
}
