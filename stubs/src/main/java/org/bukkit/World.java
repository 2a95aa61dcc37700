// Stand-in for the Bukkit API (org.bukkit.World): only the members FactionsKore calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    /** The chunk the block is in. */
    Chunk getChunkAt(Block block);

    /** Every chunk of a stand-in world is in memory, so it is loaded. */
    boolean isChunkLoaded(int x, int z);

    /** Loads the chunk if needed, then hands it to the callback on the main thread. */
    void getChunkAtAsync(int x, int z, Consumer<Chunk> callback);

    /** Sends the chunk to the players again, after its blocks were changed out of the usual way. */
    boolean refreshChunk(int x, int z);

    int getMaxHeight();

    List<Player> getPlayers();

    List<Entity> getEntities();

    Entity spawnEntity(Location location, EntityType type);

    /** Strikes lightning at the location: a lightning entity there. */
    Entity strikeLightning(Location location);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    /** An arrow flying from a location with a direction and speed (spread is not kept). */
    org.bukkit.entity.Arrow spawnArrow(Location location, org.bukkit.util.Vector direction, float speed, float spread);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    WorldBorder getWorldBorder();

    void playEffect(Location location, Effect effect, int data);

    /** The lowest block height of the world. */
    int getMinHeight();

    /** The entities within x, y and z blocks of a location. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    void spawnParticle(Particle particle, Location location, int count);

    <T> void spawnParticle(Particle particle, Location location, int count, T data);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void loadChunk(int x, int z);
}
