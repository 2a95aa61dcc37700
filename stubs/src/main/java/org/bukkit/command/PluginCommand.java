// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): only the members FactionsKore calls.
package org.bukkit.command;

import java.util.ArrayList;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;

    protected PluginCommand(String name, Plugin owner) {
        super(name, "", "/" + name, new ArrayList<>());
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled())
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.", null);
        boolean success;
        try {
            // Unlike Bukkit, there is no executor to set and no permission check first: the plugin
            // always runs the command.
            success = owningPlugin.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName(), ex);
        }
        if (!success && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", commandLabel).split("\n"))
                sender.sendMessage(line);
        return success;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
