// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftCreeper): a creeper of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.ArrayList;
import java.util.List;

import de.tr7zw.kore.nbtapi.NBTEntity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityExplodeEvent;

public class CraftCreeper extends CraftCreature implements Creeper {
    private boolean powered;

    public CraftCreeper(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    /**
     * Explodes (explode event): unless the event is cancelled, the blocks within 3 blocks (6 if powered) but bedrock,
     * obsidian and fluids break; the creeper is gone either way.
     */
    @Override
    public void explode() {
        if (isDead())
            return;
        Location at = getLocation();
        int r = powered ? 6 : 3;
        List<Block> blocks = new ArrayList<>();
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    Block block = at.getWorld().getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    if (x * x + y * y + z * z <= r * r && block.getType() != Material.AIR
                            && !block.getType().name().matches("BEDROCK|OBSIDIAN|WATER|LAVA"))
                        blocks.add(block);
                }
        EntityExplodeEvent event = new EntityExplodeEvent(this, at, blocks, 1.0F);
        server.getPluginManager().callEvent(event);
        remove();
        if (!event.isCancelled())
            event.blockList().forEach(block -> block.setType(Material.AIR));
    }

    /** A creeper whose fuse was set to 0 (tag "Fuse") explodes at once. */
    @Override
    public void tick() {
        NBTEntity tags = new NBTEntity(this);
        if (tags.hasKey("Fuse") && tags.getInteger("Fuse") <= 0)
            explode();
    }

    @Override
    public void setPowered(boolean value) {
        this.powered = value;
    }
}
