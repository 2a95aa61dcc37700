package com.fenvalin.kore;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the stand-in server with FactionsKore (this module's classes) for the tests of a class,
 * the way the start does, and plays console lines and host verbs on it.
 */
public abstract class KoreServerTest {
    @TempDir
    protected static Path dir;
    protected static CraftServer server;
    /** What the start printed. */
    protected static List<String> started;

    @BeforeAll
    static void startServer() {
        server = CraftServer.start(dir.toFile(), List.of(new File("target/classes")), Set.of());
        started = server.takeOutput();
        // pin is on by default and holds every op at its prompt: only its own test turns it on
        server.perform("kore disable pin");
        server.takeOutput();
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    /**
     * Performs the lines in order and returns what was printed meanwhile.
     */
    protected static List<String> run(String... lines) {
        server.takeOutput();
        Arrays.stream(lines).forEach(server::perform);
        return server.takeOutput();
    }

    /**
     * Asserts that one printed line contains the text.
     */
    protected static void assertPrinted(List<String> output, String text) {
        assertTrue(output.stream().anyMatch(line -> line.contains(text)),
                () -> "expected \"" + text + "\" in:\n" + output.stream().collect(Collectors.joining("\n")));
    }
}
