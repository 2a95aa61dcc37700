// Stand-in for CraftBukkit's plugin manager (org.bukkit.plugin.SimplePluginManager): loads plugins by their plugin.yml.
package org.bukkit.craftbukkit.v1_19_R3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public class CraftPluginManager implements PluginManager {
    private final CraftServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Collection<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    public CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    /** Reads a plugin.yml from a jar, or from a folder of classes. */
    public static PluginDescriptionFile readDescription(File file) throws IOException, InvalidDescriptionException {
        if (file.isDirectory()) {
            try (InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath())) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null)
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /** Loads the plugins of the given files, those they depend on first; a plugin whose hard dependency is missing is left out. */
    public List<Plugin> loadPlugins(List<File> files) {
        Map<String, File> fileByName = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descByName = new LinkedHashMap<>();
        for (File file : files) {
            try {
                PluginDescriptionFile description = readDescription(file);
                if (plugins.containsKey(description.getName()) || descByName.containsKey(description.getName())) {
                    server.getLogger().severe("Ambiguous plugin name '" + description.getName() + "' in '" + file + "'");
                    continue;
                }
                descByName.put(description.getName(), description);
                fileByName.put(description.getName(), file);
            } catch (IOException | InvalidDescriptionException e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + file + "' in folder '" + file.getParent() + "'", e);
            }
        }
        // Only depend and softdepend set the order; loadbefore and provides, which Bukkit honors,
        // are not read.
        List<String> order = new ArrayList<>();
        Set<String> visiting = new LinkedHashSet<>();
        for (String name : descByName.keySet())
            order(name, descByName, order, visiting);
        List<Plugin> loaded = new ArrayList<>();
        for (String name : order) {
            PluginDescriptionFile description = descByName.get(name);
            List<String> missing = new ArrayList<>();
            for (String depend : description.getDepend())
                if (!plugins.containsKey(depend))
                    missing.add(depend);
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + fileByName.get(name) + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            Plugin plugin = loadPlugin(description, fileByName.get(name));
            if (plugin != null)
                loaded.add(plugin);
        }
        return loaded;
    }

    private static void order(String name, Map<String, PluginDescriptionFile> descs, List<String> order, Set<String> visiting) {
        if (order.contains(name) || !visiting.add(name))
            return;
        PluginDescriptionFile description = descs.get(name);
        List<String> before = new ArrayList<>(description.getDepend());
        before.addAll(description.getSoftDepend());
        for (String other : before)
            if (descs.containsKey(other))
                order(other, descs, order, visiting);
        order.add(name);
    }

    /** Makes a plugin from its description; its classes come from the file, or from the server's own classes when file is null. */
    public Plugin loadPlugin(PluginDescriptionFile description, File file) {
        try {
            URL[] urls = file == null ? new URL[0] : new URL[]{file.toURI().toURL()};
            PluginClassLoader loader = new PluginClassLoader(urls, CraftServer.class.getClassLoader(), loaders);
            loaders.add(loader);
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
            // Bukkit puts the data folder beside the jar, in its parent folder under the plugin
            // name; this stub always uses plugins under the world container.
            File dataFolder = new File(new File(server.getWorldContainer(), "plugins"), description.getName());
            loader.initialize(plugin, server, description, dataFolder, file);
            plugins.put(description.getName(), plugin);
            plugin.getLogger().info("Loading " + description.getFullName());
            plugin.onLoad();
            return plugin;
        } catch (ClassCastException | ReflectiveOperationException | MalformedURLException | LinkageError e) {
            server.getLogger().log(Level.SEVERE, "Could not load plugin " + description.getFullName(), e);
            return null;
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled())
            return;
        for (Command command : PluginCommandYamlParser.parse(plugin))
            server.getCommandMap().register(plugin.getDescription().getName(), command);
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
        }
        // Bukkit fires PluginEnableEvent even when setEnabled threw; this stub fires it only when
        // the plugin came up enabled.
        if (plugin.isEnabled())
            callEvent(new PluginEnableEvent(plugin));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled())
            return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
        }
        // Bukkit removes and closes the plugin's class loader on each disable; here loaders keep
        // it open until disablePlugins.
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        for (HandlerList list : HandlerList.getHandlerLists())
            list.unregister(plugin);
        // Bukkit leaves a disabled plugin's commands registered, so they then fail with a
        // CommandException; this stub removes them, but leaves the plugin's chunk tickets, which
        // Bukkit removes from every world.
        server.getCommandMap().getKnownCommands().values().removeIf(
                command -> command instanceof PluginCommand && ((PluginCommand) command).getPlugin() == plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--)
            disablePlugin(list.get(i));
        for (PluginClassLoader loader : loaders)
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing to do
            }
    }

    @Override
    public void callEvent(Event event) {
        // Unlike Bukkit, no check ties the event's isAsynchronous() to the calling thread and no
        // lock is taken.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled())
                continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here and in registerEvent; this stub throws
        // IllegalStateException, which a catch of the former will not catch.
        if (!plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic())
                continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            getHandlerList(eventClass).register(new RegisteredListener(listener, (target, event) -> {
                if (!eventClass.isInstance(event))
                    return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        getHandlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private static HandlerList getHandlerList(Class<? extends Event> type) {
        for (Class<?> clazz = type; clazz != null && Event.class.isAssignableFrom(clazz); clazz = clazz.getSuperclass()) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot get the handler list of " + type.getName(), e);
            }
        }
        // Bukkit throws IllegalPluginAccessException in this case.
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }
}
