/*
 * Tests staff mode and freezing on players the whole class shares: bob is a plain player, while
 * root and mod are operators. Modules are reached by hotbar slot, by holding a slot and then using
 * it or interacting with a player. leaveStaffMode turns staff mode off after each test, so the
 * next test starts with root's own inventory.
 */
package com.fenvalin.kore.staff;

import com.fenvalin.kore.KoreServerTest;

import de.myzelyam.api.vanish.VanishAPI;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * staff: /staff swaps the inventory for the module hotbar and back; /freeze and the freeze module hold a player.
 */
class StaffModeTest extends KoreServerTest {

    @BeforeAll
    static void players() {
        // mod is made an operator. That is why freezing him is refused and random teleport never
        // picks him.
        run("join bob", "op root", "join root", "op mod", "join mod");
    }

    @AfterEach
    void leaveStaffMode() {
        // Ice in slot 8 marks staff mode, as the first test shows, so /staff here toggles it off.
        // The null check comes first because an empty slot returns null.
        if (player("root").getInventory().getItem(8) != null
                && player("root").getInventory().getItem(8).getType() == Material.ICE)
            run("as root /staff");
    }

    @Test
    void staffModeKeepsTheInventoryAsideUntilItEnds() {
        // Clearing first puts the diamonds in slot 0, so the check after staff mode ends shows the
        // inventory was restored.
        player("root").getInventory().clear();
        run("give root DIAMOND 5");
        assertPrinted(run("as root /staff"), "[to root] Enabled staff mode.");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, player("root").getInventory().getItem(0).getType());
        assertEquals(Material.ICE, player("root").getInventory().getItem(8).getType());
        // Module items stay in the hotbar, and staff take no damage.
        run("damage root 5 by bob");
        // 20 is full health, unchanged by bob's hit.
        assertEquals(20, player("root").getHealth());

        assertPrinted(run("as root /staff"), "[to root] Disabled staff mode.");
        assertEquals(Material.DIAMOND, player("root").getInventory().getItem(0).getType());
        // Slot 8 is empty again, so the module items went away with staff mode.
        assertNull(player("root").getInventory().getItem(8));
    }

    @Test
    void theModulesVanishCheckTeleportAndSwitchGamemode() {
        // Slot 0 holds the vanish module, and each use toggles it.
        run("as root /staff", "hold root 0");
        assertPrinted(run("use root"), "[to root] Enabled vanish.");
        assertTrue(VanishAPI.isInvisible(player("root")));
        assertPrinted(run("use root"), "[to root] Disabled vanish.");
        assertFalse(VanishAPI.isInvisible(player("root")));

        // The slot 1 module opens the inventory of the player it is used on.
        assertPrinted(run("hold root 1", "interact root bob"), "[to root] Opening bob's inventory...");
        assertEquals("\u00A7bbob's Inventory", player("root").getOpenInventory().getTitle());
        run("close root");

        // Random teleport never picks an admin (mod), only bob.
        run("tp bob 30 64 30");
        // The slot 4 module teleports root to a random player, and bob at x 30 is the only one it
        // may pick.
        assertPrinted(run("hold root 4", "use root"), "[to root] Teleported to bob!");
        assertEquals(30, player("root").getLocation().getBlockX());

        // Three uses of the slot 7 module go to creative, then spectator, then back to survival.
        List<String> modes = run("hold root 7", "use root", "use root", "use root");
        assertPrinted(modes, "Switched to Creative mode.");
        assertPrinted(modes, "Switched to Spectator mode.");
        assertEquals(GameMode.SURVIVAL, player("root").getGameMode());
    }

    @Test
    void aFrozenPlayerCannotMoveActChatOrBeHurt() {
        assertPrinted(run("as root /freeze bob"), "[to root] Froze bob.");
        Player bob = player("bob");
        assertTrue(bob.hasPotionEffect(PotionEffectType.BLINDNESS));
        int x = bob.getLocation().getBlockX();
        // Both the move and the block placement are stopped while bob is frozen.
        run("tp bob " + (x + 10) + " 64 0", "place bob STONE 40 64 40");
        assertEquals(x, bob.getLocation().getBlockX());
        assertEquals(Material.AIR, typeAt(40, 64, 40));
        assertPrinted(run("as bob hello"), "[to bob] You may not talk in chat while frozen.");
        assertPrinted(run("as bob /staff"), "[to bob] You may only use messaging commands while frozen!");
        assertPrinted(run("damage bob 5 by root"), "[to root] They are currently frozen and cannot be harmed!");
        assertEquals(20, bob.getHealth());

        // /ss unfreezes bob: the blindness is gone and the same move now works.
        assertPrinted(run("as root /ss bob"), "[to bob] You have been UNFROZEN.");
        assertFalse(bob.hasPotionEffect(PotionEffectType.BLINDNESS));
        run("tp bob " + (x + 10) + " 64 0");
        assertEquals(x + 10, bob.getLocation().getBlockX());
    }

    @Test
    void freezeRefusesWhatItMayNotDo() {
        assertPrinted(run("as root /freeze"), "[to root] You must specify a player.");
        assertPrinted(run("as root /freeze nobody"), "[to root] That player is not online.");
        assertPrinted(run("as root /freeze root"), "[to root] You cannot freeze yourself!");
        assertPrinted(run("as root /freeze mod"), "[to root] You may not freeze that player!");
        // Without the freeze permission the command does nothing.
        assertFalse(run("as bob /freeze root").stream().anyMatch(line -> line.contains("Froze")));
        // The ice module in slot 8 freezes the player it is used on, and it refuses an operator
        // just as the command does.
        assertPrinted(run("hold root 8", "as root /staff", "interact root mod"), "[to root] You may not freeze that player!");
    }

    @Test
    void aFrozenPlayerKickedForAnotherReasonGetsTheQuitCommands() {
        run("join cal", "as root /freeze cal");
        // Kicking cal straight through the API still counts as logging out while frozen, which
        // bans him. takeOutput reads the output produced by that call.
        player("cal").kickPlayer("Idle for too long");
        assertPrinted(server.takeOutput(), "cal was banned (Logged out while frozen).");
    }
}
