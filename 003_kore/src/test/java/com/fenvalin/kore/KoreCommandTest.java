/*
 * Drives the /kore admin command through console lines and checks its replies and the feature
 * config files it writes. All tests share one server from KoreServerTest, so a disabled feature or
 * stopped plugin left by one test is seen by the next; the tests that turn features off turn them
 * back on. run drops earlier output before performing its lines, so each assertion sees only the
 * replies to those lines.
 */
package com.fenvalin.kore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KoreCommandTest extends KoreServerTest {

    /**
     * Reads a feature's YAML file from the shared temporary folder as text, so a test can check
     * what a command wrote to disk.
     */
    private static String config(String feature) throws IOException {
        return Files.readString(dir.resolve("plugins/FactionsKore/" + feature + ".yml"));
    }

    @Test
    void onlyAdminsMayUseIt() {
        List<String> out = run("join bob", "as bob /kore list");
        assertPrinted(out, "[to bob] You don't have permission");
        // Checks that the list itself was not shown, not only that the denial was printed.
        assertFalse(out.stream().anyMatch(line -> line.contains("Features (")));
    }

    @Test
    void showsHelpOnNoOrWrongArguments() {
        assertPrinted(run("kore"), "/kore list - Lists the features");
        assertPrinted(run("kore bogus"), "/kore enable (feature) - Enables a feature");
    }

    @Test
    void listsAndTogglesFeaturesInTheirConfig() throws IOException {
        assertPrinted(run("kore list"), "nightvision (on) Night vision feature");

        // The wait line is performed before the output is taken, so replies printed after the
        // command has run are caught too.
        assertPrinted(run("kore disable nightvision", "wait 2"), "Disabled nightvision.");
        assertTrue(config("nightvision").contains("enabled: false"));
        assertPrinted(run("kore list"), "nightvision (off)");
        assertPrinted(run("kore disable nightvision"), "nightvision is already disabled.");

        assertPrinted(run("kore enable nightvision", "wait 2"), "Enabled nightvision.");
        assertTrue(config("nightvision").contains("enabled: true"));
        assertPrinted(run("kore enable nosuch"), "There is no feature named nosuch.");
    }

    @Test
    void reloadsRegeneratesAndClearsConfigs() throws IOException {
        Path file = dir.resolve("plugins/FactionsKore/nightvision.yml");
        // Renaming the key leaves the file without enable-message:, so the later check shows
        // regenerate wrote it back.
        Files.writeString(file, config("nightvision").replace("enable-message:", "enable-message-old:"));

        assertPrinted(run("kore reload nightvision", "wait 2"), "Successfully reloaded nightvision config.");
        assertPrinted(run("kore regenerate nightvision", "wait 2"), "Successfully regenerated nightvision config.");
        assertTrue(config("nightvision").contains("enable-message:"));
        assertPrinted(run("kore cleardata", "wait 2"), "Successfully cleared nightvision's data.");
    }

    @Test
    void listsExpansionsAndDependencies() {
        assertPrinted(run("kore expansions"), "Expansions (0):");
        List<String> out = run("kore dependencies");
        assertPrinted(out, "Active plugins:");
        assertPrinted(out, "Vault");
        assertPrinted(out, "CombatTagPlus (on)");
    }

    @Test
    void aDependencyThatStopsDisablesEveryFeatureNeedingIt() {
        // Both features must be on before the dependency stops, so the later false checks show
        // that the stop turned them off.
        assertTrue(FactionsKore.get().getFeature("chunkbuster").isOn() && FactionsKore.get().getFeature("spawnerlog").isOn());
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("CoreProtect"));
        run("wait 2");
        assertFalse(FactionsKore.get().getFeature("chunkbuster").isOn());
        assertFalse(FactionsKore.get().getFeature("spawnerlog").isOn());
        // restart starts a fresh server in the same folder with the dependency running again; the
        // enables then put both features back on for the tests that follow.
        restart();
        run("kore enable chunkbuster", "kore enable spawnerlog", "wait 2");
    }
}
