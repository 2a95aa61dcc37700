// Stand-in for the CoreProtect API (net.coreprotect.CoreProtectAPI): only the members FactionsKore calls.
package net.coreprotect;

import org.bukkit.Location;
import org.bukkit.Material;

/** Nothing is stored on disk: each logged block change is printed to the console. */
public class CoreProtectAPI {
    private final CoreProtect plugin;

    CoreProtectAPI(CoreProtect plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    /**
     * The data argument is ignored here; CoreProtect records it with the block.
     */
    public boolean logPlacement(String user, Location location, Material type, byte data) {
        return log(user, "placed", location, type);
    }

    public boolean logRemoval(String user, Location location, Material type, byte data) {
        return log(user, "removed", location, type);
    }

    private synchronized boolean log(String user, String action, Location location, Material type) {
        if (!isEnabled() || user == null || location == null || location.getWorld() == null)
            return false;
        String entry = user + " " + action + " " + type + " at " + location.getWorld().getName() + " "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
        plugin.getLogger().info(entry);
        return true;
    }
}
