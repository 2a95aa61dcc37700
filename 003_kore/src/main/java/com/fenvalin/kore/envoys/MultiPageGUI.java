/*
 * Shows a paged chest menu that lists reward items with their chance percentages. The constructor
 * builds one template inventory per page of up to 45 items, with a bottom row of filler panes and
 * NBT-tagged sign buttons for the previous and next pages. Each viewer's current page is kept in a
 * map keyed by UUID. Page switches open a fresh personalized copy of a template, and immunityIdol
 * lets the close event fired by that reopen skip removing the viewer's entry. The instance
 * registers itself as a listener when built, and shutdown closes open views and unregisters it.
 */
package com.fenvalin.kore.envoys;

import com.fenvalin.kore.FactionsKore;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MultiPageGUI implements Listener {
    /**
     * Five rows of nine item slots, leaving the sixth row for navigation.
     */
    private static final int MAX_PER_PAGE = 45;

    private int pages;
    /**
     * Current page per viewer; a key being present is what marks a player as inside this menu.
     */
    private Map<UUID, Integer> page = new HashMap<>();
    /**
     * UUIDs whose next close event must be ignored, added just before a page switch and consumed
     * by closeInventory.
     */
    private Set<UUID> immunityIdol;
    private Map<Integer, Inventory> pagedInventory;
    private List<RewardItem> items;

    // Inventory size for the given item count, with one extra row for navigation.
    private int convert(int input) {
        // Adds a navigation row to the rows the items need, for example 20 items gives 36 slots.
        // Anything over 36 gives 54, and items beyond 45 go to later pages.
        if (input <= 9)
            return 18;
        else if (input <= 18)
            return 27;
        else if (input <= 27)
            return 36;
        else if (input <= 36)
            return 45;
        else if (input <= 45)
            return 54;
        else
            return 54;
    }

    public MultiPageGUI(List<RewardItem> items, String title) {
        this.items = items;
        pagedInventory = new HashMap<>();
        immunityIdol = new HashSet<>();
        Bukkit.getPluginManager().registerEvents(this, FactionsKore.get());

        ItemStack moveR = new ItemStack(Material.SIGN);
        ItemStack moveL = new ItemStack(Material.SIGN);
        NBTItem n = new NBTItem(moveR);
        n.setBoolean("kore.mpgui.next", true);
        moveR = n.getItem();

        n = new NBTItem(moveL);
        n.setBoolean("kore.mpgui.prev", true);
        moveL = n.getItem();

        // Ceiling division of the item count by 45, for example 100 items gives 3 pages and 90
        // gives 2. An empty list gives 0 pages and builds no inventories.
        int pages = items.size();
        int lastI = 0;

        if (pages % MAX_PER_PAGE == 0) {
            this.pages = pages / MAX_PER_PAGE;
        } else {
            this.pages = (pages / MAX_PER_PAGE) + 1;
        }

        ItemStack fill = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 8);
        ItemMeta im = fill.getItemMeta();
        im.setDisplayName(FactionsKore.c("&7"));
        fill.setItemMeta(im);

        for (int i = 1; i <= this.pages; i++) {
            // Here pages is still the item count, so each page is sized by the items left, for
            // example page 3 of 100 items has 10 left and gets 27 slots.
            Inventory inv = Bukkit.createInventory(null, Math.min(convert(pages - lastI), 54), FactionsKore.c(title));
            // Fills the whole bottom row first; the signs then overwrite its first and last slots.
            for (int j = inv.getSize() - 9; j <= inv.getSize() - 1; j++)
                inv.setItem(j, fill);
            if (i != 1) {
                ItemMeta toEdit = moveL.getItemMeta();
                toEdit.setDisplayName(FactionsKore.c("&f&l< -- Page " + (i - 1)));
                moveL.setItemMeta(toEdit);
                inv.setItem(inv.getSize() - 9, moveL);
            }

            if (i != this.pages) {
                ItemMeta toEdit = moveR.getItemMeta();
                toEdit.setDisplayName(FactionsKore.c("&f&lPage " + (i + 1) + " -- >"));
                moveR.setItemMeta(toEdit);
                inv.setItem(inv.getSize() - 1, moveR);
            }
            lastI += MAX_PER_PAGE;

            pagedInventory.put(i, inv);
        }
    }

    public boolean isInGui(Player player) {
        return page.containsKey(player.getUniqueId());
    }

    public void shutdown() {
        for (UUID uuid : new HashSet<>(page.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) player.closeInventory();
        }
        HandlerList.unregisterAll(this);
    }

    public void openInventory(Player player) {
        // Starting at page 0 lets getNextPage advance the player to page 1. immunityIdol stops a
        // close event from the inventory being replaced from wiping the new entry.
        page.put(player.getUniqueId(), 0);
        immunityIdol.add(player.getUniqueId());
        getNextPage(player);
        immunityIdol.remove(player.getUniqueId());
    }

    public void closeInventory(Player player) {
        // The immunity is single-use, so the entry is removed when it is spent.
        if (immunityIdol.contains(player.getUniqueId())) {
            immunityIdol.remove(player.getUniqueId());
            return;
        }
        page.remove(player.getUniqueId());
    }

    public void getNextPage(Player player) {
        Integer thisPage = page.get(player.getUniqueId());
        if (thisPage == this.pages) {
            return;
        }

        Inventory p = pagedInventory.get(thisPage + 1);
        page.replace(player.getUniqueId(), thisPage + 1);
        // Each viewer gets a new inventory built from the template rather than the shared template
        // itself.
        Inventory toGive = personalizeInventory(p, thisPage + 1);
        player.openInventory(toGive);
    }

    public void getPreviousPage(Player player) {
        Integer thisPage = page.get(player.getUniqueId());
        if (thisPage == 1) {
            return;
        }

        Inventory p = pagedInventory.get(thisPage - 1);
        page.replace(player.getUniqueId(), thisPage - 1);

        Inventory toGive = personalizeInventory(p, thisPage - 1);
        player.openInventory(toGive);
    }

    private Inventory personalizeInventory(Inventory inv, int page) {
        Inventory toReturn = Bukkit.createInventory(null, inv.getSize(), inv.getName());

        toReturn.setContents(inv.getContents());

        // The number of items shown on earlier pages. Only the last page can be smaller, so the
        // previous page's item rows give the per-page count, 45 when there are several pages.
        int previousFreeSpots = page == 1 ? 0 : (page - 1) * (pagedInventory.get(page - 1).getSize() - 9);

        // Items numbered in the range (previousFreeSpots, freeSpots] land in slots from 0. For
        // example, page 2 of 100 items shows items 46 to 90.
        int freeSpots = inv.getSize() - 9 + previousFreeSpots;
        int slot = 0;
        int i = 0;
        for (RewardItem item : items) {
            i += 1;
            if (i <= previousFreeSpots)
                continue;
            else if (i > freeSpots)
                break;
            ItemStack toPut = item.getReward().clone();
            ItemMeta im = toPut.getItemMeta();
            // Produces a name such as a red "46 Name " followed by the chance in aqua with a
            // percent sign.
            im.setDisplayName(ChatColor.RED + "" + i + " " + (im.getDisplayName() != null ? im.getDisplayName() + " " : "")
                    + ChatColor.AQUA + item.getChance() + "%");
            toPut.setItemMeta(im);
            toReturn.setItem(slot, toPut);
            slot += 1;
        }

        return toReturn;
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        closeInventory((Player) e.getPlayer());
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) e.getWhoClicked();
        ItemStack current = e.getCurrentItem();

        if (current == null) {
            return;
        }

        if (!current.hasItemMeta()) {
            return;
        }

        // Clicks only matter for players who are in this menu; every other inventory is left
        // alone.
        if (!page.containsKey(player.getUniqueId())) {
            return;
        }

        // Every click inside the menu is cancelled, so no item can be taken out.
        e.setCancelled(true);
        NBTItem nbtItem = new NBTItem(current);

        if (nbtItem.getBoolean("kore.mpgui.prev")) {
            // Marked before the switch so the close event from reopening keeps the player's page
            // entry.
            immunityIdol.add(player.getUniqueId());
            getPreviousPage(player);
        } else if (nbtItem.getBoolean("kore.mpgui.next")) {
            immunityIdol.add(player.getUniqueId());
            getNextPage(player);
        }

    }
}
