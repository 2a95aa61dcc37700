package com.fenvalin.kore.command.core;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.SimpleCommandMap;

/**
 * Access to the server's command map, where commands are registered at runtime.
 */
public class CommandManager {
    /**
     * Gets the server's command map.
     *
     * @return the command map, or null if the server doesn't expose one
     */
    public static CommandMap getCommandMap() {
        try {
            return (CommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException exc) {
            Bukkit.getLogger().severe("[FactionsKore] - Couldn't find the server's command map: " + exc);
            return null;
        }
    }

    /**
     * Registers a command under the given fallback prefix.
     */
    protected void register(String fallbackPrefix, Command command) {
        getCommandMap().register(fallbackPrefix, command);
    }

    /**
     * Removes every label of the command from the command map.
     */
    protected void unregister(Command command) {
        command.unregister(getCommandMap());
        getKnownCommands().values().removeIf(known -> known == command);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Command> getKnownCommands() {
        if (getCommandMap() instanceof SimpleCommandMap)
            return ((SimpleCommandMap) getCommandMap()).getKnownCommands();

        try {
            Field field = getCommandMap().getClass().getDeclaredField("knownCommands");
            field.setAccessible(true);
            return (Map<String, Command>) field.get(getCommandMap());
        } catch (ReflectiveOperationException exc) {
            throw new IllegalStateException("Couldn't read the known commands", exc);
        }
    }
}
