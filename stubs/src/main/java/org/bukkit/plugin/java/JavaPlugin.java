// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): only the members FactionsKore calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled = false;
    private Server server;
    private File file;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;

    /**
     * This constructor is empty here. Bukkit's constructor requires the class to come from a
     * PluginClassLoader, has that loader initialize the plugin, and throws IllegalStateException
     * otherwise.
     */
    public JavaPlugin() {
    }

    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        this.server = server;
        this.file = file;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(description.getMain(), null) {
            @Override
            public void log(LogRecord logRecord) {
                logRecord.setMessage(prefix + logRecord.getMessage());
                super.log(logRecord);
            }
        };
        logger.setParent(server.getLogger());
        logger.setLevel(Level.ALL);
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    protected File getFile() {
        return file;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    /** Enables or disables the plugin, running onEnable or onDisable: called by the server's plugin manager. */
    public final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled)
                onEnable();
            else
                onDisable();
        }
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }

    /** @return the loaded plugin whose main class is the given one */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // This scans the loaded plugins and returns the first instance, so passing
        // JavaPlugin.class matches any plugin. Bukkit finds the plugin through the class's own
        // loader and throws for a class that no plugin loader defined.
        for (Plugin plugin : org.bukkit.Bukkit.getPluginManager().getPlugins())
            if (clazz.isInstance(plugin))
                return clazz.cast(plugin);
        throw new IllegalArgumentException(clazz.getName() + " is not the main class of a loaded plugin");
    }
}
