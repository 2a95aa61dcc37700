/*
 * Checks what the plugin does at start and stop: the hook and feature lines it prints, its
 * registered command and placeholder expansion, and that it disables itself when Vault is left
 * out. Two tests shut the shared server down and call restart at their end, so the rest of the
 * class still has one running.
 */
package com.fenvalin.kore;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest extends KoreServerTest {

    @Test
    void enablesHooksFactionsAndRegistersItsParts() {
        assertPrinted(started, "Successfully hooked into FactionsUUID");
        assertPrinted(started, "Successfully loaded messages feature");
        assertTrue(Bukkit.getPluginManager().getPlugin("FactionsKore").isEnabled());
        assertNotNull(server.getCommandMap().getCommand("kore"));

        run("join bob");
        // the "kore" expansion answers: an unknown feature gives an empty text
        assertEquals("ab", PlaceholderAPI.setPlaceholders(Bukkit.getPlayer("bob"), "a%kore_nosuch_x%b"));
    }

    @Test
    void disablesItselfWithoutVault(@TempDir Path other) {
        server.shutdown();
        // The last argument names plugins kept out of this start; a separate temporary folder
        // keeps this server's files apart from the shared one.
        CraftServer noVault = CraftServer.start(other.toFile(), List.of(new File("target/classes")), Set.of("Vault"));
        try {
            assertPrinted(noVault.takeOutput(), "Disabled due to no Vault dependency found!");
            assertFalse(Bukkit.getPluginManager().getPlugin("FactionsKore").isEnabled());
        } finally {
            noVault.shutdown();
            // Restarting in finally brings the shared server back even if an assertion above
            // failed.
            restart();
        }
    }

    @Test
    void stopRunsOnDisable() {
        server.shutdown();
        // Lines printed while shutting down are still collected by takeOutput after the server
        // stops.
        List<String> stopped = server.takeOutput();
        assertPrinted(stopped, "Disabled CombatTagPlus soft-dependency!");
        restart();
    }
}
