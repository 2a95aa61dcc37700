package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * potionrestrict: configured potion effects (potionrestrict.yml) are refused. The effect events come here
 * through the 1.19 R3 adapter, which hands the refusal back to the game.
 */
class PotionRestrictTest extends KoreServerTest {

    @BeforeAll
    static void players() {
        run("join bob", "op root", "join root");
    }

    /** Adds the effect to the player the way the game does; refused, the player doesn't have it. */
    private static boolean refused(String player, PotionEffectType type, int amplifier) {
        // The effect is removed first, so hasPotionEffect reflects only this add and not one left
        // by an earlier call.
        player(player).removePotionEffect(type);
        // 600 ticks is 30 seconds; the amplifier counts from 0, so 1 is level II.
        player(player).addPotionEffect(new PotionEffect(type, 600, amplifier));
        return !player(player).hasPotionEffect(type);
    }

    @Test
    void restrictedEffectsAreRefusedFromTheirLevelOn() {
        // Earlier output is drained so the next assertion sees only this refusal's message.
        server.takeOutput();
        // Strength is restricted from amplifier 1 (Strength II) on: 1 and 2 are refused, 0 is
        // allowed.
        assertTrue(refused("bob", PotionEffectType.INCREASE_DAMAGE, 1));
        assertPrinted(server.takeOutput(), "[to bob] Strength II potions are disabled.");
        assertTrue(refused("bob", PotionEffectType.INCREASE_DAMAGE, 2));
        assertFalse(refused("bob", PotionEffectType.INCREASE_DAMAGE, 0));
        // Without an amplifier, every level is refused.
        assertTrue(refused("bob", PotionEffectType.INVISIBILITY, 0));
        assertFalse(refused("bob", PotionEffectType.SPEED, 1));
        // root is opped and keeps the effect that bob is refused.
        assertFalse(refused("root", PotionEffectType.INVISIBILITY, 0));
    }

    @Test
    void anUnknownPotionTypeIsSkipped() throws Exception {
        // The misspelled type is reported and skipped, and only that entry is lost: invisibility
        // is still refused.
        assertPrinted(editConfig("potionrestrict", "type: STRENGTH", "type: STRENGHT"), "Potion type STRENGHT doesn't exist");
        assertFalse(refused("bob", PotionEffectType.INCREASE_DAMAGE, 1));
        assertTrue(refused("bob", PotionEffectType.INVISIBILITY, 0));
        // The correct type is restored so the other test sees Strength restricted.
        editConfig("potionrestrict", "type: STRENGHT", "type: STRENGTH");
    }
}
