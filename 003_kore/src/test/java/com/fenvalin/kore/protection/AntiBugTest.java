/*
 * Checks each anti-bug toggle against its exploit. It places blocks and makes liquids flow,
 * teleports players, clicks inventories and fires Bukkit events directly, then reads back block
 * types, health and cancel flags. bob (not op) and root (op) join once for all tests. The tests
 * share one world, so each uses its own coordinates and undoes what it changes: border size, held
 * items and open inventories.
 */
package com.fenvalin.kore.protection;

import com.fenvalin.kore.KoreServerTest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * anti-bug: each toggle blocks its exploit.
 */
class AntiBugTest extends KoreServerTest {

    @BeforeAll
    static void players() {
        // Runs once before all tests because the server and its players are static and shared.
        run("join bob", "op root", "join root");
    }

    @Test
    void noBlocksOnOrOutsideTheWorldBorder() {
        World world = server.getWorld("world");
        // A border of size 100 reaches from x -50 to 50. The block at -50 covers -50..-49 and
        // stays inside; the block at 50 covers 50..51 and lies outside. Both 49 and -50 are kept,
        // while 50 and z -51 are refused.
        world.getWorldBorder().setSize(100);
        run("place bob STONE -50 64 0", "place bob STONE 49 64 0", "place bob STONE 50 64 0", "place bob STONE 0 64 -51");
        // Puts the border back to the vanilla default size so that later tests are not confined.
        world.getWorldBorder().setSize(5.9999968E7);
        assertEquals(Material.STONE, typeAt(-50, 64, 0));
        assertEquals(Material.STONE, typeAt(49, 64, 0));
        assertEquals(Material.AIR, typeAt(50, 64, 0));
        assertEquals(Material.AIR, typeAt(0, 64, -51));
    }

    @Test
    void liquidsDoNotWashAwayRedstone() {
        // Water flowing onto the redstone wire is refused, while flowing into the empty block
        // beside it still works.
        run("place bob REDSTONE_WIRE 1 64 5", "place bob WATER 0 64 5", "flow 0 64 5 1 64 5", "flow 0 64 5 0 64 6");
        assertEquals(Material.REDSTONE_WIRE, typeAt(1, 64, 5));
        assertEquals(Material.WATER, typeAt(0, 64, 6));
    }

    @Test
    void vehiclesAreNotPlaced() {
        Player bob = server.getPlayerExact("bob");
        bob.getInventory().setItemInMainHand(new ItemStack(Material.OAK_BOAT));
        // Right-clicking a block while holding a boat is cancelled. Holding stone is not, which
        // shows the check is aimed at vehicles.
        assertTrue(interact(bob).isCancelled());
        bob.getInventory().setItemInMainHand(new ItemStack(Material.STONE));
        assertFalse(interact(bob).isCancelled());
        // Empties the hand again so that later tests start without the stone.
        bob.getInventory().setItemInMainHand(null);
    }

    private static PlayerInteractEvent interact(Player player) {
        // The event is built and fired by hand: a right-click on the top face of the block at 0 63
        // 0, using the item in the player's hand.
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getItemInHand(),
                player.getWorld().getBlockAt(0, 63, 0), BlockFace.UP);
        server.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void nobodyButAdminsFliesAboveTheLimit() {
        Player bob = server.getPlayerExact("bob");
        // bob is stopped and stays below 350. root, as an admin, reaches 400.
        assertPrinted(run("tp bob 3 400 3"), "[to bob] You can't fly that high!");
        assertTrue(bob.getLocation().getY() < 350);
        assertNotPrinted(run("tp root 3 400 3"), "fly that high");
        assertEquals(400, server.getPlayerExact("root").getLocation().getY());
        // Coming down from up there is fine.
        bob.teleport(new Location(bob.getWorld(), 3, 400, 3));
        assertNotPrinted(run("tp bob 3 380 3"), "fly that high");
        assertEquals(380, bob.getLocation().getY());
    }

    @Test
    void theVoidSendsToSpawn() {
        run("tp bob 3 -80 3");
        Location at = server.getPlayerExact("bob").getLocation();
        // The expected location is rebuilt without yaw and pitch, so only the world and the
        // coordinates are compared.
        assertEquals(new Location(server.getWorld("world"), 0, 75, 0), new Location(at.getWorld(), at.getX(), at.getY(), at.getZ()));
    }

    @Test
    void spawnersStayOutOfEnderChestsButForAdmins() {
        server.getPlayerExact("bob").getInventory().clear();
        server.getPlayerExact("root").getInventory().clear();
        // Both players open the same ender chest while holding a spawner.
        run("place bob ENDER_CHEST 7 64 7", "give bob SPAWNER", "give root SPAWNER", "use bob 7 64 7", "use root 7 64 7");
        assertPrinted(run("click bob 27"), "[to bob] You can't put spawners in your enderchest!");
        assertEquals(Material.SPAWNER, server.getPlayerExact("bob").getInventory().getItem(0).getType());
        // For root the click goes through and the spawner ends up on his cursor.
        assertNotPrinted(run("click root 27"), "enderchest");
        assertEquals(Material.SPAWNER, server.getPlayerExact("root").getItemOnCursor().getType());
        // Closes both views so later tests do not run with an ender chest open.
        run("close bob", "close root");
    }

    @Test
    void shootingYourselfDoesNoDamage() {
        // bob's own arrow leaves him at full health, while root takes 6 and drops to 14.
        run("shoot bob bob", "shoot bob root");
        assertEquals(20, server.getPlayerExact("bob").getHealth());
        assertEquals(14, server.getPlayerExact("root").getHealth());
    }

    @Test
    void withersAreNotBuiltAndBlazesDoNotDrown() {
        LivingEntity wither = (LivingEntity) server.getWorld("world").spawnEntity(new Location(server.getWorld("world"), 0, 64, 0), EntityType.WITHER);
        // The same wither is checked under two spawn reasons. Only a wither built by players is
        // cancelled; a custom spawn is let through.
        CreatureSpawnEvent built = new CreatureSpawnEvent(wither, CreatureSpawnEvent.SpawnReason.BUILD_WITHER);
        CreatureSpawnEvent summoned = new CreatureSpawnEvent(wither, CreatureSpawnEvent.SpawnReason.CUSTOM);
        server.getPluginManager().callEvent(built);
        server.getPluginManager().callEvent(summoned);
        assertTrue(built.isCancelled());
        assertFalse(summoned.isCancelled());

        LivingEntity blaze = (LivingEntity) server.getWorld("world").spawnEntity(new Location(server.getWorld("world"), 0, 64, 0), EntityType.BLAZE);
        // The drowning hit is blocked and the other 4 points land, taking the blaze from 20 to 16
        // health.
        run("damage " + blaze.getEntityId() + " 4 DROWNING", "damage " + blaze.getEntityId() + " 4 FIRE");
        assertEquals(16, blaze.getHealth());
    }

    @Test
    void redstoneClocksFasterThanTheLimitAreBroken() throws InterruptedException {
        // Each torch first gets one update. The sleep lets more than a second of real time pass
        // before the burst, and then torch 9 gets 60 updates and torch 25 gets 40. The limit lies
        // between those counts, so only the torch at x 9 is broken.
        run("place bob REDSTONE_TORCH 9 64 9", "place bob REDSTONE_TORCH 25 64 9");
        redstone(9, 1);
        redstone(25, 1);
        Thread.sleep(1100);
        redstone(9, 60);
        redstone(25, 40);
        run("wait 2");
        assertEquals(Material.AIR, typeAt(9, 64, 9));
        assertEquals(Material.REDSTONE_TORCH, typeAt(25, 64, 9));
    }

    private static void redstone(int x, int times) {
        // Fires `times` power changes from 0 to 15 at (x, 64, 9) without any real circuit.
        for (int i = 0; i < times; i++)
            server.getPluginManager().callEvent(new BlockRedstoneEvent(server.getWorld("world").getBlockAt(x, 64, 9), 0, 15));
    }
}
