/*
 * Static helpers for counting, removing and adding items in Bukkit inventories, for walking cubes
 * of blocks, and for treating inventory slots as a grid of nine-wide rows. The item helpers count
 * only plain stacks (no item meta) of the given material and assume a stack limit of 64. Grid
 * helpers use 1-based rows and columns: getRow takes a 1-based slot position while getColumn takes
 * a 0-based slot index, and the callers convert with the matching plus-one.
 */
package com.fenvalin.kore.util;

import com.fenvalin.kore.NMS;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class InvUtil
{

	/**
	 * Sums the amounts of plain stacks of mat; named or enchanted stacks are not counted.
	 */
	public static boolean hasItemsInInventory(Inventory inv, Material mat, int amount) {
		int i = 0;
		for (int z = 0; z < inv.getSize(); z++) {
			if (inv.getItem(z) == null)
				continue;

			if (inv.getItem(z).getType().equals(mat)) {
			    if(!inv.getItem(z).hasItemMeta())
			    	i += inv.getItem(z).getAmount();
			}
		}
		return i >= amount;
	}

    public static Integer getTotalItemsInInventory(Inventory inv, Material mat) {
        int i = 0;
        for (int z = 0; z < inv.getSize(); z++) {
            if (inv.getItem(z) == null)
                continue;

            if (inv.getItem(z).getType().equals(mat)) {
                if(!inv.getItem(z).hasItemMeta())
                    i += inv.getItem(z).getAmount();
            }
        }

        return i;
    }

	/**
	 * Clears whole stacks until the remainder fits in one stack, which is then reduced: taking 70
	 * from stacks of 64 and 10 clears the first and leaves 4 in the second. If fewer items exist,
	 * all found are removed and no error is raised.
	 */
	public static void takeItemWithAmountFromInventory(Inventory inv, Material mat, int amount) {
		int i = 0;
		for (int z = 0; z < inv.getSize(); z++) {
		    if(inv.getItem(z) == null) continue;
			if (inv.getItem(z).getType().equals(mat) && !inv.getItem(z).hasItemMeta()) {
				int dif = amount - i;
				if (dif >= inv.getItem(z).getAmount()) {
					i += inv.getItem(z).getAmount();
					inv.setItem(z, null);
				} else {
					inv.getItem(z).setAmount(inv.getItem(z).getAmount() - dif);
					i += dif;
				}
			}
		}
	}

	public static void giveTotalItemsToInventory(Inventory inv, Material mat, int total) {
		int i = 0;
        // Returns at once when there is no empty slot, even if partial stacks of mat still have
        // room.
        if(inv.firstEmpty() == -1) return;

		// Fills slots in index order: empty slots get up to 64 and stacks of mat are topped up to
		// 64. Giving 100 to an empty inventory puts 64 in slot 0 and 36 in slot 1; whatever does
		// not fit is not placed anywhere.
		for (int z = 0; z < inv.getSize() && i != total; z++) {
			int dif = total - i;
			int amount = Math.min(64,dif);
			
			if (inv.getItem(z) == null) {
				inv.setItem(z, new ItemStack(mat, amount));
				i += amount; //Added the items.
			} else {
				// Matches on type only, so stacks with item meta are topped up too.
				if (inv.getItem(z).getType().equals(mat))
					if (inv.getItem(z).getAmount() < 64) {
						int toAdd = Math.min(amount, 64 - inv.getItem(z).getAmount());
						inv.getItem(z).setAmount(inv.getItem(z).getAmount() + toAdd);
						i += toAdd;
					}
			}
		}
	}

	/**
	 * Counts 64 per empty slot plus the headroom of each stack of mat: two empty slots and a stack
	 * of 50 give 128 + 14 = 142. It is 0 whenever no slot is empty.
	 */
	public static Integer getFreeSpotsAvailable(Inventory inv, Material mat) {
		int i = 0;
		if(inv.firstEmpty() == -1) return i;
		
		for (int z = 0; z < inv.getSize(); z++) {
			if (inv.getItem(z) == null) {i += 64;}
			else {
			if (inv.getItem(z).getType().equals(mat))
				if(inv.getItem(z).getAmount() < 64) i = i + (64 - inv.getItem(z).getAmount());
			}
		}
		
		return i;
	}

    public static Integer getFreeSpotsAvailable(Inventory inv) {
        int i = 0;
        if(inv.firstEmpty() == -1) return i;

        for (int z = 0; z < inv.getSize(); z++)
            if (inv.getItem(z) == null) {i += 64;}

        return i;
    }
	
	public static Integer getSpawners(Inventory inv, EntityType entityType)
    {
        int i = 0;
        for (int z = 0; z < inv.getSize(); z++)
        {
            if(inv.getItem(z) == null) continue;
            if (inv.getItem(z).getType() == XMaterial.SPAWNER.parseMaterial())
            {
                // The entity type is read through the NMS item helper; only spawners of exactly
                // entityType are summed.
                EntityType type = NMS.getTheNMS().getMagicItems().getSpawnerType(inv.getItem(z));

                if(entityType == type)
                    i += inv.getItem(z).getAmount();
            }
        }

        return i;
    }

    public static List<Integer> getSpawnerSlots(Inventory inv, EntityType entityType) {
        List<Integer> list = new ArrayList<>();
        for (int z = 0; z < inv.getSize(); z++)
        {
            if(inv.getItem(z) == null) continue;
            if (inv.getItem(z).getType() == XMaterial.SPAWNER.parseMaterial())
            {
                EntityType type = NMS.getTheNMS().getMagicItems().getSpawnerType(inv.getItem(z));

                if(entityType == type)
                    list.add(z);
            }
        }

        return list;
    }

	/**
	 * Like getFreeSpotsAvailable but for spawners of one entity type, and without the early return
	 * when the inventory is full.
	 */
	public static Integer getFreeSpawnerSlots(Inventory inv, EntityType entityType)
    {
        int i = 0;

        for (int z = 0; z < inv.getSize(); z++)
        {
            if (inv.getItem(z) == null) { i += 64;}
            else
            {
                if (inv.getItem(z).getType() == XMaterial.SPAWNER.parseMaterial())
                {
                    EntityType type = NMS.getTheNMS().getMagicItems().getSpawnerType(inv.getItem(z));

                    if(entityType == type)
                        i = i + (64 - inv.getItem(z).getAmount());
                }
            }
        }

        return i;
    }

	/**
	 * Checks the cube of side 2 * radius + 1 around the player's block, so radius 5 makes 1331
	 * block lookups.
	 */
	public static List<Block> getBlocksInRadius(Player player, Material material, int radius) {
		List<Block> toReturn = new ArrayList<Block>();
		Location anchorPlayer = player.getLocation().getBlock().getLocation();
		for(int x = anchorPlayer.getBlockX() - radius; x <= anchorPlayer.getBlockX() + radius; x++)
			for(int y = anchorPlayer.getBlockY() - radius; y <= anchorPlayer.getBlockY() + radius; y++)
				for(int z = anchorPlayer.getBlockZ() - radius; z <= anchorPlayer.getBlockZ() + radius; z++) {
					Block block = anchorPlayer.getWorld().getBlockAt(x,y,z);
					if(block.getType().equals(material))
						toReturn.add(block);
				}
		return toReturn;
	}

	/**
	 * Visits the same cube around the location's block in x, then y, then z order.
	 */
	public static void forBlocksInRadius(Location location, int radius, Consumer<Block> action) {
		int blockX = location.getBlockX();
		int blockY = location.getBlockY();
		int blockZ = location.getBlockZ();
		for(int x = blockX - radius; x <= blockX + radius; x++)
			for(int y = blockY - radius; y <= blockY + radius; y++)
				for(int z = blockZ - radius; z <= blockZ + radius; z++) {
					Block block = location.getWorld().getBlockAt(x,y,z);
					action.accept(block);
				}
	}

	/**
	 * Keeps slots at least offset rows and columns away from every edge: a 54-slot inventory has 6
	 * rows and 9 columns, so offset 1 keeps rows 2 to 5 and columns 2 to 8, which is 28 slots.
	 */
	public static List<Integer> getSlotsWithOffset(Inventory inv, int offset) {
		List<Integer> toReturn = new ArrayList<Integer>();
		int rows = getRows(inv);
		int columns = getColumns(inv);
		for(int z=0; z<inv.getSize(); z++) {
			int row = getRow(z + 1);
			int column = getColumn(z);
			if(row >= offset + 1 && row <= rows - offset)
				if(column >= offset + 1 && column <= columns - offset)
					toReturn.add(z);
		}
		return toReturn;
	}

	/**
	 * With hideName the filler's own meta is changed, and the one ItemStack is passed to every
	 * slot.
	 */
	public static Inventory fillInventory(Inventory inv, ItemStack filler, boolean hideName) {
		if(hideName) {
		ItemMeta im = filler.getItemMeta();
		im.setDisplayName(ChatColor.GRAY+"");
		filler.setItemMeta(im);
		}
		for(int slot = 0; slot < inv.getSize(); slot++) {
			inv.setItem(slot, filler);
		}
		return inv;
	}
	
	/**
	 * Collects every slot whose diagonal-step distance from startingPoint is within radius.
	 */
	public static ArrayList<Integer> getInRad(Integer startingPoint, Integer radius, Inventory inv) {
		ArrayList<Integer> ret = new ArrayList<Integer>();
        int a = inv.getSize();
        for(int z = 0; z<a; z++) {
			if(getDiagDistanceFrom(z, startingPoint, inv) <= radius) {
				ret.add(z);
			}
		}
		return ret;
	}
	
	public static Integer getDiagDistanceFrom(Integer pointA, Integer pointB, Inventory inv) {
		Integer originalA = pointA;
        pointA = pointA + 1;
		Integer originalB = pointB;
        pointB = pointB + 1;		
		// Indices are shifted to 1-based positions here because getRow expects them, while
		// getColumn is given the original indices.
		if(pointA.equals(pointB)) return 0; // Same point.
		// A single-row inventory uses the plain index difference.
		if(inv.getSize() <= 9) {
			int z = 0;
			if (pointA > pointB) {
				z = pointA;
				return z - pointB;
			}else { 
				z = pointB;
				return z - pointA;
			}
		}else{

		int row1 = getRow(pointA);
		int row2 = getRow(pointB);
		int column1 = getColumn(originalA);
		int column2 = getColumn(originalB);
		int countDown = 0;
	
		int dominantRow = 0;
		int recessiveRow = 0;
		if (row1 > row2) {
			dominantRow = row1;
			recessiveRow = row2;
		}else {
			dominantRow = row2;
			recessiveRow = row1;
		}

		int dominantColumn = 0;
		int recessiveColumn = 0;
		if (column1 > column2) {
			dominantColumn = column1;
			recessiveColumn = column2;
		}else {
			dominantColumn = column2;
			recessiveColumn = column1;
		}
		// Step diagonally towards the other point, counting the steps.
		for(int a = 0; a < 30; a++) {
			if(dominantRow != recessiveRow) dominantRow--;
			if(dominantColumn != recessiveColumn) dominantColumn--;
			countDown++;
			if(dominantColumn == recessiveColumn && dominantRow == recessiveRow) break;
		}
		
		return countDown;
	}}

	
	public static Integer getDistanceFrom(Integer pointA, Integer pointB, Inventory inv) {
		Integer originalA = pointA;
        pointA = pointA + 1;
		Integer originalB = pointB;
        pointB = pointB + 1;		
		if(pointA.equals(pointB)) return 0; // Same point.
		if(inv.getSize() <= 9) {
			int z = 0;
			if (pointA > pointB) {
				z = pointA;
				return z - pointB;
			}else { 
				z = pointB;
				return z - pointA;
			}
		}else{
		
		int row1 = getRow(pointA);
		int row2 = getRow(pointB);
		int column1 = getColumn(originalA);
		int column2 = getColumn(originalB);
		
		int takeoff = 0;
		if (row1 > row2) takeoff = row1 - row2;
		else takeoff = row2 - row1;
	
		int origin = 0;
		if (column1 > column2) origin = column1 - column2;
		else origin = column2 - column1;
		// Row gap plus column gap, so slots 0 and 20 are 4 apart.
		return takeoff + origin;
	}}

	/**
	 * Takes a 1-based position and rounds up: 9 gives row 1, 10 gives row 2, 0 gives row 0.
	 */
	public static Integer getRow(Integer in) {
		int row = in / 9;
		if((in % 9) != 0) row++;
		return row;
	}
	
	/**
	 * Takes a 0-based index and returns a 1-based column: index 8 gives 9, index 9 gives 1.
	 */
	public static Integer getColumn(Integer in) {
		Integer originalIn = in;
		in = in+1;
		int rows = getRow(in) - 1;
		if(rows == 0) return in;
		int down = rows*9;
		in = in-down;
		return in;
	}

	public static Integer getRows(Inventory inv) {
		int in = inv.getSize();	
		int row = in / 9;
		if((in % 9) != 0) row++;
		return row;
	}
	
	/**
	 * Sizes up to 9 return the size itself (5 for a 5-slot inventory); larger sizes return what is
	 * left after the full rows above the last, so 54 gives 9.
	 */
	public static Integer getColumns(Inventory inv) {
		int in = inv.getSize();	
		int rows = getRow(in) - 1;
		if(rows == 0) return in;
		int down = rows*9;
		in = in-down;
		return in;
	}

	public static boolean sameRow(Inventory inv,Integer a, Integer b) {
		// The raw values go straight into getRow, so they are read as 1-based positions.
		if(getRow(a).equals(getRow(b))) return true;
		else return false;
	}
	
	/**
	 * x is read as a 0-based index for its column and y as a 1-based position for its row; the
	 * first slot matching both is returned, e.g. x 2 and y 10 give column 3, row 2, slot 11.
	 * Returns null when nothing matches.
	 */
	public static ItemStack getGraphItem(Inventory inv, Integer x,Integer y) {
		int size = inv.getSize();
		int col = getColumn(x);
		int row = getRow(y);
		for(int i = 1; i <= size; i++) {
			if(getColumn(i - 1) == col) {
				if(getRow(i) == row) {
					return inv.getItem(i-1);
				}
			}
		}
		
		return null;
	}
	
	public static String getGraphPoint(Inventory inv, Integer in) {
		int col = getColumn(in);
		int row = getRow(in + 1);
		// Column digit followed by row, so index 11 gives "32".
		return col+""+row;
	}
}
