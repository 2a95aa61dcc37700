// Stand-in for the VulcanStaff API (net.vulcandev.staff.features.vanish.VanishFeature): only the members FactionsKore calls.
package net.vulcandev.staff.features.vanish;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class VanishFeature {
    private static final VanishFeature instance = new VanishFeature();
    private final Vanish vanish = new Vanish();
    private boolean enabled = true;

    public static VanishFeature getInstance() {
        return instance;
    }

    public boolean isFeatureEnabled() {
        return enabled;
    }

    public Vanish getVanish() {
        return vanish;
    }

    /** Who is vanished. */
    public static class Vanish {
        private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

        public boolean isVanished(UUID player) {
            return vanished.contains(player);
        }

        public void vanish(Player player) {
            vanished.add(player.getUniqueId());
        }

        public void unVanish(Player player) {
            vanished.remove(player.getUniqueId());
        }
    }
}
