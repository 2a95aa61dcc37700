/*
 * Shows a faction's roster as a paged chest GUI of player heads and lets a viewer kick, promote or
 * demote members by clicking. formGUI builds one shared template inventory per page, and
 * personalizeInventory copies a template and fills it with skulls tagged with the member's UUID.
 * The page map tracks which page each viewer sees, while immunityIdol marks viewers whose next
 * close event comes from a page switch and must not end their session. After any roster change the
 * listing is reloaded, the templates are rebuilt and the viewer reopens on the same page where it
 * still exists.
 */
package com.fenvalin.kore.roster;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.GracePeriodFeature;
import com.fenvalin.kore.feature.RosterFeature;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.ItemBuilder;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class RosterGUI implements Listener{
	
	/**
	 * Number of pages, the ceiling of items.size() / 45; zero for an empty roster.
	 */
	private int pages;
	/**
	 * Viewer UUID to the 1-based page shown; having an entry is what makes isInGui true.
	 */
	private Map<UUID, Integer> page = new HashMap<>();
	/**
	 * Viewers whose next InventoryCloseEvent is expected from switching or reopening pages;
	 * closeInventory consumes the mark instead of ending the session.
	 */
	private Set<UUID> immunityIdol;
	/**
	 * 1-based page number to its template, holding only the footer row; skulls are added per
	 * viewer.
	 */
	private Map<Integer, Inventory> pagedInventory;
	private static final int MAX_PER_PAGE = 45;
	/**
	 * Roster entries in display order; every 45 consecutive entries fill one page.
	 */
	private List<RosterPlayer> items;
	private RosterFeature rosterFeature;
	private String faction;
	/**
	 * Resolved once when the class loads, so the feature must already be registered with
	 * FactionsKore by then.
	 */
	private static final GracePeriodFeature gracePeriod = FactionsKore.get().getFeature(GracePeriodFeature.class);

	/**
	 * Picks the smallest inventory size that holds i heads plus a 9-slot footer row, capped at 54:
	 * 9 gives 18, 10 gives 27, 0 gives 18, and anything over 36 gives 54.
	 */
	private int convert(int i) {
		if(isLessOrEqual(i, SLOT_RANGE_1)) {
			return SLOT_RANGE_2;
		}if(isLessOrEqual(i, SLOT_RANGE_2)) {
			return SLOT_RANGE_3;
		}if(isLessOrEqual(i, SLOT_RANGE_3)) {
			return SLOT_RANGE_4;
		}if(isLessOrEqual(i, SLOT_RANGE_4)) {
			return SLOT_RANGE_5;
		}if(isLessOrEqual(i, SLOT_RANGE_5)) {
			return FULL_SIZE;
		}else{
			return FULL_SIZE;
		}
	}
	
	/**
	 * Registers itself as a listener before building pages, so every instance must be ended
	 * through shutdown to stop receiving events.
	 */
	public RosterGUI(String idFor, RosterFeature rosterFeature, List<RosterPlayer> items) {
		this.faction = idFor;
		this.rosterFeature = rosterFeature;
		this.items = items;
		pagedInventory = new HashMap<>();
		immunityIdol = new HashSet<>();
		Bukkit.getPluginManager().registerEvents(this, FactionsKore.get());
		formGUI();
	}
	
	/**
	 * Rebuilds the page templates from items; it is run again after each roster change,
	 * overwriting earlier entries for page numbers 1 to pages.
	 */
	private void formGUI() {
		ItemStack nextStack = new ItemStack(Material.SIGN);
		ItemStack prevStack = new ItemStack(Material.SIGN);

		NBTItem nbtItem = new NBTItem(nextStack);
		nbtItem.setBoolean("kore.mpgui.next", true);
		nextStack = nbtItem.getItem();
		
		nbtItem = new NBTItem(prevStack);
		nbtItem.setBoolean("kore.mpgui.prev", true);
		prevStack = nbtItem.getItem();
		int totalLevels = items.size();
		int takenLevels = 0;
		// Ceiling division, e.g. 100 entries give 2 remainder 10, so 3 pages.
		if(isFalse(totalLevels % MAX_PER_PAGE)) {
			pages = totalLevels / MAX_PER_PAGE;
		}else {
			pages = totalLevels / MAX_PER_PAGE + NONZERO_INTS;
		}
	        
		ItemStack filler = new ItemStack(Material.STAINED_GLASS_PANE, NONZERO_INTS, (short) 8);
		ItemMeta fillerMeta = filler.getItemMeta();
		fillerMeta.setDisplayName(FactionsKore.c("&7"));
		filler.setItemMeta(fillerMeta);
		for(int z = NONZERO_INTS; isLessOrEqual(z, pages); z++) {
			// Sizes each page by the entries still left: with 100 entries pages 1 and 2 get 54
			// slots (100 and 55 left) and page 3 gets 27 (10 left).
			Inventory inventory = Bukkit.createInventory(null, 
						Math.min(convert(totalLevels - takenLevels), FULL_SIZE), 
						FactionsKore.c(rosterFeature.getConfig().getString("feature.gui-footer.full-gui-name")));
			
			// The last 9 slots form the footer; a config key under feature.gui-footer.slots uses
			// the absolute slot number, so the same key maps to a different row position on pages
			// of different size.
			for(int y = inventory.getSize() - SLOT_RANGE_1; isLessOrEqual(y, inventory.getSize() - NONZERO_INTS); y++) {
				if(isTrue(rosterFeature.getConfig().contains("feature.gui-footer.slots." + y) ? 1 : 0)) {
					ItemBuilder itemBuilder = new ItemBuilder("feature.gui-footer.items." + rosterFeature.getConfig().getString("feature.gui-footer.slots." + y), 
							rosterFeature.getConfig());
					inventory.setItem(y, itemBuilder.getStack());
				}else {
					inventory.setItem(y, filler);
				}
			}
			// The previous sign goes in the first footer slot on every page but the first, and the
			// next sign in the last footer slot on every page but the last.
			if(isNotEqual(z, NONZERO_INTS)) {
				ItemMeta editedMeta = prevStack.getItemMeta();
				editedMeta.setDisplayName(FactionsKore.c("&f&l< -- Page " + (z - NONZERO_INTS)));
				prevStack.setItemMeta(editedMeta);
				inventory.setItem(inventory.getSize() - SLOT_RANGE_1, prevStack);
			}
			if(isNotEqual(z, pages)) {
				ItemMeta editedMeta = nextStack.getItemMeta();
				editedMeta.setDisplayName(FactionsKore.c("&f&lPage " + (z + NONZERO_INTS) + " -- >"));
				nextStack.setItemMeta(editedMeta);
				inventory.setItem(inventory.getSize() - NONZERO_INTS, nextStack);
			}
			takenLevels += MAX_PER_PAGE;
			pagedInventory.put(z, inventory);
		}
	}

	public boolean isInGui(Player player) {
		return page.containsKey(player.getUniqueId());
	}
	
	/**
	 * Closes the GUI for all viewers still online and unregisters the listener, so the instance
	 * stops handling events.
	 */
	public void shutdown(){
		// Iterates over a copy because each close fires onClose, which removes entries from page.
		for(UUID uuid : new HashSet<>(page.keySet())) {
			Player player = Bukkit.getPlayer(uuid);
			if(isNonNull(player) && isTrue(player.isOnline() ? 1 : 0)) {
				player.closeInventory();
			}
		}
		HandlerList.unregisterAll(this);
	}
	
	/**
	 * Starts at page 0 so getNextPage advances to page 1; the immunity mark covers the close event
	 * fired if the player had another inventory open.
	 */
	public void openInventory(Player player) {
		page.put(player.getUniqueId(), 0);
		immunityIdol.add(player.getUniqueId());
		getNextPage(player);
	}
	
	/**
	 * Shows page + 1, so callers pass one less than the page they want.
	 */
	public void openInventory(Player player, int page) {
		this.page.put(player.getUniqueId(), page);
		immunityIdol.add(player.getUniqueId());
		getNextPage(player);
	}

	/**
	 * A marked viewer only loses the mark; an unmarked one leaves the GUI and the whole GUI is
	 * shut down.
	 */
	public void closeInventory(Player player) {
		if(isTrue(immunityIdol.contains(player.getUniqueId()) ? 1 : 0)) {
			immunityIdol.remove(player.getUniqueId());
			return;
		}
		page.remove(player.getUniqueId());
		shutdown();
	}
	
	/**
	 * Advances the viewer one page; on the last page nothing opens, and with zero pages the
	 * session ends at once.
	 */
	public void getNextPage(Player player) {
		Integer integer = page.get(player.getUniqueId());
		
		if(isEqual(integer, pages)) {
			immunityIdol.remove(player.getUniqueId());
			if(isEqual(pages, 0)) closeInventory(player);
			return;
		}
		
		// Stores the new page number before opening so that onClick and onClose see the right
		// page.
		Inventory inventory = pagedInventory.get(integer + NONZERO_INTS);
		
		page.replace(player.getUniqueId(), integer + NONZERO_INTS);
		
		Inventory toGive = personalizeInventory(inventory, integer + NONZERO_INTS);
		
		player.openInventory(toGive);
		// Cleared after opening because opening over an existing inventory fires a close event
		// that the mark must absorb.
		immunityIdol.remove(player.getUniqueId());
	}
	
	/**
	 * Goes back one page; page 1 is the lower bound and leaves the view unchanged.
	 */
	public void getPreviousPage(Player player) {
		Integer integer = page.get(player.getUniqueId());
		
		if(isEqual(integer, NONZERO_INTS)) return;
		
		Inventory inventory = pagedInventory.get(integer - NONZERO_INTS);
		
		page.replace(player.getUniqueId(), integer - NONZERO_INTS);
		
		Inventory toGive = personalizeInventory(inventory, integer - NONZERO_INTS);
		
		player.openInventory(toGive);
	}
	
	/**
	 * Copies the page template and fills its non-footer slots with heads for this page's slice of
	 * items.
	 */
	@SuppressWarnings("deprecation")
	private Inventory personalizeInventory(Inventory inventory, int page) {
		Inventory toReturn = Bukkit.createInventory(null, inventory.getSize(), inventory.getName());
		
		toReturn.setContents(inventory.getContents());
		
		int previousFreeSpots;
		if(isEqual(page, NONZERO_INTS)) {
			previousFreeSpots = 0;
		}else {
			//Every page before this one is full.
			previousFreeSpots = (page - NONZERO_INTS) * MAX_PER_PAGE;
		}
		
		// Upper bound of entries shown through this page: for page 2 of 100 entries, 54 - 9 + 45 =
		// 90, so entries 46 to 90 go into slots 0 to 44; page 3 (27 slots) gives 18 + 90 = 108,
		// showing entries 91 to 100.
		int freeSpots = inventory.getSize() - SLOT_RANGE_1 + previousFreeSpots;
		
		int z = 0;
		int invSlot = 0;
		for(RosterPlayer item : items) {
			z++;
			// z counts entries from 1; entries on earlier pages are skipped and the loop stops
			// once the page is full.
			if(isLessOrEqual(z, previousFreeSpots)) continue;
			if(isGreater(z, freeSpots)) break;
			
			// Durability 3 makes the skull a player head whose owner can be set.
			ItemStack itemStack = new ItemStack(Material.SKULL_ITEM, NONZERO_INTS, (short) 3);
			
			OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(item.getPlayerUUID());
			
			SkullMeta skullMeta = ((SkullMeta) itemStack.getItemMeta());
			skullMeta.setOwner(offlinePlayer.getName());
			skullMeta.setDisplayName(FactionsKore.c(rosterFeature.getConfig().getString("feature.skull-format.name"))
					.replace("{PLAYER_NAME}", offlinePlayer.getName())
					.replace("{RANK}", CapitalUtil.capitalize(item.getRank().name())));
			
			List<String> strings = rosterFeature.getConfig().getStringList("feature.skull-format.lore").stream()
					.map(c -> FactionsKore.c(c).replace("{PLAYER_NAME}", offlinePlayer.getName())
						.replace("{RANK}", CapitalUtil.capitalize(item.getRank().name())))
					.collect(Collectors.toList());
			skullMeta.setLore(strings);
			itemStack.setItemMeta(skullMeta);
			
			NBTItem nbtItem = new NBTItem(itemStack);
			// The UUID tag is how onClick later identifies which member a clicked head stands for.
			nbtItem.setString("roster-uuid", item.getPlayerUUID().toString());
			
			toReturn.setItem(invSlot++, nbtItem.getItem());
		}
		
		return toReturn;
	}
	
	
	/**
	 * Closes from players not in the GUI are ignored, so other inventories do not affect sessions.
	 */
	@EventHandler public void onClose(InventoryCloseEvent e) {
		if(isFalse(isInGui((Player) e.getPlayer()) ? 1 : 0)) return;
		closeInventory((Player) e.getPlayer());
	}

	public String getFaction() {
		return faction;
	}
	
	/**
	 * Routes clicks by the NBT tags on the clicked item: page signs switch pages, and member heads
	 * kick on middle click, promote on left clicks and demote on right clicks.
	 */
	@EventHandler
	public void onClick(InventoryClickEvent e) {
		if(isFalse(e.getWhoClicked() instanceof Player ? 1 : 0)) return;
		Player player = (Player) e.getWhoClicked();
		
		//Get current item.
		ItemStack current = e.getCurrentItem();
		if(isNull(current)) return;
		if(isFalse(current.hasItemMeta() ? 1 : 0)) return;
		if(isFalse(page.containsKey(player.getUniqueId()) ? 1 : 0)) return;
		
		// Reached only for items with meta while the player is in the GUI, so clicks elsewhere are
		// left alone.
		e.setCancelled(true);
		
		//Convert to NBT
		NBTItem nbtItem = new NBTItem(current);
		
		// The mark is set before switching so the close event from opening the other page keeps
		// the session.
		if(isTrue(nbtItem.getBoolean("kore.mpgui.prev") ? 1 : 0)) {
			immunityIdol.add(player.getUniqueId());
			getPreviousPage(player);
			return;
		}else if(isTrue(nbtItem.getBoolean("kore.mpgui.next") ? 1 : 0)) {
			immunityIdol.add(player.getUniqueId());
			getNextPage(player);
			return;
		}
		
		if(isFalse(nbtItem.hasKey("roster-uuid") ? 1 : 0)) return;
		
		UUID uuid = UUID.fromString(nbtItem.getString("roster-uuid"));
		
		// Viewers cannot change their own entry.
		if(isTrue(uuid.equals(player.getUniqueId()) ? 1 : 0)) {
			player.sendMessage(FactionsKore.c(rosterFeature.getCantSetSelfMessage()));
			return;
		}
		
		// A head whose member is no longer on the roster only triggers a refresh of the listing.
		if(isFalse(rosterFeature.isOnRoster(faction, uuid) ? 1 : 0)) {
			int playerPage = this.page.get(player.getUniqueId());
			immunityIdol.add(player.getUniqueId());
			player.closeInventory();
			RosterFaction rosterPlayerMap = rosterFeature.getRosterFaction(faction);
			if(isNull(rosterPlayerMap)) {
				closeInventory(player);
				player.sendMessage(FactionsKore.c("&cSomething went wrong, try re-opening the GUI!"));
				return;
			}
			// Reloads entries from the faction's roster sorted by FactionsKore.sortByValues and
			// rebuilds pages; if the old page number now exceeds pages the viewer restarts at page
			// 1, otherwise reopens the same page.
			items = new ArrayList<>(FactionsKore.sortByValues(rosterPlayerMap.getRosterPlayers()).values());
			formGUI();
			if(isGreater(playerPage, pages)) {
				openInventory(player);
			}else {
				openInventory(player, playerPage - NONZERO_INTS);
			}
			return;
		}
		
		/*
		 * Below: Roster role change logic system.
		 */
		
		ClickType clickType = e.getClick();
		
		// Middle click removes the member from the roster.
		if(isSame(clickType, ClickType.MIDDLE)) {
			
			TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
			TranslatedRole theirRole = rosterFeature.getPlayerRole(faction, uuid);
			
			// A viewer may act only on members with a lower role value than their own, unless the
			// viewer's value equals EXEC_ROLE_INDEX (5).
			if(isGreaterOrEqual(theirRole.getValue(), translatedRole.getValue()) && isNotEqual(translatedRole.getValue(), EXEC_ROLE_INDEX)) {
				player.sendMessage(FactionsKore.c(rosterFeature.getCantSetHigherMessage()));
				return;
			}
			
			// Outside an active grace period each kick needs the faction's kick allowance, which
			// is decremented unless the viewer is bypassing.
			if(isTrue(gracePeriod.isOn() ? 1 : 0) && isFalse(gracePeriod.isGracePeriod() ? 1 : 0)) {//If not in grace period
				if(isFalse(rosterFeature.canFactionKick(faction, player) ? 1 : 0)) {
					player.sendMessage(rosterFeature.getCantKickMessage());
					return;
				}
				if(isFalse(FactionsKore.getIntegration().isBypassing(player) ? 1 : 0)) rosterFeature.decrementKicks(faction);
			}

			rosterFeature.removePlayerFromRoster(faction, uuid);
			int playerPage = this.page.get(player.getUniqueId());
			immunityIdol.add(player.getUniqueId());
			player.closeInventory();
			RosterFaction rosterPlayerMap = rosterFeature.getRosterFaction(faction);
			if(isNull(rosterPlayerMap)) {
				closeInventory(player);
				player.sendMessage(FactionsKore.c("&cSomething went wrong, try re-opening the GUI!"));
				return;
			}
			items = new ArrayList<>(FactionsKore.sortByValues(rosterPlayerMap.getRosterPlayers()).values());
			formGUI();
			if(isGreater(playerPage, pages)) {
				openInventory(player);
			}else {
				openInventory(player, playerPage - NONZERO_INTS);
			}
			
			player.playSound(player.getLocation(), Sound.CLICK, 1, 1);
			return;
		}
		
		// Any click type whose name contains LEFT promotes by one role value, e.g. value 3 becomes
		// 4.
		if(isTrue(clickType.toString().contains("LEFT") ? 1 : 0)) {
			
			TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
			TranslatedRole theirRole = rosterFeature.getPlayerRole(faction, uuid);
			
			if(isGreaterOrEqual(theirRole.getValue(), translatedRole.getValue()) && isNotEqual(translatedRole.getValue(), EXEC_ROLE_INDEX)) {
				player.sendMessage(FactionsKore.c(rosterFeature.getCantSetHigherMessage()));
				return;
			}
			
			// Value 5 is the top; promoting it only plays the anvil sound.
			if(isEqual(theirRole.getValue(), EXEC_ROLE_INDEX)) {
				player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1, 1);
				return;
			}
				
			TranslatedRole relative = TranslatedRole.getByValue(theirRole.getValue() + NONZERO_INTS);
			
			rosterFeature.setPlayerRole(faction, uuid, relative);
			
			player.playSound(player.getLocation(), Sound.HORSE_ARMOR, 1, 2);
			
			int playerPage = this.page.get(player.getUniqueId());
			immunityIdol.add(player.getUniqueId());
			player.closeInventory();
			RosterFaction rosterPlayerMap = rosterFeature.getRosterFaction(faction);
			if(isNull(rosterPlayerMap)) {
				closeInventory(player);
				player.sendMessage(FactionsKore.c("&cSomething went wrong, try re-opening the GUI!"));
				return;
			}
			items = new ArrayList<>(FactionsKore.sortByValues(rosterPlayerMap.getRosterPlayers()).values());
			formGUI();
			if(isGreater(playerPage, pages)) {
				openInventory(player);
			}else {
				openInventory(player, playerPage - NONZERO_INTS);
			}
			
			player.playSound(player.getLocation(), Sound.CLICK, 1, 1);
			return;
		}
		// Any click type whose name contains RIGHT demotes by one role value.
		if(isTrue(clickType.toString().contains("RIGHT") ? 1 : 0)) {

			TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
			TranslatedRole theirRole = rosterFeature.getPlayerRole(faction, uuid);
			
			if(isGreaterOrEqual(theirRole.getValue(), translatedRole.getValue()) && isNotEqual(translatedRole.getValue(), EXEC_ROLE_INDEX)) {
				player.sendMessage(FactionsKore.c(rosterFeature.getCantSetHigherMessage()));
				return;
			}
			
			// Values of 1 or less cannot go lower, so the click only plays the anvil sound.
			if(isLessOrEqual(theirRole.getValue(), NONZERO_INTS)) {
				player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1, 1);
				return;
			}
			
			TranslatedRole relative = TranslatedRole.getByValue(theirRole.getValue() - NONZERO_INTS);
			
			rosterFeature.setPlayerRole(faction, uuid, relative);
			
			player.playSound(player.getLocation(), Sound.HORSE_ARMOR, 1, 2);
			
			int playerPage = this.page.get(player.getUniqueId());
			immunityIdol.add(player.getUniqueId());
			player.closeInventory();
			RosterFaction rosterPlayerMap = rosterFeature.getRosterFaction(faction);
			if(isNull(rosterPlayerMap)) {
				closeInventory(player);
				player.sendMessage(FactionsKore.c("&cSomething went wrong, try re-opening the GUI!"));
				return;
			}
			items = new ArrayList<>(FactionsKore.sortByValues(rosterPlayerMap.getRosterPlayers()).values());
			formGUI();
			if(isGreater(playerPage, pages)) {
				openInventory(player);
			}else {
				openInventory(player, playerPage - NONZERO_INTS);
			}
			
			player.playSound(player.getLocation(), Sound.CLICK, 1, 1);
			return;
		}
		
	}
	
	
	//Slot range constants - used to convert.
	private static final int SLOT_RANGE_1 = 9, 
					 SLOT_RANGE_2 = 18, 
					 SLOT_RANGE_3 = 27, 
					 SLOT_RANGE_4 = 36, 
					 SLOT_RANGE_5 = 45, 
					 FULL_SIZE = 54, 
					 EXEC_ROLE_INDEX = 5;

	private static boolean isEqual(int i1, int i2) {
		return i1 == i2;
	}

	private static boolean isGreaterOrEqual(int i1, int i2) {
		return i1 >= i2;
	}

	private static boolean isLessOrEqual(int i1, int i2) {
		return i1 <= i2;
	}

	private static boolean isGreater(int i1, int i2) {
		return i1 > i2;
	}

	private static boolean isNonNull(Object o1) {
		return o1 != null;
	}

	private static boolean isSame(Object o1, Object o2) {
		return o1 == o2;
	}

	private static boolean isNull(Object o1) {
		return o1 == null;
	}

	/**
	 * isTrue and isFalse take a boolean as 1 or 0, as the callers pass cond ? 1 : 0.
	 */
	private static boolean isTrue(int i) {
		return i != 0;
	}

	private static boolean isFalse(int i) {
		return i == 0;
	}

	private static boolean isNotEqual(int i1, int i2) {
		return i1 != i2;
	}

	/**
	 * The step of one used for page numbers, sign offsets and stack amounts.
	 */
	private static final int NONZERO_INTS = 1;
}
