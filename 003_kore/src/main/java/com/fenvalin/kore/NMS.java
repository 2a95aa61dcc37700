package com.fenvalin.kore;

import com.fenvalin.nms.access.NMSMagicItems;
import com.fenvalin.nms.server.NMSServer;
import com.fenvalin.nms.world.NMSWorld;
import com.fenvalin.nms.worldguard.WorldguardHook;
import com.fenvalin.v1_19_R3.access.MagicItemsV1_19R3;
import com.fenvalin.v1_19_R3.server.ServerV1_19R3;
import com.fenvalin.v1_19_R3.world.WorldV1_19R3;
import com.fenvalin.v1_19_R3.worldguard.WorldguardV1_19R3;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Access to the parts of the server that differ between Minecraft versions.
 *
 * The version adapters import the server's own classes, so they are only loaded on the server they
 * are written for; this build uses the 1.19 R3 ones.
 */
public class NMS {
    private static NMS theNMS;

    private final NMSMagicItems magicItems;
    private final WorldguardHook worldguardHook;
    private final NMSServer minecraftServer;

    private NMS() {
        this.magicItems = new MagicItemsV1_19R3();
        this.worldguardHook = new WorldguardV1_19R3();
        this.minecraftServer = new ServerV1_19R3();
    }

    /**
     * Get the NMS access for the running server, creating it on first use.
     *
     * @return the NMS access.
     */
    public static synchronized NMS getTheNMS() {
        if (theNMS == null)
            theNMS = new NMS();
        return theNMS;
    }

    /**
     * Get the number of ticks the server has run.
     *
     * @return the current tick.
     */
    public long getCurrentTick() {
        return Bukkit.getCurrentTick();
    }

    public NMSMagicItems getMagicItems() {
        return magicItems;
    }

    public NMSWorld getWorld(World world) {
        return new WorldV1_19R3(world);
    }

    public WorldguardHook getWGHook() {
        return worldguardHook;
    }

    public NMSServer getMinecraftServer() {
        return minecraftServer;
    }

    /**
     * Show a message above the hotbar of a player.
     *
     * @param player  the player.
     * @param message the message (with section-sign colours).
     */
    public void sendActionBar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * Show a title and subtitle to a player.
     *
     * @param player   the player.
     * @param title    the title.
     * @param subtitle the subtitle.
     * @param fadeIn   ticks to fade in.
     * @param stay     ticks to stay.
     * @param fadeOut  ticks to fade out.
     */
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }
}
