// Stand-in for the LiteBans plugin: bans kept in memory; /ban and /unban fire the events of litebans.api.Events.
package litebans.api;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /ban &lt;player&gt; [reason] and /unban &lt;player&gt;; a ban given from the console is executed by "Console".
 */
public class LiteBansPlugin extends JavaPlugin {
    private final Map<UUID, Entry> bans = new ConcurrentHashMap<>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("litebans." + command.getName())) {
            sender.sendMessage("You may not use /" + command.getName() + ".");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("Usage: /" + command.getName() + " <player>" + (command.getName().equals("ban") ? " [reason]" : ""));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        UUID uuid = target.getUniqueId();
        if (command.getName().equals("ban")) {
            if (bans.containsKey(uuid)) {
                sender.sendMessage(args[0] + " is already banned.");
                return true;
            }
            // The entry keeps no reason, and an online target is not kicked, unlike LiteBans,
            // which stores the reason and kicks.
            Entry entry = new Entry("ban", uuid.toString(), sender instanceof Player ? sender.getName() : "Console");
            bans.put(uuid, entry);
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "no reason";
            sender.sendMessage(args[0] + " was banned (" + reason + ").");
            Events.get().fireEntryAdded(entry);
        } else {
            Entry entry = bans.remove(uuid);
            if (entry == null) {
                sender.sendMessage(args[0] + " is not banned.");
                return true;
            }
            sender.sendMessage(args[0] + " was unbanned.");
            Events.get().fireEntryRemoved(entry);
        }
        return true;
    }
}
