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
    private Map<String, Class<?>> classes = new HashMap<>();
    private int loadPriority;

    public ExpansionData(ExpansionDescription expansionDescription, ExpansionClassLoader expansionClassLoader, List<Feature> features, List<FactionsKoreCommand> commands, List<SoftDependency> softDependencies, List<Class<?>> classes, int loadPriority){
        for(Class<?> clazz : classes)
        {
            this.classes.put(clazz.getName(), clazz);
        }

        this.expansionDescription = expansionDescription;
        this.expansionClassLoader = expansionClassLoader;
        this.features = features;
        this.commands = commands;
        this.softDependencies = softDependencies;
        this.loadPriority = loadPriority;
    }

    /**
     * Gets the description of an expansion.
     *
     * @return the description of the expansion.
     */
    public ExpansionDescription getExpansionDescription() {
        return expansionDescription;
    }

    /**
     * Get the classes that were registered from this expansion.
     *
     * @return a map of the registered classes, keyed by class name.
     */
    public Map<String, Class<?>> getClasses() {
        return classes;
    }

    /**
     * Get the list of commands that are included in this expansion.
     *
     * @return a list of commands that are included in this expansion.
     */
    public List<FactionsKoreCommand> getCommands() {
        return commands;
    }

    /**
     * Get the list of features that are included in this expansion.
     *
     * @return a list of features that are included in this expansion.
     */
    public List<Feature> getFeatures() {
        return features;
    }

    /**
     * Gets a list of softdependencies of this expansion.
     *
     * @return a list of soft dependencies of this expansion.
     */
    public List<SoftDependency> getSoftDependencies() {
        return softDependencies;
    }

    /**
     * Gets the class loader the expansion belongs to.
     *
     * @return the {@link ExpansionClassLoader} of the expansion.
     */
    public ExpansionClassLoader getExpansionClassLoader() {
        return expansionClassLoader;
    }

    /**
     * Gets the load priority of this expansion.
     *
     * @return the load priority of this expansion.
     */
    public int getLoadPriority() {
        return loadPriority;
    }

    /**
     * Add a command for the expansion.
     *
     * @param factionsKoreCommand the command to be added.
     */
    public void addCommand(FactionsKoreCommand factionsKoreCommand){
        this.commands.add(factionsKoreCommand);
    }

    /**
     * Add a feature for the expansion.
     *
     * @param feature the feature to be added.
     */
    public void addFeature(Feature feature){
        this.features.add(feature);
    }

    /**
     * Add a softdependency for the expansion.
     *
     * @param softDependency the softdependency to be added.
     */
    public void addSoftDependency(SoftDependency softDependency){
        this.softDependencies.add(softDependency);
    }
}
