// Stand-in for Minecraft's falling block (net.minecraft.world.entity.item.EntityFallingBlock): only the members the version adapters call.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumMoveType;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.entity.FallingBlock;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Falls (0.04 blocks a tick faster each tick); landed, it becomes its block where that block can go (entity change
 * block event), or else drops as an item if it may.
 */
public class EntityFallingBlock extends Entity {
    /** Ticks it has fallen. */
    public int b;
    /** The block it is. */
    private IBlockData g;
    /** 1.20 R3: whether it vanishes on landing, neither placed nor dropped. */
    public boolean h;

    public EntityFallingBlock(EntityTypes<?> type, World level) {
        super(type, level);
        this.g = CraftMagicNumbers.getBlock(Material.SAND).o();
    }

    /** The server's falling block of one made through the Bukkit API (sand). */
    public EntityFallingBlock(CraftEntity bukkitEntity) {
        super(bukkitEntity);
        this.g = CraftMagicNumbers.getBlock(Material.SAND).o();
    }

    private EntityFallingBlock(World level, double x, double y, double z, IBlockData state) {
        this(EntityTypes.L, level);
        this.g = state;
        b(x, y, z);
    }

    public IBlockData getBlockState() {
        return g;
    }

    /** The block x of the position. */
    public int dk() {
        return getBukkitEntity().getLocation().getBlockX();
    }

    @Override
    public void l() {
        b++;
        f(dj().b(0.0D, -0.04D, 0.0D));
        a(EnumMoveType.a, dj());
        if (N) {
            ai();
            if (h)
                return;
            Block block = H.getWorld().getBlockAt(dk(), dm(), dq());
            Material material = CraftMagicNumbers.getMaterial(g.b());
            if (block.isReplaceable()) {
                EntityChangeBlockEvent event = new EntityChangeBlockEvent(getBukkitEntity(), block);
                getBukkitEntity().getServer().getPluginManager().callEvent(event);
                if (!event.isCancelled())
                    block.setType(material);
            } else if (((FallingBlock) getBukkitEntity()).getDropItem()) {
                H.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(material));
            }
        } else if (b > 600 || dm() < H.v_()) {
            ai();
        }
    }
}
