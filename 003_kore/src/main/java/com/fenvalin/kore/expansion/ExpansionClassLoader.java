/*
 * Loads an expansion jar by reading its kore-properties.yml, building an ExpansionData from the
 * name, description and load-priority keys, creating the class named by the main key and
 * registering that instance with FactionsKore under the expansion name. The constructor does all
 * the loading, and init then enables the instance. Equality and hashing go by the loaded
 * expansion's name.
 */
package com.fenvalin.kore.expansion;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;

public class ExpansionClassLoader {
    public Map<String, Class<?>> classes = new ConcurrentHashMap<>();
    private FactionsKoreExpansion factionsKoreExpansion;

    /**
     * If the stream is null or one of the caught exceptions is thrown, the error is only reported
     * and factionsKoreExpansion stays null, so init needs a constructor that succeeded.
     */
    public ExpansionClassLoader(ClassLoader parent, File jarFile) throws IOException {
        JarFile jar = new JarFile(jarFile);
        try {
            ZipEntry entry = jar.getEntry("kore-properties.yml");
            InputStream input = jar.getInputStream(entry);

            if (input == null) {
                Bukkit.getConsoleSender().sendMessage("&a&lFactionsKore &7- &cCouldn't load \"" + jar.getName() + "\". Invalid kore-properties.yml. (Make sure name isn't null!)");
                return;
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
            Config expansionDescriptionFile = new Config(bufferedReader, 0, FactionsKore.get());
            // All four lists start empty and mutable, so no classes are recorded yet and later add
            // calls can fill features, commands and soft dependencies.
            ExpansionData expansionData = new ExpansionData(new ExpansionDescription(expansionDescriptionFile.getString("name"), expansionDescriptionFile.getString("description")),
                    this, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    expansionDescriptionFile.getInt("load-priority"));
            // The main class is resolved and initialized through the parent loader, not read from
            // this jar. asSubclass throws ClassCastException, which is not caught here, if that
            // class does not extend FactionsKoreExpansion.
            Class<?> jarClass = Class.forName(expansionDescriptionFile.getString("main"), true, parent);
            Class<? extends FactionsKoreExpansion> pluginMain = jarClass.asSubclass(FactionsKoreExpansion.class);

            factionsKoreExpansion = pluginMain.newInstance();

            FactionsKore.get().registerExpansion(factionsKoreExpansion, expansionData.getExpansionDescription().getName(), expansionData);

        } catch (ClassNotFoundException | IOException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void init() {
        factionsKoreExpansion.onEnable();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExpansionClassLoader that = (ExpansionClassLoader) o;
        // A loader with no expansion or no name never equals another loader, but it still equals
        // itself through the identity check.
        if (that.factionsKoreExpansion == null || that.factionsKoreExpansion.getName() == null || this.factionsKoreExpansion == null || this.factionsKoreExpansion.getName() == null) return false;
        return that.factionsKoreExpansion.getName().equals(this.factionsKoreExpansion.getName());
    }

    @Override
    public int hashCode() {
        // Returning 0 here keeps this consistent with equals, because only loaders with a name
        // compare equal by that name.
        if (this.factionsKoreExpansion == null || this.factionsKoreExpansion.getName() == null) return 0;
        return this.factionsKoreExpansion.getName().hashCode();
    }
}
