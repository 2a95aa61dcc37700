// Stand-in for the CombatTagPlus plugin (net.minelink.ctplus.CombatTagPlus): a player who damages another player tags both.
package net.minelink.ctplus;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CombatTagPlus extends JavaPlugin implements Listener {
    /** How long a fight tags its players, in seconds. */
    private static final int TAG_SECONDS = 15;

    private final TagManager tagManager = new TagManager(this);

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamagePlayer(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player && event.getDamager() instanceof Player) {
            tagManager.tag(event.getEntity().getUniqueId(), TAG_SECONDS);
            tagManager.tag(event.getDamager().getUniqueId(), TAG_SECONDS);
        }
    }
}
