// Stand-in for the CombatTagPlus API (net.minelink.ctplus.TagManager): the running tags, each ended by the scheduler.
package net.minelink.ctplus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class TagManager {
    private final Plugin plugin;
    // The task that ends each running tag
    private final Map<UUID, BukkitTask> tagEnds = new ConcurrentHashMap<>();

    TagManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Tags a player for the given number of seconds of the server's clock; a new tag replaces a running one. */
    void tag(UUID player, int seconds) {
        untag(player);
        tagEnds.put(player, Bukkit.getScheduler().runTaskLater(plugin, () -> tagEnds.remove(player), seconds * 20L));
    }

    public boolean isTagged(UUID player) {
        return tagEnds.containsKey(player);
    }

    public void untag(UUID player) {
        BukkitTask end = tagEnds.remove(player);
        if (end != null)
            end.cancel();
    }
}
