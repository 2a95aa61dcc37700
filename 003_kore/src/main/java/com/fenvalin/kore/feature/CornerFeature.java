/*
 * Exposes placeholders that name the faction owning each of the four corner chunks of a world's
 * border. onEnable loads an optional world-name remap table and registers the placeholder
 * descriptions. onPlaceholderRequest picks a world, either the player's own or one named in the
 * request. getCornerOwnerships then turns that world's border into four chunk coordinates and asks
 * the factions integration who owns each one. The result is mapped to a faction tag.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.annotation.ConfigValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CornerFeature extends Feature {
    /**
     * World name to replacement name, filled from config in onEnable and null before it;
     * getRemapped returns the input unchanged when it has no entry.
     */
    private Map<String, String> remapped;

    @ConfigValue(name = "valid-worlds")
    private List<String> validWorlds;
    @ConfigValue(name = "message-header")
    private String messageHeader;
    @ConfigValue(name = "messages")
    private List<String> messages;

    public CornerFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
        this.remapped = new HashMap<>();
        if (getConfig().contains("feature.remap-worldnames")) {
            // getKeys(false) takes only the direct children, so each world name maps to its string
            // value.
            for (String worldName : getConfig().getConfigurationSection("feature.remap-worldnames").getKeys(false)) {
                remapped.put(worldName, getConfig().getString("feature.remap-worldnames." + worldName));
            }
        }

        addPlaceholder(new Placeholder(this, "corner_pospos", "Gets the + + corner claim of the player's current world"));
        addPlaceholder(new Placeholder(this, "corner_posneg", "Gets the + - corner claim of the player's current world"));
        addPlaceholder(new Placeholder(this, "corner_negpos", "Gets the - + corner claim of the player's current world"));
        addPlaceholder(new Placeholder(this, "corner_negneg", "Gets the - - corner claim of the player's current world"));

        addPlaceholder(new Placeholder(this, "corner_pospos_<world>", "Gets the + + corner claim of a certain world"));
        addPlaceholder(new Placeholder(this, "corner_posneg_<world>", "Gets the + - corner claim of a certain world"));
        addPlaceholder(new Placeholder(this, "corner_negpos_<world>", "Gets the - + corner claim of a certain world"));
        addPlaceholder(new Placeholder(this, "corner_negneg_<world>", "Gets the - - corner claim of a certain world"));
    }

    public String getRemapped(String name) {
        return remapped.getOrDefault(name, name);
    }

    public String getMessageHeader() {
        return messageHeader;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isValidWorld(String world) {
        return validWorlds.contains(world);
    }

    public List<String> getCornerOwnerships(World world) {
        WorldBorder worldBorder = world.getWorldBorder();

        // getBlockX floors the center to a whole block before the corner arithmetic.
        double centerX = worldBorder.getCenter().getBlockX();
        double centerZ = worldBorder.getCenter().getBlockZ();
        // Half the border size, less .001, so that a corner on an exact chunk edge stays inside
        // the border: size 1024 gives 511.999, and 511.999/16 floors to chunk 31 rather than 32,
        // which lies outside.
        double radius = ((worldBorder.getSize() / 2.0) - .001);

        // Order is ++, +-, -+, --, and onPlaceholderRequest reads the list by these indexes 0 to
        // 3. Example: center 0,0 and size 1000 give chunks 31 and -32 on each axis.
        List<String> toReturn = new ArrayList<>();
        toReturn.add(FactionsKore.getIntegration().getFactionsIdAt(
                new Integer[]{MathHelper.floor((centerX + radius) / 16.0d), MathHelper.floor((centerZ + radius) / 16.0d)}, world));
        toReturn.add(FactionsKore.getIntegration().getFactionsIdAt(
                new Integer[]{MathHelper.floor((centerX + radius) / 16.0d), MathHelper.floor((centerZ - radius) / 16.0d)}, world));
        toReturn.add(FactionsKore.getIntegration().getFactionsIdAt(
                new Integer[]{MathHelper.floor((centerX - radius) / 16.0d), MathHelper.floor((centerZ + radius) / 16.0d)}, world));
        toReturn.add(FactionsKore.getIntegration().getFactionsIdAt(
                new Integer[]{MathHelper.floor((centerX - radius) / 16.0d), MathHelper.floor((centerZ - radius) / 16.0d)}, world));
        return toReturn;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (!params.contains("_"))
            return "";

        // A limit of 3 keeps a world name that has underscores whole in s[2], so
        // "corner_pospos_world_nether" yields "world_nether". The first part is never checked.
        String[] s = params.split("_", 3);
        if (s.length == 2) {
            // The player's-world form only answers in worlds listed under valid-worlds.
            if (!isValidWorld(player.getWorld().getName())) return "";

            List<String> ownerships = getCornerOwnerships(player.getWorld());
            switch (s[1]) {
                case "pospos":
                    return FactionsKore.getIntegration().getTagFromId(ownerships.get(0));
                case "posneg":
                    return FactionsKore.getIntegration().getTagFromId(ownerships.get(1));
                case "negpos":
                    return FactionsKore.getIntegration().getTagFromId(ownerships.get(2));
                case "negneg":
                    return FactionsKore.getIntegration().getTagFromId(ownerships.get(3));
            }
        } else if (s.length == 3) {
            String world = s[2];
            World cornerWorld = Bukkit.getWorld(world);
            // The named-world form needs only a loaded world. It does not consult valid-worlds.
            if (cornerWorld == null) return "";

            List<String> ownerships = getCornerOwnerships(cornerWorld);
            switch (s[1]) {
                case "pospos":
                    return FactionsKore.getIntegration().getTagFromId(ownerships.get(0));
                case "posneg":
                    return FactionsKore.getIntegration().getTagFromId(ownerships.get(1));
                case "negpos":
                    return FactionsKore.getIntegration().getTagFromId(ownerships.get(2));
                case "negneg":
                    return FactionsKore.getIntegration().getTagFromId(ownerships.get(3));
            }
        }
        // Reached for an unknown direction, or when the split gives more parts than expected.
        return "";
    }

    /** Rounds down to the whole number below, as the chunk coordinate of a block coordinate needs. */
    private static class MathHelper {
        /**
         * Math.floor before the cast matters for negatives: -31.249 becomes -32, while a plain int
         * cast would truncate to -31 and pick the wrong chunk.
         */
        static int floor(double value) {
            return (int) Math.floor(value);
        }
    }
}
