/*
 * Drives the shared test server with scripted commands to check that player stats are counted,
 * read back through PlaceholderAPI, shown in the /stats GUI and ranked by /stats top. Each stat is
 * read by resolving a `%kore_stats_<stat>%` placeholder for a named online player, so the player
 * must have joined earlier in the same test.
 */
package com.fenvalin.kore.factioninfo;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * stats: kills, deaths, mob kills, cane, spawners and play time per player; /stats (player) shows them in a GUI,
 * /stats top (cane|kills|time) the best ten.
 */
class StatsTest extends KoreServerTest {

    /**
     * Placeholders resolve to text, so counts come back as strings such as "1".
     */
    private static String stat(String player, String stat) {
        return PlaceholderAPI.setPlaceholders(Bukkit.getPlayer(player), "%kore_stats_" + stat + "%");
    }

    @Test
    void whatPlayersDoIsCountedShownAndRanked() {
        run("op ann", "join ann", "join bob", "damage bob 40 by ann");
        // The first line of the spawn output ends in "#<id>". The greedy pattern removes
        // everything up to the last '#', which leaves the entity id to use as a damage target.
        String zombie = run("spawn ZOMBIE 5 64 5").get(0).replaceAll(".*#", "");
        // The 100 damage kills the zombie. Placing cane and then breaking it is what counts one
        // cane.
        run("damage " + zombie + " 100 by ann", "place ann SUGAR_CANE 1 64 1", "break ann 1 64 1", "place ann SPAWNER 2 64 2");

        assertEquals("1", stat("ann", "killed"));
        assertEquals("1", stat("bob", "died"));
        assertEquals("1", stat("ann", "mobkills_ZOMBIE"));
        assertEquals("1", stat("ann", "cane"));
        assertEquals("1", stat("ann", "spawners-placed"));

        // Slot 10 of the opened GUI holds the combat stats item. The "§." pattern removes each
        // colour code, so the lore compares as plain text.
        run("as ann /stats bob", "wait 3");
        assertEquals("[Kills: 0, Deaths: 1, Kill streak: 0, Highest kill streak: 0, Mob kills: 0]",
                Bukkit.getPlayer("ann").getOpenInventory().getTopInventory().getItem(10).getItemMeta().getLore().toString()
                        .replaceAll("§.", ""));

        // The top lists are rebuilt at every sync (sync-time-minutes).
        assertPrinted(run("as ann /stats top kills", "wait 1"), "[to ann] There is no valid data to display!");
        // Before any sync the kills list is empty. The long wait lets a sync rebuild it, and the
        // list then ranks ann with her one kill.
        List<String> top = run("wait 6000", "as ann /stats top kills", "wait 1");
        assertPrinted(top, "[to ann] ----- KILLS TOP -----");
        assertPrinted(top, "[to ann] 1. ann - 1");
    }

    @Test
    void wrongArgumentsAreTold() {
        run("op cid", "join cid");
        // An unknown player name and an unknown top category each get their own message.
        assertPrinted(run("as cid /stats nobody", "wait 1"), "[to cid] nobody has never logged on before!");
        assertPrinted(run("as cid /stats top gold", "wait 1"), "[to cid] Please enter a valid stat type! cane/kills/time");
    }
}
