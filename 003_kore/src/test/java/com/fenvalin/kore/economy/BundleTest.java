/*
 * Tests bundles, where the console gives a faction a named bundle and only its leader can claim
 * it. Claiming runs the bundle's commands, seen here as eco payments in the leader's balance. A
 * second give is refused until the faction's record is cleared, and disbanding forgets the record.
 * The setup disables the roster, makes ann an operator so she can read /bundle data, and puts bob
 * as leader of Alpha with cal as a member.
 */
package com.fenvalin.kore.economy;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.BundleFeature;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * bundle: admins give a faction a named bundle of console commands that its leader claims once.
 */
class BundleTest extends EconomyTest {

    @BeforeAll
    static void players() {
        // Anyone may join a faction.
        run("kore disable roster", "op ann", "join ann");
        for (String player : new String[]{"bob", "cal", "dot"})
            run("join " + player, "perm " + player + " factionskore.base.bundle");
        run("as bob /f create Alpha", "as cal /f join Alpha");
    }

    /**
     * Turns a faction tag into the id that the feature's wasGivenBundle and hasBundleWaiting take.
     */
    static String id(String tag) {
        return FactionsKore.getIntegration().getIdFromTag(tag);
    }

    @Test
    void theLeaderClaimsAGivenBundleOnce() {
        assertPrinted(run("bundle give Alpha starter"), "Successfully given starter bundle to Alpha!");
        assertPrinted(run("as cal /bundle check"), "[to cal] Your faction has a bundle waiting!");
        // cal is only a member, so the claim is refused and the bundle stays waiting for bob.
        assertPrinted(run("as cal /bundle claim"), "[to cal] You must be at least leader to claim a bundle!");
        // The wait lets a tick pass, so the reply and the payment are in place before the checks.
        assertPrinted(run("as bob /bundle claim", "wait 1"), "[to bob] You claimed the starter bundle for your faction.");
        // The starter bundle's command, shown in the hover line below, pays bob 250000.
        assertEquals(250000, balance("bob"));
        assertPrinted(run("as bob /bundle claim"), "[to bob] Your faction doesn't have a bundle waiting!");
        assertPrinted(run("bundle give Alpha champion"), "That faction was already given a bundle!");
        List<String> data = run("as ann /bundle data");
        assertPrinted(data, "Alpha claimed bundle starter");
        // The data view shows the executed command in a hover text, addressed to ann.
        assertPrinted(data, "[hover ann] eco give bob 250000");
        // Cleared, the faction can be given a bundle again.
        run("bundle clear Alpha", "bundle give Alpha champion", "as bob /bundle claim", "wait 1");
        // The champion bundle adds 1000000 to the 250000 already held, giving 1250000.
        assertEquals(1250000, balance("bob"));
    }

    @Test
    void onlyExistingBundlesGoToExistingFactions() {
        assertPrinted(run("bundle give Nope starter"), "Couldn't find a faction or player named Nope!");
        assertPrinted(run("as dot /f create Delta", "bundle give Delta mystery"), "That bundle doesn't exist!");
        // As a player, dot is not offered give and gets usage naming only /bundle claim.
        assertPrinted(run("as dot /bundle give Delta starter"), "/bundle claim");
        // None of the three attempts recorded a bundle for Delta.
        assertFalse(FactionsKore.get().<BundleFeature>getFeature("bundle").wasGivenBundle(id("Delta")));
        assertPrinted(run("as dot /bundle check"), "[to dot] Your faction doesn't have a bundle waiting!");
    }

    @Test
    void aDisbandedFactionsBundleIsForgotten() {
        run("join eve", "perm eve factionskore.base.bundle", "as eve /f create Echo");
        String echo = id("Echo");
        run("bundle give Echo starter", "wait 1");
        BundleFeature bundles = FactionsKore.get().getFeature("bundle");
        assertTrue(bundles.hasBundleWaiting(echo));
        run("as eve /f disband", "wait 1");
        // Disbanding removes both the waiting bundle and the record that one was given.
        assertFalse(bundles.hasBundleWaiting(echo));
        assertFalse(bundles.wasGivenBundle(echo));
    }
}
