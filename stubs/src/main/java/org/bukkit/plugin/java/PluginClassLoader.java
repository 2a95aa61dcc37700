// Stand-in for the Bukkit API (org.bukkit.plugin.java.PluginClassLoader): only the members FactionsKore calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The class loader of one plugin: parent first (the server's own classes), then the classes in its map
 * (its own and those that others added, such as expansions), then its jar, then the other plugins' loaders.
 */
public final class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
    private final Collection<PluginClassLoader> loaders;

    public PluginClassLoader(URL[] urls, ClassLoader parent, Collection<PluginClassLoader> loaders) {
        super(urls, parent);
        this.loaders = loaders;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    private Class<?> findClass(String name, boolean global) throws ClassNotFoundException {
        Class<?> result = classes.get(name);
        if (result != null)
            return result;
        try {
            result = super.findClass(name);
            classes.put(name, result);
            return result;
        } catch (ClassNotFoundException notHere) {
            if (global)
                for (PluginClassLoader other : loaders)
                    if (other != this)
                        try {
                            return other.findClass(name, false);
                        } catch (ClassNotFoundException ignored) {
                            // try the next plugin
                        }
            throw notHere;
        }
    }

    /** Makes the plugin ready to run: called by the server right after it made the plugin. */
    public void initialize(JavaPlugin plugin, Server server, PluginDescriptionFile description, File dataFolder, File file) {
        plugin.init(server, description, dataFolder, file, this);
    }
}
