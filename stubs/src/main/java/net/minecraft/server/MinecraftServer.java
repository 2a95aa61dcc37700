// Stand-in for Minecraft's server (net.minecraft.server.MinecraftServer): only the members FactionsKore calls.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;

public class MinecraftServer {
    private static final MinecraftServer SERVER = new MinecraftServer();

    public static MinecraftServer getServer() {
        return SERVER;
    }

    private final PlayerList playerList = new PlayerList();

    /** 1.20 R3's name of {@link #ac()}. */
    public PlayerList ae() {
        return playerList;
    }

    /** The list of the players online. */
    public PlayerList ac() {
        return playerList;
    }

    /** True from the start of the stand-in server until it stops. */
    public boolean isRunning() {
        return Bukkit.getServer() instanceof CraftServer && !((CraftServer) Bukkit.getServer()).isStopped();
    }
}
