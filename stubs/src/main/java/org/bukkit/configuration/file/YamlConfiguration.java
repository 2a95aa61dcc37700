// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): only the members FactionsKore calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration kept as YAML text (snakeyaml). */
public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        // Bukkit uses its YamlConstructor and YamlRepresenter, which handle
        // ConfigurationSerializable values and take the indent from options(); this stub uses
        // plain snakeyaml ones with the indent fixed at 2.
        yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        // Bukkit also writes and reads comments set on keys; this stub keeps only the header.
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1))
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        Map<String, Object> values = toPlain(this);
        if (!values.isEmpty())
            out.append(yaml.dump(values));
        return out.toString();
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet())
            result.put(entry.getKey(), entry.getValue() instanceof ConfigurationSection
                    ? toPlain((ConfigurationSection) entry.getValue()) : entry.getValue());
        return result;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input != null && !(input instanceof Map))
            throw new InvalidConfigurationException("Top level is not a Map.");
        String header = parseHeader(contents);
        if (!header.isEmpty())
            options().header(header);
        if (input != null)
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) input).entrySet())
                set(String.valueOf(entry.getKey()), entry.getValue());
    }

    /** The comment lines at the top of the text, when a blank line or the end follows them. */
    private static String parseHeader(String contents) {
        List<String> lines = new ArrayList<>();
        for (String line : contents.split("\r?\n", -1)) {
            if (line.startsWith("#"))
                lines.add(line.startsWith("# ") ? line.substring(2) : line.substring(1));
            else
                return line.trim().isEmpty() ? String.join("\n", lines) : "";
        }
        return String.join("\n", lines);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
