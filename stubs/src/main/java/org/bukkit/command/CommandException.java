// Stand-in for the Bukkit API (org.bukkit.command.CommandException): only the members FactionsKore calls.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
