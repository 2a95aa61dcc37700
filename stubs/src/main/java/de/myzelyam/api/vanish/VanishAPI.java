// Stand-in for the SuperVanish/PremiumVanish API (de.myzelyam.api.vanish.VanishAPI): only the members FactionsKore calls.
package de.myzelyam.api.vanish;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class VanishAPI {
    private static final Set<UUID> INVISIBLE = ConcurrentHashMap.newKeySet();

    private VanishAPI() {
    }

    public static boolean isInvisible(Player player) {
        return INVISIBLE.contains(player.getUniqueId());
    }

    public static void hidePlayer(Player player) {
        // Only records the player; SuperVanish also hides them from others.
        INVISIBLE.add(player.getUniqueId());
    }

    public static void showPlayer(Player player) {
        INVISIBLE.remove(player.getUniqueId());
    }
}
