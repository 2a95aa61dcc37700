/*
 * Exercises attemptFill directly, since no command reaches it. Each call is wrapped so that only
 * the messages it produced are returned. Afterwards each test checks the inventory slots and the
 * economy balance. Each test uses its own player at its own far-apart spot, so players don't count
 * as nearby enemies of one another.
 */
package com.fenvalin.kore.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.kore.feature.ObbyFillFeature;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * obbyfill: attemptFill(player) fills the empty inventory slots with bought stacks of obsidian.
 * It has no command: other code calls it.
 */
class ObbyFillTest extends KoreServerTest {

    /**
     * Draining the output first leaves only the lines printed by this fill.
     */
    private static List<String> fill(String name) {
        server.takeOutput();
        FactionsKore.get().getFeature(ObbyFillFeature.class).attemptFill(Bukkit.getPlayer(name));
        return server.takeOutput();
    }

    @Test
    void fillsTheEmptySlotsForTheirPrice() {
        run("join amy", "tp amy -1000 64 -1000", "give amy DIAMOND 1", "eco give amy 10000");
        assertPrinted(fill("amy"), "[to amy] Filled 35 slots with obsidian for $8,750");
        Player amy = Bukkit.getPlayer("amy");
        assertEquals(Material.OBSIDIAN, amy.getInventory().getItem(35).getType());
        assertEquals(64, amy.getInventory().getItem(35).getAmount());
        assertEquals(1250, FactionsKore.getEconomy().getBalance(amy), 0.001);
        // A second fill straight after the first is refused by the cooldown.
        assertPrinted(fill("amy"), "[to amy] You can fill again in");
    }

    @Test
    void tooLittleMoneyUndoesTheFill() {
        run("join bob", "tp bob 2000 64 2000", "eco give bob 1000");
        // $1,000 doesn't cover filling every empty slot. Both the inventory and the balance must
        // come out unchanged, so the stacks put in are taken back.
        assertPrinted(fill("bob"), "[to bob] You don't have enough money to fill your inventory.");
        Player bob = Bukkit.getPlayer("bob");
        assertNull(bob.getInventory().getItem(0));
        assertEquals(1000, FactionsKore.getEconomy().getBalance(bob), 0.001);
    }

    @Test
    void anEnemyNearRefusesIt() {
        // dan stands 4 blocks from cat and shares no faction with her, which is enough to block
        // the fill.
        run("join cat", "join dan", "eco give cat 100000", "tp cat 1000 64 1000", "tp dan 1004 64 1000");
        assertPrinted(fill("cat"), "[to cat] You can't fill with an enemy nearby.");
        assertNull(Bukkit.getPlayer("cat").getInventory().getItem(0));
    }
}
