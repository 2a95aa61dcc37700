/*
 * Checks the /corners listing on the running test server against claims made by console-driven
 * players. setUp runs once for the class: amy founds Red and claims the chunk at
 * 29999980,-29999980. bob has the corners permission but no faction, and he is the one who reads
 * the listing. The border is 59,999,968 wide, so its edges sit at ±29,999,984. Block 29999980 lies
 * in chunk 1874998, which covers blocks 29999968 to 29999983: the last whole chunk inside the
 * border.
 */
package com.fenvalin.kore.building;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * corners: /corners shows which faction owns each world-border corner chunk.
 */
class CornersTest extends KoreServerTest {

    @BeforeAll
    static void setUp() {
        run("join amy", "join bob", "perm amy factionskore.base.corners", "perm bob factionskore.base.corners",
                "as amy /f create Red", "tp amy 29999980 64 -29999980", "as amy /f claim");
    }

    @Test
    void showsTheOwnerOfEachCorner() {
        List<String> out = run("as bob /corners");
        // The header names the world bob is standing in; the later lines give one corner each with
        // its owner.
        assertPrinted(out, "[to bob] ----- Corners of Overworld -----");
        assertPrinted(out, "[to bob] +X -Z: Red (Claimed)");
        assertPrinted(out, "[to bob] +X +Z: Wilderness (Unclaimed)");
        assertPrinted(out, "[to bob] -X -Z: Wilderness (Unclaimed)");
    }

    @Test
    void theCornerChunkFollowsTheBorder() {
        // A smaller border moves the corners in: the claimed chunk is no longer one of them.
        server.getWorlds().get(0).getWorldBorder().setSize(64);
        try {
            assertPrinted(run("as bob /corners"), "[to bob] +X -Z: Wilderness (Unclaimed)");
            // With the border 64 wide, block 20,-20 lies in the new +X -Z corner chunk, so
            // claiming it turns that corner Red again.
            run("tp amy 20 64 -20", "as amy /f claim");
            assertPrinted(run("as bob /corners"), "[to bob] +X -Z: Red (Claimed)");
        } finally {
            // Puts back the width that setUp's claim relies on, so tests that run afterwards find
            // the old corner chunk. This runs even when an assertion above fails.
            server.getWorlds().get(0).getWorldBorder().setSize(5.9999968E7);
        }
    }

    @Test
    void thePlaceholderNamesAWorldWhoseNameHoldsAnUnderscore() {
        // The nether claim sits at positive x and z. amy is sent back to the overworld before the
        // placeholder is read for bob.
        run("world world_nether", "tp amy 29999980 64 29999980 world_nether", "as amy /f claim", "tp amy 0 64 0 world");
        // The world argument holds an underscore, yet the whole of "world_nether" must still be
        // read as the world name.
        assertEquals("Red", PlaceholderAPI.setPlaceholders(player("bob"), "%kore_corners_corner_pospos_world_nether%"));
    }

    @Test
    void onlyAdminsNameAWorldAndItMustExist() {
        // Without admin rights, a world argument only gets bob the usage line.
        assertPrinted(run("as bob /corners world"), "[to bob] /corners  - Get the corners of the world you are in");
        // Console commands may name a world, but an unknown name is refused.
        assertPrinted(run("corners nosuchworld"), "That is not a valid world!");
        assertPrinted(run("corners world"), "+X -Z: Red (Claimed)");
    }
}
