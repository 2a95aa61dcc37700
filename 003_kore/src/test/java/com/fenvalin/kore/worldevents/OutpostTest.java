/*
 * Checks outpost capture, attack, contest, the one-outpost-per-faction rule and the perks of a
 * held outpost: a sell boost, doubled mob XP and a health boost. Faction leaders stand on the
 * north outpost near 0 65 -300 or the south one near 0 65 300, and the admin /outpost setcap jumps
 * the capture percent so each wait stays short. Status and percent are read from the Outpost
 * objects of OutpostFeature, control through the plugin's outpost hook by faction id. Most tests
 * disband their factions at the end so the outposts they took are released.
 */
package com.fenvalin.kore.worldevents;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.OutpostFeature;
import com.fenvalin.kore.object.Outpost;
import com.fenvalin.kore.object.OutpostStatus;

import java.io.IOException;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * outpost: a faction standing on an outpost raises its capture percent to 100 and then controls it, with its perks,
 * until another faction brings the percent back to 0. FactionsKore's own outpost hook reports who controls which.
 */
class OutpostTest extends WorldEventsTest {

    @BeforeAll
    static void admin() {
        // Root is an op and receives the broadcasts the tests look for as "[to root]".
        run("op root", "join root");
    }

    /**
     * Looks an outpost up by name on the running feature; the tests read its status, percent and
     * attacker from it.
     */
    private static Outpost outpost(String name) {
        return FactionsKore.get().getFeature(OutpostFeature.class).getOutpost(name);
    }

    @Test
    void aFactionOnTheOutpostCapturesItAndHoldsItUntilItDisbands() {
        factionLeader("ann", "outpost", "Alpha");
        // 2100 ticks are 105 seconds, enough to raise the percent from 0 to 100 with no setcap.
        List<String> out = run("tp ann 0 65 -300", "wait 2100");
        assertPrinted(out, "[to ann] [Outpost] Alpha is capturing the north outpost!");
        assertPrinted(out, "[to root] [Outpost] Alpha has captured the north outpost!");
        assertPrinted(out, "Gave 50000 to ann");
        // The hook works with faction ids, so the tag is turned into one first.
        String alpha = FactionsKore.getIntegration().getIdFromTag("Alpha");
        assertTrue(FactionsKore.get().getOutpostHook().factionControlsOutpost("north", alpha));
        assertFalse(FactionsKore.get().getOutpostHook().factionControlsOutpost("south", alpha));

        run("as ann /outpost");
        ItemStack north = player("ann").getOpenInventory().getTopInventory().getItem(3);
        // Slot 3 of the opened menu holds the north outpost; colour codes are stripped before the
        // lore is compared.
        assertEquals("Status: Controlled", north.getItemMeta().getLore().get(0).replaceAll("§.", ""));
        assertPrinted(run("tp ann 0 65 0", "as ann /f disband"), "[to root] [Outpost] Alpha no longer holds the north outpost.");
        assertFalse(FactionsKore.get().getOutpostHook().factionControlsOutpost("north", alpha));
    }

    @Test
    void anotherFactionAttacksTheHeldOutpostDownToZeroAndTakesIt() throws IOException {
        // The trailing "on-capture" picks which capture-cooldown line is replaced; 0 lets the
        // outpost change hands again at once.
        editConfig("outpost", "capture-cooldown-seconds: 300\n      on-capture", "capture-cooldown-seconds: 0\n      on-capture");
        factionLeader("bob", "outpost", "Bravo");
        factionLeader("cid", "outpost", "Charlie");
        // Starting at 90 percent, 12 seconds on the point are enough for Bravo to capture.
        run("as root /outpost setcap north 90");
        assertPrinted(run("tp bob 0 65 -300", "wait 240"), "Bravo has captured the north outpost!");

        run("tp bob 0 65 0", "tp cid 0 65 -300");
        assertPrinted(run("wait 40"), "[to root] >> Charlie is currently attacking the north outpost held by Bravo!");
        assertEquals(OutpostStatus.UNDER_ATTACK, outpost("north").getOutpostStatus());
        // Dropping the held percent to 1 lets two seconds of attack reach 0, so Bravo loses
        // control and Charlie must capture it anew.
        run("as root /outpost setcap north 1");
        assertPrinted(run("wait 40"), "[to root] [Outpost] Bravo has lost the north outpost to Charlie!");
        assertFalse(outpost("north").isControlled());

        run("as root /outpost setcap north 95");
        assertPrinted(run("wait 200"), "Charlie has captured the north outpost!");
        run("tp cid 0 65 0", "as cid /f disband", "as bob /f disband");
    }

    @Test
    void twoFactionsContestAnOutpostAndAFactionHoldsOnlyOne() {
        factionLeader("dan", "outpost", "Delta");
        factionLeader("eve", "outpost", "Echo");
        // With both factions a block apart on the south point the status is CONTESTED and the
        // percent stays at 0 after five seconds.
        run("tp dan 0 65 300", "tp eve 1 65 301", "wait 100");
        assertEquals(OutpostStatus.CONTESTED, outpost("south").getOutpostStatus());
        assertEquals(0, outpost("south").getCapPercent());

        run("tp eve 0 65 0", "as root /outpost setcap south 95");
        assertPrinted(run("wait 200"), "Delta has captured the south outpost!");
        List<String> out = run("tp dan 0 65 -300", "wait 400");
        // Delta already holds south, so twenty seconds on north neither start a capture nor set an
        // attacker.
        assertNotPrinted(out, "Delta is capturing the north outpost");
        assertEquals("None", outpost("north").getAttackingID());
        run("tp dan 0 65 0", "as dan /f disband", "as eve /f disband");
    }

    @Test
    void theSellBoostOfTheHeldOutpostStopsAtTheBuyPrice() {
        factionLeader("fay", "outpost", "Foxtrot");
        run("as root /outpost setcap south 95", "tp fay 0 65 300", "wait 200", "tp fay 0 65 0");

        run("editshop WHEAT 3 2", "give fay WHEAT 10");
        List<String> out = run("as fay /sell");
        // Buy 3, sell 2: 10 wheat at 2 with the 1.25x boost comes to 25.0.
        assertPrinted(out, "[to fay] Boosted 1.25x");
        assertPrinted(out, "[to fay] Sold 10 WHEAT for 25.0.");
        run("editshop WHEAT 2.2 2", "give fay WHEAT 10");
        // With the buy price at 2.2 the boosted 2.5 each is capped: 10 × 2.2 = 22.0.
        assertPrinted(run("as fay /sell"), "[to fay] Sold 10 WHEAT for 22.0.");
        run("as fay /f disband");
    }

    @Test
    void theXpBoostOfTheHeldOutpostDoublesTheXpOfMobsKilledInItsLand() {
        try {
            factionLeader("hal", "outpost", "Hotel");
            // The chunk claimed at 500 500 is land of Hotel, which holds north after the setcap
            // and the wait.
            run("as root /outpost setcap north 95", "tp hal 0 65 -300", "wait 200", "tp hal 500 65 500", "as hal /f claim");
            // The spawn line ends with "#" and the entity id; the greedy pattern keeps only what
            // follows the last "#".
            String zombie = run("spawn ZOMBIE 501 65 501").get(0).replaceAll(".*#", "");
            // a zombie gives 5 XP
            assertPrinted(run("damage " + zombie + " 100 by hal"), "died: 10 XP");
        } finally {
            run("as hal /f disband");
        }
    }

    @Test
    void setcapChecksItsOutpostAndPercentAndPlayersGetTheMenu() {
        factionLeader("gus", "outpost", "Golf");
        assertPrinted(run("as root /outpost setcap north 150"), "[to root] You can't set a value higher than 100!");
        assertPrinted(run("as root /outpost setcap nowhere 50"), "[to root] That outpost doesn't exist!");
        run("as gus /outpost setcap north 50");
        // A non-admin's setcap opens the outpost menu instead of changing the percent.
        assertEquals("Outposts", player("gus").getOpenInventory().getTitle().replaceAll("§.", ""));
    }

    @Test
    void aFactionThatDisbandsLosesTheHealthBoostOfItsOutpost() throws IOException {
        // The SPEED perk is swapped for HEALTH_BOOST, and the finally block restores it even when
        // an assertion fails.
        editConfig("outpost", "SPEED: 1", "HEALTH_BOOST: 1");
        try {
            factionLeader("ivy", "outpost", "India");
            run("as root /outpost setcap south 95", "tp ivy 0 65 300", "wait 200", "tp ivy 0 65 0", "wait 40");
            // The wait after leaving lets the perk apply: max health 20 becomes 24, and falls back
            // to 20 on disband.
            assertEquals(24, player("ivy").getMaxHealth());
            run("as ivy /f disband");
            assertEquals(20, player("ivy").getMaxHealth());
        } finally {
            editConfig("outpost", "HEALTH_BOOST: 1", "SPEED: 1");
        }
    }
}
