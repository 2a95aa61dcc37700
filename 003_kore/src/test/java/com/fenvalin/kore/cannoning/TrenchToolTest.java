/*
 * Exercises the trench tools that root, an operator, gives to players holding
 * factionskore.base.trenches. Each test breaks one block with a tool and then checks which nearby
 * blocks turned to air. The tests cover the trench pickaxe's cube and its limited uses, the tray's
 * same-type, same-layer clearing and its low-Y limit, and the pillar axe's column. They also cover
 * refused gives, a holder without the permission and a region inside the cube. Every test uses its
 * own player and coordinates, so the shared world does not mix their results.
 */
package com.fenvalin.kore.cannoning;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * trenches: admins give trench tools that mine around the broken block, with uses and block filters.
 */
class TrenchToolTest extends CannoningTest {

    /**
     * BeforeAll runs once, so root stays joined and opped for every test in the class.
     */
    @BeforeAll
    static void players() {
        run("join root", "op root");
    }

    /** A new player who may use tools: the first tool given to them is in their hand. */
    private static void joinWithPermission(String player) {
        run("join " + player, "perm " + player + " factionskore.base.trenches");
    }

    @Test
    void aTrenchPickaxeMinesItsCubeUntilItsUsesAreGone() {
        joinWithPermission("ann");
        // The numbers after the tool name are the amount and then the uses, following the usage
        // line checked below: 1 tool with 2 uses.
        assertPrinted(run("as root /trenches give ann trench 1 2"), "[to ann] You received 1 trench tools.");
        // The stone at 12 72 12 is two off on every axis and the one at 13 70 10 is three off on
        // x. This pins the cube's edge between them, and the bedrock below checks that bedrock is
        // not mined.
        run("place root STONE 10 70 10", "place root STONE 12 72 12", "place root STONE 13 70 10",
                "place root BEDROCK 10 69 10");

        run("break ann 10 70 10");
        assertEquals(Material.AIR, typeAt(10, 70, 10));
        assertEquals(Material.AIR, typeAt(12, 72, 12));
        assertEquals(Material.STONE, typeAt(13, 70, 10));
        assertEquals(Material.BEDROCK, typeAt(10, 69, 10));
        // One break used one of the two uses, leaving 1.
        assertPrinted(run("inv ann"), "Uses: 1");

        // This break spends the last use, so the block still breaks and the tool leaves the hand.
        assertPrinted(run("place root STONE 10 70 10", "break ann 10 70 10"), "[to ann] Uh Oh! Your tool broke!");
        assertEquals(Material.AIR, typeAt(10, 70, 10));
        assertEquals(Material.AIR, hand("ann").getType());
    }

    @Test
    void aTrayClearsOnlyItsTypesOnItsLayerAndNotBelowItsLevel() {
        joinWithPermission("amy");
        // The tray takes DIRT and SAND on the broken block's layer. Stone beside it, dirt one
        // layer up and dirt four blocks off on x must survive, while sand three off on x and z is
        // cleared.
        run("as root /trenches give amy tray", "place root DIRT 30 70 30", "place root SAND 33 70 27",
                "place root STONE 31 70 30", "place root DIRT 31 71 30", "place root DIRT 34 70 30");
        run("break amy 30 70 30");
        assertEquals(Material.AIR, typeAt(30, 70, 30));
        assertEquals(Material.AIR, typeAt(33, 70, 27));
        assertEquals(Material.STONE, typeAt(31, 70, 30));
        assertEquals(Material.DIRT, typeAt(31, 71, 30));
        assertEquals(Material.DIRT, typeAt(34, 70, 30));

        // Y 3 is under the limit of 5 in the message, so the break is refused and the dirt stays.
        assertPrinted(run("place root DIRT 30 3 30", "break amy 30 3 30"), "[to amy] You can't use a tray pickaxe below Y 5!");
        assertEquals(Material.DIRT, typeAt(30, 3, 30));
    }

    @Test
    void aPillarAxeClearsItsColumn() {
        joinWithPermission("abe");
        // Stone ten blocks above the broken one is cleared, stone eleven above stays, and the
        // neighbour at x 51 shows the column is one block wide.
        run("as root /trenches give abe pillar", "place root STONE 50 70 50", "place root STONE 50 80 50",
                "place root STONE 50 81 50", "place root STONE 51 70 50");
        run("break abe 50 70 50");
        assertEquals(Material.AIR, typeAt(50, 80, 50));
        assertEquals(Material.STONE, typeAt(50, 81, 50));
        assertEquals(Material.STONE, typeAt(51, 70, 50));
    }

    @Test
    void wrongGivesAndPlayersWithoutPermissionGetNoTool() {
        // cid never gets the trenches permission.
        run("join cid", "give cid DIAMOND_PICKAXE");
        // An unknown tool name and a subcommand other than give are both turned away, and the
        // second gets the usage line.
        assertPrinted(run("as root /trenches give cid shovel"), "[to root] That tool doesn't exist!");
        assertPrinted(run("as root /trenches take cid trench"), "[to root] /trenches give (player) (tool) [amount=1] [uses=infinite]");

        // A tool in the hands of a player without the permission breaks one block only.
        run("as root /trenches give cid trench", "hold cid 1", "place root STONE 70 70 70", "place root STONE 71 70 70");
        run("break cid 70 70 70");
        assertEquals(Material.STONE, typeAt(71, 70, 70));
    }

    @Test
    void aTrenchLeavesARegionInsideItsCube() {
        joinWithPermission("ava");
        run("as root /trenches give ava trench", "place root STONE 90 70 90", "place root STONE 91 71 90",
                "region vault 91 71 90 91 71 90");
        run("break ava 90 70 90");
        assertEquals(Material.AIR, typeAt(90, 70, 90));
        assertEquals(Material.STONE, typeAt(91, 71, 90));
    }
}
