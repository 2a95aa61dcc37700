// Stand-in for Minecraft's player list (net.minecraft.server.players.PlayerList): only the members the version adapters call.
package net.minecraft.server.players;

import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerRespawnEvent;

public class PlayerList {
    /**
     * Respawns a player at a location in a world (respawn event), without dying.
     */
    public EntityPlayer respawn(EntityPlayer player, WorldServer world, boolean alive, Location location, boolean avoidSuffocation,
                                PlayerRespawnEvent.RespawnReason reason) {
        Location at = location.clone();
        at.setWorld(world.getWorld());
        PlayerRespawnEvent event = new PlayerRespawnEvent(player.getBukkitEntity(), at);
        world.getWorld().getCraftServer().getPluginManager().callEvent(event);
        player.a(world, event.getRespawnLocation().getX(), event.getRespawnLocation().getY(), event.getRespawnLocation().getZ(),
                event.getRespawnLocation().getYaw(), event.getRespawnLocation().getPitch());
        return player;
    }
}
