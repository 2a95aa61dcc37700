/*
 * Checks that /nightvision and /nv toggle night vision that survives death, that the command needs
 * permission, and that auto-enable gives it on join only to players with permission.
 * hasNightVision reads the effect from the live player.
 */
package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * nightvision: /nightvision (/nv) toggles permanent night vision.
 */
class NightVisionTest extends KoreServerTest {

    private static boolean hasNightVision(String player) {
        return server.getPlayerExact(player).hasPotionEffect(PotionEffectType.NIGHT_VISION);
    }

    @Test
    void theCommandTogglesNightVisionThatLastsThroughDeath() {
        run("op ann", "join ann");
        assertPrinted(run("as ann /nightvision"), "[to ann] Night vision enabled.");
        assertTrue(hasNightVision("ann"));
        // The kill plus one tick lets the respawn happen; the effect is still there afterwards.
        run("kill ann", "wait 1");
        assertTrue(hasNightVision("ann"));
        assertPrinted(run("as ann /nv"), "[to ann] Night vision disabled.");
        assertFalse(hasNightVision("ann"));
    }

    @Test
    void onlyPlayersWithPermissionGetIt() throws Exception {
        run("join bob");
        assertPrinted(run("as bob /nv"), "[to bob] You don't have permission to do this!");
        assertFalse(hasNightVision("bob"));
        // Auto-enable gives it on join, to those with permission only.
        editConfig("nightvision", "auto-enable: false", "auto-enable: true");
        run("op cid", "join cid", "join dee");
        assertTrue(hasNightVision("cid"));
        assertFalse(hasNightVision("dee"));
        editConfig("nightvision", "auto-enable: true", "auto-enable: false");
    }
}
