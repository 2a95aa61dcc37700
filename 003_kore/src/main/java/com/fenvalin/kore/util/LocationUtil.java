package com.fenvalin.kore.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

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

    /**
     * Turn a location into a file name of its block coordinates and world, "x_y_z_world".
     *
     * @param location the location.
     * @return the file name, read back by {@link #parseToLocationFromFileName(String)}.
     */
    public static String parseToFilename(Location location) {
        return location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ() + "_" + location.getWorld().getName();
    }

    /**
     * Read a location from a file name made by {@link #parseToFilename(Location)}.
     *
     * @param fileName the file name, without ".yml".
     * @return the location; its world is null if no such world is loaded.
     */
    public static Location parseToLocationFromFileName(String fileName) {
        String[] split = fileName.split("_", 4);
        return new Location(Bukkit.getWorld(split[3]), Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
    }

    /**
     * Turn a location into the block coordinates a player reads, "x, y, z".
     *
     * @param location the location.
     * @return the string.
     */
    public static String locationToFancyString(Location location) {
        return location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    /**
     * Gets the block position of a location, then its world, for messages: "x, y, z (world)".
     */
    public static String locationToFancyStringWithWorld(Location location) {
        return locationToFancyString(location) + " (" + location.getWorld().getName() + ")";
    }

    /**
     * Check whether a location lies in the box of blocks between two corners, both included.
     *
     * @param location the location.
     * @param cornerOne one corner of the box.
     * @param cornerTwo the opposite corner.
     * @return true if it is in the same world and inside the box.
     */
    public static boolean isWithinRegion(Location location, Location cornerOne, Location cornerTwo) {
        if (location.getWorld() == null || !location.getWorld().equals(cornerOne.getWorld()))
            return false;
        return between(location.getBlockX(), cornerOne.getBlockX(), cornerTwo.getBlockX())
                && between(location.getBlockY(), cornerOne.getBlockY(), cornerTwo.getBlockY())
                && between(location.getBlockZ(), cornerOne.getBlockZ(), cornerTwo.getBlockZ());
    }

    private static boolean between(int value, int one, int two) {
        return value >= Math.min(one, two) && value <= Math.max(one, two);
    }

    /**
     * Get the online players standing in the box of blocks between two corners.
     *
     * @param cornerOne one corner of the box.
     * @param cornerTwo the opposite corner.
     * @return the players inside it.
     */
    public static List<Player> getPlayersInCuboid(Location cornerOne, Location cornerTwo) {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers())
            if (isWithinRegion(player.getLocation(), cornerOne, cornerTwo))
                players.add(player);
        return players;
    }
}
