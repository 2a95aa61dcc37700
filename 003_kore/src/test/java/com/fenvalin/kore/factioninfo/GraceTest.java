package com.fenvalin.kore.factioninfo;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.kore.feature.GracePeriodFeature;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * grace: admins start and end a server-wide grace period; /grace time shows what is left of it.
 */
class GraceTest extends KoreServerTest {

    @Test
    void adminsStartAndEndTheGracePeriod() {
        run("op root", "join root", "join ann");
        assertPrinted(run("as root /grace time"), "[to root] There is no grace period right now.");
        assertPrinted(run("as ann /grace enable"), "[to ann] You don't have permission to do this!");

        assertPrinted(run("as root /grace enable"), "[to root] Successfully enabled the grace-period!");
        assertPrinted(run("as root /grace time"), "[to root] The grace period ends in 71h 59m");
        assertPrinted(run("as root /grace enable"), "The grace period is already enabled!");

        // A started grace period lasts over a restart.
        server.shutdown();
        server = CraftServer.start(dir.toFile(), List.of(new File("target/classes")), Set.of());
        assertTrue(FactionsKore.get().getFeature(GracePeriodFeature.class).isGracePeriod());

        assertPrinted(run("grace disable"), "Successfully disabled the grace-period!");
        assertPrinted(run("grace disable"), "The grace period is already disabled!");
        assertPrinted(run("grace time"), "There is no grace period right now.");
    }
}
