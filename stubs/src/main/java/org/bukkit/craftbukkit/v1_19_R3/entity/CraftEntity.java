// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity): an entity in a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

public class CraftEntity implements Entity {
    private static final AtomicInteger ids = new AtomicInteger(1);

    protected final CraftServer server;
    private final EntityType type;
    /**
     * Ids count up from 1 across every entity made in the process; CraftBukkit takes the id from
     * the server's own entity.
     */
    private final int id = ids.getAndIncrement();
    private final UUID uuid;
    private Location location;
    private boolean dead;
    private String customName;
    private boolean customNameVisible;
    private EntityDamageEvent lastDamageCause;
    private Vector velocity = new Vector(0, 0, 0);
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    /** The server's entity of this entity, made on first use unless the server made this entity. */
    private net.minecraft.world.entity.Entity handle;

    public CraftEntity(CraftServer server, EntityType type, Location location) {
        this(server, type, location, UUID.randomUUID());
    }

    protected CraftEntity(CraftServer server, EntityType type, Location location, UUID uuid) {
        this.server = server;
        this.type = type;
        this.location = location;
        this.uuid = uuid;
    }

    /**
     * A new entity of the Bukkit class that fits its type (Giant, Slime, Creature...), not yet in the world, at
     * 0, 0, 0 of the world.
     */
    public static CraftEntity create(CraftWorld world, EntityType type, net.minecraft.world.entity.Entity handle) {
        CraftEntity entity = forType(world.getCraftServer(), type, new Location(world, 0, 0, 0));
        entity.handle = handle;
        return entity;
    }

    /** A new entity of the Bukkit class that fits its type, not yet in the world. */
    public static CraftEntity forType(CraftServer server, EntityType type, Location location) {
        switch (type) {
            case GIANT: return new CraftGiant(server, type, location);
            case SLIME: case MAGMA_CUBE: return new CraftSlime(server, type, location);
            case SKELETON: case WITHER_SKELETON: return new CraftSkeleton(server, type, location);
            case GUARDIAN: case ELDER_GUARDIAN: return new CraftGuardian(server, type, location);
            case CREEPER: return new CraftCreeper(server, type, location);
            case SMALL_FIREBALL: return new CraftSmallFireball(server, location);
            case FALLING_BLOCK: return new CraftFallingBlock(server, location);
            case FIREWORK: return new CraftFirework(server, location);
            case SPLASH_POTION: return new CraftThrownPotion(server, location);
            case ZOMBIE: return new CraftZombie(server, type, location);
            case ZOMBIFIED_PIGLIN: return new CraftZombie.CraftPigZombie(server, type, location);
            case PIG: case COW: case MUSHROOM_COW: case SHEEP: case CHICKEN: case RABBIT: case HORSE: case WOLF: case OCELOT:
            case VILLAGER: return CraftAnimals.of(server, type, location);
            case GHAST: case BAT: case SQUID: case ENDER_DRAGON: return new CraftLivingEntity(server, type, location);
            default: return type.isAlive() ? new CraftCreature(server, type, location) : new CraftEntity(server, type, location);
        }
    }

    public net.minecraft.world.entity.Entity getHandle() {
        if (handle == null)
            handle = createHandle();
        return handle;
    }

    /** The server's entity for an entity made through the Bukkit API. */
    protected net.minecraft.world.entity.Entity createHandle() {
        return new net.minecraft.world.entity.Entity(this);
    }

    /** Moves the entity, without a teleport event, within its world. */
    public void setPosition(double x, double y, double z) {
        location.setX(x);
        location.setY(y);
        location.setZ(z);
    }

    /** Moves the entity, without a teleport event, to any world. */
    public void setLocation(Location location) {
        World old = getWorld();
        this.location = location.clone();
        if (old != location.getWorld() && !(this instanceof CraftPlayer) && !dead) {
            ((CraftWorld) old).removeEntity(this);
            ((CraftWorld) location.getWorld()).addEntity(this);
        }
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public Chunk getChunk() {
        return getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        if (dead)
            return false;
        setLocation(location);
        return true;
    }

    @Override
    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    /** Nothing rides a stand-in entity. */
    @Override
    public Entity getPassenger() {
        return null;
    }

    /** A stand-in entity rides nothing. */
    @Override
    public Entity getVehicle() {
        return null;
    }

    @Override
    public boolean eject() {
        return false;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    protected void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return metadata.containsKey(metadataKey);
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        // One value per key, so a second plugin's value replaces the first; Bukkit keeps one value
        // per plugin under each key.
        metadata.put(metadataKey, newMetadataValue);
    }

    @Override
    public void removeMetadata(String metadataKey, org.bukkit.plugin.Plugin owningPlugin) {
        // The owning plugin is ignored, so the key's value goes whoever set it; Bukkit removes
        // only that plugin's value.
        metadata.remove(metadataKey);
    }

    /** The other entities within x, y and z blocks on each axis. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>(getWorld().getNearbyEntities(getLocation(), x, y, z));
        near.remove(this);
        return near;
    }

    /** What the entity does at each tick of the server; most stand-in entities do nothing. */
    public void tick() {
    }

    @Override
    public void remove() {
        dead = true;
        ((CraftWorld) getWorld()).removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    protected void setDead(boolean dead) {
        this.dead = dead;
    }

    @Override
    public boolean isValid() {
        return !dead;
    }

    @Override
    public String getName() {
        // Built from the type alone, so ZOMBIFIED_PIGLIN gives "Zombified piglin", and any custom
        // name is ignored; CraftBukkit returns the custom name when one is set.
        String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages)
            sendMessage(message);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean hasPermission(String name) {
        // Only ops pass here, and isOp is false for a plain entity, so permissions that default to
        // true are refused too, unlike Bukkit's permissible.
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of an entity");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftEntity && ((CraftEntity) o).getEntityId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ",type=" + type + "}";
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    /** A stand-in entity does not burn. */
    @Override
    public void setFireTicks(int ticks) {
    }

    @Override
    public java.util.List<MetadataValue> getMetadata(String metadataKey) {
        MetadataValue value = metadata.get(metadataKey);
        return value == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.List.of(value));
    }
}
