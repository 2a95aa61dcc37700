/*
 * Tests raids between factions by having each test found factions on its own chunk coordinates and
 * then firing TNT between the chunk centres with the shoot helper. Each test uses different
 * faction names and separate areas, so claims and raids on the shared server don't collide. The
 * time limit is shortened once before all tests, so a raid ends within a "wait 2500" and the grace
 * that follows can be checked. Tests assert on chat messages and on whether each explosion went
 * off.
 */
package com.fenvalin.kore.raiding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * raid-claim: TNT shot from one faction's land into another's starts a raid that locks other factions out of the
 * raided land; when the raid runs out the raided faction is on grace.
 */
class RaidClaimTest extends RaidingTest {

    @BeforeAll
    static void shortRaids() throws IOException {
        // A limit of 1 shows up as "1 minutes left" and is short enough that wait 2500 outlasts
        // it.
        editConfig("raid-claim", "raid-time-limit: 15", "raid-time-limit: 1");
        run("op root", "join root");
    }

    /** The leader makes a faction that claims the chunk x z. */
    static void factionOn(String leader, String tag, int chunkX, int chunkZ) {
        // The raid-claim permission lets the leader run /raid-claim for info and history.
        run("join " + leader, "perm " + leader + " factionskore.base.raid-claim", "as " + leader + " /f create " + tag);
        claimSquare(leader, chunkX, chunkZ, 1);
    }

    /** Shots of TNT from the middle of one chunk that explode in the middle of another; returns what was printed. */
    static List<String> shoot(int shots, int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < shots; i++)
            out.addAll(run("explode " + (toChunkX * 16 + 8) + " 65 " + (toChunkZ * 16 + 8) + " from "
                    + (fromChunkX * 16 + 8) + " 65 " + (fromChunkZ * 16 + 8)));
        return out;
    }

    @Test
    void shotsFromOneFactionStartARaidThatLocksOtherFactionsOut() {
        factionOn("ann", "Alpha", 6, 6);
        factionOn("bob", "Bravo", 8, 6);
        factionOn("cid", "Charlie", 6, 8);
        // 104 65 104 is the middle of Alpha's chunk 6 6.
        run("tp ann 104 65 104");
        // Three shots from Bravo's land start no raid, and the fourth one does.
        assertNotPrinted(shoot(3, 8, 6, 6, 6), "began a raid");
        assertPrinted(shoot(1, 8, 6, 6, 6), "[to ann] Bravo began a raid on Alpha!");
        assertPrinted(run("as ann /raid-claim"), "[to ann] 1. Bravo raiding your faction since 0 minutes with 1 minutes left.");

        List<String> out = shoot(1, 6, 8, 6, 6);
        // Charlie, a third faction, is locked out: its shot is refused with a message and does not
        // explode, while Bravo's next shot still explodes.
        assertPrinted(out, "[to cid] Alpha is already being raided by Bravo for another 1 minutes!");
        assertPrinted(out, "did not explode");
        assertPrinted(shoot(1, 8, 6, 6, 6), "exploded");
        assertPrinted(run("as root /raid-claim raids"), "[to root] 1. Bravo raiding Alpha");
        // Clearing the raid leaves the active raid list empty for the other tests on the shared
        // server.
        run("as root /raid-claim clear");
    }

    @Test
    void aRaidRunsOutIntoGraceWhichStopsTntUntilAnAdminLiftsIt() {
        factionOn("dan", "Delta", 20, 20);
        factionOn("eve", "Echo", 22, 20);
        run("tp dan 328 65 328");
        shoot(4, 22, 20, 20, 20);

        // The waited time is longer than the one-minute limit, so the raid ends and Delta goes on
        // grace.
        List<String> out = run("wait 2500");
        assertPrinted(out, "Echo's raid on Delta ended!");
        assertPrinted(out, "[to dan] Delta is now on grace for 60 minutes!");
        assertPrinted(shoot(1, 22, 20, 20, 20), "did not explode");
        assertPrinted(run("as dan /raid-claim"), "[to dan] ----- Raid Info For Delta -----");
        assertPrinted(run("as root /raid-claim history Delta"), "Raided By: Echo");

        // A grace of 0 removes it, and Echo's next shot explodes again.
        assertPrinted(run("as root /raid-claim setgrace Delta 0"), "[to root] Removed the grace period from Delta");
        assertPrinted(shoot(1, 22, 20, 20, 20), "exploded");
    }

    @Test
    void shotsFromAlliesOrTheWildernessStartNoRaid() {
        factionOn("fay", "Foxtrot", 40, 40);
        factionOn("gus", "Golf", 42, 40);
        run("as fay /f relation Golf ally", "as gus /f relation Foxtrot ally");
        assertNotPrinted(shoot(5, 42, 40, 40, 40), "began a raid");
        // Chunk 44 40 belongs to no faction, so these shots come from the wilderness.
        assertNotPrinted(shoot(5, 44, 40, 40, 40), "began a raid");
        assertPrinted(run("as fay /raid-claim"), "[to fay] Your faction isn't involved in any raids!");
    }

    @Test
    void adminsStartAndEndRaids() {
        factionOn("hal", "Hotel", 60, 60);
        factionOn("ivy", "India", 62, 60);
        // The arguments are the world, then Hotel as the raider, India as the target, and 5
        // minutes, as the messages to ivy show.
        assertPrinted(run("as root /raid-claim start world Hotel India 5"), "[to ivy] This raid will last 5 minutes!");
        assertPrinted(run("as ivy /raid-claim"), "[to ivy] 1. Hotel raiding your faction since 0 minutes with 5 minutes left.");
        assertPrinted(run("as root /raid-claim remove Hotel"), "[to root] Successfully cleared Hotel's raid data.");
        assertPrinted(run("as root /raid-claim raids"), "[to root] There are no active raids.");
        assertPrinted(run("as hal /raid-claim raids"), "[to hal] Your faction isn't involved in any raids!");
    }

    @Test
    void membersLookUpAFactionsRaidHistory() {
        factionOn("jay", "Juliet", 80, 80);
        assertPrinted(run("as jay /raid-claim history Juliet"), "[to jay] Juliet has never been raided!");
    }

    @Test
    void aRaidThatRunsOutWhileBothFactionsAreOfflineStillLeavesGrace() {
        factionOn("kim", "Kilo", 100, 100);
        factionOn("leo", "Lima", 102, 100);
        assertPrinted(shoot(4, 102, 100, 100, 100), "Lima began a raid on Kilo!");
        // Both leaders are offline while the limit passes, yet Kilo is still on grace when they
        // come back.
        run("quit kim", "quit leo", "wait 2500", "join kim", "join leo");
        assertPrinted(shoot(1, 102, 100, 100, 100), "did not explode");
    }
}
