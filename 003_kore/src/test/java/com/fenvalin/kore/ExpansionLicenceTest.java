/*
 * Checks that an expansion jar found in the plugin's expansions folder at start is counted but not
 * loaded when the licence does not cover it. The test writes a jar holding only a properties
 * entry, starts a server in a temporary folder, reads what it printed, and shuts it down even when
 * an assertion fails.
 */
package com.fenvalin.kore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.fenvalin.kore.KoreServerTest.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExpansionLicenceTest {

    @Test
    void refusesAnExpansionTheLicenceDoesNotCover(@TempDir Path dir) throws IOException {
        // The jar has to be in place before the server starts, since the asserted lines come from
        // the output taken right after start.
        Path expansions = Files.createDirectories(dir.resolve("plugins/FactionsKore/expansions"));
        try (OutputStream out = Files.newOutputStream(expansions.resolve("Sample.jar"));
             JarOutputStream jar = new JarOutputStream(out)) {
            // The jar holds only this properties entry; the main class it names is not inside it.
            jar.putNextEntry(new JarEntry("kore-properties.yml"));
            jar.write(("name: Sample\ndescription: A sample expansion\nload-priority: 1\n"
                    + "main: com.example.SampleExpansion\n").getBytes(StandardCharsets.UTF_8));
        }

        // The empty set leaves no plugin out, unlike the start in StartTest that passes Vault.
        CraftServer server = CraftServer.start(dir.toFile(), List.of(new File("target/classes")), Set.of());
        try {
            List<String> out = server.takeOutput();
            assertPrinted(out, "Found 1 expansions, loading them now.");
            assertPrinted(out, "Can't load sample expansion due to incorrect license");
            assertTrue(FactionsKore.get().getExpansions().isEmpty());
        } finally {
            server.shutdown();
        }
    }
}
