package com.fenvalin.kore.topexpansion;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.expansion.ExpansionClassLoader;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the stand-in server with FactionsKore, and this expansion loaded from a jar the way
 * FactionsKore.loadExpansions does once the licence check let it through (the check itself refuses it).
 */
abstract class TopServerTest {
    @TempDir
    Path dir;
    CraftServer server;

    /**
     * Starts the server with factionstop.yml changed by the pairs of (text, replacement).
     */
    void start(String... configChanges) throws Exception {
        Path classes = Path.of("target/classes");
        String config = Files.readString(classes.resolve("factionstop.yml"));
        // Pairs apply in order, each to the result of the previous one; an odd last text with no
        // replacement is ignored.
        for (int i = 0; i + 1 < configChanges.length; i += 2)
            config = config.replace(configChanges[i], configChanges[i + 1]);
        Files.writeString(Files.createDirectories(dir.resolve("plugins/FactionsKore")).resolve("factionstop.yml"), config);

        File jar = dir.resolve("FactionsTop.jar").toFile();
        try (OutputStream out = Files.newOutputStream(jar.toPath()); JarOutputStream jarOut = new JarOutputStream(out);
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Jar entry names must use '/' whatever the platform separator is, or lookups
                // inside the jar miss them.
                jarOut.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jarOut);
            }
        }

        server = CraftServer.start(dir.toFile(), List.of(new File("../003_kore/target/classes")), Set.of());
        // getClassLoader is protected on JavaPlugin, so reflection is needed to pass
        // FactionsKore's PluginClassLoader to the expansion loader.
        Method getClassLoader = JavaPlugin.class.getDeclaredMethod("getClassLoader");
        getClassLoader.setAccessible(true);
        new ExpansionClassLoader(jar, (PluginClassLoader) getClassLoader.invoke(FactionsKore.get())).init();
        run("wait 5");
    }

    @AfterEach
    void stop() {
        // Null when start failed before the server came up.
        if (server != null)
            server.shutdown();
    }

    /**
     * A player founds a faction, claims the chunk (chunkX, 0) and places pig spawners in it.
     */
    void faction(String player, String tag, int chunkX, int spawners) {
        // Chunk to block coordinates: chunk 2 covers x 32 to 47, and the player stands at x 40, z
        // 8, mid-chunk.
        int x = chunkX * 16;
        run("join " + player, "perm " + player + " factionskore.base.factionstop", "tp " + player + " " + (x + 8) + " 64 8",
                "as " + player + " /f create " + tag, "as " + player + " /f claim", "wait 1");
        // Spawners go in a row at z 1 from x upward; more than 16 would run past the claimed
        // chunk.
        for (int i = 0; i < spawners; i++)
            run("place " + player + " SPAWNER " + (x + i) + " 64 1");
        run("wait 2");
    }

    /**
     * Performs the lines in order and returns what was printed meanwhile.
     */
    List<String> run(String... lines) {
        // Discards earlier output so only what these lines print is returned.
        server.takeOutput();
        Arrays.stream(lines).forEach(server::perform);
        return server.takeOutput();
    }

    /**
     * Asserts that one printed line contains the text.
     */
    static void assertPrinted(List<String> output, String text) {
        assertTrue(output.stream().anyMatch(line -> line.contains(text)),
                () -> "expected \"" + text + "\" in:\n" + String.join("\n", output));
    }

    static void assertNotPrinted(List<String> output, String text) {
        assertTrue(output.stream().noneMatch(line -> line.contains(text)),
                () -> "did not expect \"" + text + "\" in:\n" + String.join("\n", output));
    }
}
