/*
 * Drives the tntfill and tntunfill commands through the scripted server of CannoningTest. An
 * operator standing among dispensers fills the ones within a radius with TNT and then empties
 * them. Wrong arguments, a radius over the limit and an area without dispensers are refused. Each
 * test sets up its own player and blocks with run, then checks the printed replies and the TNT
 * count of each dispenser.
 */
package com.fenvalin.kore.cannoning;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * tntfill: admins fill the dispensers around them with TNT, and /tntunfill empties them.
 */
class TnTFillTest extends CannoningTest {

    @Test
    void theDispensersInTheRadiusAreFilledThenEmptied() {
        // root stands at 100 64 100, so the first two dispensers are at most three blocks off on
        // any axis and lie inside radius 5. The one at 110 is ten blocks off on x and lies outside
        // it.
        run("join root", "op root", "tp root 100 64 100", "place root DISPENSER 102 64 100",
                "place root DISPENSER 100 66 97", "place root DISPENSER 110 64 100");

        assertPrinted(run("as root /tntfill 5 128"), "[to root] Successfully put 128 tnt into 2 dispensers in a 5 block radius.");
        assertEquals(128, countIn(102, 64, 100, Material.TNT));
        assertEquals(128, countIn(100, 66, 97, Material.TNT));
        assertEquals(0, countIn(110, 64, 100, Material.TNT));

        // Emptying leaves 0 in the same two dispensers that were filled.
        assertPrinted(run("as root /tntunfill 5 0"), "[to root] Successfully cleared all tnt from 2 dispensers in a 5 block radius.");
        assertEquals(0, countIn(102, 64, 100, Material.TNT));
        assertEquals(0, countIn(100, 66, 97, Material.TNT));
    }

    @Test
    void wrongArgumentsTooLargeARadiusAndNoDispensersAreTurnedAway() {
        run("join root", "op root", "tp root 300 64 300", "place root DISPENSER 301 64 300");
        assertPrinted(run("as root /tntfill 26 64"), "[to root] You may only use /tntfill with a maximum radius of 25!");
        assertPrinted(run("as root /tntfill 5"), "[to root] /tntfill (radius) (amount) - Fills dispensers within a certain radius");
        // From 340 64 340 the dispenser at 301 64 300 is about forty blocks away, far outside
        // radius 3.
        assertPrinted(run("tp root 340 64 340", "as root /tntfill 3 64"), "[to root] Couldn't find any dispensers in a 3 radius.");
        // None of the three refused calls put TNT into the only dispenser.
        assertEquals(0, countIn(301, 64, 300, Material.TNT));
    }
}
