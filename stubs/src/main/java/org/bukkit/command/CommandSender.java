// Stand-in for the Bukkit API (org.bukkit.command.CommandSender): only the members FactionsKore calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    void sendMessage(String... messages);

    /** Paper's chat component message: sent as its text with section-sign colours. */
    default void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    String getName();

    Server getServer();
}
