package com.fenvalin.kore.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A YAML configuration, read from a file (or from a reader, for defaults bundled in a jar).
 */
public class Config {
    private final File file;
    private final Plugin plugin;
    private YamlConfiguration config;

    /**
     * Loads the configuration from a file.
     *
     * @param file the file of the configuration
     * @param commentChars kept for the callers, comments are not counted
     * @param plugin the plugin owning the configuration
     */
    public Config(File file, int commentChars, Plugin plugin) {
        this.file = file;
        this.plugin = plugin;
        // Loaded here directly: subclasses override reloadConfig() and aren't set up yet
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Loads a read-only configuration from a reader.
     *
     * @param reader the reader to load from
     * @param commentChars kept for the callers, comments are not counted
     * @param plugin the plugin owning the configuration
     */
    public Config(Reader reader, int commentChars, Plugin plugin) {
        this.file = null;
        this.plugin = plugin;
        this.config = YamlConfiguration.loadConfiguration(reader);
    }

    public Object get(String path) {
        return config.get(path);
    }

    public Object get(String path, Object def) {
        return config.get(path, def);
    }

    public String getString(String path) {
        return config.getString(path);
    }

    public String getString(String path, String def) {
        return config.getString(path, def);
    }

    public int getInt(String path) {
        return config.getInt(path);
    }

    public int getInt(String path, int def) {
        return config.getInt(path, def);
    }

    public boolean getBoolean(String path) {
        return config.getBoolean(path);
    }

    public boolean getBoolean(String path, boolean def) {
        return config.getBoolean(path, def);
    }

    public double getDouble(String path) {
        return config.getDouble(path);
    }

    public double getDouble(String path, double def) {
        return config.getDouble(path, def);
    }

    public long getLong(String path) {
        return config.getLong(path);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    public List<?> getList(String path, List<?> def) {
        return config.getList(path, def);
    }

    public boolean contains(String path) {
        return config.contains(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return config.getConfigurationSection(path);
    }

    /**
     * Gets the top level keys.
     */
    public Set<String> getKeys() {
        return config.getKeys(false);
    }

    public void set(String path, Object value) {
        config.set(path, value);
    }

    /**
     * Removes the value (or section) at the path.
     */
    public void removeKey(String path) {
        config.set(path, null);
    }

    /**
     * Writes the configuration to its file.
     */
    public synchronized void saveConfig() {
        if (file == null)
            return;

        try {
            config.save(file);
        } catch (IOException exc) {
            plugin.getLogger().severe("Couldn't save " + file.getName() + ": " + exc.getMessage());
        }
    }

    /**
     * Writes the configuration to its file off the main thread.
     */
    public void saveConfigAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveConfig);
    }

    /**
     * Reads the configuration again from its file.
     */
    public void reloadConfig() {
        if (file == null)
            return;

        config = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Sets the header written on top of the file, then saves and reloads the configuration.
     *
     * @param lines the lines of the header
     */
    public void setHeader(String[] lines) {
        config.options().header(String.join("\n", lines));
        saveConfig();
        reloadConfig();
    }

    public File getFile() {
        return file;
    }

    /**
     * Gets the name of the file without its extension.
     */
    public String getFileName() {
        return file.getName().replace(".yml", "");
    }
}
