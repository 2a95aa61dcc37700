package com.fenvalin.kore.pvp;

import com.fenvalin.kore.KoreServerTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * What the tests of the PvP jobs share.
 */
abstract class PvpTest extends KoreServerTest {

    static Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** The amplifier of the player's effect of the type, or -1 without one. */
    static int effect(String name, PotionEffectType type) {
        return player(name).getActivePotionEffects().stream().filter(effect -> effect.getType() == type)
                .mapToInt(PotionEffect::getAmplifier).findFirst().orElse(-1);
    }

    /** How many of the material the player has. */
    static int count(String name, String material) {
        int count = 0;
        for (ItemStack item : player(name).getInventory().getContents())
            if (item != null && item.getType().name().equals(material))
                count += item.getAmount();
        return count;
    }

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
