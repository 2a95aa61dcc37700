// Stand-in for the SuperVanish plugin: /vanish hides or shows the player through de.myzelyam.api.vanish.VanishAPI.
package de.myzelyam.supervanish;

import de.myzelyam.api.vanish.VanishAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SuperVanish extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any player may toggle here; SuperVanish first checks a permission.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can vanish.");
        } else if (VanishAPI.isInvisible((Player) sender)) {
            VanishAPI.showPlayer((Player) sender);
            sender.sendMessage("You are visible again.");
        } else {
            VanishAPI.hidePlayer((Player) sender);
            sender.sendMessage("You are vanished.");
        }
        return true;
    }
}
