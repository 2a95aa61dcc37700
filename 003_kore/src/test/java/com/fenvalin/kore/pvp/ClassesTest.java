/*
 * Checks the bard class, which a player with the classes permission takes on by wearing all four
 * gold armour pieces. It also checks the held-item and clicked-item effects the bard hands out by
 * faction relation. team() builds an allied pair and an unaffiliated enemy at their own x, so the
 * tests do not meet. In the assertions, effect() gives -1 when the player has no such effect.
 */
package com.fenvalin.kore.pvp;

import java.util.List;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * classes: a player wearing the bard set (gold armour) is a bard: held items give effects to allies around,
 * clicked items spend energy on stronger effects.
 */
class ClassesTest extends PvpTest {

    /**
     * Gives and equips the four gold pieces, then waits one step so the class can be noticed.
     * Returns the output so callers can check whether the bard was enabled.
     */
    private static List<String> wearBardSet(String name) {
        return run("give " + name + " GOLDEN_HELMET", "give " + name + " GOLDEN_CHESTPLATE", "give " + name + " GOLDEN_LEGGINGS",
                "give " + name + " GOLDEN_BOOTS", "equip " + name + " GOLDEN_HELMET", "equip " + name + " GOLDEN_CHESTPLATE",
                "equip " + name + " GOLDEN_LEGGINGS", "equip " + name + " GOLDEN_BOOTS", "wait 1");
    }

    /** Puts the players at x in factions of their own, the first two allied. */
    private static void team(String bard, String ally, String enemy, int x) {
        // The bard stands at x, the ally 5 blocks east, and the enemy 5 blocks south without a
        // faction. Each faction is named after its founder plus "s", and the alliance is set from
        // both sides.
        run("join " + bard, "join " + ally, "join " + enemy, "tp " + bard + " " + x + " 64 0", "tp " + ally + " " + (x + 5) + " 64 0",
                "tp " + enemy + " " + x + " 64 5", "perm " + bard + " factionskore.base.classes", "as " + bard + " /f create " + bard + "s",
                "as " + ally + " /f create " + ally + "s", "as " + bard + " /f relation " + ally + "s ally",
                "as " + ally + " /f relation " + bard + "s ally");
    }

    @Test
    void aBardsHeldItemGivesItsEffectToAlliesAround() {
        team("ann", "bob", "cid", 100);
        run("give ann SUGAR 5");
        assertPrinted(wearBardSet("ann"), "[to ann] Bard class enabled.");
        // While the bard is active, the bard also has Resistance at amplifier 1.
        assertEquals(1, effect("ann", PotionEffectType.DAMAGE_RESISTANCE));
        // Held sugar gives Speed to the ally bob over time. cid, who is not allied, gets none.
        run("wait 20");
        assertEquals(1, effect("bob", PotionEffectType.SPEED));
        assertEquals(-1, effect("cid", PotionEffectType.SPEED));
    }

    @Test
    void clickedItemsSpendEnergyOnEffectsForWhomTheyAreMeant() {
        team("dan", "eve", "fay", 300);
        run("give dan SPIDER_EYE 3");
        wearBardSet("dan");
        // The first click is refused for lack of energy and spends no spider eye.
        assertPrinted(run("use dan"), "[to dan] That takes 35 energy, you have");
        assertEquals(3, count("dan", "SPIDER_EYE"));
        run("wait 2000");
        // After the wait the bard has 100 energy: 35 is spent and 65 is left. Wither is meant for
        // enemies, so only fay gets it.
        assertPrinted(run("use dan"), "[to dan] You used Wither II for 35 energy, 65 left.");
        assertEquals(1, effect("fay", PotionEffectType.WITHER));
        assertEquals(-1, effect("eve", PotionEffectType.WITHER));
        assertEquals(-1, effect("dan", PotionEffectType.WITHER));
        assertEquals(2, count("dan", "SPIDER_EYE"));
        // A successful use starts a 10 second cooldown.
        assertPrinted(run("use dan"), "[to dan] You can use a bard effect again in 10 seconds.");
    }

    @Test
    void takingOffAPieceEndsTheBardAndOnlyPlayersWithPermissionBecomeOne() {
        // gus has the permission and hal does not, and they stand far apart.
        run("join gus", "join hal", "tp gus 500 64 0", "tp hal 600 64 0", "perm gus factionskore.base.classes");
        assertNotPrinted(wearBardSet("hal"), "Bard class enabled");
        wearBardSet("gus");
        assertEquals(1, effect("gus", PotionEffectType.SPEED));
        // The helmet (raw slot 44 of the player's own view) is taken off.
        assertPrinted(run("click gus 44", "wait 1"), "[to gus] Bard class disabled.");
        // Taking off one piece removes the class's effects too.
        assertEquals(-1, effect("gus", PotionEffectType.SPEED));
    }

    @Test
    void aClickedItemGivesEveryEffectItHas() throws Exception {
        // `wither` is the end of the spider eye's WITHER entry in the config. `slow` adds a SLOW
        // entry after it (amplifier 0, cost 10, for enemies).
        String wither = "cost: 35\n          effect-who:\n          - ENEMY";
        String slow = wither + "\n        SLOW:\n          amplifier: 0\n          length: 100\n          cost: 10\n          effect-who:\n          - ENEMY";
        editConfig("classes", wither, slow);
        try {
            team("gil", "hux", "ivy", 700);
            run("give gil SPIDER_EYE 3");
            wearBardSet("gil");
            run("wait 2000");
            // Both effects reach the enemy ivy from one click. The finally block puts the entry
            // back.
            assertNotPrinted(run("use gil"), "You can use a bard effect again");
            assertEquals(1, effect("ivy", PotionEffectType.WITHER));
            assertEquals(0, effect("ivy", PotionEffectType.SLOW));
        } finally {
            editConfig("classes", slow, wither);
        }
    }
}
