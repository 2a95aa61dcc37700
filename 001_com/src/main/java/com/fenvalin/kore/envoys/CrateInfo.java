/*
 * Holds one crate type's settings: reward items with their chances, commands, potion effects,
 * materials, open time, spawn chance and reward limits. rollRewards draws a reward set from a copy
 * of the items, first by each item's own roll and then bounded by minRewards and maxRewards. A
 * paged GUI of the items is built only when first asked for. addItem and removeItem change the
 * item list and then rebuild that GUI. The locations set is created empty and returned directly,
 * so callers record spawn points by adding to it.
 */
package com.fenvalin.kore.envoys;

import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.XMaterial;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.Nullable;

public class CrateInfo {
    /**
     * The items that can been given and their chances.
     */
    private List<RewardItem> stacks;

    /**
     * The commands to be run.
     */
    private List<String> commands;
    /**
     * The crate name.
     */
    private final String name;

    /**
     * The id of this crate.
     */
    private String id;

    /**
     * The amount of ticks required to open this crate.
     */
    private final int ticksToOpen;

    /**
     * The chance that this crate can spawn.
     */
    private float chance;

    /**
     * Created by getMultiPageGUI on first use and replaced on each addItem or removeItem.
     */
    private MultiPageGUI multiPageGUI;
    //The locations where this crate has spawned.
    private Set<Location> locations;
    private ItemBuilder itemBuilder;

    /**
     * Values of zero or below turn off that limit; when both are zero or below, rollRewards
     * applies no limits at all.
     */
    private final int minRewards;
    private final int maxRewards;

    private XMaterial crateMaterial;
    private List<XMaterial> placeholderItems;
    private List<PotionEffect> potionEffects;

    @Nullable
    private String spawnMessage;

    /**
     * The lists are stored as passed, so addItem and removeItem change the same list objects the
     * caller holds.
     */
    public CrateInfo(String id, List<RewardItem> stacks, List<String> commands, List<PotionEffect> potionEffects,
                     List<XMaterial> placeholderItems, XMaterial crateMaterial, String name, int ticksToOpen,
                     float chance, int min, int max) {
        this.stacks = stacks;
        this.potionEffects = potionEffects;
        this.crateMaterial = crateMaterial;
        this.placeholderItems = placeholderItems;
        this.minRewards = min;
        this.maxRewards = max;
        this.chance = chance;
        this.commands = commands;
        this.id = id;
        this.name = name;
        this.ticksToOpen = ticksToOpen;
        this.locations = new HashSet<>();
    }

    public int getMaxRewards() {
        return maxRewards;
    }

    public int getMinRewards() {
        return minRewards;
    }

    public void setItemBuilder(ItemBuilder itemBuilder) {
        this.itemBuilder = itemBuilder;
    }

    public ItemBuilder getItemBuilder() {
        return itemBuilder;
    }

    public String getId() {
        return id;
    }

    public float getChance() {
        return chance;
    }

    public Set<Location> getLocations() {
        return locations;
    }

    /**
     * Lazily builds the GUI from the current item list, name and id, and returns the same instance
     * until an item is added or removed.
     */
    public MultiPageGUI getMultiPageGUI() {
        if (multiPageGUI == null) {
            multiPageGUI = new MultiPageGUI(this.stacks, this.name, this.id);
        }
        return multiPageGUI;
    }

    /**
     * Does nothing if the GUI was never built, so it never creates one just to shut it down.
     */
    public void shutdownMultipageGUI() {
        if (multiPageGUI == null) {
            return;
        }
        multiPageGUI.shutdown();
    }

    public String getName() {
        return name;
    }

    public int getTicksToOpen() {
        return ticksToOpen;
    }

    /**
     * Gets a copy of the stacks associated with the crate. When modifying, use the {@link com.fenvalin.kore.envoys.CrateInfo#setStacks(List)} instead.
     *
     * @return the stacks associated with the crate.
     */
    public List<RewardItem> getStacks() {
        return new ArrayList<>(stacks);
    }

    /**
     * Gets a copy of the commands associated with the crate. When modifying, use the {@link com.fenvalin.kore.envoys.CrateInfo#setCommands(List)} instead.
     *
     * @return the commands associated with the crate.
     */
    public List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    /**
     * Each item gets exactly one roll, in random order. The result therefore holds a random subset
     * of the items, shuffled in draw order.
     */
    public List<RewardItem> rollRewards() {
        List<RewardItem> toReturnItems = new ArrayList<>();
        List<RewardItem> stacks = getStacks();

        //Reward item selection.
        for (int i = stacks.size() - 1; i >= 0; i--) {
            // Removing the drawn item from the copy means each item is rolled once and the crate's
            // own list is untouched.
            RewardItem toRoll = stacks.remove(random.nextInt(stacks.size()));
            if (toRoll.rollReward()) {
                toReturnItems.add(toRoll);
            }
        }

        if(minRewards <= 0 && maxRewards <= 0) {
            return toReturnItems;
        }

        // Topping up happens only if the crate has at least minRewards items in all. For example,
        // with min 3, five items and one hit, two more are drawn at random from the four left.
        if (toReturnItems.size() < minRewards && this.stacks.size() >= minRewards) {
            List<RewardItem> lookup = getStacks();
            // The lookup drops entries equal to those already chosen, so topping up does not
            // repeat a rolled item.
            lookup.removeAll(toReturnItems);
            while (toReturnItems.size() < minRewards && !lookup.isEmpty()) {
                toReturnItems.add(lookup.remove(random.nextInt(lookup.size())));
            }
        }

        // The result is trimmed to its first maxRewards entries. Because the order is random, the
        // items kept are random too, and subList returns a view of the full list.
        if (maxRewards > 0 && toReturnItems.size() > maxRewards) {
            toReturnItems = toReturnItems.subList(0, maxRewards);
        }

        return toReturnItems;
    }

    public void setChance(int index, float chance) {
        stacks.get(index).setChance(chance);
    }

    public void addItem(ItemStack itemStack, float chance) {
        stacks.add(new RewardItem(chance, itemStack));

        // If no GUI exists yet, getMultiPageGUI builds one first so that it can be shut down; the
        // new GUI then shows the changed list.
        getMultiPageGUI().shutdown();
        multiPageGUI = new MultiPageGUI(stacks, this.name, this.id);
    }

    public void removeItem(int index) {
        stacks.remove(index);

        getMultiPageGUI().shutdown();
        multiPageGUI = new MultiPageGUI(stacks, this.name, this.id);
    }

    public void setStacks(List<RewardItem> stacks) {
        this.stacks = stacks;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public XMaterial getCrateMaterial() {
        return crateMaterial;
    }

    public List<PotionEffect> getPotionEffects() {
        return potionEffects;
    }

    public List<XMaterial> getPlaceholderItems() {
        return placeholderItems;
    }

    /**
     * One generator is shared by all crates for drawing and topping up rewards.
     */
    private static final Random random = new Random();

    @Nullable
    public String getSpawnMessage() {
        return spawnMessage;
    }

    public void setSpawnMessage(@Nullable String spawnMessage) {
        this.spawnMessage = spawnMessage;
    }
}
