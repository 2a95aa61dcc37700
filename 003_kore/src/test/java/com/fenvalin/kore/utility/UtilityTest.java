package com.fenvalin.kore.utility;

import com.fenvalin.kore.KoreServerTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * What the tests of the utility jobs share.
 */
abstract class UtilityTest extends KoreServerTest {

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
}
