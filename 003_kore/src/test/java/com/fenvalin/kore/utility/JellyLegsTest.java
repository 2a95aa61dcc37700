/*
 * Checks that /jellylegs and its /jl alias toggle immunity to fall damage and to no other damage.
 */
package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;

import org.junit.jupiter.api.Test;

/**
 * jellylegs: /jellylegs (/jl) toggles immunity to fall damage.
 */
class JellyLegsTest extends KoreServerTest {

    @Test
    void theCommandTogglesImmunityToFallDamageOnly() {
        run("op ann", "join ann");
        assertPrinted(run("as ann /jellylegs"), "[to ann] Jelly legs enabled, you take no fall damage.");
        assertPrinted(run("damage ann 5 FALL"), "ann has 20.0 health");
        // Damage without a cause still lands, 20 to 15; once disabled, a fall takes 15 to 10.
        assertPrinted(run("damage ann 5"), "ann has 15.0 health");
        assertPrinted(run("as ann /jl"), "[to ann] Jelly legs disabled.");
        assertPrinted(run("damage ann 5 FALL"), "ann has 10.0 health");
    }
}
