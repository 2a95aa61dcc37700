// Stand-in for the Bukkit API (org.bukkit.command.PluginCommandYamlParser): only the members FactionsKore calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    /** Makes the commands that a plugin's plugin.yml declares. */
    public static List<Command> parse(Plugin plugin) {
        List<Command> pluginCmds = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            if (entry.getKey().contains(":")) {
                plugin.getServer().getLogger().severe("Could not load command " + entry.getKey() + " for plugin "
                        + plugin.getName() + ": Illegal Characters");
                continue;
            }
            PluginCommand newCmd = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> properties = entry.getValue();
            if (properties.get("description") != null)
                newCmd.setDescription(properties.get("description").toString());
            if (properties.get("usage") != null)
                newCmd.setUsage(properties.get("usage").toString());
            Object aliases = properties.get("aliases");
            if (aliases != null) {
                List<String> aliasList = new ArrayList<>();
                // Bukkit logs and skips an alias that contains a colon; this stub keeps every
                // alias and reads no permission keys.
                if (aliases instanceof List)
                    for (Object alias : (List<?>) aliases)
                        aliasList.add(alias.toString());
                else
                    aliasList.add(aliases.toString());
                newCmd.setAliases(aliasList);
            }
            pluginCmds.add(newCmd);
        }
        return pluginCmds;
    }
}
