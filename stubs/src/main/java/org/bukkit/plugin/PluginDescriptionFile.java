// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): only the members FactionsKore calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = new Yaml().load(reader);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "plugin.yml is not valid YAML");
        }
        if (map == null)
            throw new InvalidDescriptionException("plugin.yml is empty");
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("^[A-Za-z0-9 _.-]+$"))
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        // Bukkit also rejects a main class inside the org.bukkit namespace; that check is absent
        // here.
        main = required(map, "main");
        version = required(map, "version");
        description = map.get("description") == null ? null : map.get("description").toString();
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null)
            authorList.add(map.get("author").toString());
        // The list helper turns spaces into underscores, so an author "Some Author" under authors
        // becomes "Some_Author" here; Bukkit keeps the spaces in author names.
        authorList.addAll(list(map, "authors"));
        authors = Collections.unmodifiableList(authorList);
        depend = Collections.unmodifiableList(list(map, "depend"));
        softDepend = Collections.unmodifiableList(list(map, "softdepend"));
        Map<String, Map<String, Object>> commandMap = new LinkedHashMap<>();
        // A commands value that is not a map is ignored here and gives no commands; Bukkit throws
        // InvalidDescriptionException for it.
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map)
                    for (Map.Entry<?, ?> property : ((Map<?, ?>) entry.getValue()).entrySet())
                        properties.put(property.getKey().toString(), property.getValue());
                commandMap.put(entry.getKey().toString(), properties);
            }
        }
        commands = Collections.unmodifiableMap(commandMap);
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null)
            throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    private static List<String> list(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        List<String> result = new ArrayList<>();
        if (value == null)
            return result;
        if (!(value instanceof Iterable))
            throw new InvalidDescriptionException(key + " is of wrong type");
        for (Object entry : (Iterable<?>) value)
            result.add(entry.toString().replace(' ', '_'));
        return result;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
