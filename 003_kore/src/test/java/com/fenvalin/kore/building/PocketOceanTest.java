/*
 * Places the feature's own pocket-ocean item through the server's place command, then inspects the
 * blocks of the chunk once the flood has had time to run. setUp runs once: amy founds Red and
 * claims the chunk around 40,40. bob and cat join later, in the second test, to cover the
 * refusals.
 */
package com.fenvalin.kore.building;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.kore.feature.PocketOceanFeature;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * pocketocean: placing the pocket ocean item in own land floods its chunk with water. It has no give command:
 * the item is the feature's pocket-ocean-item.
 */
class PocketOceanTest extends KoreServerTest {

    @BeforeAll
    static void setUp() {
        run("join amy", "perm amy factionskore.base.pocketocean", "as amy /f create Red", "tp amy 40 64 40",
                "as amy /f claim");
    }

    /**
     * Setting the amount on a clone leaves the feature's stack unchanged for the next call.
     */
    private static void giveOcean(String name, int amount) {
        ItemStack item = FactionsKore.get().getFeature(PocketOceanFeature.class).getPocketOceanItem().getStack().clone();
        item.setAmount(amount);
        Bukkit.getPlayer(name).getInventory().setItemInMainHand(item);
    }

    @Test
    void floodsTheChunkButLeavesBlocks() {
        World world = Bukkit.getWorlds().get(0);
        // Stone and snow are placed in the chunk beforehand. Afterwards the stone must still be
        // there, while the snow gives way to water.
        run("place amy STONE 33 70 33", "place amy SNOW 34 70 33");
        giveOcean("amy", 2);
        assertPrinted(run("place amy SPONGE 40 64 40"), "[to amy] Placed a pocket ocean.");
        // Of the two items held, exactly one is used up by the placement.
        assertEquals(1, Bukkit.getPlayer("amy").getInventory().getItemInMainHand().getAmount());
        assertPrinted(run("place amy SPONGE 41 64 41"), "[to amy] You are currently on cooldown!");

        // The flood is not immediate; 120 ticks give it time to cover the chunk.
        run("wait 120");
        // Block 40 is in chunk 2, which spans blocks 32 to 47. Corner 32,32 is checked at the
        // minimum height and 47,47 at the top, while x 48 belongs to the next chunk and stays air.
        assertEquals(Material.WATER, world.getBlockAt(32, world.getMinHeight(), 32).getType());
        assertEquals(Material.WATER, world.getBlockAt(47, world.getMaxHeight() - 1, 47).getType());
        assertEquals(Material.WATER, world.getBlockAt(40, 64, 40).getType());
        assertEquals(Material.WATER, world.getBlockAt(34, 70, 33).getType());
        assertEquals(Material.STONE, world.getBlockAt(33, 70, 33).getType());
        assertEquals(Material.AIR, world.getBlockAt(48, 64, 40).getType());
    }

    @Test
    void onlyInTheFactionsOwnLand() {
        run("join bob", "perm bob factionskore.base.pocketocean", "tp bob 200 64 200");
        giveOcean("bob", 1);
        // bob's chunk at 200,200 is unclaimed. Nothing below the spot turns to water, and the item
        // stays in his hand.
        assertPrinted(run("place bob SPONGE 200 64 200"), "[to bob] You can only place a pocket ocean in claimed territory.");
        assertEquals(Material.AIR, Bukkit.getWorlds().get(0).getBlockAt(200, 63, 200).getType());
        assertEquals(1, Bukkit.getPlayer("bob").getInventory().getItemInMainHand().getAmount());

        // cat has neither the permission nor membership of Red, though he stands in Red's land.
        run("join cat", "tp cat 40 64 40");
        giveOcean("cat", 1);
        assertPrinted(run("place cat SPONGE 41 64 41"), "[to cat] You don't have permission to do this.");
    }
}
