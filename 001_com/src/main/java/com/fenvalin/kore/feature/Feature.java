/*
 * Base class for a switchable plugin module that keeps a YAML config copied from the jar, optional
 * per-feature data configs in a "data" subfolder, its own event listener, extra sub listeners and
 * a list of placeholders. init sets the on/off state from the saved "enabled" flag, or from
 * defaultState on first run, checks hard dependencies, then registers the listener and calls
 * onEnable. enable and disable save the flag and drop sub listeners at once, then finish
 * registration and the onEnable/onDisable hooks in a task on the next server tick. reloadConfig,
 * regenerateConfig and removeData re-run the hooks on a running feature, and the msg helpers hand
 * formatting to MS and Placeholders.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.FeatureConfig;
import com.fenvalin.kore.dependencies.CombatDependency;
import com.fenvalin.kore.dependencies.SoftDependency;
import com.fenvalin.kore.featureobjs.FeatureListener;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.Placeholders;
import com.fenvalin.kore.util.PlayerUtil;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Represents a feature.
 */
public abstract class Feature implements Listener, IPlaceholderProvider {
    /**
     * Null until loadConfiguration succeeds, so enable, reloadConfig, regenerateConfig and
     * removeData check it first.
     */
    private FeatureConfig config;
    private final Plugin plugin;
    private final String name;
    private final FeatureLogger logger;
    private File file;
    /**
     * Despite the name this is a directory, plugin data folder plus "/data/<name>", holding one
     * .yml file per data config.
     */
    private File dataFile;

    private final String description;
    private String basePermDesc;
    private String adminPermDesc;

    //If this feature depends on another feature.
    private List<String> dependencies;
    //If this feature has optional features.
    private List<String> softDependencies;

    /**
     * Concurrent because runResetReload clears it from an asynchronous task while main-thread code
     * may still read it.
     */
    private Map<String, Config> dataConfigs;
    private final List<Placeholder> placeholders;
    private final List<Listener> subListeners;
    /**
     * Set as soon as enable, disable or init decides the state, before the deferred listener
     * registration or hook has run.
     */
    private boolean isOn;

    //If this feature should create data files.
    private boolean useDataFolder;
    /**
     * When true, init defers registerListener and onEnable to a scheduled task instead of running
     * them inline.
     */
    private boolean loadPost;
    private boolean defaultState = true;

    public Feature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        FactionsKore.get().registerClassFeature(this);
        subListeners = Lists.newArrayList();

        this.name = name;
        this.plugin = plugin;
        this.description = description;
        this.basePermDesc = basePermDesc;
        // Keyed by data config name without the ".yml" extension, as createDataConfig and
        // loadDataConfigs use it.
        dataConfigs = new ConcurrentHashMap<>();
        this.adminPermDesc = adminPermDesc;
        placeholders = new ArrayList<>();
        dependencies = new ArrayList<>();
        softDependencies = new ArrayList<>();
        logger = new FeatureLogger(this);
        loadPost = false;
    }

    /**
     * Unregisters every sub listener from all handler lists, gives each FeatureListener its
     * onFeatureDisable callback, then empties the list. The enable, init and reload paths call it
     * first so sub listeners start from an empty set before the hooks run again.
     */
    private void deregisterAllSubListeners() {
        subListeners.forEach((l) -> {
            HandlerList.unregisterAll(l);

            if (l instanceof FeatureListener)
                ((FeatureListener) l).onFeatureDisable();
        });

        subListeners.clear();
    }

    /**
     * Adds a sub listener into the feature's listener
     */
    public final void addSubListener(Listener featureListener) {
        subListeners.add(featureListener);
        getPlugin().getServer().getPluginManager().registerEvents(featureListener, getPlugin());
    }

    /**
     * Removes a sub listener from the feature's listener
     */
    public final void removeSubListener(Listener featureListener) {
        // Removes only the first matching entry, and onFeatureDisable is still called even if the
        // listener was never in the list.
        subListeners.remove(featureListener);
        HandlerList.unregisterAll(featureListener);

        if (featureListener instanceof FeatureListener)
            ((FeatureListener) featureListener).onFeatureDisable();
    }

    /**
     * Gets the provided placeholders for this feature.
     */
    @Override
    public List<Placeholder> getPlaceholders() {
        return placeholders;
    }

    /**
     * Sets the feature to use the data folder
     */
    protected void setDataFolder() {
        this.useDataFolder = true;
    }

    /**
     * Sets this feature depends on the listed ones.
     */
    protected void setDependencies(String... dependencies) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, so later add or
        // remove on it throws UnsupportedOperationException.
        this.dependencies = Arrays.asList(dependencies);
    }

    /**
     * Sets that this feature may optionally depend on.
     */
    protected void setSoftDependencies(String... softDependencies) {
        this.softDependencies = Arrays.asList(softDependencies);
    }

    protected void setLoadPost() {
        this.loadPost = true;
    }

    /**
     * Sets the default state of the feature.
     * @param state The new default state.
     */
    protected void setDefaultState(boolean state) {
        // Only consulted by init when the config file did not exist before loading, meaning a
        // first run.
        this.defaultState = state;
    }

    /**
     * Gets the dependencies listed with this feature.
     */
    public List<String> getDependencies() {
        return dependencies;
    }

    /**
     * Gets the soft depends listed with this feature.
     */
    public List<String> getSoftDependencies() {
        return softDependencies;
    }

    /**
     * Gets the soft dependency with the given name.
     */
    public SoftDependency getSoftDependency(String depend) {
        return FactionsKore.get().getSoftDependency(depend);
    }

    /**
     * Returns the combat dependency.
     */
    public CombatDependency getCombatDependency() {
        // Picks the first active plugin in the order DeluxeCombat, CombatTagPlus, PvPManager; if
        // none is active it falls back to CombatLogX whether or not that one is active. The cast
        // expects the registered soft dependency to implement CombatDependency.
        return (CombatDependency) (isSoftDependencyActive("DeluxeCombat") ? getSoftDependency("DeluxeCombat") :
                isSoftDependencyActive("CombatTagPlus") ? getSoftDependency("CombatTagPlus") :
                isSoftDependencyActive("PvPManager") ? getSoftDependency("PvPManager") :
                        getSoftDependency("CombatLogX"));
    }

    protected String getMessage(String in) {
        // Reads a key under "feature.messages.", so getMessage("denied") reads
        // "feature.messages.denied".
        return getConfig().getString("feature.messages." + in);
    }

    /**
     * Sends a message to the CommandSender, replacing the placeholders.
     *
     * @param sender - The sender of the message
     * @param message - The message to send
     */
    public final void msg(CommandSender sender, String message) {
        // Passes an empty placeholder array so the varargs overload below does the sending.
        msg(sender, message, new Object[] {});
    }

    /**
     * Sends a message to the CommandSender, replacing the placeholders.
     *
     * @param sender - The sender of the message
     * @param message - The message to send
     * @param placeholders - The placeholders to supply to the message
     */
    public final void msg(CommandSender sender, String message, Object... placeholders) {
        MS.pass(sender, message, placeholders);
    }

    /**
     * Sends a message to said commandsenders, replacing the placeholders.
     */
    public final <T extends CommandSender> void msg(Collection<T> senders, String message, Object... placeholders) {
        // Null elements of the collection are skipped by the nonNull predicate.
        msg(Objects::nonNull, senders, message, placeholders);
    }

    /**
     * Sends a message to said commandsenders following a predicate, replacing the placeholders.
     *
     * @param predicate Filter for who should get and not get the message.
     */
    public final <T extends CommandSender> void msg(Predicate<T> predicate, Collection<T> senders, String message, Object... placeholders) {
        // Parsed once outside the loop, so every recipient gets the same lines, each sent as its
        // own message.
        List<String> messages = parseString(message, placeholders);

        for(T sender : senders) {
            if(!predicate.test(sender))
                continue;

            for(String s : messages)
                sender.sendMessage(s);
        }
    }

    public final void broadcast(String message, Object... placeholders) {
        // Each parsed line goes out as a separate server-wide broadcast.
        List<String> strings = MS.p(message, placeholders);
        for(String str : strings)
            Bukkit.broadcastMessage(str);
    }

    /**
     * Parses the message, replacing the placeholders.
     *
     * @param message - The message to parse
     * @param placeholders - The placeholders to parse
     */
    public final List<String> parseString(String message, Object... placeholders) {
        return MS.p(message, placeholders);
    }

    /**
     * Parses the message into a single string, replacing the placeholders.
     *
     * @param message - The message to parse
     * @param placeholders - The placeholders to parse
     */
    public final String parseSingleString(String message, Object... placeholders) {
        return MS.parseSingle(message, placeholders);
    }

    /**
     * Replaces the given placeholders in the message.
     *
     * @param message the message
     * @return the message with the replaced placeholders
     */
    public final String doPlaceholders(String message, Object... placeholders) {
        return Placeholders.parseFully(message, placeholders);
    }

    protected boolean checkDependencies(boolean log) {
        // A feature with no hard dependencies always passes.
        if (getDependencies().size() == 0) return true;

        if (!FactionsKore.get().isAllDependenciesActive(getDependencies())) {
            // Works on a copy because removeAll would otherwise change the feature's own list, and
            // would throw on a fixed-size list from setDependencies.
            List<String> missing = new ArrayList<>(getDependencies());

            missing.removeAll(FactionsKore.get().getActiveDependencies());

            StringBuilder stringBuilder = new StringBuilder();
            // Joins the missing names with ", " and no trailing separator, so missing [A, B] logs
            // "A, B".
            Iterator<String> iterator = missing.iterator();
            while (iterator.hasNext()) {
                String append = iterator.next();
                if (iterator.hasNext())
                    stringBuilder.append(append).append(", ");
                else
                    stringBuilder.append(append);
            }

            if (log)
                Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &c" + getName() + " was missing dependencies: [" + stringBuilder.toString() + "] and couldn't enable!"));
            return false;
        }

        return true;
    }

    /**
     * Loads/reloads the feature configuration.
     */
    protected FeatureConfig loadConfiguration(boolean regenerate) {
        // Copies the bundled default only when the file is absent, or always when regenerate is
        // true.
        file = loadConfigFromJar(getName(), regenerate);
        dataFile = new File(getPlugin().getDataFolder() + "/data", getName());

        // The data directory is created and scanned only for features that called setDataFolder.
        if (useDataFolder) {
            if (!dataFile.exists())
                dataFile.mkdirs();

            loadDataConfigs();
        }

        try {
            // The header lines show the base permission, the admin permission and the description,
            // with "nothing" for a null permission text.
            config = new FeatureConfig(file, 0, getPlugin(), this);
            config.setHeader(new String[]
                    {
                            "Base Permission = " + (basePermDesc != null ? basePermDesc : "nothing"),
                            "Admin Permission = " + (adminPermDesc != null ? adminPermDesc : "nothing"),
                            getDescription()
                    });
        } catch (Exception exc) {
            // On a load error disableImproperConfig runs, which does nothing while isOn is still
            // false, as during init. Callers must treat the null return as a failed load.
            exc.printStackTrace();
            Bukkit.getLogger().warning("[FactionsKore] - Disabled " + name + " feature due to a error while loading its configuration!");
            disableImproperConfig();
            return null;
        }

        return config;
    }

    protected boolean configExists() {
        // init must call this before loadConfiguration, because loading copies the default file
        // and would make it report true every time.
        File file = new File(getPlugin().getDataFolder(), name + ".yml");
        return file.exists();
    }

    /**
     * Disables the feature.
     */
    public void expansionDisable() {
        // Works synchronously and leaves the saved "enabled" flag untouched, so the feature's
        // stored state is kept.
        isOn = false;
        unregisterListener();
        deregisterAllSubListeners();
        onDisable();
    }

    /**
     * Disables the feature.
     */
    public void disable() {
        // Needs a loaded config, because config.set is called on it directly. The flag is saved
        // and sub listeners dropped at once, while the main listener and onDisable wait for the
        // next tick.
        config.set("enabled", false);
        config.saveConfig();

        deregisterAllSubListeners();
        isOn = false;
        //Finishes disabling on the next tick
        new BukkitRunnable() {
            @Override
            public void run() {
                unregisterListener();
                onDisable();
                Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cSuccessfully disabled " + name + " feature."));
            }
        }.runTask(getPlugin());
    }

    public void disableImproperConfig() {
        // The isOn guard stops a repeated or early call from scheduling onDisable more than once;
        // the "enabled" flag is not saved, so the next start tries again.
        if (!isOn)
            return;

        isOn = false;
        deregisterAllSubListeners();
        new BukkitRunnable() {
            @Override
            public void run() {
                unregisterListener();
                onDisable();
                Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cSuccessfully disabled " + name + " feature."));
            }
        }.runTask(getPlugin());
    }

    /**
     * Forces the feature to disable without checks.
     */
    public void disableForceful() {
        // Unlike disable, every step runs synchronously on the calling thread.
        config.set("enabled", false);
        config.saveConfig();

        deregisterAllSubListeners();

        isOn = false;

        unregisterListener();
        onDisable();
    }

    /**
     * Enables the feature.
     */
    public void enable() {
        // Loads the config lazily when init never got one, and returns quietly if loading fails
        // again.
        if (config == null) {
            config = loadConfiguration(false);

            if (config == null)
                return;
        }

        // Missing hard dependencies turn the feature off and save enabled false.
        if (!checkDependencies(true)) {
            disableForceful();
            return;
        }

        deregisterAllSubListeners();
        // Reloading first picks up edits made on disk, so writing the flag back does not overwrite
        // them.
        config.reloadConfig();
        config.set("enabled", true);
        config.saveConfig();
        // isOn() reports true from here, although the listener is only registered on the next
        // tick.
        isOn = true;
        //Finishes enabling on the next tick
        new BukkitRunnable() {
            @Override
            public void run() {
                registerListener();
                onEnable();
                Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &3Successfully enabled " + name + " feature."));
            }
        }.runTask(getPlugin());
    }

    /**
     * Initializes this feature.
     */
    public void init() {
        Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &aSuccessfully loaded " + name + " feature."));

        // Captured before loadConfiguration, which creates the file from the jar.
        boolean configExists = configExists();
        config = loadConfiguration(false);

        if (config == null) return;

        // On a first run with setDefaultState(false), isOn is false and the new file is saved with
        // enabled false; an existing file decides by its own flag.
        isOn = configExists ? config.getBoolean("enabled") : defaultState;

        if (!isOn) {
            config.set("enabled", false);
            config.saveConfig();
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cSuccessfully disabled " + name + " feature."));
            return;
        }

        if (!checkDependencies(true)) {
            // disable saves enabled false, so the feature stays off on later starts until it is
            // enabled again.
            disable();
            return;
        }

        deregisterAllSubListeners();

        // A deferred start waits for the scheduler's first run, after the current synchronous
        // startup code has finished.
        if(loadPost) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    registerListener();
                    onEnable();
                }
            }.runTask(getPlugin());
        } else {
            registerListener();
            onEnable();
        }
    }

    protected File getFile() {
        return file;
    }

    protected Plugin getPlugin() {
        return plugin;
    }

    protected File getDataFile() {
        return dataFile;
    }

    public Map<String, Config> getDataConfigs() {
        return dataConfigs;
    }

    public Config getDataConfig(String name) {
        return dataConfigs.get(name);
    }

    /**
     * The file is deleted only when the name is in the map; a file on disk that was never loaded
     * stays.
     */
    public void removeDataConfig(String name) {
        File file = new File(getDataFile().getPath(), name + ".yml");

        if (dataConfigs.containsKey(name)) {
            dataConfigs.remove(name);
            file.delete();
        }
    }

    protected void addPlaceholder(Placeholder placeholder) {
        placeholders.add(placeholder);
    }

    public Config createDataConfig(String name) {
        // Makes an empty file when absent; an IOException is only printed and the Config is still
        // built. Any existing map entry with the same name is replaced.
        File file = new File(getDataFile().getPath(), name + ".yml");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Config config = new Config(file, 0, getPlugin());
        dataConfigs.put(name, config);
        return config;
    }

    private void loadDataConfig(File file) {
        // Only .yml files are read, so other files in the data directory are ignored.
        if (!file.getName().endsWith(".yml")) return;

        try {
            Config config = new Config(file, 0, getPlugin());
            // This key must match the ".yml"-stripped name that loadDataConfigs checks, or the
            // file is loaded again on each reload.
            dataConfigs.put(config.getFileName(), config);
        } catch (Exception exc) {
            exc.printStackTrace();
            System.out.println("[FactionsKore] - There was an error loading " + file.getName() + " data config in " + name + " feature!");
        }
    }

    private void saveDataConfigs() {
        // Writes nothing: it drops entries whose file has vanished from disk, then reloads the
        // rest from their files.
        List<String> toBeFlushed = new ArrayList<>();
        for (String string : dataConfigs.keySet()) {
            if (!dataConfigs.get(string).getFile().exists())
                toBeFlushed.add(string);
        }

        toBeFlushed.forEach((string) -> dataConfigs.remove(string));
        dataConfigs.values().forEach(Config::reloadConfig);
    }

    private void loadDataConfigs() {
        saveDataConfigs();

        // listFiles returns null when the directory is missing or unreadable, which leaves the map
        // as saveDataConfigs left it.
        if (getDataFile().listFiles() != null)
            for (File file : getDataFile().listFiles()) {
                // replace strips every ".yml" occurrence, so "a.yml.yml" is checked as "a".
                if (!getDataConfigs().containsKey(file.getName().replace(".yml", "")))
                    loadDataConfig(file);
            }
    }

    private void deleteDataConfigs() {
        // Deletes each backing file, then empties the map so no stale Config remains.
        for (Config config : getDataConfigs().values())
            config.getFile().delete();

        getDataConfigs().clear();
    }

    public String getDescription() {
        return description;
    }

    public FeatureConfig getConfig() {
        return config;
    }

    public boolean isOn() {
        return isOn;
    }

    public String getName() {
        return name;
    }

    protected void warnNoSoftDepend(String ignoredThing, String becauseMissing) {
        Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &c(" + getName() + ") Ignored \"" + ignoredThing + "\" because you were missing: [" + becauseMissing + "]!"));
    }

    public boolean hasPermission(Permissible permissible) {
        // The admin node implies the base one, so "factionskore.admin.<name>" alone is enough.
        return permissible.hasPermission("factionskore.base." + getName()) || hasAdminPermission(permissible);
    }

    public boolean hasAdminPermission(Permissible permissible) {
        return permissible.hasPermission("factionskore.admin." + getName());
    }

    /**
     * Cancels a task
     */
    protected boolean cancelTask(BukkitTask bukkitTask) {
        // Returns whether there was a task to cancel.
        if (bukkitTask == null)
            return false;

        bukkitTask.cancel();
        return true;
    }

    /**
     * Cancels tasks
     */
    protected void cancelTasks(BukkitTask... bukkitTasks) {
        for (BukkitTask bukkitTask : bukkitTasks) {
            if (bukkitTask == null)
                continue;

            bukkitTask.cancel();
        }
    }

    /**
     * Sends a ActionBar Message
     */
    protected void msgActionbar(Player player, String str) {
        // No placeholders are passed, so only MS's default single-line parsing applies.
        PlayerUtil.sendActionBar(MS.parseSingle(str), player);
    }

    public boolean hasDataOn(String name) {
        return dataConfigs.containsKey(name);
    }

    public boolean hasData() {
        return !dataConfigs.isEmpty();
    }

    protected boolean isSoftDependencyActive(String name) {
        return FactionsKore.get().isSoftDependencyActive(name);
    }

    protected boolean isCombatDependencyActive() {
        // Checks the same four plugins that getCombatDependency chooses from.
        return FactionsKore.get().isSoftDependencyActive("CombatLogX")
                || FactionsKore.get().isSoftDependencyActive("CombatTagPlus")
                || FactionsKore.get().isSoftDependencyActive("DeluxeCombat")
                || FactionsKore.get().isSoftDependencyActive("PvPManager");
    }

    protected void removeDataConfigs() {
        deleteDataConfigs();
    }

    /**
     * Resets the data in the feature
     */
    public void removeData() {
        // Drops the "feature.cached" section. A running feature has its data deleted between
        // onDisable and onEnable; a stopped one with a data folder has it deleted at once.
        if (config == null)
            return;

        config.reloadConfig();
        config.removeKey("feature.cached");
        config.saveConfig();

        deregisterAllSubListeners();
        if (isOn()) {
            runResetReload();
        } else if (useDataFolder)
            deleteDataConfigs();

        if (FactionsKore.get().getKoreCommand(name) != null)
            FactionsKore.get().getKoreCommand(name).doConfigCheck();
    }

    /**
     * Chains three tasks: onDisable on the main thread, data file deletion on an asynchronous
     * thread, then a hop back to a main-thread task for onEnable. Without a data folder, onEnable
     * follows onDisable in the same task.
     */
    public void runResetReload() {
        //This is done ASYNC if this feature is set to use data configs
        new BukkitRunnable() {
            @Override
            public void run() {
                Feature.this.onDisable();
                if (useDataFolder) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            deleteDataConfigs();

                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    Feature.this.onEnable();
                                }
                            }.runTask(getPlugin());
                        }
                    }.runTaskAsynchronously(getPlugin());
                } else
                    Feature.this.onEnable();
            }
        }.runTask(getPlugin());
    }

    /**
     * Reloads the config
     */
    public void reloadConfig() {
        if (config == null) {
            return;
        }

        // Data configs are resynced with the directory before the main config reloads.
        if (useDataFolder)
            loadDataConfigs();

        config.reloadConfig();

        deregisterAllSubListeners();
        if (FactionsKore.get().getKoreCommand(name) != null)
            FactionsKore.get().getKoreCommand(name).doConfigCheck();

        // Only a running feature has its hooks re-run, in a next-tick task; the main listener is
        // not re-registered and stays registered.
        if (isOn())
            new BukkitRunnable() {
                @Override
                public void run() {
                    Feature.this.onDisable();
                    Feature.this.onEnable();
                }
            }.runTask(getPlugin());
    }

    /**
     * Regenerates feature config.
     */
    public void regenerateConfig() {
        // The return value is unused because loadConfiguration assigns the config field itself.
        loadConfiguration(true);
        if (config == null) {
            return;
        }

        config.reloadConfig();

        deregisterAllSubListeners();
        if (isOn())
            runResetReload();

        if (FactionsKore.get().getKoreCommand(name) != null)
            FactionsKore.get().getKoreCommand(name).doConfigCheck();
    }

    public File loadConfigFromJar(String feature, boolean override) {
        if (!FactionsKore.get().getDataFolder().exists())
            FactionsKore.get().getDataFolder().mkdirs();

        File configFile = new File(FactionsKore.get().getDataFolder(), feature + ".yml"); // Load the file
        if (!configFile.exists() || override) { // If the file doesn't exist or is overridden then we have to copy it
            if (override)
                configFile.delete();
            // When the jar has no matching resource, getResourceAsStream returns null and the read
            // throws after FileOutputStream has already created an empty file; the exception is
            // caught and logged below.
            try (
                    // Get the resources from the jar
                    InputStream fis = this.getClass().getResourceAsStream("/" + feature + ".yml");
                    // Get a file output stream for the new configuration file.
                    FileOutputStream fos = new FileOutputStream(configFile)
            ) {
                // Only the i bytes actually read are written, so a short final chunk is not
                // padded.
                byte[] buf = new byte[1024]; // Used to transfer large amounts of information to the new file
                int i = 0;
                while ((i = fis.read(buf)) != -1) {
                    fos.write(buf, 0, i);
                }
            } catch (Exception e) {
                // If there is an error then notify the console.
                Bukkit.getServer().getLogger().log(Level.SEVERE, "Failed to load " + feature + "config!", e);
            }
        }
        return configFile;
    }

    /**
     * Runs onDisable in a task on the next tick, without touching listeners or the flag.
     */
    private void runDisable() {
        new BukkitRunnable() {
            @Override
            public void run() {
                onDisable();
            }
        }.runTask(getPlugin());
    }

    /**
     * Runs onEnable in a task on the next tick, without registering the listener.
     */
    private void runEnable() {
        new BukkitRunnable() {
            @Override
            public void run() {
                onEnable();
            }
        }.runTask(getPlugin());
    }

    /**
     * init, disable and disableForceful call it after the main listener is unregistered; the
     * reload paths call it while the listener stays registered.
     */
    public abstract void onDisable();

    public abstract void onEnable();

    public void unregisterListener() {
        // Removes only this object's handlers; sub listeners are unregistered separately by
        // deregisterAllSubListeners.
        HandlerList.unregisterAll(this);
    }

    public void registerListener() {
        Bukkit.getPluginManager().registerEvents(this, getPlugin());
    }

    public boolean isRegistered() {
        // Returns isOn, which enable sets before its deferred registerListener task has run.
        return isOn;
    }

    public FeatureLogger getLogger() {
        return logger;
    }
}
