package com.fenvalin.kore.utility;

import org.junit.jupiter.api.Test;

/**
 * jellylegs: /jellylegs (/jl) toggles immunity to fall damage.
 */
class JellyLegsTest extends UtilityTest {

    @Test
    void theCommandTogglesImmunityToFallDamageOnly() {
        run("op ann", "join ann");
        assertPrinted(run("as ann /jellylegs"), "[to ann] Jelly legs enabled, you take no fall damage.");
        assertPrinted(run("damage ann 5 FALL"), "ann has 20.0 health");
        assertPrinted(run("damage ann 5"), "ann has 15.0 health");
        assertPrinted(run("as ann /jl"), "[to ann] Jelly legs disabled.");
        assertPrinted(run("damage ann 5 FALL"), "ann has 10.0 health");
    }

    @Test
    void playersWithoutPermissionCannotToggleIt() {
        run("join bob");
        assertPrinted(run("as bob /jl"), "[to bob] You don't have permission to do this!");
        assertPrinted(run("damage bob 5 FALL"), "bob has 15.0 health");
    }
}
