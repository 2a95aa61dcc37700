package com.fenvalin.kore.worldevents;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * What the tests of the world event jobs share.
 */
abstract class WorldEventsTest extends KoreServerTest {

    static void assertNotPrinted(List<String> output, String text) {
        assertFalse(output.stream().anyMatch(line -> line.contains(text)),
                () -> "did not expect \"" + text + "\" in:\n" + String.join("\n", output));
    }

    /**
     * Replaces a text in the feature's config file and reloads the feature; returns what was printed.
     */
    static List<String> editConfig(String feature, String from, String to) throws IOException {
        Path file = dir.resolve("plugins/FactionsKore/" + feature + ".yml");
        Files.writeString(file, Files.readString(file).replace(from, to));
        return run("kore reload " + feature, "wait 2");
    }

    static double balance(String player) {
        return FactionsKore.getEconomy().getBalance(Bukkit.getOfflinePlayer(player));
    }

    /** The player joins with the feature's base permission and makes a faction. */
    static void factionLeader(String player, String feature, String tag) {
        run("join " + player, "perm " + player + " factionskore.base." + feature, "as " + player + " /f create " + tag);
    }
}
