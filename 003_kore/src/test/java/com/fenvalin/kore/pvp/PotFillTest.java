/*
 * Drives the pot fill command through the shared scripted server and checks its price, what it
 * puts in the inventory, and each reason it refuses. Every test uses its own player at its own
 * distant spot with its own money, so balances, inventories and cooldowns from one test do not
 * carry into another.
 */
package com.fenvalin.kore.pvp;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * potfill: /potfill (/fill) buys a splash potion of healing for every empty slot.
 */
class PotFillTest extends PvpTest {

    @Test
    void emptySlotsAreFilledWithBoughtSplashPotions() {
        // The sword in slot 0 leaves 35 empty slots. 35 potions for $350 is $10 each, so 1000 −
        // 350 leaves the 650 checked below.
        run("join ann", "tp ann 1000 64 0", "perm ann factionskore.base.potfill", "eco give ann 1000", "give ann DIAMOND_SWORD");
        assertPrinted(run("as ann /potfill"), "[to ann] Filled 35 slots with potions for $350.");
        assertEquals(35, count("ann", "SPLASH_POTION"));
        assertEquals(650, balance("ann"));
        ItemStack potion = player("ann").getInventory().getItem(1);
        // Slot 1 is the first slot after the sword, so it holds a bought potion. Its first custom
        // effect is healing with amplifier 1.
        assertEquals(PotionEffectType.HEAL, ((PotionMeta) potion.getItemMeta()).getCustomEffects().get(0).getType());
        assertEquals(1, ((PotionMeta) potion.getItemMeta()).getCustomEffects().get(0).getAmplifier());
        assertEquals(Material.DIAMOND_SWORD, player("ann").getInventory().getItem(0).getType());
    }

    @Test
    void aFillThatCannotBePaidForInFullGivesNothing() {
        // bob's inventory is empty, so a full fill is 36 slots at $10, or $360. 359 is one short,
        // so nothing is bought and nothing is charged.
        run("join bob", "tp bob 2000 64 0", "perm bob factionskore.base.potfill", "eco give bob 359");
        assertPrinted(run("as bob /fill"), "[to bob] You don't have enough money to fill your inventory.");
        assertEquals(0, count("bob", "SPLASH_POTION"));
        assertEquals(359, balance("bob"));
        // Once filled, a fill finds no empty slot.
        run("eco give bob 1", "as bob /fill", "eco give bob 10", "op bob");
        assertPrinted(run("as bob /fill"), "[to bob] Your inventory was full so you couldn't fill!");
        assertEquals(10, balance("bob"));
    }

    @Test
    void nearbyEnemiesAndTheCooldownRefuseAFill() {
        // The first fill starts the cooldown, so the fill just after it is refused.
        run("join cid", "tp cid 3000 64 0", "perm cid factionskore.base.potfill", "eco give cid 10000", "as cid /fill");
        assertPrinted(run("as cid /fill"), "[to cid] You can fill again in 1m.");
        // The wait outlasts the one-minute cooldown. dan stands 10 blocks away and has no faction
        // yet, so he counts as an enemy.
        run("wait 1200", "join dan", "tp dan 3010 64 0");
        assertPrinted(run("as cid /fill"), "[to cid] You can't fill with an enemy nearby.");
        // Allies are no enemies.
        run("as cid /f create Potters", "as dan /f create Brewers", "as cid /f relation Brewers ally", "as dan /f relation Potters ally");
        // Once the two factions are allied, dan no longer blocks the fill. The refusal falls
        // through to the inventory the first fill left full.
        assertPrinted(run("as cid /fill"), "[to cid] Your inventory was full so you couldn't fill!");
    }
}
