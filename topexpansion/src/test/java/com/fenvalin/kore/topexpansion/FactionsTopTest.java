/*
 * Checks the factionstop expansion end to end on the server that TopServerTest starts. Each test
 * may rewrite factionstop.yml through (text, replacement) pairs given to start, sets up factions
 * with faction(), which claims one chunk per faction and places pig spawners in it, then runs
 * command lines and matches the printed lines. Each pig spawner here is worth $50,000 and ranking
 * is highest worth first.
 */
package com.fenvalin.kore.topexpansion;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.topexpansion.event.FTopKnockEvent;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * factionstop: factions ranked by the worth of the spawners in their claims.
 */
class FactionsTopTest extends TopServerTest {

    @Test
    void topRanksFactionsByTheWorthOfTheSpawnersInTheirClaims() throws Exception {
        start();
        faction("bob", "Alpha", 0, 2);
        faction("amy", "Beta", 2, 1);

        List<String> top = run("as amy /f top");
        assertPrinted(top, "[to amy] ---------- Factions Top (Page 1/1) ----------");
        // Alpha has 2 spawners (2 × $50,000) and Beta 1, so Alpha is first; the trailing space
        // ends the amount, so a larger sum starting with the same digits would not match.
        assertPrinted(top, "[to amy] 1. Alpha - $100,000 ");
        assertPrinted(top, "[hover amy] Pig spawners: 2 ($100,000)");
        assertPrinted(top, "[to amy] 2. Beta - $50,000 ");
        List<String> worth = run("as bob /f worth Beta", "wait 1");
        assertPrinted(worth, "[to bob] ----- Beta's Worth ----- (#2)");
        assertPrinted(worth, "[to bob] Spawners: 1");
    }

    @Test
    void onlySpawnersStandingInClaimsCount() throws Exception {
        // Gamma, in chunk 2 with 3 spawners ($150,000), is excluded by rewriting the empty
        // exclusion list.
        start("exclusions: []", "exclusions: [Gamma]");
        faction("bob", "Alpha", 0, 2);
        faction("gus", "Gamma", 2, 3);

        // A broken spawner stops counting; one in the wilderness counts once its chunk is claimed, until unclaimed.
        run("break bob 0 64 1", "place bob SPAWNER 20 64 1", "wait 2");
        assertWorth("Alpha", "$50,000");
        // The spawner at x = 20 stands in chunk 1, next to Alpha's chunk 0; x = 24 puts bob in
        // that chunk, and claiming it counts the spawner already there, taking Alpha from 1 to 2
        // spawners.
        run("tp bob 24 64 8", "as bob /f claim", "wait 2");
        assertWorth("Alpha", "$100,000");
        run("as bob /f unclaim", "wait 2");
        assertWorth("Alpha", "$50,000");
        // Excluded factions keep their worth but stay out of the ranking.
        assertWorth("Gamma", "$150,000");
        List<String> top = run("as bob /f top");
        assertPrinted(top, "1. Alpha - $50,000 ");
        assertNotPrinted(top, "Gamma");
    }

    @Test
    void pagesAndArgumentsThatDontFit() throws Exception {
        start();
        faction("bob", "Alpha", 0, 1);
        // Ten more factions with no claims, so Alpha with its one spawner leads and F1 to F10 fill
        // places 2 to 11 in an order the test leaves open, hence only the prefix "F" is matched.
        for (int i = 1; i <= 10; i++)
            run("join p" + i, "as p" + i + " /f create F" + i);
        run("wait 3");

        List<String> first = run("as bob /f top");
        // Eleven factions at ten a page give two pages: page 1 ends at place 10 and page 2 holds
        // only place 11, so pages 3 and 0 below are refused.
        assertPrinted(first, "(Page 1/2)");
        assertPrinted(first, "1. Alpha - $50,000 ");
        assertPrinted(first, "10. F");
        assertNotPrinted(first, "11. F");
        List<String> second = run("as bob /f top 2");
        assertPrinted(second, "(Page 2/2)");
        assertPrinted(second, "11. F");
        assertNotPrinted(second, "Alpha");
        assertPrinted(run("as bob /ftop 3"), "[to bob] That page doesn't exist!");
        assertPrinted(run("as bob /ftop 0"), "[to bob] That page doesn't exist!");
        assertPrinted(run("as bob /f worth", "wait 1"), "[to bob] Usage: /f worth (faction)");
        assertPrinted(run("as bob /f worth Nope", "wait 1"), "[to bob] That faction doesn't exist!");
        // Without progressive faction top there is no setpotential.
        assertPrinted(run("as bob /ftop setpotential Alpha 50"), "[to bob] setpotential isn't a valid number!");
        // The line has no "as" prefix, so the command does not come from a player and is refused.
        assertPrinted(run("factionstop"), "Only players can use this command!");
    }

    @Test
    void recalculatingCountsEveryClaimAndAnnouncesWhoTookAPlace() throws Exception {
        // The replacement keeps the pauseWhileUnderXTps line and adds knock-messages with
        // only-broadcast-above-value 0, so Beta taking first place with $150,000 gets announced.
        start("  pauseWhileUnderXTps: 15.0\n", "  pauseWhileUnderXTps: 15.0\n  knock-messages:\n    only-broadcast-above-value: 0\n");
        List<FTopKnockEvent> knocks = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onKnock(FTopKnockEvent event) {
                knocks.add(event);
            }
        }, FactionsKore.get());
        faction("bob", "Alpha", 0, 2);
        faction("amy", "Beta", 2, 1);
        run("join root", "perm root factionskore.admin.factionstop");

        // bob lacks factionskore.admin.factionstop, so recalculate is not taken as a subcommand
        // and is rejected as a number instead.
        assertPrinted(run("as bob /ftop recalculate"), "[to bob] recalculate isn't a valid number!");
        // The second recalculation finds the first still running and is refused; wait 5 lets the
        // first one finish.
        List<String> out = run("as root /ftop recalculate", "as root /ftop recalculate", "wait 5");
        assertPrinted(out, "[to root] Resyncing factions top.");
        assertPrinted(out, "[to root] Factions top is already resyncing!");
        assertPrinted(out, "[to root] Factions top successfully resynchronized.");
        // The first recalculation finds the same spawners, so the order stays Alpha, Beta and no
        // knock event fires.
        assertTrue(knocks.isEmpty());

        // Spawners that no player placed are only found by recalculating.
        Bukkit.getWorld("world").getBlockAt(34, 64, 1).setType(Material.SPAWNER);
        Bukkit.getWorld("world").getBlockAt(35, 64, 1).setType(Material.SPAWNER);
        // The blocks at x = 34 and 35 lie in Beta's chunk 2 but were set directly, so Beta still
        // shows only its one placed spawner.
        assertPrinted(run("as amy /f top"), "2. Beta - $50,000 ");
        out = run("as root /ftop recalculate", "wait 5");
        // After recounting, Beta has 3 spawners ($150,000) against Alpha's 2 ($100,000); the
        // message goes to bob as a member of Alpha.
        assertPrinted(out, "[to bob] Beta Just took Alpha's #1 spot on FTOP!");
        assertPrinted(out, "1. Beta - $150,000");
        assertEquals(1, knocks.size());
        assertEquals(FactionsKore.getIntegration().getIdFromTag("Alpha"), knocks.get(0).getKnockedID());
        assertEquals(FactionsKore.getIntegration().getIdFromTag("Beta"), knocks.get(0).getOvertakingID());
    }

    @Test
    void setPotentialMovesTheProgressOfAFactionsSpawners() throws Exception {
        // Rewrites every "    enabled: false" at that indentation to true, which turns progressive
        // faction top on.
        start("    enabled: false", "    enabled: true");
        faction("bob", "Alpha", 0, 2);
        run("join root", "perm root factionskore.admin.factionstop");

        // Newly placed spawners are worth nothing yet; the potential list shows their full worth.
        List<String> top = run("as bob /f top");
        assertPrinted(top, "1. Alpha - $0 ");
        assertNotPrinted(top, "POTENTIAL");
        assertPrinted(run("as bob /f ptop"), "1. Alpha - $100,000 ");
        // At 50% Alpha's $100,000 counts as $50,000 in the regular ranking.
        assertPrinted(run("as root /ftop setpotential Alpha 50"), "[to root] Set Alpha's potential percentage to 50.00!");
        assertPrinted(run("as bob /f top"), "1. Alpha - $50,000 ");
        assertPrinted(run("as root /ftop setpotential Alpha 150"), "[to root] 150.00 must be within 0 and 100.");
    }

    @Test
    void strikesTakeTheirLevelsPercentOffTheWorth() throws Exception {
        // The Factions plugin here keeps no strikes, so the level of 0 strikes applies.
        start("      1: 10", "      0: 20\n      1: 10");
        faction("bob", "Alpha", 0, 2);

        List<String> top = run("as bob /f top");
        // With 20% off at 0 strikes, Alpha's $100,000 is shown as $80,000.
        assertPrinted(top, "1. Alpha - $80,000 ");
        assertPrinted(top, "Strikes: 0 (-20%)");
    }

    @Test
    void placeholdersAnswerFromTheRanking() throws Exception {
        start();
        faction("bob", "Alpha", 0, 2);
        faction("amy", "Beta", 2, 1);
        // With two factions ranked, place 3 is empty; carl, in no faction, gets an empty optional
        // place but 0 from player_place.
        run("join carl");

        // amy belongs to Beta, so her place is 2; Alpha is place 1 with 2 pig spawners, and values
        // come without the dollar sign.
        assertEquals("Alpha 100,000 Beta 2 1 2 50,000", PlaceholderAPI.setPlaceholders(Bukkit.getPlayer("amy"),
                "%kore_factionstop_place_tag_1% %kore_factionstop_place_value_1% %kore_factionstop_place_tag_2% "
                        + "%kore_factionstop_player_place% %kore_factionstop_faction_place_Alpha% "
                        + "%kore_factionstop_place_1_spawner_count_pig% %kore_factionstop_faction_Beta_spawner_value_pig%"));
        // No faction at a place, and a player without a faction.
        assertEquals("||0", PlaceholderAPI.setPlaceholders(Bukkit.getPlayer("carl"),
                "%kore_factionstop_place_tag_3%|%kore_factionstop_player_place_optional%|%kore_factionstop_player_place%"));
    }

    /**
     * The trailing " (" marks where the amount ends, so a shorter expected amount does not match a
     * longer one that starts with it.
     */
    private void assertWorth(String tag, String worth) {
        assertPrinted(run("as bob /f worth " + tag, "wait 1"), "Worth: " + worth + " (");
    }

    @Test
    void setPotentialNeedsTheAdminPermission() throws Exception {
        start("    enabled: false", "    enabled: true");
        faction("bob", "Alpha", 0, 2);

        // Without the admin permission setpotential is rejected as a number, and Alpha staying at
        // $0 shows nothing was set.
        assertPrinted(run("as bob /ftop setpotential Alpha 50"), "[to bob] setpotential isn't a valid number!");
        assertPrinted(run("as bob /f top"), "1. Alpha - $0 ");
    }

    @Test
    void excludedFactionsStayOutOfThePotentialRanking() throws Exception {
        // Progressive on and Gamma excluded together; Gamma's 3 spawners would outrank Alpha's 2
        // if it were listed.
        start("    enabled: false", "    enabled: true", "exclusions: []", "exclusions: [Gamma]");
        faction("bob", "Alpha", 0, 2);
        faction("gus", "Gamma", 2, 3);

        List<String> top = run("as bob /f ptop");
        assertPrinted(top, "1. Alpha - $100,000 ");
        assertNotPrinted(top, "Gamma");
    }
}
