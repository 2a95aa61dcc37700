/*
 * Holds one envoy crate type: its reward pool, commands, potion effects, appearance, spawn chance,
 * placed locations and reward-count limits. rollRewards rolls every reward independently in random
 * order, then tops the result up to minRewards and trims it to maxRewards. A paged GUI of the
 * rewards is built lazily and is rebuilt whenever addItem or removeItem changes the pool.
 * getStacks and getCommands hand out copies, while getLocations, getPotionEffects and
 * getPlaceholderItems return the stored collections themselves.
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

public class CrateInfo {

    private List<RewardItem> stacks;
    private List<String> commands;

    private final String name;
    private final int ticksToOpen;

    private MultiPageGUI multiPageGUI;

    /**
     * Starts as an empty HashSet; callers add and remove placed crate locations through the set
     * returned by getLocations.
     */
    private volatile Set<Location> locations;
    private volatile float chance;
    private volatile String id;

    private ItemBuilder itemBuilder;

    private XMaterial crateMaterial;
    private List<PotionEffect> potionEffects;
    private List<XMaterial> placeholderItems;

    /**
     * A value of 0 or below means no limit; rollRewards applies the limits only when at least one
     * of them is positive.
     */
    private final int minRewards;
    private final int maxRewards;
    private static final Random random = new Random();

    /**
     * Constructs   envoy representation by ID and properties
     * @param id id
     * @param rewards rewards
     * @param commands commands
     * @param effects potion effects
     * @param placeholders placeholder item
     * @param material crate material
     * @param name crate name
     * @param ticksToOpen ticks to open envoy
     * @param chance crate chance
     * @param minOverride minimum loot item override
     * @param maxOverride max loot item override
     */
    public CrateInfo(String id, List<RewardItem> rewards, List<String> commands,
                     List<PotionEffect> effects, List<XMaterial> placeholders, XMaterial material, String name, int ticksToOpen,
                     float chance, int minOverride, int maxOverride) {
        this.stacks = rewards;
        this.potionEffects = effects;
        this.crateMaterial = material;
        this.placeholderItems = placeholders;

        this.minRewards = minOverride;
        this.maxRewards = maxOverride;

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
     * Built once, from the stacks list as it is at the first call.
     */
    public MultiPageGUI getMultiPageGUI() {
        if (multiPageGUI == null)
            this.multiPageGUI = new MultiPageGUI(stacks, name, id);
        return this.multiPageGUI;
    }

    public void shutdownMultipageGUI() {
        if (multiPageGUI == null)
            return;

        multiPageGUI.shutdown();
    }

    public String getName() {
        return name;
    }

    public int getTicksToOpen() {
        return ticksToOpen;
    }

    /**
     * A copy, so rollRewards and other callers can remove entries without changing the pool.
     */
    public List<RewardItem> getStacks() {
        return new ArrayList<>(stacks);
    }

    public List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    /**
     * Rolls for rewards, potentially returning a list of items from the provided list.
     * @return list of rolled rewards
     */
    public List<RewardItem> rollRewards() {
        List<RewardItem> toReturnItems = new ArrayList<>();

        List<RewardItem> stacks = getStacks();
        //Rolls every reward once, in random order.
        for (int i = stacks.size() - 1; i >= 0; i--) {
            // Each pass removes one random entry from the copy, so every reward is rolled exactly
            // once and the roll order is random; that order matters because the max trim keeps the
            // earliest winners.
            RewardItem toRoll = stacks.remove(random.nextInt(stacks.size()));
            if (toRoll.rollReward()) {
                toReturnItems.add(toRoll);
            }
        }

        //Min and max constraints only apply if either is set.
        if (minRewards > 0 || maxRewards > 0) {

            // The top-up runs only if the pool holds at least minRewards items. For example, with
            // minRewards 3, five rewards and one winner, lookup keeps the other four and two of
            // them are drawn at random, giving three.
            if (toReturnItems.size() < minRewards && this.stacks.size() >= minRewards) {
                List<RewardItem> lookup = getStacks();
                lookup.removeAll(toReturnItems);
                for (int z = toReturnItems.size(); z < minRewards; z++) {
                    toReturnItems.add(lookup.remove(random.nextInt(lookup.size())));
                }
            }

            // With maxRewards 2 and four winners, subList keeps the first two in roll order, as a
            // view of the list.
            if (maxRewards > 0 && toReturnItems.size() > maxRewards) {
                //Max rewards constraint.
                toReturnItems = toReturnItems.subList(0, maxRewards);
            }

        }


        return toReturnItems;
    }

    /**
     * id here is an index into the reward list, not the crate id.
     */
    public void setChance(int id, float chance) {
        this.stacks.get(id).setChance(chance);
    }

    public void addItem(ItemStack stack, float chance) {
        stacks.add(new RewardItem(chance, stack));
        // getMultiPageGUI makes sure a GUI exists to shut down before it is replaced by one that
        // shows the updated pool.
        getMultiPageGUI().shutdown();
        multiPageGUI = new MultiPageGUI(stacks, name, id);
    }

    public void removeItem(int index) {
        // Removing by index shifts later rewards down by one, so indices used with setChance
        // change after this call.
        stacks.remove(index);
        getMultiPageGUI().shutdown();
        multiPageGUI = new MultiPageGUI(stacks, name, id);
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
}
