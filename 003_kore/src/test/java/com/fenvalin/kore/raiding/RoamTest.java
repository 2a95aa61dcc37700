/*
 * Puts players into roam and checks their game mode, position, and the villager stand left where
 * they stood. The roam helper joins the player, grants the permission, places him, starts /roam
 * and waits out the warm-up. Each test uses its own player far from the others. villagers counts
 * every villager in the world, so a stand left by another test's roam would change the count.
 */
package com.fenvalin.kore.raiding;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * roam: after a warm-up a player scouts as a spectator for a while, within a distance of the stand left where he was,
 * then is sent back and waits out a cooldown.
 */
class RoamTest extends RaidingTest {

    private static long villagers() {
        // Counts all villager entities in world, which is how the tests see the stand a roam
        // leaves behind.
        return server.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.VILLAGER).count();
    }

    /** The player joins at x 0 z and warms up into roam; returns what was printed. */
    private static List<String> roam(String name, int x, int z) {
        run("join " + name, "perm " + name + " factionskore.base.roam", "tp " + name + " " + x + " 65 " + z);
        // 130 waits past the 6-second warm-up the command announces, so the player is roaming when
        // this returns.
        return run("as " + name + " /roam", "wait 130");
    }

    @Test
    void aPlayerRoamsForItsTimeAndIsSentBackToHisStand() {
        List<String> out = roam("sam", 10, 10);
        assertPrinted(out, "[to sam] Enabling roam in 6 seconds.");
        assertPrinted(out, "[to sam] You are now roaming for 60 seconds.");
        assertEquals(GameMode.SPECTATOR, player("sam").getGameMode());
        assertEquals(1, villagers());

        // x 40 is 30 blocks from the stand at x 10, inside the allowed distance. The 1300 wait
        // then outlasts the 60-second roam, so sam is sent back to x 10.
        run("tp sam 40 90 10");
        assertPrinted(run("wait 1300"), "[to sam] You are no longer roaming. You can roam again in 120 seconds.");
        assertEquals(GameMode.SURVIVAL, player("sam").getGameMode());
        assertEquals(10, player("sam").getLocation().getBlockX());
        assertEquals(0, villagers());
        // Only the prefix is checked, because the seconds left of the 120-second cooldown depend
        // on timing.
        assertTrue(run("as sam /roam").get(0).startsWith("[to sam] You can roam again in 1"));
    }

    @Test
    void movingOrCommandsDuringTheWarmUpAndCommandsOrDistanceInRoamAreStopped() {
        run("join tim", "perm tim factionskore.base.roam", "tp tim 200 65 200", "as tim /roam");
        assertPrinted(run("as tim /spawn"), "[to tim] You may not enter commands while warming up roam!");
        // Moving two blocks during the warm-up cancels it, and the game mode stays survival.
        assertPrinted(run("tp tim 202 65 200"), "[to tim] Your roam warmup has been cancelled!");
        assertEquals(GameMode.SURVIVAL, player("tim").getGameMode());

        run("as tim /roam", "wait 130");
        assertPrinted(run("as tim /home"), "[to tim] You can't use that command while in roam!");
        // x 300 is 98 blocks from 202, past the 64-block limit, so the move is refused. The /roam
        // that follows ends the roam and returns tim to 202, where this second roam began.
        assertPrinted(run("tp tim 300 65 200"), "[to tim] You can't roam further than 64 blocks.");
        assertPrinted(run("as tim /roam"), "[to tim] You are no longer roaming.");
        assertEquals(202, player("tim").getLocation().getBlockX());
    }

    @Test
    void hittingTheStandEndsTheRoam() {
        roam("uma", 400, 400);
        int stand = server.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.VILLAGER)
                .findFirst().orElseThrow().getEntityId();
        assertPrinted(run("damage " + stand + " 2"), "[to uma] You are no longer roaming.");
        assertEquals(GameMode.SURVIVAL, player("uma").getGameMode());
    }
}
