/*
 * Checks that the plugin's shop, hologram and vanish providers work through the plugins loaded on
 * the shared test server, and that no provider is chosen when those plugins are missing. Each test
 * drives the server with run(...) commands and checks the printed output with assertPrinted. Sell
 * listeners are registered on the plugin manager and removed in finally blocks, because the server
 * is shared and a listener left behind would double or cancel sales in later tests. The last test
 * stops the shared server, starts a bare one and restarts the shared one in finally, so the tests
 * after it get the full server back.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.kore.integration.hologram.Hologram;
import com.fenvalin.kore.integration.shop.ShopProvider;
import com.fenvalin.kore.integration.shop.event.KoreShopSellItemEvent;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProvidersTest extends KoreServerTest {

    /** Doubles the price of sales, or cancels them; keeps the last one. */
    static class SaleListener implements Listener {
        /**
         * When true, every sale this listener sees is cancelled, after its price has been doubled.
         */
        boolean cancel;
        /**
         * Keeps the most recent event so a test can check the sold item and amount after the
         * command has returned.
         */
        KoreShopSellItemEvent last;

        @EventHandler
        public void onSell(KoreShopSellItemEvent event) {
            last = event;
            event.setPrice(event.getPrice() * 2);
            event.setCancelled(cancel);
        }
    }

    @Test
    void sellsAtTheShopPluginsPriceAndFiresTheSellEvent() {
        run("editshop WHEAT 3 2", "join bob", "give bob WHEAT 5");
        ShopProvider shop = FactionsKore.get().getShopProvider();
        // The assertions show that editshop WHEAT 3 2 sets a buy price of 3 and a sell price of 2
        // each, so 5 wheat sell for 5 * 2 = 10 and buy for 5 * 3 = 15.
        assertEquals(10, shop.getItemStackSellPrice(new ItemStack(Material.WHEAT, 5)));
        assertEquals(15, shop.getItemStackBuyPrice(new ItemStack(Material.WHEAT, 5)));

        SaleListener listener = new SaleListener();
        Bukkit.getPluginManager().registerEvents(listener, FactionsKore.get());
        try {
            // The listener doubles the shop's 10 to 20, so both the message and the balance show
            // the price the event ended with, not the shop's price.
            assertPrinted(run("as bob /sell"), "[to bob] Sold 5 WHEAT for 20.0.");
            assertEquals(20, FactionsKore.getEconomy().getBalance(Bukkit.getPlayer("bob")));
            assertEquals(Material.WHEAT, listener.last.getSoldItem().getType());
            assertEquals(5, listener.last.getSellAmount());
        } finally {
            // Unregistering in finally keeps the doubling listener away from sales in later tests,
            // even when an assertion fails.
            HandlerList.unregisterAll(listener);
        }
    }

    @Test
    void aCancelledSellEventStopsTheSaleAndAnUnpricedItemHasNoPrice() {
        run("editshop CACTUS 5 4", "join carl", "give carl CACTUS 2");
        SaleListener listener = new SaleListener();
        listener.cancel = true;
        Bukkit.getPluginManager().registerEvents(listener, FactionsKore.get());
        try {
            assertPrinted(run("as carl /sell"), "[to carl] The sale was cancelled.");
            Player carl = Bukkit.getPlayer("carl");
            // A balance of 0 and two cacti still in the main hand show that a cancelled event
            // neither pays the player nor takes the items.
            assertEquals(0, FactionsKore.getEconomy().getBalance(carl));
            assertEquals(2, carl.getInventory().getItemInMainHand().getAmount());
        } finally {
            HandlerList.unregisterAll(listener);
        }
        // DIRT was never priced with editshop, and the provider returns -1 for it.
        assertEquals(-1, FactionsKore.get().getShopProvider().getItemStackSellPrice(new ItemStack(Material.DIRT, 3)));
    }

    @Test
    void aHologramShowsItsLinesAndChangesThem() {
        Location at = new Location(Bukkit.getWorld("world"), 10.5, 70, -3.5);
        Hologram hologram = FactionsKore.get().getHologramProvider().createHologram(at);
        hologram.addLine("Koth");
        hologram.addLine("Held by nobody");
        // The listing prints the world and the x y z coordinates with y as a double (70 becomes
        // 70.0), then the lines joined by " | ".
        assertPrinted(run("holograms"), "FactionsKore hologram at world 10.5 70.0 -3.5: Koth | Held by nobody");

        // setLine(1) replaces "Held by nobody". addLine(1, ...) then inserts above it and pushes
        // it to index 2, which gives Koth, 2:00 left, Held by Red.
        hologram.setLine(1, "Held by Red");
        hologram.addLine(1, "2:00 left");
        assertPrinted(run("holograms"), ": Koth | 2:00 left | Held by Red");
        assertEquals(3, hologram.length());

        hologram.removeLine(0);
        // After index 0 is removed, moving up one block changes only y, from 70.0 to 71.0.
        hologram.teleport(at.clone().add(0, 1, 0));
        assertPrinted(run("holograms"), "at world 10.5 71.0 -3.5: 2:00 left | Held by Red");

        hologram.setLines(List.of("Boss", "100 HP"));
        assertPrinted(run("holograms"), ": Boss | 100 HP");

        hologram.delete();
        assertTrue(hologram.isDeleted());
        assertPrinted(run("holograms"), "There are no holograms.");
    }

    @Test
    void vanishGoesThroughTheVanishPlugin() {
        // started holds the output from server startup, where the plugin reports which vanish
        // plugin it hooked.
        assertPrinted(started, "Found vanish plugin: SuperVanish");
        run("join dan");
        Player dan = Bukkit.getPlayer("dan");
        // Hiding dan through the plugin makes the next /vanish report him as visible again, so the
        // command and hidePlayer share the same state.
        FactionsKore.hidePlayer(dan);
        assertTrue(FactionsKore.isPlayerVanishedOrInStaff(dan));
        assertPrinted(run("as dan /vanish"), "[to dan] You are visible again.");
        assertFalse(FactionsKore.isPlayerVanished(dan));

        assertPrinted(run("as dan /vanish"), "[to dan] You are vanished.");
        assertTrue(FactionsKore.isPlayerVanished(dan));
        // showPlayer undoes the vanish from the command, so the next /vanish vanishes him again
        // instead of showing him.
        FactionsKore.showPlayer(dan);
        assertPrinted(run("as dan /vanish"), "[to dan] You are vanished.");
        // Leaves dan visible so no vanished player carries over to later tests.
        FactionsKore.showPlayer(dan);
    }

    @Test
    void withoutTheirPluginsNoProviderIsChosen(@TempDir Path other) {
        server.shutdown();
        // The bare server runs in its own temporary folder and leaves out the three integration
        // plugins named in the set.
        CraftServer bare = CraftServer.start(other.toFile(), List.of(new File("target/classes")), Set.of("EconomyShopGUI", "HolographicDisplays", "SuperVanish"));
        try {
            assertPrinted(bare.takeOutput(), "Couldn't find a vanish plugin!");
            assertNull(FactionsKore.get().getShopProvider());
            assertNull(FactionsKore.get().getHologramProvider());
            // The player joins through bare.perform, because the helper run goes to the shared
            // server.
            bare.perform("join erin");
            assertFalse(FactionsKore.isPlayerVanished(Bukkit.getPlayer("erin")));
        } finally {
            bare.shutdown();
            // Restarting inside finally gives later tests the full server back even if an
            // assertion above failed.
            restart();
        }
    }
}
