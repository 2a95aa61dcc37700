// Stand-in for Minecraft's entity (net.minecraft.world.entity.Entity): only the members the version adapters call, backed by a stand-in entity.
package net.minecraft.world.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.util.Vector;

/**
 * The position, velocity and life of the entity are those of its Bukkit entity.
 */
public class Entity {
    /** The world of the entity. */
    public World H;
    /** Whether the entity moves through blocks. */
    public boolean ae;
    /** Whether the entity stands on a block. */
    public boolean N;
    /** 1.20 R3's names of {@link #ae} and {@link #N}. */
    public boolean af, aJ;
    private final EntityTypes<?> type;
    private final CraftEntity bukkitEntity;

    /** A new entity, not yet in its world (see WorldServer.addFreshEntity), at 0, 0, 0. */
    public Entity(EntityTypes<?> type, World level) {
        this.type = type;
        this.H = level;
        this.bukkitEntity = CraftEntity.create(level.getWorld(), type.getBukkitType(), this);
    }

    /** The server entity of an entity that was made through the Bukkit API. */
    public Entity(CraftEntity bukkitEntity) {
        this.type = EntityTypes.of(bukkitEntity.getType());
        this.H = ((CraftWorld) bukkitEntity.getWorld()).getHandle();
        this.bukkitEntity = bukkitEntity;
    }

    /**
     * The Bukkit entity; generic, so that the adapters of each server version can take it as their server's CraftEntity.
     */
    @SuppressWarnings("unchecked")
    public <T extends org.bukkit.entity.Entity> T getBukkitEntity() {
        return (T) bukkitEntity;
    }

    public EntityTypes<?> getType() {
        return type;
    }

    /** Sets the position. */
    public void b(double x, double y, double z) {
        bukkitEntity.setPosition(x, y, z);
    }

    /** The position. */
    public Vec3D de() {
        Location location = bukkitEntity.getLocation();
        return new Vec3D(location.getX(), location.getY(), location.getZ());
    }

    /** The velocity. */
    public Vec3D dj() {
        Vector velocity = bukkitEntity.getVelocity();
        return new Vec3D(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    /** Sets the velocity. */
    public void f(Vec3D velocity) {
        bukkitEntity.setVelocity(new Vector(velocity.c, velocity.d, velocity.e));
    }

    /** The block y of the position. */
    public int dm() {
        return bukkitEntity.getLocation().getBlockY();
    }

    /** The block z of the position. */
    public int dq() {
        return bukkitEntity.getLocation().getBlockZ();
    }

    /** The box the entity takes up (0.6 wide, 1.8 high). */
    public AxisAlignedBB cD() {
        Vec3D at = de();
        return new AxisAlignedBB(at.c - 0.3, at.d, at.e - 0.3, at.c + 0.3, at.d + 1.8, at.e + 0.3);
    }

    /**
     * Moves the entity; unless it moves through blocks, it stops on the first solid block below it (on ground).
     */
    public void a(EnumMoveType type, Vec3D movement) {
        Vec3D at = de().b(movement.c, movement.d, movement.e);
        double y = at.d;
        N = aJ = false;
        if (!ae && !af && movement.d <= 0 && H.getWorld().getType((int) Math.floor(at.c), (int) Math.floor(y), (int) Math.floor(at.e)).isSolid()) {
            y = Math.floor(y) + 1;
            N = aJ = true;
            f(new Vec3D(movement.c, 0, movement.e));
        }
        b(at.c, y, at.e);
    }

    /** Removes the entity from its world. */
    public void ai() {
        bukkitEntity.remove();
    }

    /** What the entity does each tick. */
    public void l() {
    }

    // 1.20 R3's names of the members above (its block x, y and z are dq, ds and dw).

    public void c(double x, double y, double z) {
        b(x, y, z);
    }

    public World dM() {
        return H;
    }

    public Vec3D dp() {
        return dj();
    }

    public void g(Vec3D velocity) {
        f(velocity);
    }

    public int ds() {
        return dm();
    }

    public int dw() {
        return dq();
    }

    public AxisAlignedBB cH() {
        return cD();
    }

    public void am() {
        ai();
    }

    public void f(NBTTagCompound tag) {
        e(tag);
    }

    /** Saves the entity's world, position and health to a tag. */
    public void e(NBTTagCompound tag) {
        Location location = bukkitEntity.getLocation();
        tag.a("WorldUUIDMost", location.getWorld().getUID().getMostSignificantBits());
        tag.a("WorldUUIDLeast", location.getWorld().getUID().getLeastSignificantBits());
        tag.a("PosX", location.getX());
        tag.a("PosY", location.getY());
        tag.a("PosZ", location.getZ());
        if (bukkitEntity instanceof org.bukkit.entity.LivingEntity)
            tag.a("Health", ((org.bukkit.entity.LivingEntity) bukkitEntity).getHealth());
    }

    /** Loads the entity's world, position and health from a tag made by {@link #e(NBTTagCompound)}. */
    public void g(NBTTagCompound tag) {
        java.util.UUID worldId = new java.util.UUID(tag.i("WorldUUIDMost"), tag.i("WorldUUIDLeast"));
        org.bukkit.World world = bukkitEntity.getWorld();
        for (org.bukkit.World candidate : bukkitEntity.getServer().getWorlds())
            if (candidate.getUID().equals(worldId))
                world = candidate;
        H = ((CraftWorld) world).getHandle();
        bukkitEntity.setLocation(new Location(world, tag.k("PosX"), tag.k("PosY"), tag.k("PosZ")));
        if (bukkitEntity instanceof org.bukkit.entity.LivingEntity && tag.e("Health"))
            ((org.bukkit.entity.LivingEntity) bukkitEntity).setHealth(tag.k("Health"));
    }
}
