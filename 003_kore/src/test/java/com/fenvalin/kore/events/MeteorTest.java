/*
 * Tests meteor crates: a shower dropping a crate at an editor location, the location editor,
 * reward items, flares, the schedule and the reward list GUI. The @BeforeAll setup sets the shower
 * leadup to zero and makes the origin chunk warzone with ann standing on it. Crate locations and
 * rewards added here stay on the shared server, so one test's setup can show up in another. Waits
 * are in ticks, 20 to a second.
 */
package com.fenvalin.kore.events;

import com.fenvalin.kore.KoreServerTest;

import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * meteor: showers and flares drop crates at the locations set in the editor; opening one gives its rewards.
 */
class MeteorTest extends KoreServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        // Showers fall at once instead of five minutes after the announcement.
        editConfig("meteor", "meteor-shower-leadup-minutes: 5", "meteor-shower-leadup-minutes: 0");
        // ann claims the chunk around the origin as warzone and stands over the stone placed at 0
        // 60 0.
        run("join ann", "op ann", "tp ann 0 70 0", "as ann /f claim warzone", "give ann STONE 1", "place ann STONE 0 60 0");
    }

    @Test
    void aShowerDropsACrateThatOpensWhenLookedAt() {
        // ann's two diamonds become a common reward at a 100% chance; with the editor on, placing
        // stone at 40 64 40 records that spot as the only common location.
        run("give ann DIAMOND 2", "as ann /meteor additem common 100", "as ann /meteor edit common", "place ann STONE 40 64 40");
        // Toggling edit a second time turns the editor off.
        assertPrinted(run("as ann /meteor edit common"), "[to ann] METEOR > Disabled editor mode.");

        // 300 ticks, 15 seconds, is enough for the shower to begin and drop its crate.
        List<String> out = run("meteor now", "wait 300");
        assertPrinted(out, "METEOR > The meteor shower has begun!");
        assertPrinted(out, "METEOR > A meteor crashed at 40, 64, 40 (world)!");
        // The fallen crate shows as an ender chest at the recorded location.
        assertEquals(Material.ENDER_CHEST, server.getDefaultWorld().getBlockAt(40, 64, 40).getType());

        // Looking at it for three seconds opens it: its command runs and its reward drops.
        out = run("tp ann 40.5 62.5 37.5", "wait 100");
        // The crate's command output shows the reward was given to ann.
        assertPrinted(out, "Gave 1000 to ann");
        assertTrue(server.getDefaultWorld().getEntities().stream().anyMatch(entity -> entity instanceof Item
                && ((Item) entity).getItemStack().getType() == Material.DIAMOND));
        // 60 more ticks, 3 seconds, give the opened crate time to clear.
        run("wait 60");
        assertEquals(Material.AIR, server.getDefaultWorld().getBlockAt(40, 64, 40).getType());
    }

    @Test
    void theEditorAddsRemovesAndSavesLocations() throws IOException {
        run("join bob", "op bob");
        assertPrinted(run("as bob /meteor edit legendary"), "[to bob] METEOR > Enabled editor mode.");
        // With the editor on, a placed block is recorded as a location, and the reply gives the
        // running count.
        assertPrinted(run("place bob STONE 5 64 5"), "[to bob] METEOR > You've added a location. There are now 1 locations.");
        assertPrinted(run("place bob STONE 6 64 6"), "[to bob] METEOR > You've added a location. There are now 2 locations.");
        // Nothing is really placed; digging the shown block removes the location.
        assertEquals(Material.AIR, server.getDefaultWorld().getBlockAt(5, 64, 5).getType());
        // The removal reply comes on the next tick, hence the wait of 1.
        assertPrinted(run("dig bob 5 64 5", "wait 1"), "[to bob] METEOR > You've removed a location. There are now 1 locations.");
        // Digging a spot that is not a location removes nothing.
        assertFalse(String.join("\n", run("dig bob 7 64 7", "wait 1")).contains("removed a location"));
        run("as bob /meteor edit legendary");
        // Turning the editor off saves legendary.yml, with each location written as x:y:z:world.
        String saved = Files.readString(dir.resolve("plugins/FactionsKore/data/meteor/legendary.yml"));
        // Only 6,64,6 is left, since 5,64,5 was dug away.
        assertTrue(saved.contains("6:64:6:world") && !saved.contains("5:64:5:world"), saved);
    }

    @Test
    void rewardItemsAreCheckedAndRemovedByPosition() {
        run("join cal", "op cal");
        // cal's hand is still empty here.
        assertPrinted(run("as cal /meteor additem common 10"), "[to cal] METEOR > You can't add an empty hand to the reward set!");
        run("give cal GOLD_INGOT 1");
        assertPrinted(run("as cal /meteor additem nosuch 10"), "[to cal] METEOR > That crate doesn't exist!");
        // The chance is echoed as a percentage with one decimal.
        assertPrinted(run("as cal /meteor additem legendary 10"), "[to cal] METEOR > Successfully added that .item with a 10.0% chance!");
        // Index 5 is past the one reward; index 1 removes it, so the indexes start at 1.
        assertPrinted(run("as cal /meteor removeitem legendary 5"), "[to cal] Please supply a valid index!");
        assertPrinted(run("as cal /meteor removeitem legendary 1"), "[to cal] METEOR > Successfully removed an .item.");
        // With its only reward removed, the legendary crate lists nothing.
        assertPrinted(run("as cal /meteor listitems legendary"), "[to cal] METEOR > That crate doesn't have any items!");
    }

    @Test
    void flaresNeedTheWarzoneDryLandAndNoCooldown() {
        // dot is at 100,70,100, outside the warzone, holding three common flares given by the
        // console.
        run("join dot", "op dot", "tp dot 100 70 100", "give dot STONE 1", "place dot STONE 100 60 100", "meteor giveflare common dot 3 1");
        // A refused flare is not used up.
        assertPrinted(run("use dot 100 60 100"), "[to dot] You can only use flares in the warzone!");
        assertEquals(3, hand("dot").getAmount());

        run("as dot /f claim warzone");
        // Water three blocks east of the clicked block counts as near.
        server.getDefaultWorld().getBlockAt(103, 61, 100).setType(Material.WATER);
        assertPrinted(run("use dot 100 60 100"), "[to dot] You can't use flares near water!");
        server.getDefaultWorld().getBlockAt(103, 61, 100).setType(Material.AIR);

        // The first flare started a 30 second cooldown.
        assertPrinted(run("use dot 100 60 100"), "[to dot] You can't use another flare for 30 seconds!");
        // 620 ticks is 31 seconds, just past the 30-second cooldown.
        run("wait 620");
        assertPrinted(run("use dot 100 60 100"), "[to dot] Successfully used a meteor flare!");
        // One flare is used up, so 3 becomes 2.
        assertEquals(2, hand("dot").getAmount());
        // The flare's meteor comes down near the block clicked and tells only its owner.
        List<String> out = run("wait 250");
        assertPrinted(out, "[to dot] METEOR > A meteor crashed at");
        // A broadcast would print as a bare "METEOR >" line; none appears, only the line sent to
        // dot.
        assertFalse(out.stream().anyMatch(line -> line.startsWith("METEOR > A meteor crashed")));
    }

    @Test
    void whenTellsTheNextScheduledShowerAndGiveflareNeedsAKnownCrate() {
        // The expected time is computed both before and after the command, so the check still
        // holds if the clock passes 12:00 or 20:00 in between.
        String before = next();
        String said = String.join("\n", run("meteor when"));
        // Either expected time followed by "(UTC)" is accepted.
        assertTrue(said.contains("The next meteor shower is at " + before + "(UTC)") || said.contains(next() + "(UTC)"), said);
        assertPrinted(run("meteor giveflare nosuch ann"), "That crate type doesn't exist!");
    }

    /** The next of the default schedule's times, 12:00 and 20:00 UTC. */
    private static String next() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
        int minutes = now.getHour() * 60 + now.getMinute();
        // Before 12:00 or from 20:00 on, the next time is 12:00, tomorrow's when late; otherwise
        // it is 20:00. For example, 13:30 is 810 minutes, which gives 20:00.
        return minutes < 12 * 60 || minutes >= 20 * 60 ? "12:00" : "20:00";
    }

    @Test
    void closingTheRewardListFreesTheOtherClicks() {
        // eli adds a diamond reward, gets a flare, opens and closes the reward list, then clicks
        // slot 6 of the view left after closing.
        run("join eli", "op eli", "give eli DIAMOND 1", "as eli /meteor additem legendary 50", "meteor giveflare common eli 1",
                "as eli /meteor listitems legendary", "close eli", "click eli 6");
        // The cursor is read before the cleanup command below.
        ItemStack cursor = player("eli").getItemOnCursor();
        // The diamond reward is removed again so the legendary crate's list is as the other tests
        // expect.
        run("as eli /meteor removeitem legendary 1");
        // Once the list is closed, a click on the flare in the player's own inventory picks it up.
        assertTrue(cursor != null && cursor.getType() == Material.REDSTONE_TORCH);
    }
}
