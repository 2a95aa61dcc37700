/*
 * Drives the pin feature through scripted console lines, checking what a held player is kept from
 * doing and how the wrong-try lock and the admin commands behave. The class setup enables the
 * feature and joins one plain player and two ops, and only the ops are held. Each test waits ten
 * ticks after a join before it looks for the prompt.
 */
package com.fenvalin.kore.staff;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * pin: players with the pin permission (ops here) set, then enter, a PIN before they may act; wrong tries lock them
 * out until an admin unblocks them. /pin runs off the main thread, so its answer comes with the next tick.
 */
class StaffPinTest extends KoreServerTest {

    @BeforeAll
    static void players() {
        // Root and ann are made ops before they join, so both arrive already holding the
        // permission, while bob never gets it.
        run("kore enable pin", "wait 1", "join bob", "op root", "op ann", "join ann", "join root");
    }

    @Test
    void aPlayerWithoutAPinIsHeldUntilTheySetOne() {
        assertPrinted(run("wait 10"), "[to root] [!] Set your pin with /pin set (pin).");
        assertPrinted(run("as root /kore list"), "[to root] [!] Enter your pin with /pin (pin).");
        run("tp root 9 64 9", "place root STONE 9 64 10");
        // While root is held, the teleport leaves him off x 9 and the stone placed at 9 64 10
        // never appears.
        assertNotEquals(9, server.getPlayerExact("root").getLocation().getBlockX());
        assertEquals(Material.AIR, server.getWorld("world").getBlockAt(9, 64, 10).getType());
        assertFalse(run("as root hello").stream().anyMatch(line -> line.contains("hello")));
        // Players without the permission are never held.
        assertFalse(run("as bob hello").isEmpty());

        // Two characters fall short of the four-character minimum, so nothing is stored and the
        // next set still succeeds.
        assertPrinted(run("as root /pin set 12", "wait 1"), "[to root] [!] The pin must be at least 4 characters long.");
        assertPrinted(run("as root /pin set 1234", "wait 1"), "[to root] [!] Your pin has been set.");
        run("tp root 9 64 9");
        assertEquals(9, server.getPlayerExact("root").getLocation().getBlockX());
        assertPrinted(run("as root /pin set 4321", "wait 1"), "[to root] [!] Your pin has already been set!");

        // Quitting and rejoining holds root again, now asking for the stored pin rather than for a
        // new one.
        assertPrinted(run("quit root", "join root", "wait 10"), "[to root] [!] Enter your pin with /pin (pin).");
        assertPrinted(run("as root /pin 9999", "wait 1"), "[to root] [!] Wrong pin! (1 wrong attempts)");
        assertPrinted(run("as root /pin 1234", "wait 1"), "[to root] [!] Pin correct, welcome back.");
        assertPrinted(run("as root /kore list"), "[to root] FactionsKore - Features");
    }

    @Test
    void wrongTriesBlockTheAccountUntilUnblocked() {
        run("wait 10", "as ann /pin set abcd", "wait 1", "quit ann", "join ann", "wait 10");
        run("as ann /pin 1111", "wait 1", "as ann /pin 2222", "wait 1");
        // The stored pin is abcd, so ABCD counts as wrong: the check is case-sensitive, and this
        // third miss reaches the limit that kicks and blocks ann.
        List<String> third = run("as ann /pin ABCD", "wait 2");
        assertPrinted(third, "[to ann] [!] Wrong pin! (3 wrong attempts)");
        assertPrinted(third, "[kicked ann] Your account has been blocked");
        assertPrinted(run("join ann"), "ann could not join: Your account has been blocked");

        // Unblocking keeps the stored pin, so ann gets back in with abcd.
        assertPrinted(run("pin unblock ann", "wait 1"), "Successfully unblocked ann.");
        assertPrinted(run("join ann", "wait 10", "as ann /pin abcd", "wait 1"), "[to ann] [!] Pin correct, welcome back.");
        // A reset forgets the PIN: it must be set again.
        assertPrinted(run("pin reset ann", "wait 1", "quit ann", "join ann", "wait 10"), "[to ann] [!] Set your pin with /pin set (pin).");
    }
}
