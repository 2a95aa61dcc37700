package com.fenvalin.kore.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.kore.feature.PrinterFeature;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * printer: /printer toggles creative building in own land that charges the shop's buy price per block.
 */
class PrinterTest extends KoreServerTest {

    @BeforeAll
    static void setUp() {
        run("join amy", "join bob", "perm amy factionskore.base.printer", "perm bob factionskore.base.printer",
                "editshop STONE 10 2", "as amy /f create Red", "tp amy 100 64 100", "as amy /f claim",
                "tp bob 500 64 500");
    }

    /**
     * Runs after every test, so a test that leaves amy in printer mode, or bob beside her, doesn't
     * change the next one.
     */
    @AfterEach
    void leavePrinter() {
        FactionsKore.get().getFeature(PrinterFeature.class).printerDisable(amy());
        run("tp bob 500 64 500");
    }

    private static Player amy() {
        return Bukkit.getPlayer("amy");
    }

    @Test
    void chargesEachPlacedBlockAndGivesTheInventoryBack() {
        run("give amy DIAMOND 3");
        double before = balance("amy");
        assertPrinted(run("as amy /printer"), "[to amy] Printer mode ON");
        assertEquals(GameMode.CREATIVE, amy().getGameMode());
        assertFalse(amy().getInventory().contains(Material.DIAMOND));

        // The $100 covers the blocks. Two stone at $10 and one sand make the $21 taken, so sand
        // costs $1.
        run("eco give amy 100", "place amy STONE 100 65 100", "place amy STONE 101 65 100", "place amy SAND 102 65 100");
        assertEquals(before + 100 - 21, balance("amy"), 0.001); // 2 stone at the shop price, sand at its set price

        List<String> out = run("as amy /printer");
        assertPrinted(out, "[to amy] Printer mode OFF.");
        assertPrinted(out, "[to amy] Stone: 2 placed for $20");
        // The top blocks come most placed first.
        assertTrue(out.stream().filter(line -> line.contains(" placed for $")).findFirst().get().contains("Stone"));
        assertEquals(GameMode.SURVIVAL, amy().getGameMode());
        assertEquals(3, amy().getInventory().getItem(0).getAmount());
    }

    @Test
    void blocksWithoutAPriceOrBlacklistedAreNotPlaced() {
        run("as amy /printer", "eco give amy 100");
        // Dirt has no price, so it can't be placed. TNT is turned away with a different message,
        // and neither block appears.
        assertPrinted(run("place amy DIRT 103 65 100"), "[to amy] That block can't be placed in printer mode!");
        assertPrinted(run("place amy TNT 104 65 100"), "[to amy] You can't use that item while in printer mode!");
        assertEquals(Material.AIR, amy().getWorld().getBlockAt(103, 65, 100).getType());
        assertEquals(Material.AIR, amy().getWorld().getBlockAt(104, 65, 100).getType());
    }

    @Test
    void aBlockThatCantBePaidForIsNotPlaced() {
        run("as amy /printer");
        // Withdrawing the whole balance leaves amy with 0, less than one stone costs.
        FactionsKore.getEconomy().withdrawPlayer(amy(), balance("amy"));
        assertPrinted(run("place amy STONE 105 65 100"), "[to amy] You don't have enough money to place that block!");
        assertEquals(Material.AIR, amy().getWorld().getBlockAt(105, 65, 100).getType());
    }

    @Test
    void onlyInOwnLandAndWithoutEnemiesNear() {
        run("tp amy 300 64 300");
        // 300,300 lies outside Red's claim, and bob has no faction at all.
        assertPrinted(run("as amy /printer"), "[to amy] You can only use printer mode in your own land!");
        assertPrinted(run("as bob /printer"), "[to bob] You need a faction to use printer mode!");
        // bob 5 blocks away on both axes, and not in Red, counts as an enemy nearby.
        run("tp amy 100 64 100", "tp bob 105 64 105");
        assertPrinted(run("as amy /printer"), "[to amy] There is an enemy nearby!");
        assertFalse(FactionsKore.get().getFeature(PrinterFeature.class).isInPrinter(amy()));
    }

    @Test
    void anEnemyComingNearOrAnAttackEndsIt() {
        run("as amy /printer", "tp bob 105 64 105");
        // Nothing is typed during these 25 ticks. A repeating check finds bob near and turns
        // printer mode off on its own.
        List<String> out = run("wait 25");
        assertPrinted(out, "[to amy] There is an enemy nearby!");
        assertPrinted(out, "[to amy] Printer mode OFF.");

        run("tp bob 500 64 500", "as amy /printer");
        // The attack is cancelled (bob keeps 20.0 health) and it also ends printer mode.
        out = run("damage bob 1 by amy");
        assertPrinted(out, "[to amy] You can't do that while in printer mode!");
        assertPrinted(out, "bob has 20.0 health");
        assertFalse(FactionsKore.get().getFeature(PrinterFeature.class).isInPrinter(amy()));
    }

    @Test
    void adminsTurnItOnAndOffForOthers() {
        // From the console, printer takes a player name and on or off.
        assertPrinted(run("printer amy on"), "Successfully toggled amy's printer ON!");
        assertTrue(FactionsKore.get().getFeature(PrinterFeature.class).isInPrinter(amy()));
        assertPrinted(run("printer amy off"), "Successfully toggled amy's printer OFF!");
        assertFalse(FactionsKore.get().getFeature(PrinterFeature.class).isInPrinter(amy()));
    }
}
