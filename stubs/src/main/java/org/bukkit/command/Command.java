// Stand-in for the Bukkit API (org.bukkit.command.Command): only the members FactionsKore calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Bukkit returns true from unregister when the command is in no map; this stub returns false then.
 */
public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean setLabel(String label) {
        if (isRegistered())
            return false;
        this.label = label == null ? name : label;
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * While registered this stub ignores the list, whereas Bukkit still stores it for getAliases
     * and only keeps the active aliases unchanged.
     */
    public Command setAliases(List<String> aliases) {
        if (!isRegistered())
            this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap)
            return false;
        this.commandMap = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        if (this.commandMap != commandMap)
            return false;
        this.commandMap = null;
        return true;
    }

    public boolean isRegistered() {
        return commandMap != null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
