// Stand-in for the Bukkit API (org.bukkit.GameMode): only the members FactionsKore calls.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
