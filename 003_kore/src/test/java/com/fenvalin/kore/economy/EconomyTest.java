package com.fenvalin.kore.economy;

import com.fenvalin.kore.KoreServerTest;

import java.io.IOException;

/**
 * What the tests of the economy jobs share.
 */
abstract class EconomyTest extends KoreServerTest {

    /** Zombies always give a mob coin, and each coin is told at once. */
    static void aCoinForEveryZombie() throws IOException {
        // Chance 20 raised to 100, so every zombie pays a coin.
        editConfig("mobcoins", "ZOMBIE:\n      chance: 20", "ZOMBIE:\n      chance: 100");
        // With the interval task off, each gain is messaged at the kill, so a test can read it
        // from that kill's output.
        editConfig("mobcoins", "interval-task:\n    enabled: true", "interval-task:\n    enabled: false");
    }
}
