package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.nms.event.KorePotionEvent;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * potionrestrict: configured potion effects (potionrestrict.yml) are refused. The effect events come here
 * as the 1.19 R3 adapter fires them.
 */
class PotionRestrictTest extends KoreServerTest {

    @BeforeAll
    static void players() {
        run("join bob", "op root", "join root");
    }

    private static boolean refused(String player, PotionEffectType type, int amplifier) {
        KorePotionEvent event = new KorePotionEvent(server.getPlayerExact(player), null,
                new PotionEffect(type, 600, amplifier), KorePotionEvent.Action.ADDED);
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void restrictedEffectsAreRefusedFromTheirLevelOn() {
        server.takeOutput();
        assertTrue(refused("bob", PotionEffectType.INCREASE_DAMAGE, 1));
        assertPrinted(server.takeOutput(), "[to bob] Strength II potions are disabled.");
        assertTrue(refused("bob", PotionEffectType.INCREASE_DAMAGE, 2));
        assertFalse(refused("bob", PotionEffectType.INCREASE_DAMAGE, 0));
        // Without an amplifier, every level is refused.
        assertTrue(refused("bob", PotionEffectType.INVISIBILITY, 0));
        assertFalse(refused("bob", PotionEffectType.SPEED, 1));
        assertFalse(refused("root", PotionEffectType.INVISIBILITY, 0));
    }

    @Test
    void anUnknownPotionTypeIsSkipped() throws Exception {
        assertPrinted(editConfig("potionrestrict", "type: STRENGTH", "type: STRENGHT"), "Potion type STRENGHT doesn't exist");
        assertFalse(refused("bob", PotionEffectType.INCREASE_DAMAGE, 1));
        assertTrue(refused("bob", PotionEffectType.INVISIBILITY, 0));
        editConfig("potionrestrict", "type: STRENGHT", "type: STRENGTH");
    }
}
