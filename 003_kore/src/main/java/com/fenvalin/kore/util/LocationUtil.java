package com.fenvalin.kore.util;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Location helpers.
 */
public class LocationUtil {
    /**
     * Turn a location into a string of its block coordinates and world, "x:y:z:world".
     * It holds no dots, so it can be a key of a config path.
     *
     * @param location the location.
     * @return the string, read back by {@link #parseToLocation(String)}.
     */
    public static String parseToString(Location location) {
        return location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ() + ":" + location.getWorld().getName();
    }

    /**
     * Read a location from "x:y:z:world" or "x:y:z:world:yaw:pitch", as the features' defaults write it.
     *
     * @param string the string.
     * @return the location; its world is null if no such world is loaded.
     */
    public static Location parseToLocation(String string) {
        String[] split = string.split(":");
        Location location = new Location(Bukkit.getWorld(split[3].trim()), Double.parseDouble(split[0].trim()),
                Double.parseDouble(split[1].trim()), Double.parseDouble(split[2].trim()));
        if (split.length >= 6) {
            location.setYaw(Float.parseFloat(split[4].trim()));
            location.setPitch(Float.parseFloat(split[5].trim()));
        }
        return location;
    }
}
