package com.fenvalin.kore.raiding;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * shield: a faction picks its daily shield hours in a menu and its core chunks; while shielded, explosions there
 * break nothing, unless admins declare the end of the world.
 */
class ShieldTest extends RaidingTest {

    /** The menu slot of the shield that begins at the hour (7 hours a row, from the second row and column). */
    private static int slotOfHour(int hour) {
        // Each row holds 7 hours from slot 10, the second row and second column of a 9-wide menu;
        // hour 9 gives 10 + 9 + 2 = 21.
        return 10 + hour / 7 * 9 + hour % 7;
    }

    /** A shield that began an hour ago, or one that begins in two hours: 8 hours long, UTC. */
    private static int hourFromNow(int hours) {
        // floorMod keeps the hour in 0 to 23: at hour 0, -1 gives 23. A start an hour ago puts now
        // inside the 8 hours, a start in two hours puts it outside.
        return Math.floorMod(ZonedDateTime.now(ZoneOffset.UTC).getHour() + hours, 24);
    }

    /** The leader makes a faction with a 3x3 chunk square from chunk x z and shields it from the hour. */
    private static void shieldedFaction(String leader, String tag, int chunkX, int chunkZ, int hour) {
        run("join " + leader, "perm " + leader + " factionskore.base.shield", "as " + leader + " /f create " + tag);
        // A 3x3 square, since core chunks need a diameter of at least 3.
        claimSquare(leader, chunkX, chunkZ, 3);
        run("as " + leader + " /shield configure", "click " + leader + " " + slotOfHour(hour));
        // setchunks answers a tick or two later, hence the wait.
        assertPrinted(run("as " + leader + " /shield setchunks", "wait 2"), "Successfully set core chunks for " + tag + "!");
    }

    @Test
    void explosionsInShieldedCoreChunksBreakNothingUntilTheEndOfTheWorld() {
        run("op root", "join root");
        // Chunks 10 to 12 cover blocks 160 to 207, so 180 lies in Alpha's land.
        shieldedFaction("ann", "Alpha", 10, 10, hourFromNow(-1));
        assertPrinted(run("as root /shield check Alpha"), "[to root] Alpha has a shield ON");

        run("place root STONE 180 64 180");
        assertPrinted(run("explode 180 65 180"), "The TNT at 180 65 180 did not explode");
        assertEquals(Material.STONE, typeAt(180, 64, 180));

        assertPrinted(run("as root /shield eotw on"), "[to root] Enabled EOTW.");
        // The end of the world overrides the shield.
        assertPrinted(run("explode 180 65 180"), "exploded, breaking 1 blocks");
        // The setting is server-wide, so it is turned back off for the other tests.
        run("as root /shield eotw off");
    }

    @Test
    void shieldsOutsideTheirHoursOrResetDontProtect() {
        run("op root", "join root");
        // 500 lies in chunk 31, inside Bravo's square from chunk 30.
        shieldedFaction("bob", "Bravo", 30, 30, hourFromNow(2));
        assertPrinted(run("as root /shield check Bravo"), "[to root] Bravo has a shield OFF");
        run("place root STONE 500 64 500");
        assertPrinted(run("explode 500 65 500"), "exploded, breaking 1 blocks");

        shieldedFaction("cid", "Charlie", 50, 50, hourFromNow(-1));
        // A reset clears the hours too, hence OFF and Unset.
        assertPrinted(run("as root /shield reset Charlie"), "[to root] Successfully reset Charlie's faction shield data.");
        assertPrinted(run("as root /shield check Charlie"), "Charlie has a shield OFF Unset");
        // 820 lies in chunk 51, inside Charlie's square.
        run("place root STONE 820 64 820");
        assertPrinted(run("explode 820 65 820"), "exploded, breaking 1 blocks");
    }

    @Test
    void hoursComeFirstOnceByCoLeadersThenConnectedCoreChunksOfTheRightSize() {
        // eve joins as a plain member once she is on the roster (the roster feature).
        run("join dan", "perm dan factionskore.base.shield", "as dan /f create Delta", "join eve",
                "perm eve factionskore.base.shield", "as dan /roster add eve", "wait 1", "as eve /f join Delta", "wait 1");
        // A 2x2 square from chunk 70 (blocks 1120 to 1151), one chunk short of the minimum
        // diameter.
        claimSquare("dan", 70, 70, 2);
        // Core chunks can't be set before the hours are.
        assertPrinted(run("as dan /shield setchunks", "wait 2"), "[to dan] Your faction hasn't set a shield time");

        run("as eve /shield configure");
        assertPrinted(run("click eve " + slotOfHour(3)), "[to eve] You need to be CoLeader+ to configure your faction's shield!");
        run("as dan /shield configure", "click dan " + slotOfHour(3));
        // The hours may be set only once.
        assertPrinted(run("as dan /shield configure"), "[to dan] Your faction has already set their shield time!");

        // Block 0 0 is outside Delta's land.
        assertPrinted(run("tp dan 0 100 0", "as dan /shield setchunks", "wait 2"), "[to dan] You aren't standing in your own claims!");
        assertPrinted(run("tp dan 1128 100 1128", "as dan /shield setchunks", "wait 2"),
                "[to dan] Your claim selection was too small! The minimum diameter is 3.");
    }

    @Test
    void systemFactionsHaveNoShieldAndEndOfTheWorldNeedsOnOrOff() {
        run("op root", "join root");
        assertPrinted(run("as root /shield check WarZone"), "[to root] System factions can't use shields!");
        assertPrinted(run("as root /shield eotw maybe"), "[to root] Please specify on or off.");
        // With no argument it only reports the state.
        assertPrinted(run("as root /shield eotw"), "[to root] EOTW is DISABLED.");
    }
}
