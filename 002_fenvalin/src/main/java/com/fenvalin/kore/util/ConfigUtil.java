package com.fenvalin.kore.util;

import com.google.common.collect.Lists;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** A utility class with various static methods addressing things with {@link org.bukkit.configuration.Configuration Configurations}. */
public final class ConfigUtil {

  /**
   * Get a list of strings from a configuration that can sometimes be a singular string too. If only
   * a singular string, then that will be returned as a list. If nothing is provided, the list read
   * from the config is returned as is.
   *
   * @param config The config
   * @param path The path to the list of strings
   * @return A list of strings, the config's own list if nothing is provided
   */
  public static List<String> getStringsAsList(ConfigurationSection config, String path) {
    List<String> initial = config.getStringList(path);

    if (initial == null || initial.isEmpty()) {
      String string = config.getString(path);

      // Nothing provided
      if (string == null) {
        return initial;
      }

      // Return a singular item list since only one object was provided
      initial = Lists.newArrayList(string);
    }

    return initial;
  }

  private ConfigUtil() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
