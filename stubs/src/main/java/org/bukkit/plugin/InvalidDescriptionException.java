// Stand-in for the Bukkit API (org.bukkit.plugin.InvalidDescriptionException): only the members FactionsKore calls.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
