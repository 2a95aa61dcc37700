package com.fenvalin.kore.object;

import com.fenvalin.kore.event.GenBlockEndEvent;
import com.fenvalin.kore.feature.GenBlockFeature;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A gen block that moves horizontally and starts a gen block of another type at every step, building a wall.
 */
public class CompoundGenBlock extends GenBlock {
    //The id of the gen block started at every step.
    private final String compoundType;

    /**
     * @param owner the owner of the gen block.
     * @param location where it starts.
     * @param direction the horizontal direction it moves in.
     * @param cost the cost to start it.
     * @param compoundType the id of the gen block started at every step.
     * @param generations the number of gen blocks it starts.
     */
    public CompoundGenBlock(Player owner, Location location, GenBlockFeature.GenBlockDirection direction, int cost,
                            String compoundType, int generations) {
        super(owner, Material.AIR, (short) 0, direction, location, generations, cost, false, false);
        this.compoundType = compoundType;
    }

    /**
     * Starts a gen block of the compound type at the location, instead of placing a block. The one at the source
     * starts when this ends, as gen blocks are kept by their source.
     */
    @Override
    protected void attemptPlaceBlockAt(Location location) {
        if (!location.equals(source))
            startGenBlock(location);
    }

    private void startGenBlock(Location location) {
        GenBlock genBlock = feature.loadGenBlock(location, compoundType, getPlayer());
        if (genBlock != null)
            genBlock.initiate();
    }

    /**
     * Ends without touching its blocks, which belong to the gen blocks it started, and starts the one at the source.
     */
    @Override
    public void remove() {
        feature.removeGenBlockFromIteration(this);
        Bukkit.getPluginManager().callEvent(new GenBlockEndEvent(getPlayer(), getId(), this));
        startGenBlock(source);
    }
}
