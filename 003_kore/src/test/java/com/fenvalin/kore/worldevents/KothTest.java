/*
 * Runs koth events through admin commands, flares and timed waits, checking capture, contest,
 * reset, rewards, /koth top and the run-time limit. The setup cuts the two capture times from 300
 * to 10 and from 120 to 5 seconds, so a 300-tick wait, 15 seconds, is enough to take the castle
 * and 200 ticks the tower. Tests that stand a leader on a box send them back to 0 65 0 at the end,
 * so no one is left on a capture point.
 */
package com.fenvalin.kore.worldevents;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * koth: admins or flares start a koth; a faction (or a player) that holds its box for the capture time wins its
 * rewards and a win on /koth top.
 */
class KothTest extends WorldEventsTest {

    @BeforeAll
    static void shortKoths() throws IOException {
        editConfig("koth", "cap-time: 300", "cap-time: 10");
        editConfig("koth", "cap-time: 120", "cap-time: 5");
        run("op root", "join root");
    }

    @Test
    void aFactionHoldingTheCastleForItsCaptureTimeWinsIt() {
        factionLeader("ann", "koth", "Alpha");
        // The start is broadcast, so ann receives it though root sent the command.
        assertPrinted(run("as root /koth start castle"), "[to ann] [KOTH] The castle koth has begun at 500, 70, 500!");

        List<String> out = run("tp ann 500 65 500", "wait 300");
        // 15 seconds on the box pass the 10-second capture time, and the reward shows as a give of
        // 250000 to ann.
        assertPrinted(out, "Gave 250000 to ann");
        assertPrinted(out, "[to root] [KOTH] Alpha has captured the castle koth!");
        assertTrue(balance("ann") >= 250000);
        assertPrinted(run("as root /koth top"), "[to root] 1. Alpha 1 wins");
        // A captured koth is no longer active, so stopping it is refused.
        assertPrinted(run("as root /koth stop castle"), "[to root] That koth isn't active!");
        run("tp ann 0 65 0");
    }

    @Test
    void anotherFactionOnTheHillStopsTheTimerAndTheCapperLeavingResetsIt() {
        factionLeader("bob", "koth", "Bravo");
        factionLeader("cid", "koth", "Charlie");
        // Bob starts the timer alone; two seconds later cid of another faction stands inside the
        // box too.
        run("as root /koth start castle", "tp bob 500 65 500", "wait 40", "tp cid 501 65 501");

        // Twenty seconds with both factions inside pass the capture time twice over, yet nobody
        // captures: the contest holds the timer.
        List<String> contested = run("wait 400");
        assertNotPrinted(contested, "has captured");
        assertPrinted(run("tp cid 0 65 0", "tp bob 0 65 0", "wait 40"), "Bravo was knocked off the castle koth!");

        // Cid needs his own full time alone, since Bravo's progress was reset when bob left.
        assertPrinted(run("tp cid 500 65 500", "wait 300"), "Charlie has captured the castle koth!");
        run("tp cid 0 65 0");
    }

    @Test
    void flaresStartTheirKothOnlyOnItsCapturePointAndWhileItIsInactive() {
        factionLeader("dan", "koth", "Delta");
        assertPrinted(run("as root /koth giveflare dan castle 2"), "[to dan] You received a castle koth flare!");

        run("tp dan 0 65 0", "place root STONE 0 64 0");
        // Off the capture point the flare is refused and the stack of two is kept.
        assertPrinted(run("use dan 0 64 0"), "[to dan] You must be on the castle capture point to use the flare!");
        assertEquals(2, hand("dan").getAmount());

        run("tp dan 505 65 505", "place root STONE 505 64 505");
        // 505 65 505 counts as on the castle's capture point though the announced centre is 500,
        // 70, 500; one flare is used.
        assertPrinted(run("use dan 505 64 505"), "dan started the castle koth with a flare! Go to 500, 70, 500!");
        assertEquals(1, hand("dan").getAmount());
        // A second use while the koth is active is refused and costs nothing.
        assertPrinted(run("use dan 505 64 505"), "[to dan] The castle koth is already active.");
        assertEquals(1, hand("dan").getAmount());

        assertPrinted(run("wait 300"), "Delta has captured the castle koth!");
        run("tp dan 0 65 0");
    }

    @Test
    void onTheTowerThePlayerCapturesAndIsRewarded() {
        factionLeader("eve", "koth", "Echo");
        run("as root /koth start tower", "tp eve -505 65 -505");
        List<String> out = run("wait 200");
        // On the tower the lone player is named rather than his faction.
        assertPrinted(out, "[KOTH] eve is capturing the tower koth! (5s)");
        assertPrinted(out, "Gave 100000 to eve");
        assertPrinted(out, "eve has captured the tower koth!");
        run("tp eve 0 65 0");
    }

    @Test
    void kothsEndAfterTheirMaximumRunTimeOrWhenAnAdminStopsThem() throws IOException {
        editConfig("koth", "max-run-time: 1800", "max-run-time: 3");
        run("as root /koth start tower");
        // 100 ticks are 5 seconds, past the 3-second limit; the limit is restored before the admin
        // stop is tried.
        assertPrinted(run("wait 100"), "The koth tower has been forcefully ended!");
        editConfig("koth", "max-run-time: 3", "max-run-time: 1800");

        run("as root /koth start tower");
        List<String> out = run("as root /koth stop tower");
        assertPrinted(out, "The koth tower has been forcefully ended!");
        assertPrinted(out, "[to root] Successfully ended the tower koth early.");
    }

    @Test
    void adminCommandsCheckTheirKothAndOthersGetTheHelp() {
        factionLeader("fay", "koth", "Foxtrot");
        assertPrinted(run("as root /koth start nowhere"), "[to root] That koth doesn't exist!");
        assertPrinted(run("as root /koth giveflare fay nowhere"), "[to root] That koth doesn't exist!");
        List<String> out = run("as fay /koth start castle");
        // Fay lacks admin rights, so she gets the help list and the koth does not start.
        assertPrinted(out, "[to fay] /koth top [page=1] - Displays who has the most koth wins.");
        assertNotPrinted(out, "has begun");
        assertPrinted(run("as fay /koth top 0"), "[to fay] You can't request a page less than 1!");
        // Page 0 and a page past the last are refused with different messages.
        assertPrinted(run("as fay /koth top 9"), "[to fay] That page doesn't exist!");
    }
}
