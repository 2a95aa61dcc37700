/*
 * Fills the command cooldown feature's state from its config in two passes: first every configured
 * command becomes a CommandObject in cachedCooldowns, then the per-player cooldowns saved under
 * feature.cached are matched against that list and put into commandCooldownMap. The first pass
 * must come first, since the second can only look saved entries up in the list it builds. Once
 * restored, the cached section is removed from the config and saved.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.command.CommandManager;
import com.fenvalin.kore.config.FeatureConfig;
import com.fenvalin.kore.object.CommandObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Loads the configured commands of the command cooldown feature, then the cooldowns
 * that were cached when the feature was last disabled.
 */
class CommandCooldownLoadTask extends BukkitRunnable
{
    /**
     * The feature whose cachedCooldowns list and commandCooldownMap this task fills.
     */
    final CommandCooldownFeature feature;

    CommandCooldownLoadTask(final CommandCooldownFeature feature) {
        this.feature = feature;
    }

    @Override
    public void run() {
        final FeatureConfig config = this.feature.getConfig();
        final ConfigurationSection commands = config.getConfigurationSection("feature.commands");
        if (commands != null) {
            for (final String key : commands.getKeys(false)) {
                final ConfigurationSection section = commands.getConfigurationSection(key);
                // A command without its own name setting is named after its config key, and names
                // are lowercased.
                final String base = section.getString("name", key).toLowerCase();
                final boolean handleAliases = section.getBoolean("aliases");
                // Aliases are looked up in the command map only when the aliases flag is set; a
                // command that isn't registered yields null and so an empty alias list.
                final Command command = handleAliases ? CommandManager.getCommandMap().getCommand(base) : null;
                this.feature.cachedCooldowns.add(new CommandObject(base,
                        lowerCase(section.getStringList("args")),
                        command == null ? new ArrayList<>() : lowerCase(command.getAliases()),
                        section.getInt("cooldown"),
                        handleAliases,
                        section.getBoolean("ignore-in-combat"),
                        section.getBoolean("just-block")));
            }
        }

        final ConfigurationSection cached = config.getConfigurationSection("feature.cached");
        if (cached == null) return;
        for (final String id : cached.getKeys(false)) {
            final ConcurrentHashMap<CommandObject, Integer> cooldowns = new ConcurrentHashMap<>();
            for (final String current : cached.getConfigurationSection(id).getKeys(false)) {
                final ConfigurationSection section = cached.getConfigurationSection(id + "." + current);
                // The saved entry is rebuilt with no aliases, zero cooldown and just-block false;
                // it serves only as the argument to indexOf below.
                final CommandObject saved = new CommandObject(section.getString("name"), section.getStringList("args"), null, 0,
                        section.getBoolean("aliases"), section.getBoolean("ignore-in-combat"), false);
                // Only cooldowns of commands that are still configured come back.
                final int index = this.feature.cachedCooldowns.indexOf(saved);
                // The configured instance, not the rebuilt one, becomes the map key, so restored
                // cooldowns point at the objects in cachedCooldowns; a time left of zero or less
                // is dropped.
                if (index != -1 && section.getInt("time-left") > 0)
                    cooldowns.put(this.feature.cachedCooldowns.get(index), section.getInt("time-left"));
            }
            // A player with no surviving cooldown gets no map entry.
            if (!cooldowns.isEmpty())
                this.feature.commandCooldownMap.put(UUID.fromString(id), cooldowns);
        }
        // Removing and saving the cache means a later load doesn't restore the same cooldowns a
        // second time; with no cached section the method returns above without saving.
        config.removeKey("feature.cached");
        config.saveConfig();
    }

    private static List<String> lowerCase(final List<String> list) {
        return list.stream().map(String::toLowerCase).collect(Collectors.toList());
    }
}
