package com.fenvalin.kore.factioninfo;

import com.fenvalin.kore.KoreServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * player-log-in-out: a player's online faction members are told when he logs in and out.
 */
class PlayerLogInOutTest extends KoreServerTest {

    @Test
    void onlyTheOtherOnlineMembersAreTold() {
        // /roster answers a tick later, so bob joins only after the wait.
        run("join ann", "join bob", "join cid", "as ann /f create Reds", "as ann /roster add bob", "wait 1", "as bob /f join Reds");

        // bob quits and rejoins with ann online; cid, who has no faction, does the same.
        List<String> out = run("quit bob", "join bob", "quit cid", "join cid");
        assertPrinted(out, "[to ann] [-] bob of your faction logged out.");
        assertPrinted(out, "[to ann] [+] bob of your faction logged in.");
        // Not the player himself, nobody outside the faction, and nothing for a player without one.
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[to bob]") || line.startsWith("[to cid]")
                || line.contains("cid of your faction")), () -> String.join("\n", out));
    }
}
