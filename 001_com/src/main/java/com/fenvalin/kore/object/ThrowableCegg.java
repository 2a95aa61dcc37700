/*
 * Throws a creeper spawn egg from a player's eyes as a dropped item, which a caller ticks through
 * doTick until it returns true. Each tick first sweeps the blocks the item will cross for cobwebs,
 * then counts the fuse down, then compares the item's velocity with the previous tick's. An
 * expired fuse or a sudden change of speed on any axis calls detonate, which removes the item and
 * blows up a creeper tagged with the thrower. The fuse and lastVector fields carry state from one
 * tick to the next.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.feature.ThrowableCeggFeature;
import com.fenvalin.kore.util.XMaterial;

import de.tr7zw.kore.nbtapi.NBT;

import java.util.UUID;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.Vector;

public class ThrowableCegg {
    private final ThrowableCeggFeature feature;
    private final Player player;
    @Getter
    private final Item item;
    private final boolean powered;
    /**
     * Ticks left before detonation; decremented once per doTick.
     */
    private int fuse;
    /**
     * Velocity seen on the previous tick, used to detect an impact.
     */
    private Vector lastVector;

    public ThrowableCegg(Player player, double multi, int fuse, boolean powered) {
        this.player = player;
        ItemStack itemStack = XMaterial.CREEPER_SPAWN_EGG.parseItem();
        NBT.modify(itemStack, nbt -> {
            // A random UUID tag makes every thrown egg's NBT distinct, so two dropped eggs don't
            // merge into one stack.
            nbt.setString("unstackable", UUID.randomUUID().toString());
        });
        this.item = player.getWorld().dropItem(player.getEyeLocation().subtract(0, 0.1, 0), itemStack);
        this.item.setVelocity(player.getEyeLocation().getDirection().multiply(multi));
        this.item.getEntityId();
        // Seeded with the launch velocity, so the first tick compares against the throw speed.
        this.lastVector = this.item.getVelocity();
        this.powered = powered;
        this.fuse = fuse;
        this.feature = FactionsKore.get().getFeature(ThrowableCeggFeature.class);
    }

    @SuppressWarnings("deprecation")
    public void detonate() {
        // The item is removed first, but its last location is still read below to place the
        // creeper.
        if(this.item.isValid())
            this.item.remove();
        Creeper creep = item.getWorld().spawn(item.getLocation(), Creeper.class);
        // If the spawn did not produce a live creeper, nothing explodes.
        if(!creep.isValid()) return;
        creep.setPowered(powered);

        // The metadata marks the creeper as coming from a thrown egg. It also records the owner
        // both as a UUID string and as the Player object, for listeners that handle its explosion.
        creep.setMetadata("from-tcegg", new FixedMetadataValue(FactionsKore.get(), true));
        creep.setMetadata("tcegg-owner", new FixedMetadataValue(FactionsKore.get(), player.getUniqueId().toString()));
        creep.setMetadata("tcegg-ownerp", new FixedMetadataValue(FactionsKore.get(), player));
        NMS.getTheNMS().getMagicEntities().detonateCreeper(creep);
        // Removes the creeper after the detonation call in case it is still in the world.
        creep.remove();
    }

    private boolean checkMovementTrace() {
        // An item that is no longer valid counts as gone, so the caller drops the egg.
        if(!this.item.isValid()) return true;
        // The box spans the current position and the position one velocity step ahead on each
        // axis. For example, x 10.4 with velocity -1.2 gives minX 9.2 and maxX 10.4, so the loop
        // checks block x 9 and 10.
        double minX = Math.min(this.item.getVelocity().getX() + this.item.getLocation().getX(), this.item.getLocation().getX()),
                minY = Math.min(this.item.getVelocity().getY() + this.item.getLocation().getY(), this.item.getLocation().getY()),
                minZ = Math.min(this.item.getVelocity().getZ() +  this.item.getLocation().getZ(), this.item.getLocation().getZ()),
                maxX = Math.max(this.item.getVelocity().getX() + this.item.getLocation().getX(), this.item.getLocation().getX()),
                maxY = Math.max(this.item.getVelocity().getY() + this.item.getLocation().getY(), this.item.getLocation().getY()),
                maxZ = Math.max(this.item.getVelocity().getZ() + this.item.getLocation().getZ(), this.item.getLocation().getZ());
        //If a web is in the path, remove the egg without detonating.
        for(int x = (int) Math.floor(minX); x <= maxX; x++) {
            for(int y = (int) Math.floor(minY); y <= maxY; y++) {
                for(int z = (int) Math.floor(minZ); z <= maxZ; z++) {
                    Block block = this.item.getWorld().getBlockAt(x, y, z);
                    if(feature.isBlacklistWebs() && block.getType() == XMaterial.COBWEB.parseMaterial()) {
                        this.item.remove();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ticks once on this throwable cegg, returning true if the egg needs to be removed.
     * @return true if the egg needs to be removed, false otherwise.
     */
    public boolean doTick() {
        if(checkMovementTrace()) return true; //The egg is gone or hit a web.

        // Pre-decrement: a fuse of 20 detonates on the 20th tick, and a fuse of 0 or 1 detonates
        // on the first.
        if(--fuse <= 0) { //If the egg has no more fuse, detonate.
            this.detonate();
            return true;
        }

        Vector direction = this.item.getVelocity();
        // Per-axis change of speed magnitude, so a pure direction flip at equal speed is ignored.
        // For example, Y going from -0.5 to 0.0 on landing gives 0.5, which is above 0.15 and
        // detonates.
        double changeX = Math.abs(Math.abs(lastVector.getX()) - Math.abs(direction.getX()));
        double changeY = Math.abs(Math.abs(lastVector.getY()) - Math.abs(direction.getY()));
        double changeZ = Math.abs(Math.abs(lastVector.getZ()) - Math.abs(direction.getZ()));
        if(changeX > 0.15 || changeY > 0.15 || changeZ > 0.15) {
            this.detonate();
            return true;
        }
        // Stores its own Vector for the next tick's comparison.
        lastVector = new Vector(direction.getX(), direction.getY(), direction.getZ());
        return false;
    }
}
