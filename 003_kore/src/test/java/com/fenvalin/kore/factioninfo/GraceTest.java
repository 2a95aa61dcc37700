package com.fenvalin.kore.factioninfo;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.kore.feature.GracePeriodFeature;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * grace: admins start and end a server-wide grace period; /grace time shows what is left of it.
 */
class GraceTest extends KoreServerTest {

    @Test
    void adminsStartAndEndTheGracePeriod() {
        run("op root", "join root");
        assertPrinted(run("as root /grace time"), "[to root] There is no grace period right now.");

        assertPrinted(run("as root /grace enable"), "[to root] Successfully enabled the grace-period!");
        // Just after starting, the time left reads 71h 59m: 72 hours less the moments passed, in
        // whole minutes.
        assertPrinted(run("as root /grace time"), "[to root] The grace period ends in 71h 59m");
        assertPrinted(run("as root /grace enable"), "The grace period is already enabled!");

        // A started grace period lasts over a restart.
        restart();
        assertTrue(FactionsKore.get().getFeature(GracePeriodFeature.class).isGracePeriod());

        // The console may end the grace period too; these lines carry no "[to ...]" prefix.
        assertPrinted(run("grace disable"), "Successfully disabled the grace-period!");
        assertPrinted(run("grace disable"), "The grace period is already disabled!");
        assertPrinted(run("grace time"), "There is no grace period right now.");
    }
}
