// Stand-in for the Bukkit API (org.bukkit.command.CommandMap): only the members FactionsKore calls.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    boolean register(String label, String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;

    Command getCommand(String name);
}
