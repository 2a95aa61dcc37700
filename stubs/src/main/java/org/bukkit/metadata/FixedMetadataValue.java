// Stand-in for the Bukkit API (org.bukkit.metadata.FixedMetadataValue): only the members FactionsKore calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * A value a plugin attaches to an entity under a key.
 */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public Object value() {
        return value;
    }
}
