/*
 * Tests faction ban counts from LiteBans bans through the /bans command and the bans placeholder.
 * Each test builds its own faction, with members joined through the roster, and bans players by
 * console or by an op player. The tests then check the count, the listed names, what unbanning
 * does and the admin set command.
 */
package com.fenvalin.kore.factioninfo;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * bans: LiteBans bans of faction members are counted per faction; /bans lists them.
 */
class BansTest extends KoreServerTest {

    @Test
    void bansOfMembersAreCountedAndListed() {
        // The roster runs off the main thread, so the wait of 1 lets bob's entry land before he
        // joins Reds.
        run("join ann", "join bob", "join cid", "as ann /f create Reds", "as ann /roster add bob", "wait 1", "as bob /f join Reds");
        // A faction with no bans gets this message rather than a count of 0.
        assertPrinted(run("bans Reds"), "That faction doesn't have any banned players!");

        // cid has no faction: his ban counts for nobody.
        run("ban bob hacking", "ban ann", "ban cid");
        List<String> out = run("bans Reds");
        // Two bans count, bob's and ann's; the ban reason makes no difference.
        assertPrinted(out, "Reds has 2 total faction bans.");
        assertPrinted(out, "- bob");
        assertPrinted(out, "- ann");
        assertFalse(out.contains("- cid"));
        // %kore_bans_<tag>% returns the count for the named faction.
        assertEquals("2", PlaceholderAPI.setPlaceholders(Bukkit.getPlayer("ann"), "%kore_bans_Reds%"));
    }

    @Test
    void liftingABanGivenByAPlayerLowersTheCount() {
        run("op mod", "join mod", "join dan", "join eve", "as dan /f create Blues", "as dan /roster add eve", "wait 1", "as eve /f join Blues");
        // The player mod bans dan, while the console bans eve.
        run("as mod /ban dan", "ban eve");
        assertPrinted(run("bans Blues"), "Blues has 2 total faction bans.");

        // Lifting a ban the console gave leaves the count as it is.
        run("as mod /unban dan", "as mod /unban eve");
        List<String> out = run("bans Blues");
        // Unbanning dan lowers the count to 1, but eve's console ban still counts and is still
        // listed.
        assertPrinted(out, "Blues has 1 total faction bans.");
        assertFalse(out.contains("- dan"));
        assertPrinted(out, "- eve");
    }

    @Test
    void adminsSetTheCount() {
        run("join fay", "as fay /f create Greens");
        // The admin set replaces the count outright.
        assertPrinted(run("bans set Greens 4"), "Set Greens's bans to 4.");
        assertPrinted(run("bans Greens"), "Greens has 4 total faction bans.");
    }

    @Test
    void aPlaceholderWithOnlyTheFeatureNameDoesNotThrow() {
        run("join gil");
        // With no faction part after the feature name, the placeholder returns an empty string.
        assertEquals("", PlaceholderAPI.setPlaceholders(Bukkit.getPlayer("gil"), "%kore_bans%"));
    }
}
