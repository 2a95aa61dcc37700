/*
 * Exercises the cooldowns and blocks set in command-cooldown.yml with plain players, and with root
 * as an op who bypasses them. Ticks are advanced with wait at twenty to the second, which is how
 * the remaining seconds in the messages are checked.
 */
package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * command-cooldown: configured commands (command-cooldown.yml) get cooldowns or are blocked.
 */
class CommandCooldownTest extends KoreServerTest {

    @Test
    void aSecondUseWaitsUntilTheCooldownHasRunDown() {
        run("join bob", "op root", "join root");
        assertNotPrinted(run("as bob /f home"), "You must wait");
        assertPrinted(run("as bob /f home"), "[to bob] You must wait 15 seconds before using /f home again.");
        // 40 ticks are 2 seconds, so the 15 left become 13; the further 300 ticks, 15 seconds, run
        // the cooldown out.
        assertPrinted(run("wait 40", "as bob /f home"), "You must wait 13 seconds");
        assertNotPrinted(run("wait 300", "as bob /f home"), "You must wait");
        // Admins bypass every check.
        assertNotPrinted(run("as root /f home", "as root /f home"), "You must wait");
    }

    @Test
    void argumentsPickTheMostExactCommand() {
        run("join carl");
        // fix (no arguments) and fix all are cooldowns of their own.
        run("as carl /fix");
        assertPrinted(run("as carl /fix"), "You must wait 300 seconds before using /fix again.");
        assertNotPrinted(run("as carl /fix all"), "You must wait");
        assertPrinted(run("as carl /fix all"), "You must wait 900 seconds before using /fix all again.");
        // (*) stands for any one argument, and only one.
        run("as carl /tpa alice");
        assertPrinted(run("as carl /tpa dave"), "You must wait 30 seconds before using /tpa dave again.");
        // Two arguments and no argument both miss the (*) entry, so neither is held by the
        // cooldown that tpa dave started.
        assertNotPrinted(run("as carl /tpa dave now", "as carl /tpa dave now", "as carl /tpa"), "You must wait");
    }

    @Test
    void aBlockedCommandIsRefusedWithAnyArguments() {
        run("join dan");
        List<String> out = run("as dan /plugins", "as dan /plugins all");
        assertPrinted(out, "[to dan] The command /plugins is blocked.");
        // The block covers any argument list, and the refusal repeats the command as it was typed.
        assertPrinted(out, "[to dan] The command /plugins all is blocked.");
    }

    @Test
    void runningCooldownsSurviveARestart() {
        run("join erin", "as erin /fix", "wait 40");
        restart();
        // 298 seconds were left; the restart's first tick may count one down.
        assertPrinted(run("join erin", "as erin /fix"), "You must wait 29");
    }

    @Test
    void aCommandTypedInCapitalsIsCheckedToo() {
        run("join fay");
        // Capitals still match the /plugins entry, and the message keeps the player's own casing.
        assertPrinted(run("as fay /PLUGINS"), "[to fay] The command /PLUGINS is blocked.");
    }
}
