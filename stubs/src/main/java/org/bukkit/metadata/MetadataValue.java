// Stand-in for the Bukkit API (org.bukkit.metadata.MetadataValue): only the members FactionsKore calls.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
}
