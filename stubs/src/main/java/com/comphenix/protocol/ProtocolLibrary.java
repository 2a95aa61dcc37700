// Stand-in for the ProtocolLib plugin (com.comphenix.protocol.ProtocolLibrary): hands the packets players send to the listeners other plugins add.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin and its packet listeners, in memory; the server hands it each packet a player sends ({@link #receive}).
 */
public class ProtocolLibrary extends JavaPlugin {
    private static final Manager MANAGER = new Manager();

    public static ProtocolManager getProtocolManager() {
        return MANAGER;
    }

    /**
     * A player sent a packet: each listener of its type gets it, the lowest priority first, while ProtocolLib is enabled.
     *
     * @param player who sent it
     * @param packet the server's packet
     */
    public static void receive(Player player, Object packet) {
        JavaPlugin plugin = (JavaPlugin) player.getServer().getPluginManager().getPlugin("ProtocolLib");
        if (plugin == null || !plugin.isEnabled())
            return;
        for (PacketAdapter listener : MANAGER.listeners) {
            for (PacketType type : listener.getReceivingTypes()) {
                if (type.getPacketClass().isInstance(packet)) {
                    listener.onPacketReceiving(new PacketEvent(player, new PacketContainer(packet)));
                    break;
                }
            }
        }
    }

    private static final class Manager implements ProtocolManager {
        private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();

        @Override
        public synchronized void addPacketListener(PacketAdapter listener) {
            listeners.add(listener);
            listeners.sort(Comparator.comparing(PacketAdapter::getPriority));
        }

        @Override
        public void removePacketListener(PacketAdapter listener) {
            listeners.remove(listener);
        }
    }
}
