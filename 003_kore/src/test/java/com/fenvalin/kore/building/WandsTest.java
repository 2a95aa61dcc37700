package com.fenvalin.kore.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * wands: clicking a container with a wand sells its contents at the shop's sell price and puts its TNT in the
 * faction's TNT bank; a wand with uses breaks after the last.
 */
class WandsTest extends KoreServerTest {

    @BeforeAll
    static void setUp() {
        run("join amy", "perm amy factionskore.base.wands", "as amy /f create Red", "tp amy 100 64 100",
                "as amy /f claim", "editshop DIAMOND 100 40");
    }

    /**
     * Places a chest as amy at height 64 and reads its live inventory through the block's
     * Container state. Items added in order take slots from 0.
     */
    private static Inventory chest(int x, int z, ItemStack... items) {
        run("place amy CHEST " + x + " 64 " + z);
        Inventory inventory = ((Container) Bukkit.getWorlds().get(0).getBlockAt(x, 64, z).getState()).getInventory();
        inventory.addItem(items);
        return inventory;
    }

    @Test
    void sellsTheContentsAndBanksTheTnt() {
        Inventory inventory = chest(101, 100, new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.TNT, 10),
                new ItemStack(Material.DIRT, 5));
        double before = FactionsKore.getEconomy().getBalance(Bukkit.getPlayer("amy"));
        // The wand goes to slot 0, and "hold amy 0" selects that slot before the right-click.
        run("wands give amy sell 1 2", "hold amy 0");
        List<String> out = run("use amy 101 64 100");
        assertPrinted(out, "[to amy] Successfully sold $120.00 worth of items!");
        assertPrinted(out, "[to amy] Successfully deposited 10 tnt to your faction's tnt bank!");
        assertEquals(before + 120, FactionsKore.getEconomy().getBalance(Bukkit.getPlayer("amy")), 0.001);
        assertEquals(Material.DIRT, inventory.getItem(2).getType()); // no sell price: left
        // Slot 0 held the diamonds and is emptied by the sale.
        assertNull(inventory.getItem(0));
        assertPrinted(run("as amy /f show Red"), "TNT: 10");
    }

    @Test
    void theLastUseBreaksTheWandAndNothingToSellCostsNoUse() {
        chest(103, 100, new ItemStack(Material.DIAMOND, 1));
        run("wands give amy sell 1 1", "hold amy 0");
        // A wand given with 1 1 breaks on its first sale, leaving slot 0 empty.
        assertPrinted(run("use amy 103 64 100"), "[to amy] Your wand broke!");
        assertNull(Bukkit.getPlayer("amy").getInventory().getItem(0));

        // An empty chest means nothing to sell, so the wand (a blaze rod) stays in slot 0 unused.
        chest(105, 100);
        run("wands give amy sell 1 1", "hold amy 0");
        assertPrinted(run("use amy 105 64 100"), "[to amy] There was nothing to sell!");
        assertEquals(Material.BLAZE_ROD, Bukkit.getPlayer("amy").getInventory().getItem(0).getType());
    }

    @Test
    void giveNeedsAKnownType() {
        assertPrinted(run("wands give amy nosuch"), "That wand type doesn't exist!");
    }
}
