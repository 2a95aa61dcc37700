/*
 * Checks the explosive rod: root gives a rod through the admin command, a player fishes at a
 * placed stone block, and the test reads that block and the chat output afterwards.
 */
package com.fenvalin.kore.raiding;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * explosive-rod: admins give fishing rods whose hook blows a creeper up where it lands, with uses and a cooldown.
 */
class ExplosiveRodTest extends RaidingTest {

    @Test
    void aRodBlowsUpWhereItsHookLandsUntilItsUsesAreGone() {
        run("op root", "join root", "join ann", "perm ann factionskore.base.explosive-rod");
        // The rod given here breaks when the cooldown is over and it is used a second time.
        assertPrinted(run("as root /explosive-rod give ann 1 2"), "[to ann] You were given 1 explosive rods!");
        run("place root STONE 10 64 10");

        // The hook lands one block above the stone. The wait lets the explosion run before the
        // block is checked.
        assertPrinted(run("fish ann 10 65 10", "wait 1"), "[to ann] Boom!");
        assertEquals(Material.AIR, typeAt(10, 64, 10));
        assertPrinted(run("fish ann 10 65 10"), "[to ann] You can use your explosive rod again in 10 seconds.");

        // 220 waits past the 10-second cooldown. This use spends the rod, so the hand is left
        // empty.
        List<String> out = run("wait 220", "fish ann 10 65 10");
        assertPrinted(out, "[to ann] Your explosive rod broke!");
        assertPrinted(out, "[sound ann] ENTITY_ITEM_BREAK");
        assertEquals(Material.AIR, hand("ann").getType());
    }

    @Test
    void plainRodsPlayersWithoutPermissionAndSystemLandGetNoExplosion() {
        // bob fishes with a plain rod while cid holds a real one. This separates the check on the
        // rod from the checks on permission and land.
        run("op root", "join root", "join bob", "join cid", "perm cid factionskore.base.explosive-rod", "give bob FISHING_ROD",
                "as root /explosive-rod give cid 1", "place root STONE 30 64 30");
        assertNotPrinted(run("fish bob 30 65 30", "wait 1"), "Boom!");
        run("perm bob factionskore.base.explosive-rod");
        assertNotPrinted(run("fish bob 30 65 30", "wait 1"), "Boom!");

        // Block 40 40 lies in chunk 2 2, which root claims as warzone. The last fish, at 30 30 in
        // chunk 1 1 outside that claim, shows cid's rod still works.
        run("tp root 40 100 40", "as root /f claim warzone");
        assertNotPrinted(run("fish cid 40 65 40", "wait 1"), "Boom!");
        assertEquals(Material.STONE, typeAt(30, 64, 30));
        assertPrinted(run("fish cid 30 65 30", "wait 1"), "[to cid] Boom!");
    }
}
