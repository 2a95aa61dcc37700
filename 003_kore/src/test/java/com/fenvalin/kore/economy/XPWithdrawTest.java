/*
 * Tests XP bottles through /xpwithdraw and redeeming them with "use". bob gets 500 XP and the
 * permission once in @BeforeAll, and each XP value asserted below is traced from that total.
 * Console bottles are given to a named player without costing anyone XP.
 */
package com.fenvalin.kore.economy;

import com.fenvalin.kore.util.SetExpFix;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * xpwithdraw: /xpwithdraw (amount) bottles XP into an item that gives it back when used; admins give bottles.
 */
class XPWithdrawTest extends EconomyTest {

    @BeforeAll
    static void players() {
        run("join bob", "perm bob factionskore.base.xpwithdraw");
        // Each test checks XP against this shared 500.
        player("bob").giveExp(500);
    }

    /**
     * Reads the player's total experience points through SetExpFix rather than the level and
     * progress fields.
     */
    static int xp(String player) {
        return SetExpFix.getTotalExperience(player(player));
    }

    @Test
    void aPlayerBottlesXpAndDrinksItBack() {
        assertPrinted(run("as bob /xpwithdraw 200"), "[to bob] You bottled 200 XP.");
        // Bottling 200 of 500 leaves 300, and the bottle arrives in the hand.
        assertEquals(300, xp("bob"));
        assertEquals(Material.EXPERIENCE_BOTTLE, hand("bob").getType());
        assertPrinted(run("use bob"), "[to bob] You redeemed an XP bottle worth 200 XP, bottled by bob.");
        assertEquals(500, xp("bob"));
        assertEquals(Material.AIR, hand("bob").getType());
    }

    @Test
    void refusedBottlesTakeNoXp() {
        assertPrinted(run("as bob /xpwithdraw 9"), "[to bob] You must withdraw a minimum of 10!");
        // These cover the minimum of 10 and a request of 501, one more than bob holds; neither
        // takes any XP.
        assertPrinted(run("as bob /xpwithdraw 501"), "[to bob] You don't have enough XP to withdraw that much!");
        assertEquals(500, xp("bob"));
    }

    @Test
    void adminsGiveBottlesThatAnyPlayerWithThePermissionRedeems() {
        run("join cal");
        assertPrinted(run("xpwithdraw 40 cal"), "You bottled 40 XP.");
        // cal holds the console bottle but cannot drink it without the xpwithdraw permission.
        assertPrinted(run("use cal"), "[to cal] You don't have permission to use this!");
        assertPrinted(run("perm cal factionskore.base.xpwithdraw", "use cal"), "[to cal] You redeemed an XP bottle worth 40 XP, bottled by Console.");
        // cal started with no XP, so his total is exactly the bottle's 40.
        assertEquals(40, xp("cal"));
    }
}
