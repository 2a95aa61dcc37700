/*
 * Tracks a stack of spawners at one block: the spawned entity type, the current count, a cap, and
 * a five-slot hopper menu showing them. The constructor builds the menu once through
 * formInventory. After that, addToStack and removeFromStack change the count and call
 * updateInventory, which rewrites the items in that same inventory object. updateInventory
 * therefore relies on the inventory field already being set. addToStack checks the cap before
 * changing anything and then pushes the refreshed menu to anyone viewing it, while removeFromStack
 * tells the caller whether the stack has run out.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.util.CapitalUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StackedSpawner {
    /** The type of thing this spawner spawns */
    private EntityType spawnedType;
    /** The amount of spawners in the stack */
    private int stackSize;
    /** The location of this spawner */
    private Location location;
    /** The block */
    private Block block;
    /** The max stack size for this spawner */
    private int maxStackSize;
    /** The inventory this spawner uses */
    private Inventory inventory;

    public StackedSpawner(EntityType spawnedType, int stackSize, Location location, Block block, int maxStackSize) {
        this.spawnedType = spawnedType;
        this.stackSize = stackSize;
        this.location = location;
        this.block = block;
        this.maxStackSize = maxStackSize;

        // formInventory is used here rather than updateInventory, because updateInventory writes
        // into the inventory field, which is still null at this point.
        this.inventory = formInventory();
    }

    /**
     * Rebuilds the same five items as formInventory from the current stackSize and writes them
     * into the existing inventory instead of creating a new one, so players who already have it
     * open see the new items in place.
     */
    public Inventory updateInventory(){
        // The damage value picks the glass pane variant, and the same value is used for this
        // button in formInventory.
        ItemStack add = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 5);
        ItemMeta addMeta = add.getItemMeta();
        addMeta.setDisplayName(FactionsKore.c("&aAdd Spawner"));
        List<String> lore = new ArrayList<>();
        lore.add(FactionsKore.c("&7Left-Click to add &a1 &7spawner to this stack!"));
        lore.add(FactionsKore.c("&7Right-Click to add &aall &7spawners to this stack!"));
        addMeta.setLore(lore);
        lore.clear();
        add.setItemMeta(addMeta);
        NBTItem addNbt = new NBTItem(add);
        // This boolean tag marks the item as the add button, so a click on it can be identified by
        // the tag rather than by its display name.
        addNbt.setBoolean("kore.spawner-stacking.is-add", true);
        add = addNbt.getItem();

        ItemStack remove = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 14);
        ItemMeta removeMeta = remove.getItemMeta();
        removeMeta.setDisplayName(FactionsKore.c("&cRemove Spawner"));
        lore.add(FactionsKore.c("&7Left-Click to remove &c1 &7spawner to this stack!"));
        lore.add(FactionsKore.c("&7Right-Click to remove &call &7spawners to this stack!"));
        removeMeta.setLore(lore);
        remove.setItemMeta(removeMeta);
        NBTItem removeNBT = new NBTItem(remove);
        // This is the matching marker for the remove button; only one of the two tags is set on
        // each button.
        removeNBT.setBoolean("kore.spawner-stacking.is-remove", true);
        remove = removeNBT.getItem();

        ItemStack filler = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 8);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(FactionsKore.c("&7"));
        filler.setItemMeta(fillerMeta);

        ItemStack info = new ItemStack(Material.MOB_SPAWNER);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(
                FactionsKore.c(
                        "&a" + CapitalUtil.capitalize(spawnedType.toString().replace("_", " ")) + " &bSpawner"));

        // The list still holds the remove button's two lines, so it is emptied before the info
        // lore is built.
        lore.clear();

        // The count is read from stackSize at call time; for example, after adding 2 to a stack of
        // 3, this line shows 5.
        lore.add(FactionsKore.c("&7This stack contains &a" + stackSize + "x &7spawners."));
        infoMeta.setLore(lore);

        info.setItemMeta(infoMeta);

        // A hopper inventory has exactly five slots, so slots 0 to 4 fill it: add, filler, info,
        // filler, remove.
        inventory.setItem(0, add);
        inventory.setItem(1, filler);
        inventory.setItem(2, info);
        inventory.setItem(3, filler);
        inventory.setItem(4, remove);

        return inventory;
    }

    /**
     * Creates a new hopper inventory with no holder, titled from the entity type with underscores
     * turned into spaces, and fills it with the same layout as updateInventory.
     */
    public Inventory formInventory(){
        Inventory toReturn = Bukkit.createInventory(null, InventoryType.HOPPER,
                FactionsKore.c("&a" + CapitalUtil.capitalize(spawnedType.toString().replace("_"," ")) + " Spawner"));
        ItemStack add = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 5);
        ItemMeta addMeta = add.getItemMeta();
        addMeta.setDisplayName(FactionsKore.c("&aAdd Spawner"));
        List<String> lore = new ArrayList<>();
        lore.add(FactionsKore.c("&7Left-Click to add &a1 &7spawner to this stack!"));
        lore.add(FactionsKore.c("&7Right-Click to add &aall &7spawners to this stack!"));
        addMeta.setLore(lore);
        lore.clear();
        add.setItemMeta(addMeta);
        NBTItem addNbt = new NBTItem(add);
        addNbt.setBoolean("kore.spawner-stacking.is-add", true);
        add = addNbt.getItem();

        ItemStack remove = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 14);
        ItemMeta removeMeta = remove.getItemMeta();
        removeMeta.setDisplayName(FactionsKore.c("&cRemove Spawner"));
        lore.add(FactionsKore.c("&7Left-Click to remove &c1 &7spawner to this stack!"));
        lore.add(FactionsKore.c("&7Right-Click to remove &call &7spawners to this stack!"));
        removeMeta.setLore(lore);
        remove.setItemMeta(removeMeta);
        NBTItem removeNBT = new NBTItem(remove);
        removeNBT.setBoolean("kore.spawner-stacking.is-remove", true);
        remove = removeNBT.getItem();

        ItemStack filler = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 8);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(FactionsKore.c("&7"));
        filler.setItemMeta(fillerMeta);

        ItemStack info = new ItemStack(Material.MOB_SPAWNER);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(
                FactionsKore.c("&a" + CapitalUtil.capitalize(spawnedType.toString().replace("_", " ")) + " &bSpawner"));

        lore.clear();

        lore.add(FactionsKore.c("&7This stack contains &a" + stackSize + "x &7spawners."));
        infoMeta.setLore(lore);

        info.setItemMeta(infoMeta);

        toReturn.setItem(0, add);
        toReturn.setItem(1, filler);
        toReturn.setItem(2, info);
        toReturn.setItem(3, filler);
        toReturn.setItem(4, remove);

        return toReturn;
    }

    /**
     * This opens the stored inventory instance, so later calls to updateInventory change what this
     * player already sees.
     */
    public void openInvetory(Player player){
        player.openInventory(inventory);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public EntityType getSpawnedType() {
        return spawnedType;
    }

    public int getStackSize() {
        return stackSize;
    }

    public Location getLocation() {
        return location;
    }

    public Block getBlock(){
        return block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Removes the given amount from the full stack size.
     *
     * @param amount The amount to remove.
     * @return If the stack is empty (0 or less) after the removal.
     */
    public boolean removeFromStack(int amount){
        // No lower bound is applied, so removing 3 from a stack of 2 leaves -1.
        stackSize -= amount;
        inventory = updateInventory();
        // Both 0 and negative counts are reported as empty, so in the example above (-1) this
        // returns true.
        return stackSize <= 0;
    }

    /**
     * Check to see if you can add the added amount without exceeding the max stack size.
     *
     * @param addedAmount The amount that was added
     * @return If the limitations were met
     */
    public boolean canAddToStack(int addedAmount){
        // Reaching the cap exactly is allowed: with stackSize 3 and max 5, adding 2 gives 5 and
        // passes, while adding 3 gives 6 and fails.
        return addedAmount + stackSize <= maxStackSize;
    }

    /**
     * Attempts to add to the stack size.
     *
     * @param addedAmount The amount added.
     * @return If the stack was updated successfully.
     */
    public boolean addToStack(int addedAmount){
        // When the cap would be exceeded, the count and the inventory are left unchanged.
        if(!canAddToStack(addedAmount)) return false;
        stackSize += addedAmount;
        inventory = updateInventory();
        // Update inventories of all viewers
        for(HumanEntity humanEntity : inventory.getViewers()){
           ((Player) humanEntity).updateInventory();
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StackedSpawner that = (StackedSpawner) o;
        // Equality includes the mutable stackSize and the inventory, so two spawners at the same
        // block with different counts are not equal.
        return stackSize == that.stackSize && maxStackSize == that.maxStackSize && spawnedType == that.spawnedType && Objects.equals(location, that.location) && Objects.equals(block, that.block) && Objects.equals(inventory, that.inventory);
    }

    @Override
    public int hashCode() {
        // The hash changes whenever stackSize changes, so an instance must not be modified while
        // it is stored as a key in a hash-based collection.
        return Objects.hash(spawnedType, stackSize, location, block, maxStackSize, inventory);
    }
}
