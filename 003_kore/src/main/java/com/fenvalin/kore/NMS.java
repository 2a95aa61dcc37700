package com.fenvalin.kore;

import com.fenvalin.nms.access.NMSFlattenedBlocks;
import com.fenvalin.nms.access.NMSMagicEntities;
import com.fenvalin.nms.access.NMSMagicEvents;
import com.fenvalin.nms.access.NMSMagicItems;
import com.fenvalin.nms.access.NMSMagicNumberAccess;
import com.fenvalin.nms.block.NMSBlock;
import com.fenvalin.nms.packets.NMSPacket;
import com.fenvalin.nms.server.NMSServer;
import com.fenvalin.nms.struct.NMSMessage;
import com.fenvalin.nms.world.NMSWorld;
import com.fenvalin.nms.worldedit.WorldEditHook;
import com.fenvalin.nms.worldguard.WorldguardHook;
import com.fenvalin.v1_19_R3.access.MagicEntitiesV1_19R3;
import com.fenvalin.v1_19_R3.access.MagicEventsV1_19R3;
import com.fenvalin.v1_19_R3.access.MagicItemsV1_19R3;
import com.fenvalin.v1_19_R3.access.MagicNumbersV1_19R3;
import com.fenvalin.v1_19_R3.block.DispenserV1_19R3;
import com.fenvalin.v1_19_R3.event.NewPotionEffectEventAdapter;
import com.fenvalin.v1_19_R3.event.PlayerSpectateEventAdapter;
import com.fenvalin.v1_19_R3.event.PreSpawnSpawnerEventAdapter;
import com.fenvalin.v1_19_R3.packets.InBlockDigV1_19R3;
import com.fenvalin.v1_19_R3.packets.InUseItemV1_19R3;
import com.fenvalin.v1_19_R3.packets.OutEntityEffectV1_19R3;
import com.fenvalin.v1_19_R3.packets.OutEntityMetadataV1_19R3;
import com.fenvalin.v1_19_R3.packets.OutRemoveEntityEffectV1_19R3;
import com.fenvalin.v1_19_R3.packets.OutSpawnEntityV1_19R3;
import com.fenvalin.v1_19_R3.server.ServerV1_19R3;
import com.fenvalin.v1_19_R3.struct.Message;
import com.fenvalin.v1_19_R3.world.WorldV1_19R3;
import com.fenvalin.v1_19_R3.worldedit.WorldEditV1_19R3;
import com.fenvalin.v1_19_R3.worldguard.WorldguardV1_19R3;
import com.fenvalin.v1_20.access.MagicBlocks;

import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.network.protocol.game.PacketPlayInBlockDig;
import net.minecraft.network.protocol.game.PacketPlayInBlockPlace;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutRemoveEntityEffect;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Access to the parts of the server that differ between Minecraft versions.
 *
 * The version adapters import the server's own classes, so they are only loaded on the server they
 * are written for; this build uses the 1.19 R3 ones.
 */
public class NMS {
    private static NMS theNMS;

    private final Plugin plugin;
    private final NMSMagicItems magicItems;
    private final WorldguardHook worldguardHook;
    private final NMSServer minecraftServer;
    private final NMSMagicEvents magicEvents;
    private final NMSMagicEntities magicEntities;
    private final NMSMagicNumberAccess magicNumbers;
    private final NMSFlattenedBlocks magicBlocks;
    private WorldEditHook worldEditHook;

    private NMS(Plugin plugin) {
        this.plugin = plugin;
        this.magicItems = new MagicItemsV1_19R3();
        this.worldguardHook = new WorldguardV1_19R3();
        this.minecraftServer = new ServerV1_19R3();
        this.magicEvents = new MagicEventsV1_19R3();
        this.magicEntities = new MagicEntitiesV1_19R3(worldguardHook, plugin);
        this.magicNumbers = new MagicNumbersV1_19R3();
        // The 1.20 block access uses only the Bukkit API of 1.17 and later.
        this.magicBlocks = new MagicBlocks();
    }

    /**
     * Get the NMS access for the running server, creating it on first use (and again for a new start of FactionsKore).
     *
     * @return the NMS access.
     */
    public static synchronized NMS getTheNMS() {
        if (theNMS == null || theNMS.plugin != FactionsKore.get())
            theNMS = new NMS(FactionsKore.get());
        return theNMS;
    }

    /**
     * Register the listeners that turn the server's events into FactionsKore's own (spectating, potion effects,
     * spawner spawns).
     *
     * @param plugin the plugin to register them for.
     */
    public void registerListeners(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(new PlayerSpectateEventAdapter(), plugin);
        Bukkit.getPluginManager().registerEvents(new NewPotionEffectEventAdapter(), plugin);
        Bukkit.getPluginManager().registerEvents(new PreSpawnSpawnerEventAdapter(), plugin);
    }

    /**
     * Get the number of ticks the server has run.
     *
     * @return the current tick.
     */
    public long getCurrentTick() {
        return Bukkit.getCurrentTick();
    }

    public NMSMagicEntities getMagicEntities() {
        return magicEntities;
    }

    public NMSMagicItems getMagicItems() {
        return magicItems;
    }

    public NMSMagicEvents getMagicEvents() {
        return magicEvents;
    }

    public NMSMagicNumberAccess getMagicNumbers() {
        return magicNumbers;
    }

    public NMSFlattenedBlocks getMagicBlocks() {
        return magicBlocks;
    }

    /**
     * Get a kind of block; the dispenser is an {@link com.fenvalin.nms.block.NMSDispenser}.
     *
     * @param material the block's material.
     * @return the block.
     */
    public NMSBlock getBlock(Material material) {
        if (material == Material.DISPENSER)
            return new DispenserV1_19R3(CraftMagicNumbers.getBlock(material));

        return magicNumbers.getBlock(material);
    }

    public NMSWorld getWorld(World world) {
        return new WorldV1_19R3(world);
    }

    public WorldguardHook getWGHook() {
        return worldguardHook;
    }

    /**
     * Get the WorldEdit access, made on first use (WorldEdit must be running then).
     *
     * @return the WorldEdit access.
     */
    public synchronized WorldEditHook getWorldEditHook() {
        if (worldEditHook == null)
            worldEditHook = new WorldEditV1_19R3();
        return worldEditHook;
    }

    public NMSServer getMinecraftServer() {
        return minecraftServer;
    }

    /**
     * Make a chat message with lines shown when it is hovered over.
     *
     * @param base  the message.
     * @param hover the lines shown on hover, empty for none.
     * @return the message, to send to players.
     */
    public NMSMessage wrapMessage(String base, List<String> hover) {
        return new Message(base, hover);
    }

    /**
     * Wrap a packet of the server.
     *
     * @param packet the packet.
     * @return the wrapped packet, or null for a kind of packet that is not wrapped.
     */
    public NMSPacket wrapPacket(Object packet) {
        if (packet instanceof PacketPlayInBlockDig)
            return new InBlockDigV1_19R3((PacketPlayInBlockDig) packet);
        if (packet instanceof PacketPlayInBlockPlace)
            return new InUseItemV1_19R3((PacketPlayInBlockPlace) packet);
        if (packet instanceof PacketPlayOutEntityEffect)
            return new OutEntityEffectV1_19R3((PacketPlayOutEntityEffect) packet);
        if (packet instanceof PacketPlayOutRemoveEntityEffect)
            return new OutRemoveEntityEffectV1_19R3((PacketPlayOutRemoveEntityEffect) packet);
        if (packet instanceof PacketPlayOutEntityMetadata)
            return new OutEntityMetadataV1_19R3((PacketPlayOutEntityMetadata) packet);
        if (packet instanceof PacketPlayOutSpawnEntity)
            return new OutSpawnEntityV1_19R3((PacketPlayOutSpawnEntity) packet);

        return null;
    }

    /**
     * Move a player without firing a teleport event (so that listeners that stop teleports let it happen).
     *
     * @param player   the player.
     * @param location where to.
     */
    public void teleportPlayerNoEvent(Player player, Location location) {
        ((CraftPlayer) player).getHandle().a(((CraftWorld) location.getWorld()).getHandle(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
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
