/*
 * Tests the harvester hoe on hand-built stalks of cane at z 0. Breaking a cane takes it and every
 * cane above it while the bottom one stays, and the crop is sold at the shop price and paid out
 * after a wait, or collected in Harvest mode. The tests also check levelling by harvest count, the
 * mode switch on a sneaking swing, the captcha that blocks the hoe when failed, and per-crop
 * prices. Tests that lower a config threshold restore it in a finally block, so the other tests
 * keep the defaults.
 */
package com.fenvalin.kore.economy;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * harvesterhoe: the hoe breaks a cane stalk from the broken block up, sells the cane or collects it,
 * levels up, switches mode on a sneaking left click, and asks a captcha now and then.
 */
class HarvesterHoeTest extends EconomyTest {

    /** Cane sells for 2 each. */
    @BeforeAll
    static void shop() {
        run("editshop SUGAR_CANE 4 2");
    }

    /** A player with the permission and a hoe in hand. */
    static void hoer(String player) {
        // The hoe is the first item given, so it is what the player holds.
        run("join " + player, "perm " + player + " factionskore.base.harvesterhoe", "harvesterhoe give " + player);
    }

    /** Sand with a stalk of cane of the height on it. */
    static void stalk(int x, int height) {
        World world = server.getDefaultWorld();
        // Sand sits at y 60 and cane fills y 61 to 60 + height; a height of 4 gives cane at 61 to
        // 64.
        world.getBlockAt(x, 60, 0).setType(Material.SAND);
        for (int y = 61; y <= 60 + height; y++)
            world.getBlockAt(x, y, 0).setType(Material.SUGAR_CANE);
    }

    static int harvested(String player) {
        // Reads the harvest count that the hoe keeps in its NBT data.
        return new NBTItem(hand(player)).getInteger("kore.harvesterhoes.harvested");
    }

    /** The first slot of the player's captcha whose item is (or, if not right, isn't) the one it asks for. */
    private static int captchaSlot(String player, boolean right) {
        InventoryView captcha = player(player).getOpenInventory();
        // The captcha title, stripped of colour and of "Click the: ", is a material name compared
        // with each slot's item.
        String answer = ChatColor.stripColor(captcha.getTitle()).replace("Click the: ", "");
        int slot = 0;
        // Scans from slot 0 until the item's match with the answer equals right, so right = true
        // stops at the first correct item.
        while (captcha.getTopInventory().getItem(slot).getType().name().equals(answer) != right)
            slot++;
        return slot;
    }

    @Test
    void theHoeSellsAStalkFromTheBrokenBlockUp() {
        hoer("bob");
        stalk(1, 4);
        // Breaking at 62 takes 62, 63 and 64, three canes, which earn 3 × $2 = $6 once the wait
        // passes.
        run("break bob 1 62 0");
        assertEquals(Material.SUGAR_CANE, typeAt(1, 61, 0));
        assertEquals(Material.AIR, typeAt(1, 62, 0));
        assertEquals(Material.AIR, typeAt(1, 64, 0));
        assertEquals(3, harvested("bob"));
        assertPrinted(run("wait 200"), "[to bob] You earned $6 from your harvester hoe.");
        assertEquals(6, balance("bob"));
    }

    @Test
    void theBottomCaneStaysAndASneakingLeftClickSwitchesToCollecting() {
        hoer("cal");
        stalk(2, 3);
        // Breaking the bottom cane takes nothing, so the count stays 0.
        run("break cal 2 61 0");
        assertEquals(Material.SUGAR_CANE, typeAt(2, 61, 0));
        assertEquals(0, harvested("cal"));
        // A swing without sneaking leaves the mode on Sell.
        run("swing cal");
        assertTrue(hand("cal").getItemMeta().getDisplayName().contains("(Sell)"));
        // The sneaking swing switches to Harvest, so the two canes at 62 and 63 go to inventory
        // slot 1 and no money is paid.
        run("swing cal sneaking", "break cal 2 62 0", "wait 200");
        assertTrue(hand("cal").getItemMeta().getDisplayName().contains("(Harvest)"));
        assertEquals(2, player("cal").getInventory().getItem(1).getAmount());
        assertEquals(0, balance("cal"));
    }

    @Test
    void hoesLevelUpByWhatTheyHarvested() throws Exception {
        // Lowering the threshold from 1000 to 3 makes this first three-cane break reach Skilled.
        editConfig("harvesterhoe", "required: 1000", "required: 3");
        try {
            hoer("dot");
            stalk(3, 4);
            assertPrinted(run("break dot 3 62 0"), "[to dot] Your harvester hoe is now Skilled (x1.25)!");
            assertEquals("skilled", new NBTItem(hand("dot")).getString("kore.harvesterhoes.level"));
            // The levelling break still pays 3 × $2 = $6.
            assertPrinted(run("wait 200"), "[to dot] You earned $6 from your harvester hoe.");
            stalk(3, 3);
            // Two canes at x1.25 pay 2 × $2 × 1.25 = $5.
            assertPrinted(run("break dot 3 62 0", "wait 200"), "[to dot] You earned $5 from your harvester hoe.");
        } finally {
            editConfig("harvesterhoe", "required: 3", "required: 1000");
        }
        // legend is not a configured level, so the give is refused.
        assertPrinted(run("harvesterhoe give dot sell 1 legend"), "legend isn't a level or levels are turned off!");
        assertPrinted(run("as dot /harvesterhoe levels"), "[to dot] You don't have permission to use this feature!");
    }

    @Test
    void aFailedCaptchaStopsTheHoeAPassedOneLetsItWork() throws Exception {
        hoer("eve");
        // Opens a captcha at once, and the wrong slot fails it.
        run("harvesterhoe forcecaptcha eve");
        assertPrinted(run("click eve " + captchaSlot("eve", false)), "[to eve] Uh Oh! You failed a captcha, so you must wait 5 minutes you can attempt again!");
        stalk(4, 3);
        // The failed captcha blocks the hoe, so the cane stays.
        assertPrinted(run("break eve 4 62 0"), "[to eve] You failed a captcha, so you can't use a harvester hoe for another 5 minutes!");
        assertEquals(Material.SUGAR_CANE, typeAt(4, 62, 0));

        // Every second break asks one; the right answer lets the hoe work.
        editConfig("harvesterhoe", "do-captcha-after-x-uses: 1000", "do-captcha-after-x-uses: 2");
        try {
            hoer("fay");
            stalk(5, 4);
            // This break is the first use and takes the cane at 63 and above; the next break asks
            // the captcha.
            run("break fay 5 63 0");
            List<String> out = run("break fay 5 62 0");
            assertPrinted(out, "[to fay] You must answer this captcha to continue to break cane.");
            assertEquals(Material.SUGAR_CANE, typeAt(5, 62, 0));
            assertPrinted(run("click fay " + captchaSlot("fay", true)), "[to fay] You succeeded at a captcha!");
            // The right answer closes the captcha window.
            assertFalse(((CraftPlayer) player("fay")).hasContainerOpen());
            run("break fay 5 62 0");
            assertEquals(Material.AIR, typeAt(5, 62, 0));
        } finally {
            editConfig("harvesterhoe", "do-captcha-after-x-uses: 2", "do-captcha-after-x-uses: 1000");
        }
    }

    @Test
    void eachCropSellsAtItsOwnPrice() {
        // Bamboo sells for 1 each against cane at 2.
        run("editshop BAMBOO 2 1");
        hoer("gus");
        stalk(6, 3);
        // Two canes at $2 pay $4, and two bamboo at $1 pay $2 below.
        assertPrinted(run("break gus 6 62 0", "wait 200"), "[to gus] You earned $4 from your harvester hoe.");
        World world = server.getDefaultWorld();
        world.getBlockAt(7, 60, 0).setType(Material.SAND);
        for (int y = 61; y <= 63; y++)
            world.getBlockAt(7, y, 0).setType(Material.BAMBOO);
        assertPrinted(run("break gus 7 62 0", "wait 200"), "[to gus] You earned $2 from your harvester hoe.");
    }

    @Test
    void levelsWithWholeNumberMultipliersAreListed() throws Exception {
        // Writing the master level's multiplier as the whole number 2 must still list as 2.0.
        editConfig("harvesterhoe", "multiplier: 2.0", "multiplier: 2");
        try {
            assertPrinted(run("harvesterhoe levels"), "4. master | Required: 50000 | Multiplier: 2.0");
        } finally {
            editConfig("harvesterhoe", "multiplier: 2", "multiplier: 2.0");
        }
    }
}
