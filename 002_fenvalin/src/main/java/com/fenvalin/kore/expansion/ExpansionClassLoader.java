/*
 * Loads one expansion jar and registers the expansion with the running plugin. The constructor
 * reads kore-properties.yml from the jar, builds the description and load priority, and loads the
 * class named by "main". It then creates an instance of that class and hands it to FactionsKore
 * together with the data. Each class this loader defines is also added to the parent plugin
 * loader's class map. After construction succeeds, init enables the expansion.
 */
package com.fenvalin.kore.expansion;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.nms.reflection.FieldHandle;
import com.fenvalin.nms.reflection.FieldHandles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.PluginClassLoader;

public class ExpansionClassLoader extends URLClassLoader {
    /**
     * Reflective handle to the private "classes" map inside PluginClassLoader.
     */
    private static final FieldHandle<Map<String, Class<?>>> CLASS_MAP_FIELD_HANDLE =
            (FieldHandle<Map<String, Class<?>>>) FieldHandles.getHandle("classes", PluginClassLoader.class);

    private FactionsKoreExpansion factionsKoreExpansion;
    /**
     * Map read from the parent's "classes" field. findClass adds every class defined here to it.
     */
    private final Map<String, Class<?>> classMapRef;

    public ExpansionClassLoader(File file, PluginClassLoader parent) throws IOException {
        // The jar is this loader's only search path, and lookups go through the parent loader
        // first.
        super(new URL[]{file.toURI().toURL()}, parent);
        this.classMapRef = CLASS_MAP_FIELD_HANDLE.get(parent);

        try (JarFile jar = new JarFile(file)) {
            InputStream inputStream = jar.getInputStream(jar.getEntry("kore-properties.yml"));

            // Returning here leaves factionsKoreExpansion null and registers nothing.
            if (inputStream == null) {
                Bukkit.getConsoleSender().sendMessage("&a&lFactionsKore &7- &cCouldn't load \"" + jar.getName() + "\". Invalid kore-properties.yml. (Make sure name isn't null!)");
                return;
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            Config properties = new Config(bufferedReader, 0, FactionsKore.get());

            // The load priority is read from the "load-priority" key.
            ExpansionData expansionData = new ExpansionData(new ExpansionDescription(
                    properties.getString("name"),
                    properties.getString("description")),
                    this,
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    properties.getInt("load-priority"));

            // Passing true runs the main class's static initializers, and loading through this
            // loader makes the class resolve from the jar.
            Class<?> clazz = Class.forName(properties.getString("main"), true, this);

            // A main class that does not extend FactionsKoreExpansion raises ClassCastException,
            // which the catch below does not handle.
            Class<? extends FactionsKoreExpansion> mainClass = clazz.asSubclass(FactionsKoreExpansion.class);

            // This needs an accessible no-argument constructor on the main class.
            this.factionsKoreExpansion = mainClass.newInstance();

            FactionsKore.get().registerExpansion(factionsKoreExpansion, expansionData.getExpansionDescription().getName(), expansionData);
        } catch (ClassNotFoundException | IOException | InstantiationException | IllegalAccessException e) {
            // These failures are only printed. The loader is still constructed, with
            // factionsKoreExpansion left null.
            e.printStackTrace();
        }
    }

    /**
     * Enables the loaded expansion.
     */
    public void init(){
        this.factionsKoreExpansion.onEnable();
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // This runs only after parent delegation fails to find the class.
        Class<?> defined = super.findClass(name);

        // Entries are keyed by binary class name.
        classMapRef.put(defined.getName(), defined);

        return defined;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExpansionClassLoader that = (ExpansionClassLoader) o;
        // Loaders are equal only when both have an expansion with a non-null name and those names
        // match.
        if(that.factionsKoreExpansion == null) return false;
        if(that.factionsKoreExpansion.getName() == null) return false;
        if(factionsKoreExpansion == null) return false;
        if(factionsKoreExpansion.getName() == null) return false;
        return that.factionsKoreExpansion.getName().equals(factionsKoreExpansion.getName());
    }

    @Override
    public int hashCode() {
        // Returns 0 when there is no expansion or name, which matches equals treating such loaders
        // as unequal to all others.
        if(factionsKoreExpansion == null) return 0;
        if(factionsKoreExpansion.getName() == null) return 0;
        return factionsKoreExpansion.getName().hashCode();
    }
}
