/*
 * Base class for the stacker tests. Once per test class it starts a CraftServer with the kore
 * classes, packs this module's compiled classes into a jar and loads them through
 * ExpansionClassLoader, with FactionsKore's class loader as parent. The server is shut down after
 * all of the class's tests, so its state is shared between tests. Tests drive it only through run
 * and assertPrinted.
 */
package com.fenvalin.kore.expansionstacker;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.expansion.ExpansionClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the stand-in server with FactionsKore and loads the stacker expansion the way
 * FactionsKore.loadExpansions does once the licence is verified (the licence itself still refuses it).
 */
abstract class StackerServerTest {
    @TempDir
    static Path dir;
    static CraftServer server;

    @BeforeAll
    static void startWithExpansion() throws Exception {
        server = CraftServer.start(dir.toFile(), List.of(new File("../003_kore/target/classes")), Set.of());
        server.perform("kore disable pin");

        File jar = dir.resolve("StackerExpansion.jar").toFile();
        Path classes = Path.of("target/classes");
        // Try-with-resources closes the jar and the directory walk even on failure, and the jar is
        // complete before the class loader reads it.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names use '/' whatever the platform separator is, as jar paths require; on
                // Windows a path with '\' becomes one with '/'.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        // getClassLoader is not public on JavaPlugin, so reflection with setAccessible is needed
        // to reach FactionsKore's PluginClassLoader.
        Method getClassLoader = JavaPlugin.class.getDeclaredMethod("getClassLoader");
        getClassLoader.setAccessible(true);
        new ExpansionClassLoader(jar, (PluginClassLoader) getClassLoader.invoke(FactionsKore.get())).init();
        // Discards the startup output so that the first run returns only its own lines.
        server.takeOutput();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    /** Performs the lines in order and returns what was printed meanwhile. */
    static List<String> run(String... lines) {
        // Drains earlier output first so that only what these lines print is returned.
        server.takeOutput();
        Arrays.stream(lines).forEach(server::perform);
        return server.takeOutput();
    }

    static void assertPrinted(List<String> output, String text) {
        // The failure message is built only when the check fails, and it lists all the output.
        assertTrue(output.stream().anyMatch(line -> line.contains(text)),
                () -> "expected \"" + text + "\" in:\n" + String.join("\n", output));
    }
}
