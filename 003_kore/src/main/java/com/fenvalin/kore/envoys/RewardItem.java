/*
 * Pairs a reward item stack with a percentage chance, and rolls that chance using one Random
 * shared by all instances.
 */
package com.fenvalin.kore.envoys;

import java.util.Random;

import org.bukkit.inventory.ItemStack;

public class RewardItem {
    private float chance;
    private final ItemStack reward;
    private static final Random random = new Random();

    public RewardItem(float chance, ItemStack reward) {
        this.chance = chance;
        this.reward = reward;
    }
    
    public float getChance() {
        return chance;
    }

    public void setChance(float chance) {
        this.chance = chance;
    }
    
    public ItemStack getReward() {
        return reward;
    }
    
    public boolean rollReward() {
        // The roll is nextFloat scaled to [0, 100). A chance of 25 passes about a quarter of the
        // time, and a chance of 100 or more always passes.
        return random.nextFloat() * 100 <= this.chance;
    }
}
