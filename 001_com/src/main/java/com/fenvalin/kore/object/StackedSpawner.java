/*
 * Models a stack of mob spawners at one block, holding the spawned entity type, the current count,
 * the location, the block and an upper limit, along with a five-slot hopper menu that shows the
 * stack. The constructor builds that menu once through formInventory. addToStack and
 * removeFromStack change the count and then call updateInventory, which rewrites the slots of that
 * same menu object, so the one opened by openInvetory always reflects the latest count. The add
 * and remove panes carry boolean NBT tags that set them apart from the filler and info items.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.XMaterial;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StackedSpawner {
	/**
	 * Unlike the other fields, this one has a setter and is left out of both equals and hashCode.
	 */
	@Getter @Setter
	private String customEntityType;
	
	@Getter
	private EntityType spawnedType;
	@Getter
	private int stackSize;
	@Getter
	private Location location;
	@Getter
	private Block block;
	/**
	 * This is an inclusive cap: canAddToStack allows a total equal to it.
	 */
	@Getter
	private int maxStackSize;
	
	public StackedSpawner(EntityType spawnedType, int stackSize, Location location, Block block, int maxStackSize) {
		this.spawnedType = spawnedType;
		this.stackSize = stackSize;
		this.location = location;
		this.block = block;
		this.maxStackSize = maxStackSize;
		
		// This call must come after the assignments above, because formInventory reads spawnedType
		// and stackSize for the title and the info lore. It must also come before any add or
		// remove, since updateInventory writes into this field.
		this.inventory = formInventory();
	}
	
	/**
	 * It is built once in the constructor and afterwards only refilled, so every viewer shares
	 * this instance. It also takes part in equals and hashCode.
	 */
	@Getter
	private Inventory inventory;
	

	/**
	 * Update the inventory
	 */
	public Inventory updateInventory() {
		// This method makes the same five items as formInventory but places them into the existing
		// inventory rather than a new one. The window title, which includes the type name, is
		// therefore never recomputed.
		ItemStack add = XMaterial.LIME_STAINED_GLASS_PANE.parseItem();
		ItemMeta addMeta = add.getItemMeta();
		addMeta.setDisplayName(FactionsKore.c("&aAdd Spawner"));
		List<String> lore = new ArrayList<>();
		lore.add(FactionsKore.c("&7Left-Click to add &a1 &7spawner to this stack!"));
		lore.add(FactionsKore.c("&7Right-Click to add &aall &7spawners to this stack!"));
		addMeta.setLore(lore);
		// A single list is reused for every item's lore, so it is cleared before each item adds
		// its own lines.
		lore.clear();
		add.setItemMeta(addMeta);
		NBTItem addNbt = new NBTItem(add);
		addNbt.setBoolean("kore.spawner-stacking.is-add", true);
		add = addNbt.getItem();
		
		ItemStack remove = XMaterial.RED_STAINED_GLASS_PANE.parseItem();
		ItemMeta removeMeta = remove.getItemMeta();
		removeMeta.setDisplayName(FactionsKore.c("&cRemove Spawner"));
		lore.add(FactionsKore.c("&7Left-Click to remove &c1 &7spawner to this stack!"));
		lore.add(FactionsKore.c("&7Right-Click to remove &call &7spawners to this stack!"));
		removeMeta.setLore(lore);
		remove.setItemMeta(removeMeta);
		NBTItem removeNBT = new NBTItem(remove);
		removeNBT.setBoolean("kore.spawner-stacking.is-remove", true);
		remove = removeNBT.getItem();

		ItemStack filler = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
		ItemMeta fillerMeta = filler.getItemMeta();
		fillerMeta.setDisplayName(FactionsKore.c("&7"));
		filler.setItemMeta(fillerMeta);
		
		ItemStack info = XMaterial.SPAWNER.parseItem();
		ItemMeta infoMeta = info.getItemMeta();
		// Underscores in the enum name become spaces before CapitalUtil.capitalize is applied. The
		// info item shows the current stackSize in its lore.
		infoMeta.setDisplayName(FactionsKore.c("&a" + CapitalUtil.capitalize(spawnedType.toString().replace("_", " ")) + " &bSpawner"));
		lore.clear();
		lore.add(FactionsKore.c("&7This stack contains &a" + stackSize + "x &7spawners."));
		infoMeta.setLore(lore);
		info.setItemMeta(infoMeta);
		
		// Hopper slots 0 to 4 hold, in order, the add pane, a filler, the info spawner, a filler
		// and the remove pane.
		inventory.setItem(0, add);
		inventory.setItem(1, filler);
		inventory.setItem(2, info);
		inventory.setItem(3, filler);
		inventory.setItem(4, remove);
		return inventory;
	}
	
	public Inventory formInventory() {
		// The inventory has no holder, and its title uses the type name without the &b colour that
		// the info item's name has.
		Inventory toReturn = Bukkit.createInventory(null, InventoryType.HOPPER, FactionsKore.c("&a" + CapitalUtil.capitalize(spawnedType.toString().replace("_", " ")) + " Spawner"));

		ItemStack add = XMaterial.LIME_STAINED_GLASS_PANE.parseItem();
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
		
		ItemStack remove = XMaterial.RED_STAINED_GLASS_PANE.parseItem();
		ItemMeta removeMeta = remove.getItemMeta();
		removeMeta.setDisplayName(FactionsKore.c("&cRemove Spawner"));
		lore.add(FactionsKore.c("&7Left-Click to remove &c1 &7spawner to this stack!"));
		lore.add(FactionsKore.c("&7Right-Click to remove &call &7spawners to this stack!"));
		removeMeta.setLore(lore);
		remove.setItemMeta(removeMeta);
		NBTItem removeNBT = new NBTItem(remove);
		removeNBT.setBoolean("kore.spawner-stacking.is-remove", true);
		remove = removeNBT.getItem();

		ItemStack filler = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
		ItemMeta fillerMeta = filler.getItemMeta();
		fillerMeta.setDisplayName(FactionsKore.c("&7"));
		filler.setItemMeta(fillerMeta);
		
		ItemStack info = XMaterial.SPAWNER.parseItem();
		ItemMeta infoMeta = info.getItemMeta();
		infoMeta.setDisplayName(FactionsKore.c("&a" + CapitalUtil.capitalize(spawnedType.toString().replace("_", " ")) + " &bSpawner"));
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
	 * This opens the stored instance rather than a fresh copy, so later updateInventory calls
	 * change what the player is already looking at.
	 */
	public void openInvetory(Player player) {
		player.openInventory(inventory);
	}
	
	/**
	 * Remove an amount from the spawner stored here.
	 * @param amount the amount to remove.
	 * @return if the stack size is now zero or less.
	 */
	public boolean removeFromStack(int amount) {
		// The amount is subtracted with no floor. For example, a stack of 3 minus 5 leaves -2, and
		// the method returns true.
		stackSize -= amount;
		inventory = updateInventory();
		return stackSize <= 0;
	}
	
	/**
	 * Determine if a stack can add an amount.
	 * @param addedAmount the amount that will be added.
	 * @return if the stack can add that amount.
	 */
	public boolean canAddToStack(int addedAmount) {
		// For example, with a stack of 8 and a maximum of 10, adding 2 gives 10 and is allowed,
		// while adding 3 gives 11 and is refused.
		return (addedAmount + stackSize) <= maxStackSize;
	}
	
	/**
	 * Adds an amount to the stack.
	 * @param addedAmount the amount of spawners to add.
	 * @return false if not able to add the amount.
	 */
	public boolean addToStack(int addedAmount) {
		// A refused add leaves both the count and the menu unchanged.
		if (!canAddToStack(addedAmount))
			return false;
		
		this.stackSize += addedAmount;
		this.inventory = updateInventory();
		
		//This should be safe for players, but if the inventory holder is a block, then things might get weird.
		for (HumanEntity humanEntity : this.inventory.getViewers())
			((Player) humanEntity).updateInventory();
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StackedSpawner that = (StackedSpawner) o;
		// Because stackSize is part of both equality and the hash, an instance's hash code changes
		// every time the stack is added to or removed from.
		return stackSize == that.stackSize && maxStackSize == that.maxStackSize && spawnedType == that.spawnedType && Objects.equals(location, that.location) && Objects.equals(block, that.block) && Objects.equals(inventory, that.inventory);
	}

	@Override
	public int hashCode() {
		return Objects.hash(spawnedType, stackSize, location, block, maxStackSize, inventory);
	}
}
