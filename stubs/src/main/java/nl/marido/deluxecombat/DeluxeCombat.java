// Stand-in for the DeluxeCombat plugin (nl.marido.deluxecombat.DeluxeCombat): only the members FactionsKore calls.
package nl.marido.deluxecombat;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class DeluxeCombat extends JavaPlugin {
    private static DeluxeCombat instance;
    private static final API api = new API();

    public DeluxeCombat() {
        instance = this;
    }

    public static DeluxeCombat getInstance() {
        return instance;
    }

    public static API getAPI() {
        return api;
    }

    /** Who is in combat. */
    public static class API {
        private final Set<UUID> tagged = ConcurrentHashMap.newKeySet();

        public boolean isInCombat(Player player) {
            return tagged.contains(player.getUniqueId());
        }

        public void untag(Player player) {
            tagged.remove(player.getUniqueId());
        }
    }
}
