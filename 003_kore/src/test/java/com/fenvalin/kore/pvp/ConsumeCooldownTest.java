/*
 * Checks that consuming a configured item starts a cooldown for that item alone, that ops skip
 * cooldowns, and that a time of -1 forbids the item. Running cooldowns are kept across a server
 * restart.
 */
package com.fenvalin.kore.pvp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * consume-cooldown: consuming a configured item (consume-cooldown.yml) starts a cooldown for it.
 */
class ConsumeCooldownTest extends PvpTest {

    @Test
    void consumingAgainDuringTheCooldownIsRefused() {
        // The first golden apple starts its 30 second cooldown.
        run("join ann", "give ann GOLDEN_APPLE 3", "give ann BREAD 2", "consume ann");
        assertPrinted(run("consume ann"), "[to ann] You can't consume that for another 30s.");
        assertEquals(2, count("ann", "GOLDEN_APPLE"));
        // Other items have cooldowns of their own, or none.
        run("hold ann 1");
        // The bread in hotbar slot 1 is eaten twice without refusal, which leaves 0.
        assertPrinted(run("consume ann", "consume ann"), "ann consumed BREAD");
        assertEquals(0, count("ann", "BREAD"));
        run("hold ann 0");
        // A wait of 200 takes the remaining time from 30s to 20s. A further 420 covers the rest.
        assertPrinted(run("wait 200", "consume ann"), "for another 20s.");
        assertPrinted(run("wait 420", "consume ann"), "ann consumed GOLDEN_APPLE");
    }

    @Test
    void adminsHaveNoCooldownAndTimeMinusOneBansTheItem() throws Exception {
        run("op bob", "join bob", "give bob GOLDEN_APPLE 2");
        // The op eats both apples back to back without a refusal.
        assertNotPrinted(run("consume bob", "consume bob"), "You can't");
        assertEquals(0, count("bob", "GOLDEN_APPLE"));

        // Setting -1 forbids the item entirely, and the apple is not eaten. The time is then set
        // back to 30.
        editConfig("consume-cooldown", "item-material: GOLDEN_APPLE\n      time: 30", "item-material: GOLDEN_APPLE\n      time: -1");
        run("join cid", "give cid GOLDEN_APPLE");
        assertPrinted(run("consume cid"), "[to cid] You can't use that!");
        assertEquals(1, count("cid", "GOLDEN_APPLE"));
        editConfig("consume-cooldown", "time: -1", "time: 30");
    }

    @Test
    void runningCooldownsSurviveARestart() {
        run("join dan", "give dan ENCHANTED_GOLDEN_APPLE 2", "consume dan", "wait 40");
        // The cooldown that started before the restart is still in force after it.
        restart();
        // 298 seconds were left; the restart's first tick may count one down.
        assertPrinted(run("join dan", "give dan ENCHANTED_GOLDEN_APPLE", "consume dan"), "You can't consume that for another 4m 5");
    }
}
