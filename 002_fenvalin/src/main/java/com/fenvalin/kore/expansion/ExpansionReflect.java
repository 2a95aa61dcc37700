/*
 * Reads the kore-properties.yml entry inside expansion jars through Config to get each expansion's
 * declared name, whether it takes part in verification, and its load priority. Methods given a
 * directory walk its listFiles result, while the others open one jar. Each call reopens the jar,
 * so no state is shared but the plugin passed to Config. Read failures are logged to the console
 * and mostly turned into a fallback value instead of thrown.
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

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class ExpansionReflect {
    private Plugin plugin;
    public ExpansionReflect(Plugin plugin){
        this.plugin = plugin;
    }
    /**
     * Returns the first jar whose declared name equals the string ignoring case, so "Foo" matches
     * a jar named "foo", in listFiles order. A jar that can't be read or lacks the properties
     * entry is logged and skipped. No match gives null.
     */
    public File matchExpansion(String string, File file) {
        try{
            // listFiles gives null when the path is not a readable directory, and checking first
            // keeps the loop from failing.
            if(file.listFiles() == null){
                return null;
            }

            for(File newFile : file.listFiles()){
                try{
                JarFile jarFile = new JarFile(newFile);

                InputStream inputStream = jarFile.getInputStream(jarFile.getEntry("kore-properties.yml"));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                Config properties = new Config(bufferedReader, 0, plugin);

                if(properties.getString("name").equalsIgnoreCase(string)){
                    return newFile;
                }
                } catch (IOException | NullPointerException e){
                    Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion while matching names!"));
                }
            }

            return null;
        } catch (NullPointerException e){
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion while matching names!"));
        }

        return null;
    }

    /**
     * Returns an empty string when the jar or its properties entry can't be read.
     */
    public String getExpansion(File file){
        try{
            JarFile jarFile = new JarFile(file);

            InputStream inputStream = jarFile.getInputStream(jarFile.getEntry("kore-properties.yml"));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            Config properties = new Config(bufferedReader, 0, plugin);

            return properties.getString("name");
        } catch (IOException | NullPointerException e){
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion while matching names!"));
        }

        return "";
    }

    /**
     * A jar counts as verified unless its properties set verify to false. A missing key and a
     * failed read both give true.
     */
    public boolean isVerify(File file){
        try{
            JarFile jarFile = new JarFile(file);

            InputStream inputStream = jarFile.getInputStream(jarFile.getEntry("kore-properties.yml"));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            Config properties = new Config(bufferedReader, 0, plugin);

            return !properties.contains("verify") || properties.getBoolean("verify");
        } catch (IOException | NullPointerException e){
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion while checking verify!"));
        }

        return true;
    }

    /**
     * Each jar is opened twice, once in isVerify and again here. The catch sits outside the loop,
     * so a jar that isVerify passed after a failed read throws here, and the whole call returns an
     * empty list.
     */
    public List<String> getExpansionsForVerification(File file){
        try{
            if(file.listFiles() == null){
                return new ArrayList<>();
            }

            List<String> toReturn = new ArrayList<>();

            for(File newFile : file.listFiles()){
                if(isVerify(newFile)) {
                    JarFile jarFile = new JarFile(newFile);

                    InputStream inputStream = jarFile.getInputStream(jarFile.getEntry("kore-properties.yml"));
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    Config properties = new Config(bufferedReader, 0, plugin);

                    toReturn.add(properties.getString("name"));
                }
            }

            return toReturn;
        } catch (IOException | NullPointerException e){
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion!"));
        }

        return new ArrayList<>();
    }

    /**
     * Unlike getExpansionsForVerification, errors are caught per file, so unreadable jars are
     * logged and left out and the rest are still listed.
     */
    public List<String> getExpansions(File file){
        try{
            if(file.listFiles() == null){
                return new ArrayList<>();
            }

            List<String> toReturn = new ArrayList<>();

            for(File newFile : file.listFiles()){
                try{
                JarFile jarFile = new JarFile(newFile);

                InputStream inputStream = jarFile.getInputStream(jarFile.getEntry("kore-properties.yml"));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                Config properties = new Config(bufferedReader, 0, plugin);

                toReturn.add(properties.getString("name"));
                } catch (IOException | NullPointerException e){
                    Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion!"));
                }
            }

            return toReturn;
        } catch (NullPointerException e){
            Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cCouldn't load an expansion!"));
        }

        return new ArrayList<>();
    }

    /**
     * Returns 0 after an IOException. Only IOException is caught, so a jar without the properties
     * entry passes a NullPointerException from getInputStream to the caller.
     */
    public int getExpansionPriority(File file){
        try{
            JarFile jarFile = new JarFile(file);

            InputStream inputStream = jarFile.getInputStream(jarFile.getEntry("kore-properties.yml"));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            Config config = new Config(bufferedReader, 0, plugin);

            return config.getInt("load-priority");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
