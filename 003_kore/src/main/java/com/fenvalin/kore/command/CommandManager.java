package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Registers FactionsKore's commands in the server's command map at runtime, and routes
 * /f (name) to the commands that are also faction commands.
 */
public class CommandManager extends com.fenvalin.kore.command.core.CommandManager implements Listener {
    private final FactionsKore plugin;
    //Faction sub commands by name and alias
    private final Map<String, FactionsKoreCommand<?>> factionCommands;
    //Plain commands by name
    private final Map<String, Command> rawCommands;

    public CommandManager(FactionsKore plugin) {
        this.plugin = plugin;
        this.factionCommands = new ConcurrentHashMap<>();
        this.rawCommands = new ConcurrentHashMap<>();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Registers a command, and as /f (name) too if asked.
     */
    public void registerCommand(FactionsKoreCommand<?> command, boolean factionCommand) {
        register(plugin.getName().toLowerCase(), command);

        if (!factionCommand)
            return;
        factionCommands.put(command.getName().toLowerCase(), command);
        command.getAliases().forEach(alias -> factionCommands.put(alias.toLowerCase(), command));
    }

    /**
     * Removes a command, also from the faction commands.
     */
    public void deregisterCommand(FactionsKoreCommand<?> command) {
        unregister(command);
        factionCommands.values().removeIf(known -> known == command);
    }

    /**
     * Registers a plain command handled by an executor.
     */
    public void registerRawBukkitCommand(String name, List<String> aliases, CommandExecutor executor) {
        Command command = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return executor.onCommand(sender, this, label, args);
            }
        };
        command.setAliases(aliases);
        register(plugin.getName().toLowerCase(), command);
        rawCommands.put(name.toLowerCase(), command);
    }

    /**
     * Removes a plain command registered by name, with all its labels (the aliases included).
     */
    public void deregisterCommand(String name, List<String> aliases) {
        Command command = rawCommands.remove(name.toLowerCase());
        if (command != null)
            unregister(command);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onFactionCommand(PlayerCommandPreprocessEvent event) {
        String[] split = event.getMessage().substring(1).split(" ");
        if (split.length < 2 || !isFactionsLabel(split[0].toLowerCase()))
            return;

        FactionsKoreCommand<?> command = factionCommands.get(split[1].toLowerCase());
        if (command == null)
            return;

        event.setCancelled(true);
        command.execute(event.getPlayer(), split[1], Arrays.copyOfRange(split, 2, split.length));
    }

    private boolean isFactionsLabel(String label) {
        Command factions = getCommandMap().getCommand("f");
        return label.equals("f") || factions != null && getCommandMap().getCommand(label) == factions;
    }
}
