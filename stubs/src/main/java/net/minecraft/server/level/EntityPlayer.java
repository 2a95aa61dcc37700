// Stand-in for Minecraft's player (net.minecraft.server.level.EntityPlayer): only the members the version adapters call, backed by a stand-in player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;

public class EntityPlayer extends EntityLiving {
    public EntityPlayer(CraftPlayer player) {
        super(player);
    }

    /** The player's profile. */
    public GameProfile fI() {
        CraftPlayer player = getBukkitEntity();
        return new GameProfile(player.getUniqueId(), player.getName());
    }

    /** 1.20 R3's name of {@link #fI()}. */
    public GameProfile fR() {
        return fI();
    }

    /** Moves the player to a world and position, without a teleport event. */
    public void a(WorldServer world, double x, double y, double z, float yaw, float pitch) {
        H = world;
        ((CraftPlayer) getBukkitEntity()).setLocation(new Location(world.getWorld(), x, y, z, yaw, pitch));
    }
}
