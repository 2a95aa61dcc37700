/*
 * Implements the NMSMagicEntities operations for a CraftBukkit v1_20_R3 server by casting Bukkit
 * objects to their Craft wrappers and working on the server entities underneath. Most spawn
 * methods build a server entity, adjust it where needed, add it with addFreshEntity and return its
 * Bukkit view. Two reflective field handles and a lazily resolved falling block constructor reach
 * members that are written directly. The plugin passed in owns every chunk ticket and repeating
 * task started here, and the hook decides which players boss fireballs may damage. Player state
 * round-trips as an SNBT string through saveToTag and loadFromTag.
 */
package com.fenvalin.v1_20_R3.access;

import com.fenvalin.nms.access.NMSMagicEntities;
import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.reflection.FieldHandle;
import com.fenvalin.nms.reflection.FieldHandles;
import com.fenvalin.nms.struct.EntityAttribute;
import com.fenvalin.nms.worldguard.WorldguardHook;
import com.google.common.collect.Sets;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.tr7zw.kore.nbtapi.NBTContainer;
import de.tr7zw.kore.nbtapi.NBTEntity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPosition;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityCreature;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumMobSpawn;
import net.minecraft.world.entity.EnumMoveType;
import net.minecraft.world.entity.item.EntityFallingBlock;
import net.minecraft.world.entity.monster.EntityGiantZombie;
import net.minecraft.world.entity.monster.EntityGuardianElder;
import net.minecraft.world.entity.monster.EntitySkeletonWither;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.entity.projectile.EntitySmallFireball;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.phys.MovingObjectPositionBlock;
import net.minecraft.world.phys.MovingObjectPositionEntity;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftCreature;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Creature;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Giant;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Warden;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class MagicEntities implements NMSMagicEntities {
    private final WorldguardHook hook;
    private final Plugin plugin;
    /**
     * Reflective handle for the field g of EntityFallingBlock; spawnFallingBlockLandCallback
     * writes the handle of the supplied NMSBlockData through it.
     */
    private final FieldHandle<BlockState> fallingBlockBlockData = (FieldHandle<BlockState>) FieldHandles.getHandle("g", EntityFallingBlock.class);
    /**
     * Null until the first spawnFallingBlock call resolves it, then reused by every later call.
     */
    private Constructor<EntityFallingBlock> fallingBlockConstructor;
    /**
     * Handle for the field t of Entity, used by loadFromTag to put the player's previous world
     * back after the tag has been applied.
     */
    private final FieldHandle<net.minecraft.world.level.World> levelFieldHandle = (FieldHandle<net.minecraft.world.level.World>) FieldHandles.getHandle("t", Entity.class);

    @Override
    public GameProfile getGameProfile(Player player) {
        return ((CraftPlayer) player).getHandle().fR();
    }

    @Override
    public Giant spawnGiantWithAI(Location location) {
        // createEntity only builds the giant; it is not in the world until addFreshEntity below.
        EntityGiantZombie giantZombie = (EntityGiantZombie) ((CraftWorld) location.getWorld()).createEntity(location, EntityType.GIANT.getEntityClass());
        WorldServer ws = ((CraftWorld) location.getWorld()).getHandle();
        ws.addFreshEntity(giantZombie, SpawnReason.CUSTOM);

        return (Giant) giantZombie.getBukkitEntity();
    }

    @Override
    public Slime spawnSlimeWithSize(Location location, int size, double health) {
        EntitySlime entitySlime = new EntitySlime(EntityTypes.aM, ((CraftWorld) location.getWorld()).getHandle());
        // Sizes below 1 are raised to 1 before being passed to a(), so 0 or -3 both become 1.
        entitySlime.a(Math.max(size, 1), false);
        entitySlime.c(location.getX(), location.getY(), location.getZ());
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(entitySlime, SpawnReason.CUSTOM);
        return (Slime) entitySlime.getBukkitEntity();
    }


    @Override
    public Skeleton spawnWitherSkeleton(Location location) {
        EntitySkeletonWither entitySkeleton = new EntitySkeletonWither(EntityTypes.bn, ((CraftWorld) location.getWorld()).getHandle());
        entitySkeleton.c(location.getX(), location.getY(), location.getZ());
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(entitySkeleton, SpawnReason.CUSTOM);
        return (Skeleton) entitySkeleton.getBukkitEntity();
    }


    @Override
    public Guardian spawnElderGuardian(Location location) {
        EntityGuardianElder entityGuardian = new EntityGuardianElder(EntityTypes.B, ((CraftWorld) location.getWorld()).getHandle());
        entityGuardian.c(location.getX(), location.getY(), location.getZ());
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(entityGuardian, SpawnReason.CUSTOM);
        return (Guardian) entityGuardian.getBukkitEntity();
    }

    @Override
    public SmallFireball spawnBossFireball(Location location, LivingEntity spawner, Vector velocity, double damage) {
        EntitySmallFireball smallFireball = new EntitySmallFireball(((CraftWorld) location.getWorld()).getHandle(),
                ((CraftLivingEntity) spawner).getHandle(), velocity.getX(), velocity.getY(), velocity.getZ()) {
            // Entity impacts: hitting the spawner itself does nothing, while any other hit gives a
            // huge explosion particle and area damage.
            protected void a(MovingObjectPositionEntity movingobjectpositionentity) {
                //Don't hit yourself.
                if (movingobjectpositionentity.a() != null && movingobjectpositionentity.a().getBukkitEntity().getEntityId() == spawner.getEntityId())
                    return;

                // The effect point uses the coordinates read from dk() in the world returned by
                // dM().
                Location spawnAt = new Location(dM().getWorld(), dk().c, dk().d, dk().e);
                spawnAt.getWorld().spawnParticle(Particle.EXPLOSION_HUGE, spawnAt, 1);
                // Nearby entities are gathered in a box extending 3 blocks each way from the
                // impact; only Players the hook reports as damageable are hit, each for the full
                // damage, credited to this fireball's Bukkit entity.
                List<org.bukkit.entity.Entity> entityList = new ArrayList<>(spawnAt.getWorld().getNearbyEntities(spawnAt, 3, 3, 3));
                for (org.bukkit.entity.Entity entity : entityList.stream().filter(z -> (z instanceof Player && hook.canBeDamaged((Player) z))).collect(Collectors.toList())) {
                    ((LivingEntity) entity).damage(damage, getBukkitEntity());
                }
            }

            // Block impacts only call am(), with no particle or damage.
            protected void a(MovingObjectPositionBlock movingobjectpositionblock) {
                this.am();
            }
        };
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(smallFireball, SpawnReason.CUSTOM);
        return (SmallFireball) smallFireball.getBukkitEntity();
    }

    @Override
    public <T extends org.bukkit.entity.Entity> T createEntity(org.bukkit.World world, Location loc, Class<T> clazz) {
        // Builds the entity without adding it to the world, unlike spawnEntity.
        return (T) ((CraftWorld) world).makeEntity(loc, clazz).getBukkitEntity();
    }

    @Override
    public void setKiller(LivingEntity entity, Player killer) {
        entity.setKiller(killer);
    }

    @Override
    public <T extends org.bukkit.entity.Entity> T spawnEntity(org.bukkit.World world, Location loc, Class<T> clazz) {
        Entity entity = ((CraftWorld) world).makeEntity(loc, clazz);
        // Wardens get brain memories merged in before being added: a dig cooldown lasting 1200
        // ticks and an emerging memory lasting 134 ticks.
        if (clazz == Warden.class) {
            NBTEntity nbtEntity = new NBTEntity(entity.getBukkitEntity());
            NBTContainer container = new NBTContainer(
                    "{Brain:{memories:{\"minecraft:dig_cooldown\":{ttl:1200L,value:{}}, \"minecraft:is_emerging\":{ttl:134L,value:{}}}}}"
            );
            nbtEntity.mergeCompound(container);
        }

        ((CraftWorld) world).getHandle().addFreshEntity(entity, SpawnReason.CUSTOM);
        return (T) entity.getBukkitEntity();
    }

    @Override
    public <T extends org.bukkit.entity.Entity> T spawnEntity(org.bukkit.World world, Location loc, Class<T> clazz,
                                                              SpawnReason reason) {
        // Same as the three-argument form but with the caller's spawn reason and without the
        // Warden memory merge.
        Entity entity = ((CraftWorld) world).makeEntity(loc, clazz);
        ((CraftWorld) world).getHandle().addFreshEntity(entity, reason);
        return (T) entity.getBukkitEntity();
    }

    @Override
    public FallingBlock spawnFallingBlock(Location location, Material material, byte data) {
        // Create constructor if it does not exist
        if (this.fallingBlockConstructor == null) {
            try {
                // The constructor taking a world, three coordinates and block data is looked up
                // and made accessible; any reflection failure becomes a RuntimeException, the
                // cache stays null, and the next call tries again.
                this.fallingBlockConstructor = EntityFallingBlock.class
                        .getDeclaredConstructor(net.minecraft.world.level.World.class, double.class, double.class,
                                double.class,
                                IBlockData.class);
                this.fallingBlockConstructor.setAccessible(true);
            } catch (Exception exc) {
                throw new RuntimeException("Failed to create constructor for falling block!", exc);
            }
        }

        // Get the correct block data
        IBlockData blockData = CraftMagicNumbers.getBlock(material, data);

        // X and Z are shifted by half a block while Y is used as given, so a location at x=10,
        // z=-4 spawns at 10.5, -3.5; any construction failure is wrapped in a RuntimeException.
        try {
            // Create the falling block in the location's world
            EntityFallingBlock fallingBlock =
                    fallingBlockConstructor.newInstance(((CraftWorld) location.getWorld()).getHandle(),
                            location.getX() + 0.5, location.getY(), location.getZ() + 0.5, blockData);
            fallingBlock.b = 1;
            ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(fallingBlock, SpawnReason.CUSTOM);
            return (FallingBlock) fallingBlock.getBukkitEntity();
        } catch (Exception exc) {
            throw new RuntimeException("Failed to instantiate falling block!", exc);
        }
    }

    @Override
    public String saveToTag(Player player) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        NBTTagCompound compound = new NBTTagCompound();
        // The player's data is written by f() into a fresh compound, and its string form is the
        // SNBT that loadFromTag parses.
        entityPlayer.f(compound);
        return compound.toString();
    }

    @Override
    public void loadFromTag(Player player, String tag) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        try {
            // Parsing comes first, so a malformed tag throws CommandSyntaxException before
            // anything about the player changes; the trace is printed and the method returns.
            NBTTagCompound compound = MojangsonParser.a(tag);

            // The world from dM() is captured before g() applies the tag so it can be written back
            // through levelFieldHandle.
            WorldServer previousWorld = (WorldServer) entityPlayer.dM();
            // Effects are copied first so removing them does not alter the collection being
            // iterated.
            Collection<PotionEffect> effects = new ArrayList<>(player.getActivePotionEffects());
            for (PotionEffect effect : effects) {
                //Remove all potion effects.
                player.removePotionEffect(effect.getType());
            }
            entityPlayer.g(compound);

            //Get current location
            Location location = player.getLocation();

            // Get the world saved in the tag.
            UUID uuid = new UUID(compound.i("WorldUUIDMost"), compound.i("WorldUUIDLeast"));
            // The destination world comes from the two long halves WorldUUIDMost and
            // WorldUUIDLeast stored in the tag.
            WorldServer newWorld = ((CraftWorld) Bukkit.getServer().getWorld(uuid)).getHandle();

            //Change the world back.
            levelFieldHandle.set(entityPlayer, previousWorld);

            //Respawn the player.
            PlayerList playerList = MinecraftServer.getServer().ae();
            // The respawn targets the tag's world at the location read after g() applied the tag,
            // and the player is then placed there again with that location's coordinates, yaw and
            // pitch.
            playerList.respawn(entityPlayer, newWorld, true, location, false,
                    PlayerRespawnEvent.RespawnReason.PLUGIN);

            //Place the player in the new world.
            entityPlayer.a(newWorld, location.getX(), location.getY(), location.z(),
                    location.getYaw(), location.getPitch());
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLoadChunks(org.bukkit.entity.Entity entity, boolean value) {
    }

    @Override
    public void setImmovableLoadChunks(org.bukkit.entity.Entity entity, boolean value) {
        // Only the chunk the entity is in now gets a ticket; the task runs every tick from the
        // first and drops that ticket and cancels itself once the entity is dead, so the ticket
        // never follows the entity.
        Chunk chunk = entity.getChunk();
        chunk.addPluginChunkTicket(plugin);

        new BukkitRunnable() {
            public void run() {
                if (entity.isDead()) {
                    chunk.removePluginChunkTicket(plugin);
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public FallingBlock spawnFallingBlockLandCallback(Location location, NMSBlockData blockData,
                                                      Consumer<FallingBlock> onLand) {
        // The subclass replaces l() to count calls in b, apply a downward change of 0.04 to the
        // vector from dp(), move by it, and then decide whether to land or expire.
        EntityFallingBlock fallingBlock = new EntityFallingBlock(EntityTypes.M, ((CraftWorld) location.getWorld()).getHandle()) {
            @Override
            public void l() {
                ++b;
                g(dp().b(0.0d, -0.04d, 0.0d));
                a(EnumMoveType.a, dp());
                BlockPosition blockposition = new BlockPosition(dq(), ds(), dw());

                // When aJ is set, am() runs before onLand receives the Bukkit view of this block.
                if (aJ) {
                    am();
                    onLand.accept((FallingBlock) getBukkitEntity());
                } else if ((b > 100 && (blockposition.v() < this.dM().J_() || blockposition.v() > dM().al())) || b > 600) {
                    am();
                }
            }
        };
        // h and the block data are set and b is reset to 1 before the entity is added, so the tick
        // count in l() starts from a known value.
        fallingBlock.h = true;
        fallingBlockBlockData.set(fallingBlock, blockData.getHandle());
        fallingBlock.b = 1;
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(fallingBlock, SpawnReason.CUSTOM);
        fallingBlock.c(location.getX(), location.getY(), location.getZ());
        CraftEntity bukkitEntity = fallingBlock.getBukkitEntity();
        //Load the blocks at the current chunk.
        Chunk chunk = bukkitEntity.getChunk();
        chunk.addPluginChunkTicket(plugin);

        new BukkitRunnable() {
            // Starts with the spawn chunk and then records only chunks where this plugin newly
            // gained a ticket, so death releases exactly those.
            Set<Chunk> loadedChunks = Sets.newHashSet(chunk);

            public void run() {
                if (bukkitEntity.isDead()) {
                    for (Chunk c : loadedChunks)
                        c.removePluginChunkTicket(plugin);
                    this.cancel();
                    return;
                }

                // Each tick the chunk one velocity step ahead is loaded and ticketed; at x=15.8
                // with an x velocity of 0.5 the check lands at x=16.3, in the next chunk along x.
                Chunk c = bukkitEntity.getLocation().add(bukkitEntity.getVelocity()).getChunk();
                c.load();
                // addPluginChunkTicket returns false when the plugin already holds a ticket there,
                // so duplicates are not recorded.
                if (c.addPluginChunkTicket(plugin)) {
                    loadedChunks.add(c);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        return (FallingBlock) bukkitEntity;
    }

    @Override
    public boolean canEntitySpawn(LivingEntity entity) {
        EntityLiving living = ((CraftLivingEntity) entity).getHandle();
        // Entities that are not EntityInsentient always pass.
        if (!(living instanceof EntityInsentient insentient)) return true;

        // All three checks must hold and are evaluated left to right, stopping at the first false;
        // the middle one is the whole test used by isEntitySpawnUnobstructed.
        return (insentient.dM().b(insentient.cH()))
                && insentient.a(insentient.dM()) && insentient.a(
                insentient.dM(),
                EnumMobSpawn.c);
    }

    @Override
    public boolean isEntitySpawnUnobstructed(LivingEntity ent) {
        EntityLiving living = ((CraftLivingEntity) ent).getHandle();
        if (!(living instanceof EntityInsentient insentient)) return true;

        return insentient.a(insentient.dM());
    }

    @Override
    public void setAttribute(LivingEntity entity, EntityAttribute attribute, double value) {
        // Only the three listed values change an attribute and any other value leaves the entity
        // untouched; the base value is replaced, so existing modifiers still apply on top.
        switch (attribute) {
            case ATTACK_DAMAGE:
                entity.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(value);
                break;
            case MOVEMENT_SPEED:
                entity.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(value);
                break;
            case KB_RESISTANCE:
                entity.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).setBaseValue(value);
                break;
        }
    }

    @Override
    public void setPersists(Creature entity, boolean value) {
        // value only reaches the persist field; setPersistenceRequired receives true for either
        // value.
        EntityCreature handle = ((CraftCreature) entity).getHandle();
        handle.persist = value;
        handle.setPersistenceRequired(true);
    }

    @Override
    public void setNoClip(org.bukkit.entity.Entity entity, boolean value) {
        ((CraftEntity) entity).getHandle().af = value;
    }

    @Override
    public void setFromSpawner(org.bukkit.entity.Entity entity, boolean value) {
        // Inverted: true turns awareness off and false turns it on.
        setMobAI(entity, !value);
    }

    /**
     * Only Mob entities are accepted; any other entity fails the cast with ClassCastException.
     */
    @Override
    public void setMobAI(org.bukkit.entity.Entity entity, boolean value) {
        ((Mob) entity).setAware(value);
    }

    /**
     * hook filters boss fireball damage, and plugin owns the chunk tickets and timer tasks started
     * by this class.
     */
    public MagicEntities(WorldguardHook hook, Plugin plugin) {
        this.hook = hook;
        this.plugin = plugin;
    }

}
