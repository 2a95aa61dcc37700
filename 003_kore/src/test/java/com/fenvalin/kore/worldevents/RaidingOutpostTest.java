package com.fenvalin.kore.worldevents;

import com.fenvalin.kore.FactionsKore;

import java.io.IOException;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * raiding-outpost: TNT shot from a faction's land into the base of the raiding world captures the outpost; then the
 * world is cleared and the base pasted again, and the owner is on grace and gets its rewards.
 */
class RaidingOutpostTest extends WorldEventsTest {

    @BeforeAll
    static void enableInARaidWorld() throws IOException {
        run("op root", "join root");
        // Before the raid world exists, enabling the feature fails with an error.
        assertPrinted(run("kore enable raiding-outpost", "wait 5"), "There was an error setting up the raiding outpost!");
        // a small world clears in a moment; rewards come every minute
        editConfig("raiding-outpost", "world-border-size: 500", "world-border-size: 32");
        editConfig("raiding-outpost", "world-clears-after-seconds: 30", "world-clears-after-seconds: 1");
        editConfig("raiding-outpost", "120:money", "1:money");
        // Once raidworld exists, enabling it again succeeds.
        run("world raidworld", "kore enable raiding-outpost", "wait 5");
        // The reset pastes the base into the raid world; the wait lets it finish.
        assertPrinted(run("as root /routpost reset", "wait 100"), "[to root] Done resetting!");
    }

    private static World raidWorld() {
        return server.getWorld("raidworld");
    }

    /**
     * The tag of the faction that owns x z in the raid world, at y 65.
     */
    private static String factionAt(int x, int z) {
        return FactionsKore.getIntegration().getTagFromId(
                FactionsKore.getIntegration().getFactionsIdAt(new Location(raidWorld(), x, 65, z)));
    }

    /** The leader's faction claims the raid world chunk at x z. */
    private static void claimInRaidWorld(String leader, int x, int z) {
        // The teleport names the raid world, so the claim is made there and not in the default
        // world.
        run("tp " + leader + " " + x + " 65 " + z + " raidworld", "as " + leader + " /f claim");
    }

    @Test
    void tntFromAFactionsLandInTheBaseCapturesTheOutpostAndTheWorldIsReset() {
        factionLeader("ann", "raiding-outpost", "Alpha");
        // With grace at 0, the capture is not blocked.
        run("as root /routpost setgrace 0");
        claimInRaidWorld("ann", 200, 200);
        // The TNT goes off at 0 66 1 in the base and counts as shot from Alpha's claim at 200 200.
        List<String> out = run("explode 0 66 1 from 200 65 200 in raidworld");
        assertPrinted(out, "[to root] [Raiding Outpost] Alpha has captured the raiding outpost!");
        assertPrinted(out, "Gave 100000 to ann");

        assertPrinted(run("wait 200"), "[to root] [Raiding Outpost] The raiding outpost world has been reset.");
        // After the reset, the beacon and sandstone of the pasted base stand again.
        assertEquals(Material.BEACON, raidWorld().getBlockAt(0, 68, 0).getType());
        assertEquals(Material.SANDSTONE, raidWorld().getBlockAt(10, 64, 10).getType());
        // The base chunk belongs to the RaidOutpost faction, and Alpha's claim is cleared.
        assertEquals("RaidOutpost", factionAt(0, 0));
        assertTrue(FactionsKore.getIntegration().isWildernessAt(new Location(raidWorld(), 200, 65, 200)));

        run("as root /routpost info");
        // Slot 4 of the info menu holds the owner on its first lore line.
        assertTrue(server.getPlayerExact("root").getOpenInventory().getTopInventory().getItem(4).getItemMeta().getLore()
                .get(0).replaceAll("§.", "").startsWith("Owner: Alpha"));
        // Ownership and grace are reset so the next test starts with an unowned outpost.
        run("as root /routpost resetownership", "as root /routpost setgrace 0", "as ann /f disband");
    }

    @Test
    void theOwnerIsOnGraceThenAnotherFactionStealsItButWildernessAndOwnTntDont() {
        factionLeader("bob", "raiding-outpost", "Bravo");
        factionLeader("cid", "raiding-outpost", "Charlie");
        run("as root /routpost setowner Bravo", "as root /routpost setgrace 10");
        claimInRaidWorld("bob", 300, 300);
        claimInRaidWorld("cid", 300, -300);

        // During Bravo's 10 minutes of grace, Charlie's TNT does not explode.
        assertPrinted(run("explode 0 66 1 from 300 65 -300 in raidworld"), "The TNT at 0 66 1 did not explode");
        assertPrinted(run("as root /routpost setgrace 0"), "[to root] Set the raiding outpost's grace to 0 minutes!");
        // TNT from the owner's own land does not take the outpost.
        assertNotPrinted(run("explode 0 66 1 from 300 65 300 in raidworld"), "has taken");
        // TNT from the wilderness does not take it either.
        assertNotPrinted(run("explode 0 66 1 from 100 65 -100 in raidworld"), "has taken");
        assertPrinted(run("explode 0 66 1 from 300 65 -300 in raidworld"),
                "[to root] [Raiding Outpost] Charlie has taken the raiding outpost from Bravo!");

        assertPrinted(run("wait 200"), "The raiding outpost world has been reset.");
        run("as root /routpost resetownership", "as root /routpost setgrace 0", "as bob /f disband", "as cid /f disband");
    }

    @Test
    void theOwnersLeaderClaimsTheRewardsStoredForItOnce() {
        factionLeader("dan", "raiding-outpost", "Delta");
        // eve is added to the roster before joining Delta, so eve is a member but not the leader.
        run("join eve", "perm eve factionskore.base.raiding-outpost", "as dan /roster add eve", "wait 1", "as eve /f join Delta");
        run("as root /routpost setowner Delta");
        // Nothing is stored for a new owner until a reward interval passes.
        assertPrinted(run("as dan /routpost claim"), "[to dan] There are no rewards waiting for you!");

        run("wait 1300");
        // Only the owner's leader may claim.
        assertPrinted(run("as eve /routpost claim"), "[to eve] You must be leader to claim the raiding outpost rewards!");
        List<String> out = run("as dan /routpost claim");
        assertPrinted(out, "Gave 50000 to dan");
        assertPrinted(out, "[to dan] Successfully claimed your rewards!");
        // Claimed rewards are cleared, so a second claim finds none.
        assertPrinted(run("as dan /routpost claim"), "[to dan] There are no rewards waiting for you!");
        run("as root /routpost resetownership", "as dan /f disband");
    }

    @Test
    void factionsClaimOnlyUpToTheLimitInTheRaidWorld() {
        factionLeader("fay", "raiding-outpost", "Foxtrot");
        // Claims at x 400, 416, 432 and 448 fall in four neighbouring chunks, all taken.
        for (int i = 0; i < 4; i++)
            claimInRaidWorld("fay", 400 + 16 * i, 400);
        assertEquals("Foxtrot", factionAt(448, 400));
        // A fifth chunk at 464 is over the limit and stays wilderness.
        claimInRaidWorld("fay", 464, 400);
        assertTrue(FactionsKore.getIntegration().isWildernessAt(new Location(raidWorld(), 464, 65, 400)));
        run("as fay /f disband");
    }

    @Test
    void onlyAdminsResetOrSetTheOwner() {
        factionLeader("gus", "raiding-outpost", "Golf");
        List<String> out = run("as gus /routpost setowner Golf");
        // A non-admin gets the help text instead of setting the owner.
        assertPrinted(out, "[to gus] /raiding-outpost tp - TPs you to the owner location of the raiding outpost.");
        assertNotPrinted(out, "Set the owner");
        assertPrinted(run("as root /routpost setowner Golf"), "[to root] Set the owner of the raiding outpost to Golf!");
        assertPrinted(run("as root /routpost resetownership"), "[to root] Successfully reset raiding outpost ownership!");
        run("as gus /f disband");
    }

    @Test
    void aSecondTeleportWaitsItsOwnWarmup() {
        factionLeader("hal", "raiding-outpost", "Hotel");
        // After the second request at 60, hal is still in the default world at 120; only at 180 is
        // hal in raidworld.
        run("tp hal 0 65 0", "as hal /routpost tp", "wait 60", "as hal /routpost tp", "wait 60");
        assertEquals("world", player("hal").getWorld().getName());
        run("wait 60");
        assertEquals("raidworld", player("hal").getWorld().getName());
        // hal returns to the default world before disbanding.
        run("tp hal 0 65 0", "as hal /f disband");
    }
}
