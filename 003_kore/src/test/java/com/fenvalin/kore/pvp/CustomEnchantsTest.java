/*
 * Tests custom enchant books by building up a player's inventory with join, give and ce givebook
 * commands, then clicking raw inventory slots to pick up items and drop them onto others. The
 * tests check display names, lore, experience levels, potion effects and chat messages. Items
 * given in order fill slots 0, 1, 2 and so on, so with the 5 + n rule the first item is clicked at
 * raw slot 5. The name and lore helpers strip color codes so that plain strings can be compared.
 */
package com.fenvalin.kore.pvp;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * customenchants: /customenchants (/ce) sells enchant books for experience; books clicked on items apply their
 * enchant, on books of the same level they combine; the enchants' effects (customenchants.yml) run on events.
 * In the player's own view, raw slot 5 + n is inventory slot n.
 */
class CustomEnchantsTest extends PvpTest {

    private static String name(String player, int slot) {
        ItemStack item = player(player).getInventory().getItem(slot);
        // An empty slot gives null, so tests can assert that a slot is empty.
        return item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    private static List<String> lore(String player, int slot) {
        return player(player).getInventory().getItem(slot).getItemMeta().getLore().stream().map(ChatColor::stripColor).collect(Collectors.toList());
    }

    @Test
    void theMenuSellsBooksForExperienceLevels() {
        run("join ann", "perm ann factionskore.base.customenchants", "as ann /ce");
        assertPrinted(run("click ann 3"), "[to ann] That costs 30 Xp Levels, you have 0.");
        run("xp ann 40");
        assertPrinted(run("click ann 3"), "[to ann] You bought a Lifesteal book of level 1.");
        // Buying costs 30 levels, so 40 - 30 leaves 10.
        assertEquals(10, player("ann").getLevel());
        assertEquals("Lifesteal I", name("ann", 0));
        assertEquals(1, count("ann", "ENCHANTED_BOOK"));
    }

    @Test
    void booksApplyToFittingItemsAndCombineUpToTheMaxLevel() {
        run("join bob", "give bob DIAMOND_SWORD", "give bob DIAMOND_BOOTS", "ce givebook bob speed 1", "ce givebook bob speed 1",
                "ce givebook bob speed 2");
        // Speed I on Speed I makes Speed II.
        run("click bob 7", "click bob 8");
        assertEquals("Speed II", name("bob", 3));
        assertPrinted(run("click bob 8", "click bob 6"), "[to bob] Applied Speed.");
        // Slot 1 holds the boots, so the combined Speed II book went onto them and shows up as
        // lore.
        assertEquals(List.of("Speed II"), lore("bob", 1));
        // The boots are at the max level already, and boots books don't go on swords: the clicks just swap.
        assertNotPrinted(run("click bob 9", "click bob 6", "click bob 6", "click bob 5"), "Applied");
        // After the swaps the cursor holds the sword, picked up by the last click, and it has no
        // lore because nothing was applied to it.
        assertNull(player("bob").getItemOnCursor().getItemMeta().getLore());
    }

    @Test
    void enchantEffectsRunWhileWornAndOnHits() throws Exception {
        // The Speed II book goes onto the boots (raw 7 onto raw 5) and Lifesteal onto the sword
        // (raw 8 onto raw 6) before the boots are equipped.
        run("join cid", "give cid DIAMOND_BOOTS", "give cid DIAMOND_SWORD", "ce givebook cid speed 2", "ce givebook cid lifesteal 1",
                "click cid 7", "click cid 5", "click cid 8", "click cid 6", "equip cid DIAMOND_BOOTS");
        // Speed II is worn as amplifier 1, since potion amplifiers start at 0 for level I.
        assertEquals(1, effect("cid", PotionEffectType.SPEED));
        // Clicking raw 41 (inventory slot 36, the boots armor slot) takes the boots off, and the
        // speed effect goes with them.
        run("click cid 41");
        assertEquals(-1, effect("cid", PotionEffectType.SPEED));

        // Raising the chance from 25 to 100 makes lifesteal trigger on the very first hit. The
        // last line of the test puts it back.
        editConfig("customenchants", "chance: 25", "chance: 100");
        // The spawn output ends in #id, and the regex keeps only the part after the last #.
        String zombie = run("spawn ZOMBIE 1 64 1").get(0).replaceAll(".*#", "");
        run("hold cid 1", "damage cid 10");
        List<String> out = run("damage " + zombie + " 1 by cid");
        assertPrinted(out, "[to cid] Lifesteal I healed you.");
        // Damage 10 takes a full-health player down to 10, and lifesteal heals 1, which gives 11.
        assertEquals(11, player("cid").getHealth());
        editConfig("customenchants", "chance: 100", "chance: 25");
    }

    @Test
    void aCommandEffectRunsOnAKill() throws Exception {
        editConfig("customenchants", "apply: BOOST_XP", "apply: RUN_COMMAND");
        editConfig("customenchants", "BOOST_XP: 1 + 0.5 * {LEVEL}", "RUN_COMMAND:\n            - ce givebook {PLAYER} speed 1");
        run("op fay", "join fay", "give fay DIAMOND_SWORD", "ce givebook fay experience 1", "click fay 6", "click fay 5", "hold fay 0");
        String zombie = run("spawn ZOMBIE 1 64 1").get(0).replaceAll(".*#", "");
        assertPrinted(run("damage " + zombie + " 100 by fay"), "[to fay] You were given a Speed book of level 1.");
    }

    @Test
    void onlyAdminsGiveBooks() {
        run("join dan", "perm dan factionskore.base.customenchants");
        assertPrinted(run("ce givebook dan nothing 1"), "That enchant doesn't exist!");
        assertPrinted(run("ce givebook dan speed 2"), "[to dan] You were given a Speed book of level 2.");
        // Others get the menu.
        run("as dan /ce givebook dan speed 2");
        assertEquals(1, count("dan", "ENCHANTED_BOOK"));
        assertEquals("Custom enchants", ChatColor.stripColor(player("dan").getOpenInventory().getTitle()));
    }

    @Test
    void weaponBooksDontGoOnPickaxes() {
        run("join eli", "give eli DIAMOND_PICKAXE", "ce givebook eli venom 1");
        assertNotPrinted(run("click eli 6", "click eli 5"), "Applied");
        // The venom book stays off the pickaxe, and the swap leaves the pickaxe, with no lore, on
        // the cursor.
        assertNull(player("eli").getItemOnCursor().getItemMeta().getLore());
    }
}
