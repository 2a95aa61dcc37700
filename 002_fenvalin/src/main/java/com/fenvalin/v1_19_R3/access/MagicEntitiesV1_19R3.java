/*
 * Creates, spawns and adjusts game entities for the NMSMagicEntities interface by working on
 * server handles behind CraftBukkit wrappers. Most spawn methods cast the Bukkit world or entity
 * to its CraftBukkit class, build a server entity, add it with addFreshEntity and return its
 * Bukkit view. Some methods subclass server entities inline to replace hit or update behaviour.
 * This lets a boss fireball damage nearby players the hook allows, and lets a falling block report
 * its landing through a callback. saveToTag and loadFromTag round-trip a player's state as an NBT
 * string, and loadFromTag ends with a respawn. Shared state is the hook, the plugin, a reflected
 * field handle and a lazily cached constructor.
 */
package com.fenvalin.v1_19_R3.access;

import com.fenvalin.nms.access.NMSMagicEntities;
import com.fenvalin.nms.block.NMSBlockData;
import com.fenvalin.nms.reflection.FieldHandle;
import com.fenvalin.nms.reflection.FieldHandles;
import com.fenvalin.nms.struct.EntityAttribute;
import com.fenvalin.nms.worldguard.WorldguardHook;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.tr7zw.kore.nbtapi.NBTContainer;
import de.tr7zw.kore.nbtapi.NBTEntity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPosition;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.players.PlayerList;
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

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftCreature;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Giant;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Warden;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class MagicEntitiesV1_19R3 implements NMSMagicEntities {
    /**
     * Consulted by the boss fireball to decide which nearby players take damage.
     */
    private final WorldguardHook hook;
    /**
     * Owns the chunk tickets and the repeating task created by setImmovableLoadChunks.
     */
    private final Plugin plugin;
    /** The field for the blockdata of falling block */
    private final FieldHandle<BlockState> fallingBlockBlockData = (FieldHandle<BlockState>) FieldHandles.getHandle("g", EntityFallingBlock.class);
    /** The constructor for creating a falling block */
    private Constructor<EntityFallingBlock> fallingBlockConstructor;

    @Override
    public GameProfile getGameProfile(Player player) {
        return ((CraftPlayer) player).getHandle().fI();
    }

    @Override
    public Giant spawnGiantWithAI(Location location) {
        // The entity is created first and enters the world only on addFreshEntity, with the CUSTOM
        // spawn reason used by the other spawn helpers here.
        EntityGiantZombie giantZombie = (EntityGiantZombie) ((CraftWorld) location.getWorld())
                .createEntity(location, EntityType.GIANT.getEntityClass());
        WorldServer ws = ((CraftWorld) location.getWorld()).getHandle();
        ws.addFreshEntity(giantZombie, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return (Giant) giantZombie.getBukkitEntity();
    }

    @Override
    public Slime spawnSlimeWithSize(Location location, int size, double health) {
        EntitySlime entitySlime = new EntitySlime(EntityTypes.aL, ((CraftWorld) location.getWorld()).getHandle());
        // Size is clamped to at least 1, so 0 or -3 both become 1.
        entitySlime.a(Math.max(size, 1), false);
        entitySlime.b(location.getX(), location.getY(), location.getZ());
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(entitySlime, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return (Slime) entitySlime.getBukkitEntity();
    }

    @Override
    public Skeleton spawnWitherSkeleton(Location location) {
        EntitySkeletonWither entitySkeleton = new EntitySkeletonWither(EntityTypes.bl, ((CraftWorld) location.getWorld()).getHandle());
        entitySkeleton.b(location.getX(), location.getY(), location.getZ());
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(entitySkeleton, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return (Skeleton) entitySkeleton.getBukkitEntity();
    }

    @Override
    public Guardian spawnElderGuardian(Location location) {
        EntityGuardianElder entityGuardian = new EntityGuardianElder(EntityTypes.A, ((CraftWorld) location.getWorld()).getHandle());
        entityGuardian.b(location.getX(), location.getY(), location.getZ());
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(entityGuardian, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return (Guardian) entityGuardian.getBukkitEntity();
    }

    @Override
    public SmallFireball spawnBossFireball(Location location, LivingEntity spawner, Vector velocity, double damage) {
        // The anonymous subclass replaces both hit handlers without calling the parent versions,
        // so a hit runs only the code written here.
        EntitySmallFireball smallFireball = new EntitySmallFireball(((CraftWorld) location.getWorld()).getHandle(),
                ((CraftLivingEntity) spawner).getHandle(), velocity.getX(), velocity.getY(), velocity.getZ()) {
            @Override
            protected void a(MovingObjectPositionEntity movingobjectpositionentity) {
                // A hit on the spawner itself, matched by Bukkit entity id, returns at once, so
                // the spawner takes no damage and no particle is shown.
                if (movingobjectpositionentity.a() != null &&
                        movingobjectpositionentity.a().getBukkitEntity().getEntityId() == spawner.getEntityId()) {
                    return;
                }
                Location spawnAt = new Location(H.getWorld(), de().c, de().d, de().e);
                spawnAt.getWorld().spawnParticle(Particle.EXPLOSION_HUGE, spawnAt, 1);
                // The search box reaches 3 blocks each way from the point. The result is copied
                // into a list before filtering.
                List<Entity> entityList = new ArrayList<>(spawnAt.getWorld().getNearbyEntities(spawnAt, 3, 3, 3));
                // Only players that the hook reports as damageable are hit, each with the same
                // damage value. The cast to LivingEntity holds because every Player is one.
                for (Entity entity : entityList.stream().filter(z -> z instanceof Player && hook.canBeDamaged((Player) z)).collect(Collectors.toList())) {
                    ((LivingEntity) entity).damage(damage);
                }
            }

            @Override
            protected void a(MovingObjectPositionBlock movingobjectpositionblock) {
                // A block hit calls ai() and nothing else.
                ai();
            }
        };
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(smallFireball, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return (SmallFireball) smallFireball.getBukkitEntity();
    }

    @Override
    public <T extends Entity> T createEntity(World world, Location loc, Class<T> clazz) {
        // The entity is created but not added to the world here.
        return (T) ((CraftWorld) world).createEntity(loc, clazz).getBukkitEntity();
    }

    @Override
    public void setKiller(LivingEntity entity, Player killer) {
        entity.setKiller(killer);
    }

    @Override
    public <T extends Entity> T spawnEntity(World world, Location loc, Class<T> clazz) {
        net.minecraft.world.entity.Entity entity = ((CraftWorld) world).createEntity(loc, clazz);
        // Only Wardens get this step. A Brain memories compound with dig_cooldown (ttl 1200) and
        // is_emerging (ttl 134) entries is merged into the entity's NBT before the entity is added
        // to the world.
        if (clazz == Warden.class) {
            NBTEntity nbtEntity = new NBTEntity(entity.getBukkitEntity());
            NBTContainer container = new NBTContainer("{Brain:{memories:{\"minecraft:dig_cooldown\":{ttl:1200L,value:{}}, \"minecraft:is_emerging\":{ttl:134L,value:{}}}}}");
            nbtEntity.mergeCompound(container);
        }

        ((CraftWorld) world).getHandle().addFreshEntity(entity, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return (T) entity.getBukkitEntity();
    }

    @Override
    public <T extends Entity> T spawnEntity(World world, Location loc, Class<T> clazz, CreatureSpawnEvent.SpawnReason reason) {
        net.minecraft.world.entity.Entity entity = ((CraftWorld) world).createEntity(loc, clazz);
        ((CraftWorld) world).getHandle().addFreshEntity(entity, reason);
        // Unlike the three-argument overload, the caller picks the spawn reason, and Warden
        // memories are not merged.
        return (T) entity.getBukkitEntity();
    }

    @Override
    public FallingBlock spawnFallingBlock(Location location, Material material, byte data) {
        // The constructor is found by reflection and cached in the field. A lookup failure is
        // rethrown as a RuntimeException.
        if (fallingBlockConstructor == null) {
            try {
                fallingBlockConstructor = EntityFallingBlock.class.getDeclaredConstructor(
                        net.minecraft.world.level.World.class, double.class, double.class, double.class, IBlockData.class);
                fallingBlockConstructor.setAccessible(true);
            } catch (Exception exc) {
                throw new RuntimeException("Failed to create constructor for falling block!", exc);
            }
        }

        IBlockData blockData = CraftMagicNumbers.getBlock(material, data);
        try {
            // X and Z are shifted by half a block, so a location at (10, 64, -3) spawns the block
            // at (10.5, 64, -2.5).
            EntityFallingBlock fallingBlock = fallingBlockConstructor.newInstance(
                    ((CraftWorld) location.getWorld()).getHandle(),
                    location.getX() + 0.5, location.getY(), location.getZ() + 0.5, blockData);
            // b is set to 1 before the block enters the world, as in
            // spawnFallingBlockLandCallback. Any construction or spawn failure is rethrown as a
            // RuntimeException.
            fallingBlock.b = 1;
            ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(fallingBlock, CreatureSpawnEvent.SpawnReason.CUSTOM);
            return (FallingBlock) fallingBlock.getBukkitEntity();
        } catch (Exception exc) {
            throw new RuntimeException("Failed to instantiate falling block!", exc);
        }
    }

    @Override
    public String saveToTag(Player player) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        NBTTagCompound compound = new NBTTagCompound();
        // e(compound) fills the compound from the player handle. Its string form is what
        // loadFromTag parses back.
        entityPlayer.e(compound);

        return compound.toString();
    }

    @Override
    public void loadFromTag(Player player, String tag) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        try {
            // Parsing comes before any change, so a malformed tag only prints the stack trace and
            // leaves the player untouched.
            NBTTagCompound compound = MojangsonParser.a(tag);
            // H is captured before loading, because the value read after g(compound) is taken as
            // the new world.
            WorldServer previousWorld = (WorldServer) entityPlayer.H;

            // Clear the active potion effects.
            Collection<PotionEffect> effects = new ArrayList<>(player.getActivePotionEffects());
            // Effects are removed by type while iterating a copy of the active list, so removals
            // cannot disturb the loop.
            for (PotionEffect effect : effects) {
                player.removePotionEffect(effect.getType());
            }

            // Load the player's data
            entityPlayer.g(compound);

            // Get the now-loaded location and world.
            Location location = player.getLocation();
            WorldServer newWorld = (WorldServer) entityPlayer.H;
            // Set the player to the previous world so they "respawn"
            entityPlayer.H = previousWorld;

            // Respawn the player to properly refresh (and do events).
            PlayerList playerList = MinecraftServer.getServer().ac();
            // respawn gets the loaded world and location with the PLUGIN reason, while H again
            // holds the previous world.
            playerList.respawn(entityPlayer, newWorld, true, location, false, PlayerRespawnEvent.RespawnReason.PLUGIN);
        } catch (CommandSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLoadChunks(Entity entity, boolean value) {
    }

    @Override
    public void setImmovableLoadChunks(Entity entity, boolean value) {
        // Only the chunk the entity is in at this call gets a ticket; chunks it moves into later
        // do not.
        Chunk chunk = entity.getChunk();
        chunk.addPluginChunkTicket(plugin);

        // The timer starts with no delay and runs every tick. Once the entity is dead it removes
        // the ticket and cancels itself; until then the ticket stays.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (entity.isDead()) {
                    chunk.removePluginChunkTicket(plugin);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public FallingBlock spawnFallingBlockLandCallback(Location location, NMSBlockData blockData, Consumer<FallingBlock> onLand) {
        // l() is replaced without calling the parent. Each call raises counter b, applies the
        // -0.04 Y offset through f and a, then checks N.
        EntityFallingBlock fallingBlock = new EntityFallingBlock(EntityTypes.L, ((CraftWorld) location.getWorld()).getHandle()) {
            @Override
            public void l() {
                // b starts at 1 (set below before spawning), so b > 600 first holds on the 600th
                // call. The b > 100 test, which also needs Y below H.v_() or above H.ai(), can
                // first pass on the 100th call.
                ++this.b;
                f(dj().b(0.0D, -0.04D, 0.0D));
                this.a(EnumMoveType.a, this.dj());
                BlockPosition blockposition = new BlockPosition(dk(), dm(), dq());
                // When N is set, ai() runs first and then onLand receives the Bukkit view.
                if (N) {
                    ai();
                    onLand.accept((FallingBlock) getBukkitEntity());
                } else if ((this.b > 100 && (blockposition.v() < H.v_() || blockposition.v() > H.ai())) || this.b > 600)
                    ai();
            }
        };

        // The block data handle is written through the reflected field before the entity is added
        // to the world.
        fallingBlockBlockData.set(fallingBlock, blockData.getHandle());
        fallingBlock.b = 1;
        ((CraftWorld) location.getWorld()).getHandle().addFreshEntity(fallingBlock, CreatureSpawnEvent.SpawnReason.CUSTOM);
        // The location coordinates are passed to b only after the entity has been added.
        fallingBlock.b(location.getX(), location.getY(), location.getZ());

        return (FallingBlock) fallingBlock.getBukkitEntity();
    }

    @Override
    public boolean canEntitySpawn(LivingEntity entity) {
        EntityLiving living = ((CraftLivingEntity) entity).getHandle();
        // Anything that is not an EntityInsentient is always reported as able to spawn.
        if (!(living instanceof EntityInsentient insentient))
            return true;

        // All three checks must pass. They short-circuit, so later ones are skipped once one
        // fails.
        return insentient.H.b(insentient.cD()) && insentient.a(insentient.H)
                && insentient.a(insentient.H, EnumMobSpawn.c);
    }

    @Override
    public void setAttribute(LivingEntity entity, EntityAttribute attribute, double value) {
        // Only the three listed attributes are changed, each through its base value; any other
        // EntityAttribute does nothing.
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
            default:
                break;
        }
    }

    @Override
    public void setPersists(Creature entity, boolean value) {
        EntityCreature handle = ((CraftCreature) entity).getHandle();
        // persist follows value, but setPersistenceRequired is always called with true.
        handle.persist = value;
        handle.setPersistenceRequired(true);
    }

    @Override
    public void setNoClip(Entity entity, boolean value) {
        ((CraftEntity) entity).getHandle().ae = value;
    }

    @Override
    public void setFromSpawner(Entity entity, boolean value) {
        // Marking an entity as from a spawner turns its AI off, and clearing the mark turns it
        // back on.
        setMobAI(entity, !value);
    }

    /**
     * The entity must be a CraftLivingEntity whose handle is an EntityInsentient, or the casts
     * throw ClassCastException. value is written to the handle's aware flag.
     */
    @Override
    public void setMobAI(Entity entity, boolean value) {
        ((EntityInsentient) ((CraftLivingEntity) entity).getHandle()).aware = value;
    }

    /**
     * hook and plugin are kept for the object's life and used by the fireball and chunk-ticket
     * code.
     */
    public MagicEntitiesV1_19R3(WorldguardHook hook, Plugin plugin) {
        this.hook = hook;
        this.plugin = plugin;
    }
}
