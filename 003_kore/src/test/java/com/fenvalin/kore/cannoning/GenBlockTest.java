/*
 * Uses gen buckets through the console: op root gives them with /genblock give or a player buys
 * one in the GUI. "use P x y z FACE" right-clicks a block face, "swing" left-clicks, and typeAt
 * reads the results after waits. Each test joins a new player and builds about 100 blocks from the
 * others. The balance checks show $10 charged per use and per extra column.
 */
package com.fenvalin.kore.cannoning;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * genblock: gen buckets bought from the /genblock shop build walls block by block where they are used, paid per use.
 */
class GenBlockTest extends CannoningTest {

    @BeforeAll
    static void players() {
        run("join root", "op root");
    }

    /** A new player who may use gen blocks, with money, holding the first gen given. */
    private static void joinWithGens(String player, int money, String... gens) {
        // With no gens listed, the player has none and must buy one, as ann does.
        run("join " + player, "perm " + player + " factionskore.base.genblock", "eco give " + player + " " + money);
        for (String gen : gens)
            run("as root /genblock give " + player + " " + gen);
    }

    @Test
    void aBoughtGenBucketBuildsAColumnDownToTheGround() {
        joinWithGens("ann", 600);
        assertPrinted(run("as ann /genblock", "inv ann"), "Open: Gen Buckets");
        // Slot 0 of the shop is a $500 bucket; ann's $600 covers it.
        assertPrinted(run("click ann 0"), "[to ann] Bought a gen block for $500.");
        run("close ann", "place root STONE 100 70 100", "place root STONE 101 60 100");

        // The clicked block is 100,70,100, so the gen starts on its east side at 101. Lime wool
        // marks it at first, and the use costs $10: 600 - 500 - 10 = 90.
        assertPrinted(run("use ann 100 70 100 EAST", "wait 1"), "[actionbar ann] Successfully used a gen block for $10!");
        assertEquals(90, balance("ann"));
        assertEquals(Material.LIME_WOOL, typeAt(101, 70, 100));
        run("wait 40");
        // The column fills 70 down to 61 and stops on the stone placed at 101,60.
        for (int y = 61; y <= 70; y++)
            assertEquals(Material.COBBLESTONE, typeAt(101, y, 100));
        assertEquals(Material.STONE, typeAt(101, 60, 100));
    }

    @Test
    void aHorizontalGenGoesAwayFromTheClickedSideUntilABlock() {
        joinWithGens("bee", 100, "cobblestone-horizontal");
        run("place root STONE 200 100 200", "place root STONE 210 100 200");
        // A horizontal gen refuses the top face.
        assertPrinted(run("use bee 200 100 200 UP"), "[to bee] You can't place horizontal gen blocks on top of, or on the bottom of blocks.");
        run("use bee 200 100 200 EAST", "wait 40");
        // On the east face it fills 201 to 209, halts at the stone at 210, and nothing goes past
        // it. One use leaves 100 - 10 = 90.
        for (int x = 201; x < 210; x++)
            assertEquals(Material.COBBLESTONE, typeAt(x, 100, 200));
        assertEquals(Material.AIR, typeAt(211, 100, 200));
        assertEquals(90, balance("bee"));
    }

    @Test
    void aCompoundGenStartsARowOfColumnsEachPaidFor() {
        joinWithGens("cal", 1000, "wall");
        run("place root STONE 300 100 300", "use cal 300 100 300 NORTH", "wait 30");
        // One north click on 300,100,300 yields eight columns, at z 292 to 299, and none at 291.
        for (int z = 292; z <= 299; z++)
            assertEquals(Material.COBBLESTONE, typeAt(300, 99, z), "column at z " + z);
        assertEquals(Material.AIR, typeAt(300, 100, 291));
        // The use plus eight columns at $10 each: 1000 - 10 - 80 = 910.
        assertEquals(1000 - 10 - 8 * 10, balance("cal"));
    }

    @Test
    void aSingleGenPlacesOneBlockThatTurnsIntoItsReplacement() {
        joinWithGens("dot", 100, "cobweb");
        run("place root STONE 400 100 400", "use dot 400 100 400 SOUTH", "wait 2");
        // The cobweb takes only 401, and 402 stays air.
        assertEquals(Material.COBWEB, typeAt(400, 100, 401));
        assertEquals(Material.AIR, typeAt(400, 100, 402));
        run("wait 200");
        // After 200 ticks the cobweb has been replaced, here by air.
        assertEquals(Material.AIR, typeAt(400, 100, 401));
    }

    @Test
    void aSmartGenGoesUpAfterToggleAndClickingItsSourceReversesIt() {
        joinWithGens("eli", 100, "smart-cobblestone");
        assertPrinted(run("as eli /genblock toggledirection"), "[to eli] Toggled smart gen direction to Up!");
        // The source at 499 shows lime wool, and after the toggle the column grows upward to 102.
        run("place root STONE 500 100 500", "use eli 500 100 500 WEST", "wait 10");
        assertEquals(Material.LIME_WOOL, typeAt(499, 100, 500));
        assertEquals(Material.COBBLESTONE, typeAt(499, 102, 500));

        // With slot 5 held, a left-click on the source reverses the gen. It turns red wool, and
        // after 40 ticks 100 to 106 are air again.
        assertPrinted(run("hold eli 5", "swing eli 499 100 500"), "[to eli] Successfully reversing that gen-block!");
        assertEquals(Material.RED_WOOL, typeAt(499, 100, 500));
        run("wait 40");
        for (int y = 100; y <= 106; y++)
            assertEquals(Material.AIR, typeAt(499, y, 500));
    }

    @Test
    void aStrangerNearbyStopsAGenButAFactionMemberDoesNot() {
        joinWithGens("fay", 100, "cobblestone");
        // gus, 5 blocks east and 10 below, has no faction, so he counts as a stranger. fay's gen
        // stops and she is told where.
        run("join gus", "tp fay 600 100 600", "as fay /f create Gens", "tp gus 605 90 600", "place root STONE 600 100 600");
        assertPrinted(run("use fay 600 100 600 EAST", "wait 60"), "[to fay] Your gen bucket at");
        // After 60 ticks the column has not reached 85.
        assertEquals(Material.AIR, typeAt(601, 85, 600));

        // gus joins Gens through the roster, and the gen at 610 now runs past him to 85.
        run("as fay /roster add gus", "wait 1", "as gus /f join Gens", "place root STONE 610 100 600", "use fay 610 100 600 EAST", "wait 60");
        assertEquals(Material.COBBLESTONE, typeAt(611, 85, 600));
    }

    @Test
    void noPermissionNoMoneyAndWrongGivesAreTurnedAway() {
        // hal has permission but no money. ivy holds a bucket without permission.
        joinWithGens("hal", 0, "cobblestone");
        run("join ivy", "as root /genblock give ivy cobblestone", "place root STONE 700 100 700");
        assertPrinted(run("use ivy 700 100 700 EAST"), "[to ivy] You don't have permission to use gen blocks!");
        assertPrinted(run("use hal 700 100 700 EAST", "wait 1"), "[to hal] You don't have enough money to use this gen-block!");
        assertEquals(Material.AIR, typeAt(701, 100, 700));
        assertPrinted(run("as hal /genblock", "click hal 0"), "[to hal] You can't afford $500 to buy this gen block!");
        run("close hal");

        // An unknown gen name is refused.
        assertPrinted(run("as root /genblock give hal lava"), "[to root] That gen block doesn't exist!");
    }

    @Test
    void aLeftClickWithAGenBucketStartsNoGen() {
        joinWithGens("kim", 100, "cobblestone");
        run("place root STONE 800 100 800", "swing kim 800 100 800", "wait 10");
        // A left-click builds nothing and charges nothing.
        assertEquals(Material.AIR, typeAt(800, 101, 800));
        assertEquals(100, balance("kim"));
    }
}
