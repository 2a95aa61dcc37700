// Stand-in for the Bukkit API (org.bukkit.configuration.serialization.ConfigurationSerializable): only the members FactionsKore calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object that can be written into a configuration as a map of its values.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
