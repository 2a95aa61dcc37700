package com.fenvalin.kore.cannoning;

import com.fenvalin.kore.KoreServerTest;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.Dispenser;
import org.bukkit.inventory.ItemStack;

/**
 * What the tests of the cannoning jobs share.
 */
abstract class CannoningTest extends KoreServerTest {

    /**
     * How many of a material the dispenser at x y z holds.
     */
    static int countIn(int x, int y, int z, Material material) {
        // The block at x y z must be a dispenser, or the cast throws.
        Dispenser dispenser = (Dispenser) server.getWorld("world").getBlockAt(x, y, z).getState();
        // Empty slots are null and get skipped. The amounts of every stack of the material are
        // added up.
        return Arrays.stream(dispenser.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }
}
