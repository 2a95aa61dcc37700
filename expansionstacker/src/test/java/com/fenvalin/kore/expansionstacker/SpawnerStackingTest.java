package com.fenvalin.kore.expansionstacker;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.expansionstacker.features.SpawnerStackingFeature;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SpawnerStackingTest extends StackerServerTest {

    /**
     * Reads the stack at y 64, z 0 of the first world; 0 means no stack, which lets a test assert
     * that a stack was removed.
     */
    private static int stackSize(int x) {
        SpawnerStackingFeature feature = FactionsKore.get().getFeature("spawner-stacking");
        Location location = new Location(Bukkit.getWorlds().get(0), x, 64, 0);
        return feature.isStackedSpawner(location) ? feature.getStackedSpawner(location).getStackSize() : 0;
    }

    /**
     * Sums the amounts of SPAWNER items over all slots, skipping empty (null) ones.
     */
    private static int spawnerItems(String player) {
        Player p = Bukkit.getPlayer(player);
        int total = 0;
        for (ItemStack item : p.getInventory().getContents())
            if (item != null && item.getType() == Material.SPAWNER)
                total += item.getAmount();
        return total;
    }

    @Test
    void placingOnASpawnerOfTheSameTypeStacksAndBreakingUnstacks() {
        List<String> out = run("join steve", "spawner-stacking give steve ZOMBIE 3",
                "place steve SPAWNER 0 64 0", "wait 2", "place steve SPAWNER 1 64 0", "wait 2", "use steve 0 64 0");
        assertPrinted(out, "[to steve] You've been given 3 Zombie spawners.");
        assertPrinted(out, "[to steve] You placed a Zombie spawner stack with 1 spawners.");
        assertPrinted(out, "[to steve] You added 1 spawners to the stack. It now holds 2.");
        assertPrinted(out, "[to steve] This Zombie spawner stack has 2 spawners in it.");
        // The second item never becomes a block at x 1. It joins the stack at x 0, leaving 1 of
        // the 3 items in hand.
        assertEquals(Material.AIR, Bukkit.getWorlds().get(0).getBlockAt(1, 64, 0).getType());
        assertEquals(2, stackSize(0));
        assertEquals(1, spawnerItems("steve"));

        // Breaking a stack of 2 removes one spawner and returns its item (stack 2 to 1, items 1 to
        // 2). The next break removes the block itself (stack 1 to 0, items 3).
        out = run("break steve 0 64 0", "wait 1");
        assertPrinted(out, "[to steve] You removed 1 Zombie spawners. 1 are left in the stack.");
        assertEquals(1, stackSize(0));
        assertEquals(2, spawnerItems("steve"));

        out = run("break steve 0 64 0", "wait 1");
        assertPrinted(out, "[to steve] You removed the Zombie spawner stack.");
        assertEquals(Material.AIR, Bukkit.getWorlds().get(0).getBlockAt(0, 64, 0).getType());
        assertEquals(0, stackSize(0));
        assertEquals(3, spawnerItems("steve"));
    }

    @Test
    void crouchingPlacesTheWholeHandAndARightClickOpensTheSpawnerGui() {
        List<String> out = run("join eve", "spawner-stacking give eve ZOMBIE 3", "sneak eve on", "place eve SPAWNER 60 64 0",
                "wait 2", "use eve 60 64 0");
        assertPrinted(out, "[to eve] You placed a Zombie spawner stack with 3 spawners.");
        assertEquals(3, stackSize(60));
        // Each § and the character after it are stripped, so the title is compared without
        // formatting codes.
        assertEquals("Zombie Spawners (3)", Bukkit.getPlayer("eve").getOpenInventory().getTitle().replaceAll("§.", ""));
        // Closing the GUI and turning sneaking off keeps this player's state from affecting later
        // lines.
        run("close eve", "sneak eve off");
    }

    @Test
    void aSpawnerOfAnotherTypeStartsItsOwnStack() {
        // The skeleton spawner at x 21 sits next to the zombie stack at x 20 but starts its own
        // stack of 1.
        List<String> out = run("join alex", "spawner-stacking give alex ZOMBIE 1", "place alex SPAWNER 20 64 0", "wait 2",
                "spawner-stacking give alex SKELETON 1", "place alex SPAWNER 21 64 0", "wait 2");
        assertPrinted(out, "[to alex] You placed a Skeleton spawner stack with 1 spawners.");
        assertEquals(1, stackSize(20));
        assertEquals(1, stackSize(21));
    }

    @Test
    void miningATaxedSpawnerCostsMoneyExceptDuringGrace() {
        // Both placements at x 41 join the stack at x 40, giving three iron golem spawners.
        run("join tom", "spawner-stacking give tom IRON_GOLEM 3", "place tom SPAWNER 40 64 0", "wait 2",
                "place tom SPAWNER 41 64 0", "wait 2", "place tom SPAWNER 41 64 0", "wait 2");
        assertEquals(3, stackSize(40));

        // 10000 per iron golem spawner: tom has nothing
        List<String> out = run("break tom 40 64 0", "wait 1");
        assertPrinted(out, "[to tom] You don't have enough money to mine this spawner! It requires 10,000 to mine.");
        assertEquals(3, stackSize(40));

        Player tom = Bukkit.getPlayer("tom");
        // With 15000 given, one removal costs 10000 and leaves 5000.
        out = run("eco give tom 15000", "break tom 40 64 0", "wait 1");
        assertPrinted(out, "[to tom] You paid $10000 to remove 1 Iron Golem spawners. 2 are left in the stack.");
        assertEquals(5000, FactionsKore.getEconomy().getBalance(tom));
        assertEquals(2, stackSize(40));

        // Grace is turned off again within the same run so later lines pay the tax; meanwhile a
        // removal costs nothing and the balance stays at 5000.
        out = run("grace enable", "break tom 40 64 0", "wait 1", "grace disable");
        assertPrinted(out, "[to tom] You removed 1 Iron Golem spawners. 1 are left in the stack.");
        assertEquals(5000, FactionsKore.getEconomy().getBalance(tom));
        assertEquals(1, stackSize(40));
    }

    @Test
    void theGiveCommandChecksItsArgumentsAndPermission() {
        // DRAGONFLY is not an EntityType constant, so the console give fails. sam, who lacks the
        // admin permission, then runs the command himself; neither attempt gives anything.
        List<String> out = run("join sam", "spawner-stacking give sam DRAGONFLY 1", "as sam /spawner-stacking give sam ZOMBIE 1");
        assertPrinted(out, "DRAGONFLY is not a valid entity.");
        assertFalse(out.stream().anyMatch(line -> line.contains("You've been given")), String.join("\n", out));
        assertEquals(0, spawnerItems("sam"));
    }

    @Test
    void addingToAFullStackFromTheGuiKeepsTheSpawner() {
        // Sneaking places all 100 as one stack; a further placement at x 101 leaves it at 100.
        run("join ivy", "spawner-stacking give ivy ZOMBIE 100", "sneak ivy on", "place ivy SPAWNER 100 64 0", "wait 2",
                "hold ivy 1", "place ivy SPAWNER 101 64 0", "wait 2");
        assertEquals(100, stackSize(100));

        List<String> out = run("spawner-stacking give ivy ZOMBIE 1", "use ivy 100 64 0", "click ivy 0", "close ivy", "sneak ivy off");
        // Adding from the GUI is refused at 100 spawners, and the spawner item stays in the
        // inventory.
        assertPrinted(out, "[to ivy] This Zombie stack can't hold 1 more spawners (it holds 100).");
        assertEquals(100, stackSize(100));
        assertEquals(1, spawnerItems("ivy"));
    }
}
