// Stand-in for the Bukkit API (org.bukkit.configuration.InvalidConfigurationException): only the members FactionsKore calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
