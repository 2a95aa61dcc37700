package com.fenvalin.kore.object;

import com.fenvalin.kore.util.XMaterial;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.inventory.ItemStack;

/**
 * Stores item drops and an amount of xp that can be dropped together at a location.
 */
public class StackedDrops
{
    //The drops that are going to be dispensed
    @Getter @Setter
    private List<ItemStack> drops;
    //The amount of xp that is going to be dispensed
    @Getter @Setter
    private int xp;

    public StackedDrops(List<ItemStack> drops, int xp)
    {
        this.drops = drops
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        this.xp = xp;
    }

    public void addDrop(ItemStack drop)
    {
        this.drops.add(drop);
    }

    /**
     * @param drops sets the new drops
     */
    public void setDrops(List<ItemStack> drops)
    {
        //Filter out null drops
        this.drops = drops
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Drops the loot for the given stacked drops, splitting into stacks based on Minecraft's max stack size.
     * @param toSpawnAt the location to spawn drops at.
     */
    public void dropLoot(Location toSpawnAt)
    {
        for (ItemStack stack : drops)
        {
            int wantToSpawn = stack.getAmount();

            //If the 'ItemStack' is an air stack, it can't actually be spawned.
            if (stack.getType() == XMaterial.AIR.parseMaterial())
                continue;

            int maxStackSize = stack.getMaxStackSize();

            for (int z = 0; z < wantToSpawn; z += maxStackSize)
            {
                stack.setAmount(Math.min(maxStackSize, wantToSpawn - z));
                toSpawnAt.getWorld().dropItemNaturally(toSpawnAt, stack);
            }
        }
    }

    /**
     * Drops the stacked drops for only XP
     * @param toSpawnAt the location to spawn drops at.
     */
    public void dropXp(Location toSpawnAt)
    {
        //Don't spawn 0 xp.
        if (xp == 0)
            return;

        ExperienceOrb experienceOrb = (ExperienceOrb) toSpawnAt.getWorld().spawnEntity(toSpawnAt, EntityType.EXPERIENCE_ORB);
        experienceOrb.setExperience(xp);
    }

    /**
     * Drops the stacked drops
     * @param toSpawnAt the location to spawn drops at.
     */
    public void dropAll(Location toSpawnAt)
    {
        dropLoot(toSpawnAt);
        dropXp(toSpawnAt);
    }
}
