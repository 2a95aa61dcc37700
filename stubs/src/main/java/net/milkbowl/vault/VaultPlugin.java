// Stand-in for the Vault plugin (net.milkbowl.vault): registers an in-memory Economy in the services manager when loaded.
package net.milkbowl.vault;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultPlugin extends JavaPlugin {

    @Override
    public void onLoad() {
        // Registers an in-memory economy of its own on load, whereas the real Vault provides no
        // economy and only bridges those of other plugins.
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(), this, ServicePriority.Normal);
    }

    /** /eco give (player) (amount): deposits into the player's balance. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The real Vault has no give command; here a wrong argument count, a bad number or a
        // negative amount all end in the usage text.
        double amount;
        try {
            amount = args.length == 3 && args[0].equalsIgnoreCase("give") ? Double.parseDouble(args[2]) : -1;
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (amount < 0 || !sender.hasPermission("vault.eco")) {
            sender.sendMessage("Usage: /eco give <player> <amount>");
            return true;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        Economy economy = getServer().getServicesManager().load(Economy.class);
        economy.depositPlayer(player, amount);
        sender.sendMessage("Gave " + args[2] + " to " + player.getName() + ", who now has " + economy.getBalance(player));
        return true;
    }

    /** Balances by player UUID, kept for the run; every player starts at 0. */
    static class MemoryEconomy implements Economy {
        /**
         * Balances exist only in this map, so each server start begins from zero.
         */
        private final Map<UUID, Double> balances = new HashMap<>();

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public double getBalance(String playerName) {
            return getBalance(Bukkit.getOfflinePlayer(playerName));
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0)
                return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (!has(player, amount))
                return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Insufficient funds");
            balances.put(player.getUniqueId(), getBalance(player) - amount);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0)
                return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }
    }
}
