// Stand-in for the WorldEdit plugin (com.sk89q.worldedit.bukkit.WorldEditPlugin): the plugin that other plugins depend on.
package com.sk89q.worldedit.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {
}
