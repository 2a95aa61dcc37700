/*
 * Holds one crate type's reward pool, console commands, display name, open delay, spawn chance and
 * reward bounds, and draws a random set of rewards from that pool. rollRewards rolls every pooled
 * item once in random order, pads up to minRewards from unpicked items, then trims to maxRewards.
 * The reward GUI is built lazily from the live stacks list and rebuilt after each addItem or
 * removeItem so it shows the current pool.
 */
package com.fenvalin.kore.envoys;

import com.fenvalin.kore.util.ItemBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class CrateInfo
{
    private final int maxRewards, minRewards;
    private List<RewardItem> stacks;
    private List<String> commands;
    private final String name;
    private final int ticksToOpen;
    private MultiPageGUI multiPageGUI;
    /**
     * Starts as an empty HashSet; callers add or remove locations through the reference
     * getLocations returns.
     */
    private volatile Set<Location> locations;
    private volatile String id;
    private volatile float chance;
    private ItemBuilder itemBuilder;
    private static final Random random = new Random();

    public CrateInfo(String id, List<RewardItem> stacks, List<String> commands, String name, int ticksToOpen, float chance, int minRewards, int maxRewards)
    {
        this.stacks = stacks;
        this.minRewards = minRewards;
        this.maxRewards = maxRewards;
        this.chance = chance;
        this.commands = commands;
        this.id = id;
        this.name = name;
        this.ticksToOpen = ticksToOpen;
        this.locations = new HashSet<>();
    }

    public int getMaxRewards()
    {
        return maxRewards;
    }

    public int getMinRewards()
    {
        return minRewards;
    }

    public void setItemBuilder(ItemBuilder itemBuilder)
    {
        this.itemBuilder = itemBuilder;
    }

    public ItemBuilder getItemBuilder()
    {
        return itemBuilder;
    }

    public String getId()
    {
        return id;
    }

    public float getChance()
    {
        return chance;
    }

    public Set<Location> getLocations()
    {
        return locations;
    }

    public MultiPageGUI getMultiPageGUI()
    {
        if (multiPageGUI == null)
            multiPageGUI = new MultiPageGUI(stacks, name);
        return multiPageGUI;
    }

    public void shutdownMultipageGUI()
    {
        if (multiPageGUI == null)
            return;
        multiPageGUI.shutdown();
    }

    public String getName()
    {
        return name;
    }

    public int getTicksToOpen()
    {
        return ticksToOpen;
    }

    public List<RewardItem> getStacks()
    {
        // Returns a copy, so rollRewards can remove entries from it without shrinking the real
        // pool.
        return new ArrayList<>(stacks);
    }

    public List<String> getCommands()
    {
        return new ArrayList<>(commands);
    }

    public List<RewardItem> rollRewards()
    {
        //Hold all the randomly chosen items
        List<RewardItem> toReturnItems = new ArrayList<>();
        //Copy the already predefined stacks
        List<RewardItem> stacks = getStacks();

        //Go through each item
        int total = stacks.size();
        // Each pass removes one random entry, so every item is rolled exactly once and the kept
        // items end up in random order, which decides what the later trim keeps.
        for (int i = 0; i < total; i++)
        {
            //Get a random item and remove it
            RewardItem toRoll = stacks.remove(random.nextInt(stacks.size()));
            //Keep it if its chance roll succeeds
            if (toRoll.rollReward())
                toReturnItems.add(toRoll);
        }

        //If not bound, we should just return
        if (minRewards <= 0 && maxRewards <= 0)
            return toReturnItems;

        //If they got fewer than the minimum, add extra items
        if (toReturnItems.size() < minRewards && this.stacks.size() >= minRewards)
        {
            // Padding only runs when the pool holds at least minRewards items; example: min 3,
            // pool 5, one item won, so lookup keeps the other 4 and two random ones are added.
            List<RewardItem> lookup = getStacks();
            lookup.removeAll(toReturnItems);
            while (toReturnItems.size() < minRewards && !lookup.isEmpty())
                toReturnItems.add(lookup.remove(random.nextInt(lookup.size())));
        }

        //If they got more than the maximum, get rid of the extra ones
        if (maxRewards > 0 && toReturnItems.size() > maxRewards)
            toReturnItems = toReturnItems.subList(0, maxRewards);
        // A maxRewards of zero or less means no upper limit; otherwise only the first maxRewards
        // kept items, in rolled order, are returned.
        return toReturnItems;
    }

    public void addItem(ItemStack itemStack, float f)
    {
        stacks.add(new RewardItem(f, itemStack));
        // getMultiPageGUI builds a GUI first if none exists, so a GUI is always shut down before
        // the new one replaces it.
        getMultiPageGUI().shutdown();
        multiPageGUI = new MultiPageGUI(stacks, name);
    }

    public void removeItem(int index)
    {
        // A bad index throws before the GUI is touched.
        stacks.remove(index);
        getMultiPageGUI().shutdown();
        multiPageGUI = new MultiPageGUI(stacks, name);
    }

    public void setStacks(List<RewardItem> l)
    {
        // The existing GUI is not rebuilt here, so it keeps showing the old list until addItem or
        // removeItem runs.
        stacks = l;
    }

    public void setCommands(List<String> commands)
    {
        this.commands = commands;
    }
}
