// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.CraftWorld): a world in memory with sparse block storage.
package org.bukkit.craftbukkit.v1_19_R3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_19_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftItem;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CraftWorld implements World {
    private final CraftServer server;
    private final String name;
    private final UUID uid;
    /** Blocks that are not air, by packed position. */
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    /** What a spawner block spawns, by packed position. */
    private final Map<Long, EntityType> spawnerTypes = new ConcurrentHashMap<>();
    /** The four lines of each sign block, by packed position. */
    private final Map<Long, String[]> signLines = new ConcurrentHashMap<>();
    private final List<CraftEntity> entities = new CopyOnWriteArrayList<>();
    private final CraftWorldBorder worldBorder = new CraftWorldBorder(this);

    public CraftWorld(CraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes());
    }

    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(pack(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        long key = pack(x, y, z);
        if (type == null || type == Material.AIR)
            blocks.remove(key);
        else
            blocks.put(key, type);
        if (type != Material.SPAWNER && type != Material.MOB_SPAWNER)
            spawnerTypes.remove(key);
        if (type == null || !type.name().contains("SIGN"))
            signLines.remove(key);
    }

    public String[] getSignLines(int x, int y, int z) {
        String[] lines = signLines.get(pack(x, y, z));
        return lines == null ? new String[] {"", "", "", ""} : lines.clone();
    }

    public void setSignLines(int x, int y, int z, String[] lines) {
        signLines.put(pack(x, y, z), lines.clone());
    }

    public EntityType getSpawnerType(int x, int y, int z) {
        return spawnerTypes.getOrDefault(pack(x, y, z), EntityType.PIG);
    }

    public void setSpawnerType(int x, int y, int z, EntityType type) {
        spawnerTypes.put(pack(x, y, z), type);
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public CraftServer getCraftServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new CraftBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new CraftChunk(this, x, z);
    }

    /** An overworld of 1.18 and later: blocks from y -64. */
    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers())
            if (player.getWorld() == this)
                players.add(player);
        return players;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>(entities);
        list.addAll(getPlayers());
        return list;
    }

    public void addEntity(CraftEntity entity) {
        entities.add(entity);
    }

    public void removeEntity(CraftEntity entity) {
        entities.remove(entity);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        if (type == EntityType.PLAYER)
            throw new IllegalArgumentException("Cannot spawn a player");
        if (type == EntityType.DROPPED_ITEM)
            throw new IllegalArgumentException("Cannot spawn a dropped item without an item: use dropItem");
        CraftEntity entity = type.isAlive() ? new CraftLivingEntity(server, type, location.clone())
                : new CraftEntity(server, type, location.clone());
        addEntity(entity);
        return entity;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        CraftItem entity = new CraftItem(server, location.clone(), item.clone());
        addEntity(entity);
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location.clone().add(0.5, 0.5, 0.5), item);
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }
}
