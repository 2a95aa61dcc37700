package com.fenvalin.nms.packets;

import com.fenvalin.nms.struct.Direction;
import com.fenvalin.nms.struct.Position;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The packet a client sends when it uses the item in a hand.
 */
public interface NMSInUseItem extends NMSPacket {
    /**
     * Get the item used.
     *
     * @param player the player that sent the packet.
     * @return the item in the hand used.
     */
    ItemStack getItemStack(Player player);

    Position getPosition();

    Direction getFace();
}
