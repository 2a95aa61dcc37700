package com.fenvalin.kore.feature;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.object.PlayerPrinterInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import net.brcdev.shopgui.ShopGuiPlusApi;
import net.minecraft.server.v1_8_R3.EnumDirection;
import net.minecraft.server.v1_8_R3.PacketPlayInBlockPlace;
import net.minecraft.server.v1_8_R3.PacketPlayInWindowClick;
import net.minecraft.server.v1_8_R3.PacketPlayOutBlockChange;
import net.minecraft.server.v1_8_R3.PacketPlayOutSetSlot;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Checks client packets from players in printer mode before the server handles them: enchanting
 * and sign edits are refused, tagged block placements clear the inventory, and creative slot sets
 * are limited to hotbar items with a shop price.
 */
class PrinterPacketListener extends PacketAdapter
{
    final PrinterFeature printer;
    
    PrinterPacketListener(final PrinterFeature printer, final Plugin plugin, final ListenerPriority priority, final PacketType... packetTypes) {
        super(plugin, priority, packetTypes);
        this.printer = printer;
    }
    
    public void onPacketReceiving(final PacketEvent event) {
        // Packets with no player attached are passed through.
        if (event.getPlayer() == null) {
            return;
        }
        if (!this.printer.isInPrinter(event.getPlayer())) {
            return;
        }
        if (event.getPacketType() == PacketType.Play.Client.BLOCK_PLACE) {
            final PacketPlayInBlockPlace place = (PacketPlayInBlockPlace)event.getPacket().getHandle();
            if (place.getItemStack() == null) {
                return;
            }
            // Only stacks that carry an NBT tag are refused here; plain blocks go on to the normal
            // place event.
            if (place.getItemStack().getTag() == null) {
                return;
            }
            event.setCancelled(true);
            // Besides cancelling, the whole inventory is cleared and resent to the client.
            event.getPlayer().getInventory().clear();
            event.getPlayer().updateInventory();
            // Resend the real block so the client does not keep the ghost placement
            final PacketPlayOutBlockChange blockChange = new PacketPlayOutBlockChange(((CraftPlayer)event.getPlayer()).getHandle().world, place.a().shift(EnumDirection.fromType1(place.getFace())));
            ((CraftPlayer)event.getPlayer()).getHandle().playerConnection.sendPacket(blockChange);
            // Messages go through a task so they are sent on the main thread.
            new BukkitRunnable() {
                @Override
                public void run() {
                    event.getPlayer().sendMessage(FactionsKore.colorize("&cYou can't do that while in printer mode!"));
                }
            }.runTask(this.printer.getPlugin());
            return;
        }
        else if (event.getPacketType() != PacketType.Play.Client.ENCHANT_ITEM && event.getPacketType() != PacketType.Play.Client.UPDATE_SIGN) {
            // Enchant and sign packets skip this branch and are refused at the end.
            if (event.getPacketType() == PacketType.Play.Client.WINDOW_CLICK) {
                final PacketPlayInWindowClick click = (PacketPlayInWindowClick)event.getPacket().getHandle();
                // Clicks with b() from 0 to 35 are refused, and that slot is emptied on the server
                // and on the client.
                if (click.b() >= 0 && click.b() <= 35) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            event.getPlayer().sendMessage(FactionsKore.colorize("&cYou can only use your hotbar while in printer mode!"));
                        }
                    }.runTask(this.printer.getPlugin());
                    event.setCancelled(true);
                    try {
                        ((CraftPlayer)event.getPlayer()).getHandle().inventory.setItem(click.b(), null);
                        ((CraftPlayer)event.getPlayer()).getHandle().playerConnection.sendPacket(new PacketPlayOutSetSlot(((CraftPlayer)event.getPlayer()).getHandle().defaultContainer.windowId, click.b(), null));
                    }
                    catch (ArrayIndexOutOfBoundsException e) {}
                    return;
                }
            }
            // Any other packet reaching here is read through the reflected getItemStack and
            // getSlot getters.
            final Player player = event.getPlayer();
            final Object creativeSlotPacket = event.getPacket().getHandle();
            try {
                final ItemStack stack = (ItemStack)this.printer.asBukkitCopy.invoke(null, this.printer.getItemStack.invoke(creativeSlotPacket, new Object[0]));
                // Empty or air stacks are refused without a message.
                if (stack == null) {
                    event.setCancelled(true);
                    return;
                }
                if (stack.getType() == Material.AIR) {
                    event.setCancelled(true);
                    return;
                }
                if (stack.hasItemMeta()) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.sendMessage(FactionsKore.colorize("&cYou can't use that item while in printer mode!"));
                        }
                    }.runTask(this.printer.getPlugin());
                    event.setCancelled(true);
                    return;
                }
                // The price is looked up for one item.
                stack.setAmount(1);
                final int slot = (int)this.printer.getSlot.invoke(creativeSlotPacket, new Object[0]);
                final int inventorySlot = this.printer.convert(slot);
                // Only player inventory slots 0 to 8 are allowed; a converted slot of -1 is
                // refused but nothing is cleared.
                if (inventorySlot < 0 || inventorySlot > 8) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.sendMessage(FactionsKore.colorize("&cYou can only use your hotbar while in printer mode!"));
                        }
                    }.runTask(this.printer.getPlugin());
                    event.setCancelled(true);
                    if (inventorySlot != -1) {
                        try {
                            player.getInventory().setItem(inventorySlot, (ItemStack)null);
                        }
                        catch (ArrayIndexOutOfBoundsException e) {}
                    }
                    return;
                }
                final PlayerPrinterInfo.MaterialInfo mInfo = PlayerPrinterInfo.MaterialInfo.fromStack(stack);
                final PlayerPrinterInfo playerInfo = this.printer.info.get(player.getUniqueId());
                final Map<PlayerPrinterInfo.MaterialInfo, Double> cache = playerInfo.getCachedPrices();
                double price;
                // Overrides come first, then this player's cached price; a fresh shop price is
                // cached even when it is -1.
                if (this.printer.override.containsKey(mInfo)) {
                    price = this.printer.override.get(mInfo);
                }
                else if (cache.containsKey(mInfo)) {
                    price = cache.get(mInfo);
                }
                else {
                    price = ShopGuiPlusApi.getItemStackPriceBuy(stack);
                    playerInfo.addCachedPrice(mInfo, price);
                }
                // A price of -1 means the item cannot be bought from the shop
                if (Double.compare(price, -1.0) == 0) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.sendMessage(FactionsKore.colorize("&cYou can't use that item while in printer mode!"));
                        }
                    }.runTask(this.printer.getPlugin());
                    event.setCancelled(true);
                    player.getInventory().setItem(inventorySlot, (ItemStack)null);
                    return;
                }
                // The blacklist is checked after pricing, so a blacklisted item's shop price is
                // still cached.
                if (this.printer.checkBlacklist(stack.getType())) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.sendMessage(FactionsKore.colorize("&cYou can't use that item while in printer mode!"));
                        }
                    }.runTask(this.printer.getPlugin());
                    event.setCancelled(true);
                    player.getInventory().setItem(inventorySlot, (ItemStack)null);
                }
            }
            catch (IllegalAccessException | InvocationTargetException exc) {
                // On a reflection failure the packet is not cancelled.
                exc.printStackTrace();
                return;
            }
            return;
        }
        // Enchanting and sign edits are always refused.
        event.setCancelled(true);
        new BukkitRunnable() {
            @Override
            public void run() {
                event.getPlayer().sendMessage(FactionsKore.colorize("&cYou can't do that while in printer mode!"));
            }
        }.runTask(this.printer.getPlugin());
    }
}
