/*
 * Plays a blueprint's life on the shared server: amy's faction Red claims the chunk around 100,
 * 64, 100, and bob, who has no faction, stays far off at 500, 64, 500 unless a test moves him. A
 * placed blueprint is an obsidian block until its countdown ends; then the wall's cobblestone and
 * glass appear, which the tests check by reading block types at fixed coordinates. Each test uses
 * its own spot so walls do not overlap.
 */
package com.fenvalin.kore.building;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * blueprint: a placed blueprint pastes its schematic (a wall 5 wide along x, 4 high) once its countdown has run,
 * started from its control menu; enemies near hold it up.
 */
class BlueprintTest extends KoreServerTest {

    @BeforeAll
    static void setUp() {
        run("join amy", "join bob", "perm amy factionskore.base.blueprint", "perm bob factionskore.base.blueprint",
                "as amy /f create Red", "tp amy 100 64 100", "as amy /f claim", "tp bob 500 64 500");
    }

    /** Places a blueprint at x 64 z and starts it from its control menu. */
    private static void placeAndStart(int x, int z) {
        // use opens the control menu of the placed block, slot 0 starts the countdown, and close
        // shuts the menu.
        run("blueprint give amy quickprint", "hold amy 0", "place amy EMERALD_BLOCK " + x + " 64 " + z, "wait 1",
                "use amy " + x + " 64 " + z, "click amy 0", "close amy");
    }

    @Test
    void pastesTheSchematicAfterItsCountdown() {
        placeAndStart(104, 104);
        assertEquals(Material.OBSIDIAN, typeAt(104, 64, 104));
        // Reading waits as ticks, 20 is one second, so 29s left fits a 30 second countdown; the
        // later wait of 640 (32 seconds) is past its end.
        assertPrinted(run("wait 20", "holograms"), "Quick Print Wall | ██████████ 29s | Unpaused");
        run("wait 640");
        // The wall runs along x from 102 to 106, centred on the placed block at 104, and from y 64
        // to 67; z 105 stays air, so it is one block thick.
        assertEquals(Material.COBBLESTONE, typeAt(102, 64, 104));
        assertEquals(Material.GLASS, typeAt(104, 65, 104));
        assertEquals(Material.COBBLESTONE, typeAt(106, 67, 104));
        assertEquals(Material.AIR, typeAt(104, 64, 105));
    }

    @Test
    void rotatingTurnsTheWallClockwise() {
        // Slot 1 rotates the wall before slot 0 starts it, so the same wall now runs along z from
        // 108 to 112 around 110.
        run("blueprint give amy quickprint", "hold amy 0", "place amy EMERALD_BLOCK 100 64 110", "wait 1",
                "use amy 100 64 110", "click amy 1", "click amy 0", "close amy", "wait 640");
        assertEquals(Material.COBBLESTONE, typeAt(100, 64, 108));
        assertEquals(Material.GLASS, typeAt(100, 65, 110));
        assertEquals(Material.COBBLESTONE, typeAt(100, 67, 112));
        // Air at x 98 shows the wall no longer spans x.
        assertEquals(Material.AIR, typeAt(98, 64, 110));
    }

    @Test
    void anEnemyNearHoldsItUp() {
        placeAndStart(200, 200);
        // bob stands 5 blocks from the blueprint, which reports him as an enemy and keeps it
        // obsidian past the countdown.
        List<String> out = run("tp bob 205 64 200", "wait 60");
        assertPrinted(out, "[to amy] Your Quick Print Wall near 200, 64, 200 is blocked because of Enemy Player");
        run("wait 640");
        assertEquals(Material.OBSIDIAN, typeAt(200, 64, 200));
        // Once bob moves away the countdown can finish, and the wall appears after another wait.
        run("tp bob 500 64 500", "wait 640");
        assertEquals(Material.COBBLESTONE, typeAt(198, 64, 200));
    }

    @Test
    void placingNeedsAFactionAndKeepsToTheLimit() {
        run("tp bob 300 64 300", "blueprint give bob quickprint", "hold bob 0");
        assertPrinted(run("place bob EMERALD_BLOCK 300 64 300"), "[to bob] You must have a faction to place a blueprint.");
        assertEquals(Material.AIR, typeAt(300, 64, 300));

        // At most two quick print walls at a time per faction.
        run("blueprint give amy quickprint 3", "hold amy 0", "place amy EMERALD_BLOCK 96 64 96", "place amy EMERALD_BLOCK 96 64 90");
        assertPrinted(run("place amy EMERALD_BLOCK 90 64 90"), "[to amy] Your faction cannot place any more blueprints of that type!");
        // Breaking both blueprints frees the faction's two slots for the other tests in this
        // class.
        run("wait 1", "break amy 96 64 96", "break amy 96 64 90", "wait 1");
        assertEquals(Material.AIR, typeAt(96, 64, 96));
    }

    @Test
    void adminsListAndGive() {
        assertPrinted(run("blueprint list"), "- Quick Print Wall (quickprint)");
        assertPrinted(run("blueprint give amy nosuch"), "That blueprint doesn't exist!");
    }
}
