/*
 * Bundles the selling player, the wand used and the location into one object that cannot be
 * changed after it is built; the getters return exactly what was passed in.
 */
package com.fenvalin.kore.featureobjs.wands;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Who sells with which wand, and where.
 */
public final class SellContext {
    private final Player seller;
    private final Wand wand;
    private final Location location;

    private SellContext(Player seller, Wand wand, Location location) {
        this.seller = seller;
        this.wand = wand;
        this.location = location;
    }

    /**
     * The constructor is private, so other classes build a context only through this factory; no
     * argument is checked for null.
     */
    public static SellContext wrap(Player seller, Wand wand, Location location) {
        return new SellContext(seller, wand, location);
    }

    public Player getSeller() {
        return seller;
    }

    public Wand getWand() {
        return wand;
    }

    public Location getLocation() {
        return location;
    }
}
