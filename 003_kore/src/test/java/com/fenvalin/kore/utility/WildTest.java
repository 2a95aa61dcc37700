/*
 * Checks /wild's warm-up, landing, cooldown, cancellation, claim avoidance and world list on a
 * small test ground. The class setup shrinks the search range and timings through editConfig and
 * lays grass around 0 0. Players need the base wild permission; ann, an op, skips the warm-up and
 * the cooldown.
 */
package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * wild: /wild teleports into the wilderness after a warm-up, then waits a cooldown.
 */
class WildTest extends KoreServerTest {

    /** Spots 1 to 2 blocks from 0 0 on each axis, on grass at y 60; 2 seconds warm-up, 10 seconds cooldown. */
    @BeforeAll
    static void ground() throws Exception {
        editConfig("wild", "min: 500", "min: 1");
        editConfig("wild", "max: 5000", "max: 3");
        editConfig("wild", "warmup: 5", "warmup: 2");
        editConfig("wild", "cooldown: 300", "cooldown: 10");
        // Gives the shrunk search solid ground at y 60 on x and z from -2 to 2.
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                server.getDefaultWorld().getBlockAt(x, 60, z).setType(Material.GRASS_BLOCK);
        run("op ann", "join ann");
    }

    @Test
    void aPlayerLandsInTheWildernessAfterTheWarmupThenWaits() {
        run("join bob", "perm bob factionskore.base.wild");
        assertPrinted(run("as bob /wild", "wait 10"), "[to bob] Teleporting in 2 seconds, don't move.");
        // 60 ticks in all are 3 seconds, past the 2-second warm-up.
        assertPrinted(run("wait 50"), "[to bob] You have been teleported into the wilderness.");
        Location at = server.getPlayerExact("bob").getLocation();
        assertEquals(62, at.getY());
        // The minimum of 1 keeps both axes at least a block from 0 0, and resistance is given on
        // landing.
        assertTrue(Math.abs(at.getX()) >= 1 && Math.abs(at.getZ()) >= 1);
        assertTrue(server.getPlayerExact("bob").hasPotionEffect(PotionEffectType.DAMAGE_RESISTANCE));
        // /f wild is answered as /wild and shares its cooldown.
        assertPrinted(run("wait 20", "as bob /f wild"), "[to bob] You must wait 9 seconds before using /wild again.");
        // Admins go at once, and again.
        List<String> out = run("as ann /wild", "wait 2", "as ann /wild", "wait 2");
        assertPrinted(out, "[to ann] You have been teleported into the wilderness.");
        assertNotPrinted(out, "You must wait");
    }

    @Test
    void movingDuringTheWarmupCancelsIt() {
        run("join cal", "perm cal factionskore.base.wild", "as cal /wild");
        assertPrinted(run("as cal /wild"), "[to cal] You are already searching for a location.");
        // A teleport ten ticks into the warm-up counts as moving, so the search is dropped and cal
        // stays at x 8.
        assertPrinted(run("wait 10", "tp cal 8 64 8"), "[to cal] You moved, teleport canceled.");
        List<String> out = run("wait 60");
        assertNotPrinted(out, "teleported");
        assertEquals(8, server.getPlayerExact("cal").getLocation().getX());
        // A canceled search costs no cooldown.
        assertNotPrinted(run("as cal /wild"), "You must wait");
    }

    @Test
    void noSpotNearAClaimIsTaken() {
        run("join dot", "as dot /f create Near", "as dot /f claim");
        // The claim that dot makes where it stands rules out the grass spots, so after 220 ticks
        // the search gives up.
        assertPrinted(run("as ann /wild", "wait 220"), "[to ann] No safe location was found, try again.");
        run("as dot /f unclaim");
    }

    @Test
    void onlyConfiguredWorldsHaveAWilderness() throws Exception {
        // Renaming the world key leaves the default world "world" unlisted.
        editConfig("wild", "    world:\n", "    other:\n");
        assertPrinted(run("as ann /wild"), "[to ann] You can't use /wild in this world.");
        editConfig("wild", "    other:\n", "    world:\n");
    }
}
