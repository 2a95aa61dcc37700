/*
 * Exposes an incoming block-place packet through NMSInUseItem. Only the hand is read from the
 * packet; position and face are fixed values.
 */
package com.fenvalin.v1_19_R3.packets;

import com.fenvalin.nms.packets.NMSInUseItem;
import com.fenvalin.nms.struct.Direction;
import com.fenvalin.nms.struct.Position;

import net.minecraft.network.protocol.game.PacketPlayInBlockPlace;
import net.minecraft.world.EnumHand;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Packet-wrapper for the block place packet.
 */
public class InUseItemV1_19R3 implements NMSInUseItem {
    private final PacketPlayInBlockPlace packet;

    @Override
    public Object getHandle() {
        return this.packet;
    }

    @Override
    public ItemStack getItemStack(Player player) {
        // A packet hand equal to EnumHand.a selects the main-hand item, and any other hand selects
        // the off-hand item, both read live from the player's inventory.
        return this.packet.a() == EnumHand.a ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInOffHand();
    }

    @Override
    public Position getPosition() {
        // Always the origin, whatever the packet holds.
        return new Position(0, 0, 0);
    }

    @Override
    public Direction getFace() {
        // Always DOWN, whatever the packet holds.
        return Direction.DOWN;
    }

    public InUseItemV1_19R3(PacketPlayInBlockPlace packet) {
        this.packet = packet;
    }
}
