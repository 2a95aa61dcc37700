package com.fenvalin.kore.protection;

import com.fenvalin.kore.KoreServerTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * What the tests of the protection jobs share.
 */
abstract class ProtectionTest extends KoreServerTest {

    static void assertNotPrinted(List<String> output, String text) {
        assertFalse(output.stream().anyMatch(line -> line.contains(text)),
                () -> "did not expect \"" + text + "\" in:\n" + String.join("\n", output));
    }

    static Material typeAt(int x, int y, int z) {
        return server.getWorld("world").getBlockAt(x, y, z).getType();
    }

    /**
     * Replaces a text in the feature's config file and reloads the feature.
     */
    static void editConfig(String feature, String from, String to) throws IOException {
        Path file = dir.resolve("plugins/FactionsKore/" + feature + ".yml");
        Files.writeString(file, Files.readString(file).replace(from, to));
        run("kore reload " + feature, "wait 2");
    }
}
