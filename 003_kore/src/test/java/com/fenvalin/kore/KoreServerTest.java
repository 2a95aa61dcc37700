package com.fenvalin.kore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the stand-in server with FactionsKore (this module's classes) for the tests of a class,
 * the way the start does, and plays console lines and host verbs on it.
 */
public abstract class KoreServerTest {
    /**
     * Static, so every test of a subclass, and every restart, uses the same plugin folder and
     * configs.
     */
    @TempDir
    protected static Path dir;
    protected static CraftServer server;
    /** What the start printed. */
    protected static List<String> started;

    @BeforeAll
    static void startServer() {
        restart();
        // Taken right after the start, before any other command prints.
        started = server.takeOutput();
        // pin is on by default and holds every op at its prompt: only its own test turns it on
        server.perform("kore disable pin");
        // Drops what the disable printed, so the first run() sees only its own lines.
        server.takeOutput();
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    /**
     * Stops the server if it runs and starts it again in the same folder.
     */
    protected static void restart() {
        // The first start has no server yet; later calls stop the old one before starting in the
        // same folder.
        if (server != null)
            server.shutdown();
        // The set names plugins to leave out; empty starts them all, as StartTest does with Vault.
        server = CraftServer.start(dir.toFile(), List.of(new File("target/classes")), Set.of());
    }

    /**
     * Performs the lines in order and returns what was printed meanwhile.
     */
    protected static List<String> run(String... lines) {
        // Output left from before is dropped first, so the result holds only what these lines
        // printed.
        server.takeOutput();
        Arrays.stream(lines).forEach(server::perform);
        return server.takeOutput();
    }

    /**
     * Asserts that one printed line contains the text.
     */
    protected static void assertPrinted(List<String> output, String text) {
        // The message lists every printed line and is built only if the assertion fails.
        assertTrue(output.stream().anyMatch(line -> line.contains(text)),
                () -> "expected \"" + text + "\" in:\n" + output.stream().collect(Collectors.joining("\n")));
    }

    /**
     * Asserts that no printed line contains the text.
     */
    protected static void assertNotPrinted(List<String> output, String text) {
        assertFalse(output.stream().anyMatch(line -> line.contains(text)),
                () -> "did not expect \"" + text + "\" in:\n" + String.join("\n", output));
    }

    /**
     * Replaces a text in the feature's config file and reloads the feature; returns what was printed.
     */
    protected static List<String> editConfig(String feature, String from, String to) throws IOException {
        Path file = dir.resolve("plugins/FactionsKore/" + feature + ".yml");
        // Replaces every occurrence; a text not in the file leaves it unchanged and the reload
        // still runs.
        Files.writeString(file, Files.readString(file).replace(from, to));
        return run("kore reload " + feature, "wait 2");
    }

    protected static Player player(String name) {
        return server.getPlayerExact(name);
    }

    protected static ItemStack hand(String player) {
        return player(player).getInventory().getItemInMainHand();
    }

    protected static double balance(String player) {
        return FactionsKore.getEconomy().getBalance(Bukkit.getOfflinePlayer(player));
    }

    protected static Material typeAt(int x, int y, int z) {
        return server.getWorld("world").getBlockAt(x, y, z).getType();
    }
}
