package com.fenvalin.kore.object;

import com.fenvalin.kore.feature.GenBlockFeature;
import com.fenvalin.kore.util.XMaterial;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A gen block that places one block where it is used, which may turn into another type after a delay.
 */
public class SingleGenBlock extends GenBlock {
    //The type the placed block turns into, or null if it stays.
    private final XMaterial replacement;
    //The ticks before the placed block turns into the replacement.
    private final int replaceDelay;
    //The ticks this has waited since it was placed.
    private int ticksWaited;

    public SingleGenBlock(Player owner, Material type, short data, Location location, int cost) {
        this(owner, type, data, location, cost, null, 0);
    }

    public SingleGenBlock(Player owner, Material type, short data, Location location, int cost, XMaterial replacement, int replaceDelay) {
        super(owner, type, data, GenBlockFeature.GenBlockDirection.V_U, location, 0, cost, false, false);
        this.replacement = replacement;
        this.replaceDelay = replaceDelay;
    }

    /**
     * The block was placed when this started: once the delay is over, it turns into the replacement and this ends.
     */
    @Override
    public void tick() {
        if (++ticksWaited < replaceDelay)
            return;

        remove();
        if (replacement != null)
            getSource().getBlock().setType(replacement.parseMaterial());
    }
}
