// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.CraftWorld): a world in memory with sparse block storage.
package org.bukkit.craftbukkit.v1_19_R3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftInventory;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.v1_19_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_19_R3.block.CraftBlockState;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftExperienceOrb;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftItem;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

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
    /** Doors, trapdoors and fence gates that are open, by packed position. */
    private final Set<Long> openBlocks = ConcurrentHashMap.newKeySet();
    /** Block data set on blocks that keep more than their type (a dispenser's facing, cave vines' berries). */
    private final Map<Long, BlockData> blockData = new ConcurrentHashMap<>();
    /** The inventories of container blocks, by packed position. */
    private final Map<Long, CraftInventory> inventories = new ConcurrentHashMap<>();
    /** The ticks until each spawner spawns, by packed position. */
    private final Map<Long, Integer> spawnerDelays = new ConcurrentHashMap<>();
    private final List<CraftEntity> entities = new CopyOnWriteArrayList<>();
    private final CraftWorldBorder worldBorder = new CraftWorldBorder(this);
    /** The plugins that keep each chunk loaded, by chunk x and z. */
    private final Map<Long, Set<Plugin>> chunkTickets = new ConcurrentHashMap<>();
    private WorldServer handle;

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
        boolean changed = getType(x, y, z) != (type == null ? Material.AIR : type);
        if (type == null || type == Material.AIR)
            blocks.remove(key);
        else
            blocks.put(key, type);
        if (type != Material.SPAWNER) {
            spawnerTypes.remove(key);
            spawnerDelays.remove(key);
        }
        if (type == null || !type.name().contains("SIGN"))
            signLines.remove(key);
        openBlocks.remove(key);
        if (changed) {
            blockData.remove(key);
            inventories.remove(key);
        }
    }

    /** The inventory of a container block (chest, dispenser, hopper...), made empty on first use. */
    public CraftInventory getInventory(int x, int y, int z, int size, InventoryHolder holder, InventoryType type) {
        return inventories.computeIfAbsent(pack(x, y, z), key -> new CraftInventory(holder, size, type.name(), type));
    }

    /** The ticks until the spawner at a position spawns (20 for a new spawner, as in Minecraft). */
    public int getSpawnerDelay(int x, int y, int z) {
        return spawnerDelays.getOrDefault(pack(x, y, z), 20);
    }

    public void setSpawnerDelay(int x, int y, int z, int delay) {
        spawnerDelays.put(pack(x, y, z), delay);
    }

    public BlockData getBlockData(int x, int y, int z) {
        return blockData.get(pack(x, y, z));
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        blockData.put(pack(x, y, z), data);
    }

    public boolean isOpen(int x, int y, int z) {
        return openBlocks.contains(pack(x, y, z));
    }

    /** Opens a closed door, trapdoor or fence gate, or closes an open one. */
    public void toggleOpen(int x, int y, int z) {
        if (!openBlocks.remove(pack(x, y, z)))
            openBlocks.add(pack(x, y, z));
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

    /**
     * Fixed for every world, unlike CraftBukkit, where it is the world's stored spawn point.
     */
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

    @Override
    public Chunk getChunkAt(Block block) {
        return getChunkAt(block.getX() >> 4, block.getZ() >> 4);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    /** Every chunk is in memory, so the callback gets it at once. */
    @Override
    public void getChunkAtAsync(int x, int z, Consumer<Chunk> callback) {
        callback.accept(getChunkAt(x, z));
    }

    /** The stand-in has no clients to send chunks to. */
    @Override
    public boolean refreshChunk(int x, int z) {
        return true;
    }

    /** The blocks of a chunk that hold data of their own (spawners, signs). */
    public List<BlockState> getTileEntities(int chunkX, int chunkZ) {
        List<BlockState> states = new ArrayList<>();
        for (long key : blocks.keySet()) {
            int x = (int) (key >> 38);
            int z = (int) (key << 26 >> 38);
            int y = (int) (key << 52 >> 52);
            if (x >> 4 != chunkX || z >> 4 != chunkZ)
                continue;
            BlockState state = getBlockAt(x, y, z).getState();
            if (state.getClass() != CraftBlockState.class)
                states.add(state);
        }
        return states;
    }

    /** An overworld of 1.18 and later: blocks from y -64. */
    @Override
    public int getMinHeight() {
        return -64;
    }

    /** Effects are only seen by clients: the stand-in server shows none. */
    @Override
    public void playEffect(Location location, Effect effect, int data) {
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

    /** Ticks every entity of the world. */
    void tickEntities() {
        entities.forEach(CraftEntity::tick);
    }

    /** The server's world of this world. */
    public synchronized WorldServer getHandle() {
        if (handle == null)
            handle = new WorldServer(this);
        return handle;
    }

    /** Makes the server's entity of a Bukkit entity class at a location, not yet in the world. */
    public net.minecraft.world.entity.Entity createEntity(Location location, Class<? extends Entity> clazz) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() != clazz)
                continue;
            net.minecraft.world.entity.Entity entity = EntityTypes.of(type).a(getHandle());
            ((CraftEntity) entity.getBukkitEntity()).setLocation(location);
            return entity;
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z)
                near.add(entity);
        }
        return near;
    }

    /** Particles are only seen by players' clients: the stand-in shows none. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
    }

    public boolean addChunkTicket(int chunkX, int chunkZ, Plugin plugin) {
        return chunkTickets.computeIfAbsent(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL), key -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public boolean removeChunkTicket(int chunkX, int chunkZ, Plugin plugin) {
        Set<Plugin> plugins = chunkTickets.get(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL));
        return plugins != null && plugins.remove(plugin);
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
        CraftEntity entity = type == EntityType.EXPERIENCE_ORB ? new CraftExperienceOrb(server, location.clone())
                : CraftEntity.forType(server, type, location.clone());
        addEntity(entity);
        return entity;
    }

    @Override
    public Entity strikeLightning(Location location) {
        server.print("Lightning struck at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return spawnEntity(location, EntityType.LIGHTNING);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        for (EntityType type : EntityType.values())
            if (type.getEntityClass() == clazz)
                return clazz.cast(spawnEntity(location, type));
        throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
    }

    @Override
    public org.bukkit.entity.Arrow spawnArrow(Location location, org.bukkit.util.Vector direction, float speed, float spread) {
        org.bukkit.craftbukkit.v1_19_R3.entity.CraftArrow arrow = new org.bukkit.craftbukkit.v1_19_R3.entity.CraftArrow(server, location.clone());
        // The spread argument is ignored, so the arrow flies exactly along the direction;
        // CraftBukkit scatters it by the spread.
        arrow.setVelocity(direction.clone().normalize().multiply(speed));
        addEntity(arrow);
        return arrow;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        CraftItem entity = new CraftItem(server, location.clone(), item.clone());
        ItemSpawnEvent event = new ItemSpawnEvent(entity);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            addEntity(entity);
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Adds a fixed half-block offset, where CraftBukkit adds a small random offset on each
        // axis.
        return dropItem(location.clone().add(0.5, 0.5, 0.5), item);
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }

    /** Each player of the world hears the sound. */
    @Override
    public void playSound(Location location, org.bukkit.Sound sound, float volume, float pitch) {
        // Distance is not checked, unlike CraftBukkit, where the volume sets how far the sound
        // carries.
        for (Player player : getPlayers())
            player.playSound(location, sound, volume, pitch);
    }

    @Override
    public void loadChunk(int x, int z) {
    }
}
