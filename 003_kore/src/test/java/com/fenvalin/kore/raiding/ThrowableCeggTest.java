/*
 * Checks throwable creeper eggs given through the admin command. Using one throws it and takes one
 * from the hand, and the thrown egg breaks the stone block near it only once its fuse runs out.
 */
package com.fenvalin.kore.raiding;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * throwableceggs: admins give creeper eggs that players throw; a thrown egg blows up when its fuse runs out.
 */
class ThrowableCeggTest extends RaidingTest {

    @Test
    void aThrownEggBlowsUpWhenItsFuseRunsOut() {
        run("op root", "join root", "join ann", "perm ann factionskore.base.throwableceggs");
        assertPrinted(run("as root /throwableceggs give ann 2"), "[to ann] You have been given 2 throwable ceggs!");
        run("place root STONE 0 64 1");

        run("use ann");
        assertEquals(1, hand("ann").getAmount());
        // After 39 the stone is still whole, and one more wait breaks it. So the fuse ends between
        // those two waits.
        run("wait 39");
        assertEquals(Material.STONE, typeAt(0, 64, 1));
        run("wait 1");
        assertEquals(Material.AIR, typeAt(0, 64, 1));
    }

    @Test
    void eggsAreNotThrownAtWebsNorPickedUpInFlight() {
        run("op root", "join root", "join bob", "perm bob factionskore.base.throwableceggs",
                "as root /throwableceggs give bob 3", "tp bob 50 65 50", "place root COBWEB 51 65 50");
        // Aiming at the cobweb throws nothing, so all 3 eggs stay in hand.
        run("use bob 51 65 50");
        assertEquals(3, hand("bob").getAmount());

        // An egg in flight cannot be picked up. Only the throw took one, leaving 2.
        assertNotPrinted(run("use bob", "pickup bob"), "bob picked up");
        assertEquals(2, hand("bob").getAmount());
    }
}
