package com.fenvalin.kore.classes;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffect;

/**
 * An effect a bard gives by clicking an item, for energy.
 */
public class Ability {
    private final PotionEffect effect;
    private final Set<Possibility> possibility;
    private final Material material;
    private final String name;
    private final int cost;

    /**
     * @param effect the effect given
     * @param possibility who gets it
     * @param material the item clicked to use it
     * @param name the name shown to the bard
     * @param cost the energy it takes
     */
    public Ability(PotionEffect effect, Set<Possibility> possibility, Material material, String name, int cost) {
        this.effect = effect;
        this.possibility = possibility;
        this.material = material;
        this.name = name;
        this.cost = cost;
    }

    public PotionEffect getEffect() {
        return effect;
    }

    public Set<Possibility> getPossibility() {
        return possibility;
    }

    public String getName() {
        return name;
    }

    public int getCost() {
        return cost;
    }
}
