/*
 * Checks the separate protection features on the shared server, with anti-bug switched off so its
 * similar checks cannot be what blocks an action. Each test builds its own scene at its own
 * coordinates and then asserts on block types, entity positions or printed output. Config edits
 * are reverted within the same test.
 */
package com.fenvalin.kore.protection;

import com.fenvalin.kore.KoreServerTest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * anti-item-craft, anti-enderman-teleport, anti-system-faction-exploit-liquid-flow, sponge and spawnerlog
 * (anti-bug is off here, so that its toggles of the same kind stay out of the way).
 */
class ProtectionFeaturesTest extends KoreServerTest {

    @BeforeAll
    static void players() {
        // The toggles are switched before the players join, and the wait gives anti-item-craft
        // time to start.
        run("kore disable anti-bug", "kore enable anti-item-craft", "wait 2", "join bob", "op root", "join root");
    }

    @Test
    void blockedItemsAreNotCraftedButByAdmins() throws Exception {
        // bob may not craft a HOPPER but can craft a STONE_PICKAXE. root, an op, can craft the
        // HOPPER.
        assertNotPrinted(run("craft bob HOPPER"), "crafted");
        assertPrinted(run("craft bob STONE_PICKAXE"), "bob crafted 1 STONE_PICKAXE");
        assertPrinted(run("craft root HOPPER"), "root crafted 1 HOPPER");
        // An entry that still gives a damage value is left out, with a warning.
        editConfig("anti-item-craft", "type: ANVIL", "type: ANVIL\n      damage: 0");
        assertPrinted(run("craft bob ANVIL"), "bob crafted 1 ANVIL");
        // Once the damage value is removed again, the ANVIL entry applies once more and the craft
        // is refused.
        editConfig("anti-item-craft", "type: ANVIL\n      damage: 0", "type: ANVIL");
        assertNotPrinted(run("craft bob ANVIL"), "crafted");
    }

    @Test
    void endermenStayWhereTheyAre() {
        World world = server.getWorld("world");
        Entity enderman = world.spawnEntity(new Location(world, 20, 64, 20), EntityType.ENDERMAN);
        Entity zombie = world.spawnEntity(new Location(world, 20, 64, 20), EntityType.ZOMBIE);
        // The enderman's teleport is refused and it keeps x 20. A zombie given the same command is
        // teleported.
        assertNotPrinted(run("tp " + enderman.getEntityId() + " 30 64 30"), "Teleported");
        assertEquals(20, enderman.getLocation().getBlockX());
        assertPrinted(run("tp " + zombie.getEntityId() + " 30 64 30"), "Teleported Zombie");
    }

    @Test
    void liquidsDoNotFlowIntoTheWarzoneFromOutside() {
        // root claims warzone in the chunk around 8 64 8, which covers x 0 to 15. Water at x -1
        // sits just outside that chunk, and water at x 5 sits inside it.
        run("tp root 8 64 8", "as root /f claim warzone", "place root WATER -1 64 3", "place root WATER 5 64 3");
        // Only the flow from -1 into 0, from outside into the warzone, is refused. Flows inside
        // the warzone and outside it both go ahead.
        run("flow -1 64 3 0 64 3", "flow 5 64 3 6 64 3", "flow -1 64 3 -2 64 3");
        assertEquals(Material.AIR, typeAt(0, 64, 3));
        assertEquals(Material.WATER, typeAt(6, 64, 3));
        assertEquals(Material.WATER, typeAt(-2, 64, 3));
    }

    @Test
    void aSpongeOfAPlayerWithThePermissionDriesTheWaterAround() {
        run("place bob WATER 40 64 40", "place bob WATER 43 66 42", "place bob WATER 44 64 40");
        // Without the permission the sponge does not dry anything.
        run("place bob SPONGE 40 64 41");
        assertEquals(Material.WATER, typeAt(40, 64, 40));

        // With the permission, the sponge at 40 65 41 dries water 3 blocks away along x (43 66
        // 42). Water 4 blocks away (44 64 40) stays.
        run("perm bob factionskore.base.sponge", "place bob SPONGE 40 65 41");
        assertEquals(Material.AIR, typeAt(40, 64, 40));
        assertEquals(Material.AIR, typeAt(43, 66, 42));
        assertEquals(Material.WATER, typeAt(44, 64, 40));
        // Nor does water flow back in.
        run("flow 44 64 40 43 64 40", "flow 44 64 40 45 64 40");
        assertEquals(Material.AIR, typeAt(43, 64, 40));
        assertEquals(Material.WATER, typeAt(45, 64, 40));
    }

    @Test
    void silkTouchedSpawnerBreaksAreLoggedToCoreProtect() {
        server.getPlayerExact("root").getInventory().clear();
        run("place root SPAWNER 50 64 50", "place root SPAWNER 51 64 50", "give root DIAMOND_PICKAXE");
        // Breaking a spawner without Silk Touch is not logged.
        assertNotPrinted(run("break root 51 64 50"), "CoreProtect");
        assertPrinted(run("enchant root SILK_TOUCH", "break root 50 64 50"),
                "[CoreProtect] root silked (Pig) removed SPAWNER at world 50 64 50");
    }
}
