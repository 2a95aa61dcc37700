// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.block.CraftBlock): a position in a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.block.data.type.Gate;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_19_R3.block.data.CraftCaveVinesPlant;
import org.bukkit.craftbukkit.v1_19_R3.block.data.CraftDirectional;
import org.bukkit.craftbukkit.v1_19_R3.block.data.CraftLevelled;
import org.bukkit.inventory.ItemStack;

public class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x;
    private final int y;
    private final int z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    /**
     * Ignores applyPhysics and never updates neighbouring blocks, unlike CraftBukkit, which
     * applies physics when it is true.
     */
    @Override
    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    @Override
    public World getWorld() {
        return world;
    }

    public CraftWorld getCraftWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public BlockFace getFace(Block block) {
        for (BlockFace face : BlockFace.values())
            if (block.getWorld() == world && block.getX() == x + face.getModX() && block.getY() == y + face.getModY()
                    && block.getZ() == z + face.getModZ())
                return face;
        return null;
    }

    @Override
    public BlockState getState() {
        Material type = getType();
        if (type == Material.SPAWNER)
            return new CraftCreatureSpawner(this, type, world.getSpawnerType(x, y, z));
        if (type.name().contains("SIGN"))
            return new CraftSign(this, type, world.getSignLines(x, y, z));
        if (type == Material.DISPENSER)
            return new CraftDispenser(this, type);
        if (CraftContainer.isContainer(type))
            return new CraftContainer(this, type);
        return new CraftBlockState(this, type);
    }

    /** The legacy (before 1.13) data value; the stand-in keeps the state as block data only, so it is 0. */
    @Override
    public byte getData() {
        return 0;
    }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        String name = type.name();
        if (name.matches("DISPENSER|DROPPER|OBSERVER"))
            return new CraftDirectional(type, (Directional) world.getBlockData(x, y, z));
        if (name.startsWith("CAVE_VINES"))
            return new CraftCaveVinesPlant(type, (CaveVinesPlant) world.getBlockData(x, y, z));
        if (name.contains("DOOR") || name.contains("FENCE_GATE"))
            return new CraftOpenable(type, world.isOpen(x, y, z));
        if (isLiquid())
            return new CraftLevelled(type, (Levelled) world.getBlockData(x, y, z));
        return new CraftBlockData(type);
    }

    /**
     * Sets the type of the data and keeps what more a block has (a dispenser's facing, cave vines' berries,
     * a fluid's level).
     */
    @Override
    public void setBlockData(BlockData data) {
        setType(((CraftBlockData) data).getMaterial());
        if (data instanceof Directional || data instanceof CaveVinesPlant || data instanceof Levelled)
            world.setBlockData(x, y, z, data);
    }

    /**
     * applyPhysics is ignored here as well, whereas CraftBukkit runs physics for the new data when
     * it is true.
     */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        setBlockData(data);
    }

    /** Air, fluids, fire and plants that a placed block replaces. */
    @Override
    public boolean isReplaceable() {
        // A fixed list of names replaces the game's own check, so a type not named, such as
        // TALL_GRASS, gives false here though CraftBukkit gives true.
        return getType().name().matches("AIR|WATER|LAVA|FIRE|VINE|DEAD_BUSH|SNOW|GRASS");
    }

    /**
     * Drops one item of the block's own type, whereas CraftBukkit drops what the block's loot
     * table gives, which can be another item or none.
     */
    @Override
    public boolean breakNaturally() {
        Material type = getType();
        boolean liquid = isLiquid();
        if (type == Material.AIR)
            return false;
        setType(Material.AIR);
        if (type.isItem() && !liquid)
            world.dropItemNaturally(getLocation(), new ItemStack(type));
        return true;
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    /** The open state of a door, trapdoor or fence gate. */
    private static final class CraftOpenable extends CraftBlockData implements Gate {
        private final boolean open;

        CraftOpenable(Material type, boolean open) {
            super(type);
            this.open = open;
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CraftBlock))
            return false;
        CraftBlock other = (CraftBlock) o;
        return other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "CraftBlock{" + world.getName() + " " + x + "," + y + "," + z + " type=" + getType() + "}";
    }
}
