/*
 * Binds a feature's @ConfigValue fields to its YAML file and falls back to a bundled default
 * config, a classpath resource named after the feature. loadVariables walks the feature's declared
 * fields, builds a dotted key from each annotation, and reads that key into the field. A missing
 * or unreadable key is filled from the field's own value or from the bundled defaults. ItemBuilder
 * fields are bound as whole sections after loadDefaultSection fills in missing child keys. Any
 * write leads to saveConfig then reloadConfig, and reloadConfig calls loadVariables again, so
 * fields are bound a second time from the saved file.
 */
package com.fenvalin.kore.config;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.util.ItemBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class FeatureConfig extends Config {

    private Feature feature;
    private Config defConfig;

    public FeatureConfig(File configFile, int commentChars, Plugin plugin, Feature feature) {
        super(configFile, commentChars, plugin);
        this.feature = feature;
        // A feature whose getName returns "Shop" reads "/Shop.yml" from the classpath root; the
        // resource must exist, since a null stream makes the InputStreamReader constructor throw.
        InputStream inputStream = feature.getClass().getResourceAsStream("/" + feature.getName() + ".yml");
        defConfig = new Config(new BufferedReader(new InputStreamReader(inputStream)), 0, plugin);
    }

    public void loadVariables() {
        Field[] declaredFields;
        boolean needSave = false;
        try {
            declaredFields = feature.getClass().getDeclaredFields();
        } catch (Exception exc) {
            Bukkit.getLogger().warning(String.format("[%s] - Failed to load config for '%s' feature. %s", FactionsKore.get().getName(), feature.getName(), exc.getMessage()));
            return;
        }

        ConfigValue configurable;
        for (Field field : declaredFields) {
            configurable = null;
            try {
                field.setAccessible(true);
                if (field.isAnnotationPresent(ConfigValue.class)) {
                    configurable = field.getAnnotation(ConfigValue.class);
                    // An empty name falls back to the field name, and a dot is appended to the
                    // path unless it already ends in one, so path "crate" with field "delay" gives
                    // the key "crate.delay".
                    String name = configurable.name().equals("") ? field.getName() : configurable.name();
                    String path = (configurable.path().endsWith(".")) ? configurable.path() : configurable.path() + ".";

                    // ItemBuilder fields map to a whole section rather than one value, so missing
                    // child keys are copied from the defaults before the builder reads from this
                    // config.
                    if (field.getType() == ItemBuilder.class) {
                        String section = path + name;
                        loadDefaultSection(section);
                        ItemBuilder itemBuilder = new ItemBuilder(section, this);
                        field.set(feature, itemBuilder);
                        continue;
                    }

                    // When the key is absent and isDefault is set, the field's in-code value is
                    // written to the file; otherwise the thrown exception sends control to the
                    // catch, which uses the bundled default instead.
                    if (!contains(path + name)) {
                        if (configurable.isDefault()) {
                            set(path + name, field.get(feature));
                            needSave = true;
                        } else {
                            throw new IllegalArgumentException();
                        }
                        continue;
                    }
                    // If the stored value's type does not fit the field, field.set throws
                    // IllegalArgumentException, which is handled by the same default fallback.
                    field.set(feature, get(path + name));
                }

            } catch (IllegalAccessException | NullPointerException | IllegalArgumentException e) {
                // configurable stays null only when the failure happened before the annotation was
                // read, and such fields are left as they are.
                if (configurable != null) {
                    String name = configurable.name().equals("") ? field.getName() : configurable.name();
                    String path = (configurable.path().endsWith(".")) ? configurable.path() : configurable.path() + ".";

                    Object value = (field.getType() == ItemBuilder.class) ? new ItemBuilder(path + name, defConfig) :
                            defConfig.get(path + name);

                    set(path + name, value);
                    Bukkit.getConsoleSender().sendMessage(
                            FactionsKore.c(String.format("[%s] - Error setting " + field.getName() + " due to a config error! " +
                                    "(Setting default value: " + value + ")", ("FactionsKore - " + feature.getName()))));
                    needSave = true;
                }
            }
        }

        // Saving then reloading makes the file match the in-memory values; because reloadConfig
        // re-runs loadVariables, the fields are re-read from the saved file.
        if (needSave) {
            saveConfig();
            reloadConfig();
        }
    }

    public void loadDefaultSection(String section) {
        Set<String> keys;
        boolean needSave = false;
        // Only direct children of the section are checked; if the defaults lack the section, the
        // null result throws NullPointerException outside the loop's try, where the caller's catch
        // handles it.
        keys = defConfig.getConfigurationSection(section).getKeys(false);
        for (String key : keys) {
            try {
                // Keys already in the file are kept; each missing child key is copied from the
                // defaults and logged.
                if (!contains(section + "." + key))
                    throw new IllegalArgumentException();
                get(section + "." + key);
            } catch (NullPointerException | IllegalArgumentException e) {
                Object value = defConfig.get(section + "." + key);
                set(section + "." + key, value);

                Bukkit.getConsoleSender().sendMessage(
                        FactionsKore.c(String.format("[%s] - Error setting " + key + " due to a config error! " +
                                "(Setting default value: " + value + ")", ("FactionsKore - " + feature.getName()))));
                needSave = true;
            }
        }

        if (needSave) {
            saveConfig();
            reloadConfig();
        }
    }

    /**
     * Overridden so that every reload also rebinds the feature's fields to the fresh values.
     */
    @Override
    public void reloadConfig() {
        super.reloadConfig();
        loadVariables();
    }
}
