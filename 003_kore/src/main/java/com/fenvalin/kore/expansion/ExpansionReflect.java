/*
 * Finds and reads the "kore-properties.yml" entry inside expansion jar files, parsing it with
 * Config and the plugin held here, then reads its "name" or "load-priority" value. matchExpansion
 * and getExpansions scan every file in a folder, while getExpansion and getExpansionPriority read
 * one file. Each call opens the jar again, and nothing is cached between calls. When reading
 * fails, the name methods print a console message and return a fallback: null, an empty string or
 * an empty list.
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
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class ExpansionReflect {
    /**
     * Passed into every Config built by this class.
     */
    private org.bukkit.plugin.Plugin plugin;

    public ExpansionReflect(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the first file, in listFiles order (which is unspecified), whose "name" equals
     * string ignoring case, or null if none matches.
     */
    public File matchExpansion(String string, File expansionFolder) {
        try {

            // If the expansions folder can't be listed, there is nothing to match.
            if (expansionFolder.listFiles() == null)
                return null;

            // Loop through all files.
            for (File file : expansionFolder.listFiles()) {
                // Handles failures per file, so one unreadable file is reported and skipped
                // without stopping the search. A file that is not a jar throws IOException, and a
                // null name throws NullPointerException at equalsIgnoreCase.
                try {
                // Create a new JAR object of said expansion.
                JarFile jar = new JarFile(file);
                ZipEntry entry = jar.getEntry("kore-properties.yml");
                InputStream input = jar.getInputStream(entry);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                Config expansionDescriptionFile = new Config(bufferedReader, 0, plugin);

                // Check to see if strings match.
                if (expansionDescriptionFile.getString("name").equalsIgnoreCase(string)) {
                    return file;
                }
                } catch (IOException | NullPointerException e) {
                    Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion while matching names!"));
                }
            }

            return null;
        } catch (NullPointerException e) {
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion while matching names!"));
        }
        return null;
    }

    /**
     * Returns the jar's "name" value, or "" when the jar or its entry can't be read.
     */
    public String getExpansion(File file) {
        try {
            // Create a new JAR object of said expansion.
            JarFile jar = new JarFile(file);
            ZipEntry entry = jar.getEntry("kore-properties.yml");
            InputStream input = jar.getInputStream(entry);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
            Config expansionDescriptionFile = new Config(bufferedReader, 0, plugin);

            return expansionDescriptionFile.getString("name");
        } catch (IOException | NullPointerException e) {
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion while matching names!"));
        }
        return "";
    }

    /**
     * Collects the name of every readable jar in the folder, in listing order, skipping files that
     * fail. A missing or unlistable folder gives an empty list.
     */
    public List<String> getExpansions(File expansionFolder) {
        try {
            // listFiles returns null when the path is not a readable directory.
            if (expansionFolder.listFiles() == null)
                return new ArrayList<>();

            List<String> toReturn = new ArrayList<>();
            // Loop through all files.
            for (File file : expansionFolder.listFiles()) {
                try {
                // Create a new JAR object of said expansion.
                JarFile jar = new JarFile(file);
                ZipEntry entry = jar.getEntry("kore-properties.yml");
                InputStream input = jar.getInputStream(entry);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                Config expansionDescriptionFile = new Config(bufferedReader, 0, plugin);

                toReturn.add(expansionDescriptionFile.getString("name"));
                } catch (IOException | NullPointerException e) {
                    Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion!"));
                }
            }

            return toReturn;
        } catch (NullPointerException e) {
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion!"));
        }
        return new ArrayList<>();
    }

    /**
     * Only IOException is caught here, so a NullPointerException from a missing entry reaches the
     * caller. The method returns 0 when the file can't be opened.
     */
    public int getExpansionPriority(File file) {
        try {
            JarFile jar = new JarFile(file);
            ZipEntry entry = jar.getEntry("kore-properties.yml");
            InputStream input = jar.getInputStream(entry);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
            Config expansionDescriptionFile = new Config(bufferedReader, 0, plugin);
            return expansionDescriptionFile.getInt("load-priority");
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
