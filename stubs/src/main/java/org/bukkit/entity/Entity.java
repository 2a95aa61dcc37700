// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only the members FactionsKore calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    EntityType getType();

    int getEntityId();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Entity destination);

    Entity getPassenger();

    boolean hasMetadata(String metadataKey);

    void setMetadata(String metadataKey, MetadataValue newMetadataValue);

    void removeMetadata(String metadataKey, org.bukkit.plugin.Plugin owningPlugin);

    List<Entity> getNearbyEntities(double x, double y, double z);

    void remove();

    boolean isDead();

    boolean isValid();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    Chunk getChunk();

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);

    /** @return what the entity rides, or null */
    Entity getVehicle();

    /** Throws off what rides the entity; @return false if nothing did */
    boolean eject();

    /** @return the last damage the entity took, or null */
    EntityDamageEvent getLastDamageCause();

    String getCustomName();

    void setFireTicks(int ticks);

    java.util.List<MetadataValue> getMetadata(String metadataKey);
}
