/*
 * Builds water pillars with the console and opens them with a tray tool, then checks the column
 * three ticks later. Each test joins its own player and builds at its own x and z. The second test
 * switches the feature off and on again around its check.
 */
package com.fenvalin.kore.cannoning;

import org.bukkit.Material;
import org.bukkit.block.data.Levelled;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * fast-drain: water flows at once down the pillars that tray tools open.
 */
class FastDrainTest extends CannoningTest {

    @Test
    void waterRunsDownTheOpenedPillarToItsFloor() {
        // The floor is stone at 10,64 and the pillar is dirt at 10,70 under water. The dirt at
        // 11,70 and 11,69 has no water above it.
        run("join root", "op root", "join ann", "perm ann factionskore.base.trenches", "as root /trenches give ann tray",
                "place root STONE 10 64 10", "place root DIRT 10 70 10", "place root WATER 10 71 10",
                "place root DIRT 11 70 10", "place root DIRT 11 69 10");
        run("break ann 10 70 10", "wait 3");
        // With the floor at 64, water fills 66 to 70, and 65 is checked separately below.
        for (int y = 66; y <= 70; y++) {
            assertEquals(Material.WATER, typeAt(10, y, 10));
            // falling water
            assertEquals(8, ((Levelled) server.getWorld("world").getBlockAt(10, y, 10).getBlockData()).getLevel());
        }
        // The lowest block of the pillar takes the floor's type.
        assertEquals(Material.STONE, typeAt(10, 65, 10));
        // A block without water above is no pillar.
        assertEquals(Material.AIR, typeAt(11, 70, 10));
    }

    @Test
    void withTheFeatureOffThePillarStaysOpen() {
        run("kore disable fast-drain", "wait 1", "join root", "op root", "join bob", "perm bob factionskore.base.trenches",
                "as root /trenches give bob tray", "place root DIRT 30 70 30", "place root WATER 30 71 30");
        run("break bob 30 70 30", "wait 3");
        // With the feature off, the opened block just stays air.
        assertEquals(Material.AIR, typeAt(30, 70, 30));
        run("kore enable fast-drain", "wait 1");
    }

    @Test
    void aPillarOneBlockHighTakesTheFloorAndLaterPillarsStillDrain() {
        // At 50 the floor (69) sits right under the opened block, so the pillar is one block high.
        // At 60 the floor is at 67, so water should reach 68 to 70.
        run("join root", "op root", "join cal", "perm cal factionskore.base.trenches", "as root /trenches give cal tray",
                "place root STONE 50 69 50", "place root DIRT 50 70 50", "place root WATER 50 71 50",
                "place root STONE 60 67 60", "place root DIRT 60 70 60", "place root WATER 60 71 60");
        run("break cal 50 70 50", "wait 3", "break cal 60 70 60", "wait 3");
        // The one-high pillar's single block takes the floor's type, stone.
        assertEquals(Material.STONE, typeAt(50, 70, 50));
        // The later pillar at 60 still drains after the first.
        assertEquals(Material.WATER, typeAt(60, 69, 60));
    }
}
