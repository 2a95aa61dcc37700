// Stand-in for the Bukkit API (org.bukkit.configuration.MemoryConfiguration): only the members FactionsKore calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    public MemoryConfiguration() {
    }
}
