package com.fenvalin.kore.raiding;

import com.fenvalin.kore.KoreServerTest;

/**
 * What the tests of the raiding jobs share.
 */
abstract class RaidingTest extends KoreServerTest {

    /**
     * The player, who manages a faction, claims the square of chunks from chunk x z, size chunks on a side.
     */
    static void claimSquare(String player, int chunkX, int chunkZ, int size) {
        for (int x = chunkX; x < chunkX + size; x++)
            for (int z = chunkZ; z < chunkZ + size; z++)
                run("tp " + player + " " + (x * 16 + 8) + " 100 " + (z * 16 + 8), "as " + player + " /f claim");
    }
}
