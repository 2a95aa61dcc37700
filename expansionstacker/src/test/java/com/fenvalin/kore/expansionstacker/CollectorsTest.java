/*
 * Tests collection beacons: a beacon placed on a faction's claimed chunk collects the drops from
 * spawners in that chunk and sells them through the shop when its GUI is clicked. Each leader
 * teleports to their own x coordinate, creates a faction and claims the chunk there, so tests on
 * the shared server stay in separate chunks. The tests check paying into the economy, cancelling
 * through PlayerCollectorSellEvent, where a beacon may be placed, and who may use or break it.
 */
package com.fenvalin.kore.expansionstacker;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.event.collectors.PlayerCollectorSellEvent;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CollectorsTest extends StackerServerTest {

    private static Material blockAt(int x, int z) {
        return Bukkit.getWorlds().get(0).getBlockAt(x, 64, z).getType();
    }

    private static double balance(String player) {
        return FactionsKore.getEconomy().getBalance(Bukkit.getPlayer(player));
    }

    /** A player with the collectors permission who leads a faction that claimed the chunk at x z. */
    private static void leader(String player, String faction, int x, int z) {
        // The teleport comes before /f claim so that the claim covers the chunk at x z.
        run("join " + player, "perm " + player + " factionskore.base.collectors", "tp " + player + " " + x + " 64 " + z, "as " + player + " /f create " + faction, "as " + player + " /f claim");
    }

    @Test
    void aCollectorCollectsTheSpawnerDropsOfItsChunkAndSellsThem() {
        leader("bob", "Bobs", 100, 100);
        // The spawner at 103 is in the same chunk as the beacon at 100, and "wait 2" comes before
        // the spawner runs.
        List<String> out = run("collectors give bob 1", "place bob BEACON 100 64 100",
                "spawner-stacking give bob ZOMBIE 1", "place bob SPAWNER 103 64 100", "wait 2",
                "spawner 103 64 100", "spawner 103 64 100", "spawner 103 64 100");
        assertPrinted(out, "[to bob] You were given 1 collection beacons!");
        assertPrinted(out, "The spawner spawned nothing");
        assertEquals(Material.BEACON, blockAt(100, 100));

        // What the shop doesn't buy stays in the collector.
        out = run("use bob 100 64 100", "click bob 0");
        assertPrinted(out, "[to bob] Opening collection beacon GUI...");
        // At a sell price of 2, $6 is three rotten flesh, one for each spawner run.
        assertPrinted(run("editshop ROTTEN_FLESH 5 2", "click bob 0"), "[to bob] Sold $6 worth of items and deposited it into your balance!");
        assertEquals(6, balance("bob"));

        // Nothing left to sell
        out = run("click bob 0");
        // The earlier sale emptied the collector, so clicking again leaves the balance at 6.
        assertEquals(6, balance("bob"));
    }

    @Test
    void aCancelledSellEventPaysNothing() {
        leader("cid", "Cids", 200, 100);
        Listener cancel = new Listener() {
            @EventHandler
            public void onSell(PlayerCollectorSellEvent event) {
                event.setCancelled(true);
            }
        };
        Bukkit.getPluginManager().registerEvents(cancel, FactionsKore.get());
        run("editshop BONE 5 3", "collectors give cid 1", "place cid BEACON 200 64 100", "spawner-stacking give cid SKELETON 1",
                "place cid SPAWNER 203 64 100", "wait 2", "spawner 203 64 100", "use cid 200 64 100", "click cid 0");
        assertEquals(0, balance("cid"));

        HandlerList.unregisterAll(cancel);
        // The GUI is closed and opened again after the listener is removed. The balance of 3 is
        // the price of one bone.
        run("close cid", "spawner 203 64 100", "use cid 200 64 100", "click cid 0");
        assertEquals(3, balance("cid"));
    }

    @Test
    void placingNeedsAFactionItsOwnLandAndAFreeChunk() {
        List<String> out = run("join dan", "perm dan factionskore.base.collectors", "collectors give dan 2", "tp dan 300 64 100", "place dan BEACON 300 64 100");
        assertPrinted(out, "[to dan] You can't use collectors without a faction!");
        assertEquals(Material.AIR, blockAt(300, 100));

        out = run("as dan /f create Dans", "place dan BEACON 300 64 100");
        // Having a faction is not enough: the land must also be claimed.
        assertPrinted(out, "[to dan] You can't place a collection beacon in the wilderness!");
        assertEquals(Material.AIR, blockAt(300, 100));

        // Blocks 300 and 302 both lie in chunk 18 (288 to 303), so the second beacon is refused
        // and its spot stays air.
        out = run("as dan /f claim", "place dan BEACON 300 64 100", "place dan BEACON 302 64 100");
        assertEquals(Material.BEACON, blockAt(300, 100));
        assertPrinted(out, "[to dan] This chunk already contains a collection beacon!");
        assertEquals(Material.AIR, blockAt(302, 100));
    }

    @Test
    void onlyHighEnoughMembersOfTheOwningFactionUseIt() {
        leader("eve", "Eves", 400, 100);
        run("collectors give eve 1", "place eve BEACON 400 64 100");
        leader("fay", "Fays", 500, 100);
        List<String> out = run("use fay 400 64 100");
        // A leader of another faction is turned away from a beacon that Eves owns.
        assertPrinted(out, "[to fay] You can't use that collection beacon!");

        // gus joins Eves as a plain member. Both his use and his break are refused, and the beacon
        // stays.
        out = run("kore disable roster", "join gus", "perm gus factionskore.base.collectors", "as gus /f join Eves", "use gus 400 64 100", "break gus 400 64 100");
        assertPrinted(out, "[to gus] You aren't a high enough role to use a collection beacon!");
        assertEquals(Material.BEACON, blockAt(400, 100));

        out = run("break eve 400 64 100", "wait 1");
        assertEquals(Material.AIR, blockAt(400, 100));
        // When its owner breaks it, the beacon drops back into eve's inventory as an item.
        assertPrinted(run("inv eve"), "BEACON x1");
    }
}
