/*
 * Tests money notes by running player and console commands and then checking balances and the held
 * item. The @BeforeAll setup gives bob 5000 and the withdraw permission, and each balance asserted
 * below is traced from that. "use" redeems the item in the player's hand, and the redeem message
 * names whoever withdrew the note.
 */
package com.fenvalin.kore.economy;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * withdraw: /withdraw (amount) turns money into a note that pays it back when used; admins give notes.
 */
class WithdrawTest extends EconomyTest {

    @BeforeAll
    static void players() {
        run("op ann", "join ann", "join bob", "perm bob factionskore.base.withdraw", "eco give bob 5000");
    }

    @Test
    void aPlayerWithdrawsANoteAndRedeemsIt() {
        // Withdrawing 2000 from 5000 leaves 3000, and the note arrives in the hand as paper.
        assertPrinted(run("as bob /withdraw 2000"), "[to bob] You withdrew a money note worth $2,000.");
        assertEquals(3000, balance("bob"));
        assertEquals(Material.PAPER, hand("bob").getType());
        // Redeeming pays the 2000 back to 5000 and consumes the single note, leaving the hand
        // empty.
        assertPrinted(run("use bob"), "[to bob] You redeemed a money note worth $2,000, withdrawn by bob.");
        assertEquals(5000, balance("bob"));
        assertEquals(Material.AIR, hand("bob").getType());
    }

    @Test
    void refusedWithdrawalsTakeNothing() {
        run("join cal");
        // These cover, in order, the 1,000 minimum, the 10,000,000 maximum, a balance of 5000 that
        // is below 6000, and cal without the permission; none of them changes bob's money or hand.
        assertPrinted(run("as bob /withdraw 999"), "[to bob] You must withdraw a minimum of 1,000!");
        assertPrinted(run("as bob /withdraw 20000000"), "[to bob] You can't withdraw more than 10,000,000!");
        assertPrinted(run("as bob /withdraw 6000"), "[to bob] You don't have enough money to withdraw that much!");
        assertPrinted(run("as cal /withdraw 1000"), "[to cal] You don't have permission to use this!");
        assertEquals(5000, balance("bob"));
        assertEquals(Material.AIR, hand("bob").getType());
    }

    @Test
    void adminsGiveNotesAndAStackPaysOneNoteAUse() {
        run("join dot", "perm dot factionskore.base.withdraw");
        // A console withdraw charges nobody and hands the note to dot; two such notes stack as one
        // item of amount 2.
        assertPrinted(run("withdraw 1500 dot", "withdraw 1500 dot"), "You withdrew a money note worth $1,500.");
        assertEquals(2, hand("dot").getAmount());
        assertPrinted(run("use dot"), "[to dot] You redeemed a money note worth $1,500, withdrawn by Console.");
        assertEquals(1, hand("dot").getAmount());
        // The second use redeems the last note: 2 × 1500 = 3000.
        run("use dot");
        assertEquals(3000, balance("dot"));
        // An admin's own note costs nothing, below the minimum too.
        assertPrinted(run("as ann /withdraw 10"), "[to ann] The money was not taken because you have the withdraw admin permission.");
        // ann had no money and none was taken, so she stays at 0.
        assertEquals(0, balance("ann"));
    }

    @Test
    void notesAreNotRedeemedInCreative() {
        run("join eve", "withdraw 2000 eve");
        // Using a note in creative mode pays nothing, and the note stays in the hand for the later
        // uses.
        player("eve").setGameMode(GameMode.CREATIVE);
        run("use eve");
        assertEquals(0, balance("eve"));
        player("eve").setGameMode(GameMode.SURVIVAL);
        // Redeeming needs the same withdraw permission, which eve lacks until the next line.
        assertPrinted(run("use eve"), "[to eve] You don't have permission to use this!");
        run("perm eve factionskore.base.withdraw", "use eve");
        assertEquals(2000, balance("eve"));
    }
}
