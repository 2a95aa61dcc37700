package com.fenvalin.kore.cannoning;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Dispenser;
import org.bukkit.inventory.ItemStack;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * What the tests of the cannoning jobs share.
 */
abstract class CannoningTest extends KoreServerTest {

    static void assertNotPrinted(List<String> output, String text) {
        assertFalse(output.stream().anyMatch(line -> line.contains(text)),
                () -> "did not expect \"" + text + "\" in:\n" + String.join("\n", output));
    }

    static Material typeAt(int x, int y, int z) {
        return server.getWorld("world").getBlockAt(x, y, z).getType();
    }

    static double balance(String player) {
        return FactionsKore.getEconomy().getBalance(Bukkit.getOfflinePlayer(player));
    }

    /**
     * How many of a material the dispenser at x y z holds.
     */
    static int countIn(int x, int y, int z, Material material) {
        Dispenser dispenser = (Dispenser) server.getWorld("world").getBlockAt(x, y, z).getState();
        return Arrays.stream(dispenser.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }
}
