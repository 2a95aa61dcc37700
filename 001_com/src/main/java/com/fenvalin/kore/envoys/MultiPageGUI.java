package com.fenvalin.kore.envoys;

import static com.fenvalin.kore.FactionsKore.c;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.EnvoyFeature;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Lists;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A paged chest GUI listing a crate's rewards. Right-click removes a reward and left-click asks
 * for a new chance in chat. It registers itself as a listener when built, and shutdown unregisters
 * it.
 */
public class MultiPageGUI implements Listener {

    private final EnvoyFeature feature;

    // The # of pages for the GUI.
    // This is the number of items divided by 45, rounded up to the nearest integer.
    private int pages;

    // A map of UUIDs to what the page they are on is.
    // The integer is the page they are on
    private Map<UUID, Integer> page = new HashMap<>();

    // A set of UUIDs being ignored when closing inventories.
    private Set<UUID> immunityIdol;

    // A map of integers (the pages) to inventories.
    private Map<Integer, Inventory> pagedInventory;

    // The maximum items per page of the GUI.
    private final static int MAX_PER_PAGE = 45;

    // If a chance edit is waiting for chat input.
    private boolean pendingChance;

    // An int to hold ID value for the value being edited in the list.
    private int editingID;

    // A list containing all the RewardItems provided in the list.
    private List<RewardItem> items;

    // The Player viewing the inventory.
    private Player player;

    // The ID for the crate the player is viewing.
    private String crateID;

    // The inventory name.
    private String inventoryTitle;

    /**
     * Converts a remaining item count to an inventory size with an extra row for the controls.
     * @param i the number of remaining items.
     * @return the inventory size.
     */
    private int convert(int i) {
        // Rounds the count up to whole rows of 9 and adds one control row, so 10 items give 27
        // slots. Any count above 36 gives the 54-slot maximum.
        if(i <= 9) {
            return 9 * 2;
        } else if(i <= 18) {
            return 9 * 3;
        } else if(i <= 27) {
            return 9 * 4;
        } else if(i <= 36) {
            return 9 * 5;
        }
        else if(i <= 45) {
            return 9 * 6;
        } else return 9 * 6;
    }

    /** Construct a multi-page GUI.
     *
     * @param items List of items to display.
     * @param crateItem Title of the inventory that is shown on the editing page.
     * @param crateID The internal ID of the crate we are viewing.
     */
    public MultiPageGUI(List<RewardItem> items, String crateItem, String crateID) {
        feature = FactionsKore.get().getFeature(EnvoyFeature.class);
        this.inventoryTitle = c(crateItem);
        this.items = items;
        this.crateID = crateID;
        pagedInventory = new HashMap<>();
        immunityIdol = new HashSet<>();
        Bukkit.getPluginManager().registerEvents(this, FactionsKore.get());

        ItemStack nextStack = XMaterial.OAK_SIGN.parseItem();
        ItemStack prevStack = XMaterial.OAK_SIGN.parseItem();

        NBTItem nbtItem = new NBTItem(nextStack);
        // onMenuClick uses these NBT flags to tell the navigation signs apart from rewards.
        nbtItem.setBoolean("kore.mpgui.next", true);
        nextStack = nbtItem.getItem();

        nbtItem = new NBTItem(prevStack);
        nbtItem.setBoolean("kore.mpgui.prev", true);
        prevStack = nbtItem.getItem();

        int totalLevels = 0, takenLevels = 0;

        totalLevels = items.size();

        // For example, 100 items give 3 pages. With no items there are 0 pages, no inventory is
        // built and getNextPage opens nothing.
        if(totalLevels % MAX_PER_PAGE == 0) {
            pages = totalLevels / MAX_PER_PAGE;
        } else {
            pages = (totalLevels / MAX_PER_PAGE) + 1;
        }
        ItemStack filler = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(c("&7"));
        filler.setItemMeta(fillerMeta);

        // Cycle through all pages and create the inventory.
        for(int z = 1; z <= pages; z++) {
            // Sizes each page from the items still left: on page 3 of 100 items, 10 remain.
            Inventory inventory = Bukkit.createInventory(null, Math.min(convert(totalLevels - takenLevels), 54), this.inventoryTitle);

            // Add the filler items below.
            for(int y = inventory.getSize() - 9; y <= inventory.getSize() - 1; y++) {
                inventory.setItem(y, filler);
            }

            // The previous sign goes in the first slot of the bottom row and the next sign in the
            // last. The first and last pages leave those slots as filler.
            if(z != 1) {
                ItemMeta editedMeta = prevStack.getItemMeta();
                editedMeta.setDisplayName(c("&f&l< -- Page " + (z - 1)));
                prevStack.setItemMeta(editedMeta);
                inventory.setItem(inventory.getSize() - 9, prevStack);
            }

            if(z != pages) {
                ItemMeta editedMeta = nextStack.getItemMeta();
                editedMeta.setDisplayName(c("&f&lPage " + (z + 1) + " -- >"));
                nextStack.setItemMeta(editedMeta);
                inventory.setItem(inventory.getSize() - 1, nextStack);
            }

            takenLevels += MAX_PER_PAGE;
            pagedInventory.put(z, inventory);
        }
    }

    /**
     * Check if this gui is in use by a player.
     * @param player the player.
     * @return if it's in use.
     */
    public boolean isInGui(Player player) {
        return page.containsKey(player.getUniqueId());
    }

    public void shutdown() {
        // Iterates over a copy because closing an inventory fires onClose, which removes entries
        // from page during the loop.
        for(UUID uuid : new HashSet<>(page.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if(player != null && player.isOnline())
                player.closeInventory();
        }
        HandlerList.unregisterAll(this);
    }

    /**
     * Open an inventory using the one created by the constructor.
     * @param player the player to open it to.
     */
    public void openInventory(Player player) {
        this.player = player;
        // Page 0 is a start marker, so getNextPage moves the player to page 1.
        page.put(player.getUniqueId(), 0);
        // A player who already has a non-crafting inventory open gets a close event when the first
        // page opens. The immunity entry stops that event from dropping the page state just set.
        if(player.getOpenInventory().getTopInventory().getType() != InventoryType.CRAFTING)
            immunityIdol.add(player.getUniqueId());
        getNextPage(player);
    }

    /**
     * Handles an inventory close, keeping the page state of players who are switching pages.
     * @param player the player who closed the inventory.
     */
    public void closeInventory(Player player) {
        // Each immunity entry absorbs exactly one close event. A page switch keeps the page state,
        // while a real close clears it.
        if(immunityIdol.contains(player.getUniqueId())) {
            immunityIdol.remove(player.getUniqueId());
            return;
        }
        page.remove(player.getUniqueId());
    }

    /**
     * Load the next page in the queue.
     * @param player The player to open it to.
     */
    public void getNextPage(Player player) {
        Integer pageIndex = page.get(player.getUniqueId());

        // Also stops at the last page. With 0 pages, the start marker 0 matches and nothing opens.
        if(pageIndex == pages)
            return;

        Inventory inventory = pagedInventory.get(pageIndex + 1);
        page.replace(player.getUniqueId(), (pageIndex + 1));
        Inventory toGive = personalizeInventory(inventory, pageIndex + 1);
        player.openInventory(toGive);
    }

    /**
     * Load the previous page in the queue.
     * @param player The player to open it to.
     */
    public void getPreviousPage(Player player) {
        Integer pageIndex = page.get(player.getUniqueId());

        if(pageIndex == 1)
            return;

        Inventory inventory = pagedInventory.get(pageIndex - 1);
        page.replace(player.getUniqueId(), pageIndex - 1);
        Inventory toGive = personalizeInventory(inventory, pageIndex - 1);
        player.openInventory(toGive);
    }

    /**
     * Personalize an inventory to load the items for the GUI.
     * @param inventory the inventory to personalize.
     * @param page the page in it's corresponding index to the pagedInventory.
     * @return what the new inventory is like.
     */
    private Inventory personalizeInventory(Inventory inventory, int page) {
        // Each opening builds a fresh inventory from the page template, so the template never
        // holds reward items.
        Inventory toReturn = Bukkit.createInventory(null, inventory.getSize(), this.inventoryTitle);
        toReturn.setContents(inventory.getContents());
        // Page p skips the 45 × (p - 1) earlier items. With 100 items, page 2 skips items 1–45 and
        // a 54-slot inventory gives freeSpots 90, so items 46–90 fill slots 0–44.
        int previousFreeSpots = page == 1 ? 0 : MAX_PER_PAGE * (page - 1);
        int freeSpots = (inventory.getSize() - 9) + previousFreeSpots;

        int invSlot = 0;
        int z = 0;
        for(RewardItem rewardItem : items) {
            // z is the 1-based position in items, and the stored reward-id is the 0-based list
            // index.
            z++;
            if(z <= previousFreeSpots) {
                continue;
            }

            if(z > freeSpots) {
                break;
            }

            ItemStack putIn = rewardItem.getReward().clone();
            ItemMeta itemMeta = putIn.getItemMeta();
            // Items without meta are skipped without using up a slot.
            if (itemMeta == null) continue;
            itemMeta.setDisplayName(ChatColor.RED + "" + z + " " + (itemMeta.getDisplayName() != null ? itemMeta.getDisplayName() + " " : "") + ChatColor.AQUA + rewardItem.getChance() + "%");
            List<String> lore = itemMeta.hasLore() ? itemMeta.getLore() : Lists.newArrayList();
            lore.add(c("&aRight-Click to remove reward!"));
            lore.add(c("&aLeft-Click to edit chance!"));
            itemMeta.setLore(lore);
            putIn.setItemMeta(itemMeta);

            NBTItem nbtItem = new NBTItem(putIn);
            nbtItem.setInteger("kore.meteor.reward-id", z - 1);
            putIn = nbtItem.getItem();

            toReturn.setItem(invSlot, putIn);
            invSlot++;
        }

        return toReturn;
    }

    /**
     * Event handler for inventory close.
     * @param e the event instance.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        closeInventory((Player) e.getPlayer());
    }

    /**
     * Event handler for clicking on the MultiPageGUI.
     * @param e the event instance.
     */
    @EventHandler
    public void onMenuClick(InventoryClickEvent e) {
        if(!(e.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) e.getWhoClicked();

        ItemStack current = e.getCurrentItem();
        if(current == null)
            return;

        if(!current.hasItemMeta())
            return;

        if(!page.containsKey(player.getUniqueId()))
            return;

        // From here on, clicks by a player in this GUI are cancelled, so no item can be taken out.
        e.setCancelled(true);

        NBTItem nbtItem = new NBTItem(current);
        if(nbtItem.getBoolean("kore.mpgui.prev")) {
            // Set before the new page opens, since replacing the open inventory fires a close
            // event for the old one.
            immunityIdol.add(player.getUniqueId());
            getPreviousPage(player);
            return;
        } else if(nbtItem.getBoolean("kore.mpgui.next")) {
            immunityIdol.add(player.getUniqueId());
            getNextPage(player);
            return;
        }

        if(!nbtItem.hasKey("kore.meteor.reward-id"))
            return;

        int id = nbtItem.getInteger("kore.meteor.reward-id");

        if(id >= items.size())
            return;

        if(id < 0)
            return;

        if(e.getClick() == ClickType.LEFT) {
            // Keeps the page entry through this close while the new chance is typed in chat.
            immunityIdol.add(player.getUniqueId());
            player.closeInventory();
            pendingChance = true;
            editingID = id;
            player.sendMessage(c("&aEnter a new chance!"));
        } else if(e.getClick() == ClickType.RIGHT) {
            // Removal takes the 1-based position, hence id + 1.
            feature.attemptRemoveItem(crateID, id + 1, this.player);
            feature.getItems(crateID, this.player);
        }
    }

    /**
     * Lowest priority runs first, so later handlers see the message already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        String message = event.getMessage();
        double newChance;
        // Only the player who last opened this GUI can answer the prompt. The event is
        // asynchronous, so inventory work below is scheduled on the main thread.
        if(event.getPlayer() != player)
            return;
        if(!pendingChance)
            return;

        event.setCancelled(true);

        try {
            newChance = Double.parseDouble(message);
        } catch (NumberFormatException exc) {
            player.sendMessage(c(String.format("&c%s isn't a number!", message)));
            this.pendingChance = false;
            // Inventories must be opened on the main thread.
            Bukkit.getScheduler().runTask(FactionsKore.get(), () -> openInventory(player));
            return;
        }
        // Both bounds are inclusive, so 0 and 100 are accepted.
        if (newChance < 0 || newChance > 100) {
            player.sendMessage(c(String.format("&c%s is out of the range 0-100!", message)));
            this.pendingChance = false;
            Bukkit.getScheduler().runTask(FactionsKore.get(), () -> openInventory(player));
            return;
        }
        this.pendingChance = false;
        // The edit and the reopen run together on the main thread, and editingID is cleared only
        // after the edit has used it.
        Bukkit.getScheduler().runTask(FactionsKore.get(), () -> {
            this.feature.editItemChance(this.crateID, newChance, this.editingID);
            this.editingID = 0;
            openInventory(player);
        });
    }
}
