/*
 * Holds what is kept about one loaded expansion: its description, the loader that built it, its
 * load priority, and the features, commands and soft dependencies that can be added after
 * construction. Classes are indexed by name when the object is built.
 */
package com.fenvalin.kore.expansion;

import com.fenvalin.kore.command.FactionsKoreCommand;
import com.fenvalin.kore.dependencies.SoftDependency;
import com.fenvalin.kore.feature.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpansionData {
    private ExpansionClassLoader expansionClassLoader;
    private List<Feature> features;
    private List<FactionsKoreCommand> commands;
    private List<SoftDependency> softDependencies;
    private ExpansionDescription expansionDescription;
    /**
     * Keyed by fully qualified class name and filled only from the list passed to the constructor.
     */
    private Map<String, Class<?>> classes = new HashMap<>();

    private int loadPriority;

    public ExpansionData(ExpansionDescription expansionDescription, ExpansionClassLoader expansionClassLoader, List<Feature> features, List<FactionsKoreCommand> commands, List<SoftDependency> softDependencies, List<Class<?>> classes, int loadPriority) {
        // If two classes share a name, the later one in the list replaces the earlier one.
        for (Class<?> loadedClass : classes) this.classes.put(loadedClass.getName(), loadedClass);
        this.expansionDescription = expansionDescription;
        this.expansionClassLoader = expansionClassLoader;
        // The lists are stored by reference and not copied, so the caller and this object see the
        // same changes. The add methods need mutable lists, because an immutable list would throw
        // UnsupportedOperationException.
        this.features = features;
        this.commands = commands;
        this.softDependencies = softDependencies;
        this.loadPriority = loadPriority;
    }

    public ExpansionDescription getExpansionDescription() {
        return this.expansionDescription;
    }

    public Map<String, Class<?>> getClasses() {
        // Returns the internal map itself, so changes made by callers show up here.
        return this.classes;
    }

    public List<FactionsKoreCommand> getCommands() {
        return this.commands;
    }

    public List<Feature> getFeatures() {
        return this.features;
    }

    public List<SoftDependency> getSoftDependencies() {
        return this.softDependencies;
    }

    public ExpansionClassLoader getExpansionClassLoader() {
        return expansionClassLoader;
    }

    public int getLoadPriority() {
        return loadPriority;
    }

    public void addCommand(FactionsKoreCommand factionsKoreCommand) {
        this.commands.add(factionsKoreCommand);
    }

    public void addFeature(Feature feature) {
        this.features.add(feature);
    }

    public void addSoftDependency(SoftDependency softDependency) {
        this.softDependencies.add(softDependency);
    }
}
