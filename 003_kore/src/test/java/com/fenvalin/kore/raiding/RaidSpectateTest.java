/*
 * Builds one raid for the whole class, Bravo on Alpha, discovered by ann standing in Alpha's land,
 * plus a spawn region around the origin. Each test then has a fresh player join at spawn through
 * watch. Players and raid state are shared across tests, so each test uses a new spectator name
 * and exits when done. The last test builds its own raid, so ending it leaves Alpha's raid
 * running.
 */
package com.fenvalin.kore.raiding;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * spectate: from the spawn region a player watches a discovered raid in spectator mode, kept inside the raided land,
 * until he exits or the raid ends.
 */
class RaidSpectateTest extends RaidingTest {

    /** Bravo raids Alpha, with ann of Alpha nearby to discover it. */
    @BeforeAll
    static void aDiscoveredRaid() {
        // The spawn region spans x and z from -20 to 20 and y from 0 to 120. So 0 65 0 and 1 65 1
        // lie inside it, and 500 65 500 lies outside.
        run("op root", "join root", "region spawn -20 0 -20 20 120 20");
        run("join ann", "as ann /f create Alpha", "join bob", "as bob /f create Bravo", "join cid", "as cid /f create Charlie");
        claimSquare("ann", 6, 6, 1);
        claimSquare("bob", 8, 6, 1);
        run("tp ann 104 65 104");
        // Five explosions at ann's spot, 104 104 in chunk 6 6, fired from 136 104 in Bravo's chunk
        // 8 6.
        for (int i = 0; i < 5; i++)
            run("explode 104 65 104 from 136 65 104");
    }

    /** The player joins at spawn and starts watching the raid on the faction; returns what was printed. */
    private static java.util.List<String> watch(String name, String faction) {
        // 0 65 0 is inside the spawn region, the only place a watch may start.
        return run("join " + name, "perm " + name + " factionskore.base.spectate", "tp " + name + " 0 65 0",
                "as " + name + " /spectate watch " + faction);
    }

    @Test
    void aPlayerAtSpawnWatchesTheRaidAndExitsBackToSpawn() {
        assertPrinted(watch("sam", "Alpha"), "[to sam] Spectating the raid in 10 seconds.");
        // The wait outlasts the 10-second warm-up. Afterwards sam is a spectator at x 104, where
        // the raid is.
        assertPrinted(run("wait 220"), "[to sam] Sending you to the raid in 1 seconds...");
        assertEquals(GameMode.SPECTATOR, player("sam").getGameMode());
        assertEquals(104, player("sam").getLocation().getBlockX());

        run("as sam /spectate exit");
        assertEquals(GameMode.SURVIVAL, player("sam").getGameMode());
        // Exiting restores survival mode and puts sam at exactly 0 100 0 in world.
        assertEquals(new Location(server.getWorld("world"), 0, 100, 0), player("sam").getLocation());
        assertPrinted(run("as sam /spectate exit"), "[to sam] You aren't spectating a raid!");
    }

    @Test
    void onlyDiscoveredRaidsFromTheSpawnRegionOnce() {
        run("join tom", "perm tom factionskore.base.spectate", "tp tom 500 65 500");
        assertPrinted(run("as tom /spectate watch Alpha"), "[to tom] You can't spectate from there!");
        run("tp tom 0 65 0");
        // Charlie is not being raided, so it cannot be watched.
        assertPrinted(run("as tom /spectate watch Charlie"), "[to tom] You can't spectate them!");
        run("as tom /spectate watch Alpha");
        assertPrinted(run("as tom /spectate watch Alpha"), "[to tom] You are already spectating someone!");
        // Moving tom while his watch is pending forces him out, with the damage message, and
        // leaves him in survival.
        assertPrinted(run("tp tom 1 65 1"), "[to tom] You were forced out of spectate due to you taking damage!");
        assertEquals(GameMode.SURVIVAL, player("tom").getGameMode());
    }

    @Test
    void spectatorsStayInTheRaidedLandWithoutCommands() {
        watch("una", "Alpha");
        run("wait 220");
        assertPrinted(run("as una /f who"), "[to una] You can't use commands while warming up or spectating!");
        // 136 104 lies in Bravo's chunk outside Alpha's claim, so the move is refused and x stays
        // 104.
        assertPrinted(run("tp una 136 65 104"), "[to una] You can't leave the claims of whom you're spectating!");
        assertEquals(104, player("una").getLocation().getBlockX());
        run("as una /spectate exit");
    }

    @Test
    void theEndOfTheRaidSendsSpectatorsBack() {
        // Delta claims chunk 20 20 and Echo claims 22 20. 328 is the middle of chunk 20 and 360
        // the middle of chunk 22, so the next shots run from Echo's land into Delta's.
        run("join dan", "as dan /f create Delta", "join eve", "as eve /f create Echo");
        claimSquare("dan", 20, 20, 1);
        claimSquare("eve", 22, 20, 1);
        run("tp dan 328 65 328");
        for (int i = 0; i < 5; i++)
            run("explode 328 65 328 from 360 65 328");
        watch("vic", "Delta");
        run("wait 220");
        assertEquals(GameMode.SPECTATOR, player("vic").getGameMode());

        // Removing Echo's raid ends it, which returns vic to survival at height 100.
        run("as root /raid-claim remove Echo");
        assertEquals(GameMode.SURVIVAL, player("vic").getGameMode());
        assertEquals(100, player("vic").getLocation().getBlockY());
    }
}
