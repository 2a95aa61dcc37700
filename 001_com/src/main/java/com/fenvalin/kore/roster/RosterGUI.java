/*
 * Shows a faction's roster as paged chest inventories of player heads, and lets the viewer promote
 * with a left click, demote with a right click and kick with a shift-right click. formGUI builds
 * shared template pages that hold only the footer row and the page buttons, and
 * personalizeInventory copies a template and fills it with that page's skulls for each viewer. The
 * page map records which page each viewer is on, and immunityIdol marks viewers whose next close
 * event comes from a page switch rather than a real close. After every roster change the item list
 * is rebuilt, the templates are re-formed and the viewer's page is reopened.
 */
package com.fenvalin.kore.roster;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.GracePeriodFeature;
import com.fenvalin.kore.feature.RosterFeature;
import com.fenvalin.kore.object.AntiClickHolder;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.kore.util.XSound;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.mojang.authlib.GameProfile;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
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

public class RosterGUI implements Listener {

    private static final Map<UUID, GameProfile> TEXTURE_CACHE = Maps.newConcurrentMap();

    /**
     * Page count, the ceiling of items.size() / 45, so 0 when the roster is empty; set by formGUI.
     */
    private int pages;


    /**
     * Current page per viewer: 0 before the first page is shown, then 1-based; being a key here is
     * what makes a player count as in this GUI.
     */
    private Map<UUID, Integer> page = new HashMap<>();
    /**
     * Viewers whose next InventoryCloseEvent should be ignored because it comes from switching or
     * reopening a page.
     */
    private Set<UUID> immunityIdol;
    /**
     * Template pages keyed from 1 to pages, rewritten on each formGUI call.
     */
    private Map<Integer, Inventory> pagedInventory;

    /**
     * Five rows of heads per page; the sixth row is kept for the footer.
     */
    private static final int MAX_PER_PAGE = 45;

    private List<RosterPlayer> items;
    private RosterFeature rosterFeature;
    private String faction;
    /**
     * Picks an inventory size with one head row per 9 remaining entries plus a footer row, capped
     * at 54: 10 entries give 27, 0 give 18.
     */
    private int convert(int i) {
        if (i <= 9) return 18;
        else if (i <= 18) return 27;
        else if (i <= 27) return 36;
        else if (i <= 36) return 45;
        else if (i <= 45) return 54;
        else return 54;
    }

    public RosterGUI(String idFor, RosterFeature rosterFeature, List<RosterPlayer> items) {
        this.faction = idFor;
        this.rosterFeature = rosterFeature;
        this.items = items;

        this.pagedInventory = new ConcurrentHashMap<>();
        this.immunityIdol = Sets.newConcurrentHashSet();

        // The instance listens for its own click and close events until shutdown unregisters it.
        Bukkit.getPluginManager().registerEvents(this, FactionsKore.get());
        formGUI();
    }

    private void formGUI() {
        ItemStack nextStack = XMaterial.OAK_SIGN.parseItem();
        ItemStack prevStack = XMaterial.OAK_SIGN.parseItem();
        NBTItem nbtItem = new NBTItem(nextStack);
        nbtItem.setBoolean("kore.mpgui.next", true);
        nextStack = nbtItem.getItem();
        nbtItem = new NBTItem(prevStack);
        nbtItem.setBoolean("kore.mpgui.prev", true);
        prevStack = nbtItem.getItem();

        int totalLevels = items.size();
        int takenLevels = 0;
        // Ceiling division: 45 entries give 1 page, 46 give 2.
        if (totalLevels % MAX_PER_PAGE == 0) {
            pages = (totalLevels / MAX_PER_PAGE);
        } else {
            pages = (totalLevels / MAX_PER_PAGE) + 1;
        }

        int z;
        int y;

        ItemStack filler = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(FactionsKore.c("&7"));
        filler.setItemMeta(fillerMeta);

        for (z = 1; z <= pages; z++) {
            // Each page is sized by the entries still left; with 50 entries page 1 gets
            // convert(50)=54 and page 2 gets convert(5)=18.
            Inventory inventory = Bukkit.createInventory(null, Math.min(this.convert(totalLevels - takenLevels), 54), FactionsKore.c(rosterFeature.getConfig().getString("feature.gui-footer.full-gui-name")));

            for (y = inventory.getSize() - 9; y <= inventory.getSize() - 1; y++) {
                // Footer slot keys in the config are absolute slot numbers, so a key like 45 only
                // matches on pages of size 54.
                if (rosterFeature.getConfig().contains("feature.gui-footer.slots." + y)) {
                    ItemBuilder itemBuilder = new ItemBuilder("feature.gui-footer.items." + rosterFeature.getConfig().getString("feature.gui-footer.slots." + y), rosterFeature.getConfig());
                    inventory.setItem(y, itemBuilder.getStack());
                } else {
                    inventory.setItem(y, filler);
                }
            }


            // Only pages after the first get a back button, placed in the first footer slot;
            // onClick finds it by its NBT flag, not by its slot.
            if (z != 1) {
                ItemMeta editedMeta = prevStack.getItemMeta();
                editedMeta.setDisplayName(FactionsKore.c("&f&l< -- Page " + (z - 1)));
                prevStack.setItemMeta(editedMeta);
                inventory.setItem(inventory.getSize() - 9, prevStack); // Last row and first space
            }

            // Only pages before the last get a forward button, in the last footer slot.
            if (z != pages) {
                ItemMeta editedMeta = nextStack.getItemMeta();
                editedMeta.setDisplayName(FactionsKore.c("&f&lPage " + (z + 1) + " -- >"));
                nextStack.setItemMeta(editedMeta);
                inventory.setItem(inventory.getSize() - 1, nextStack); // Last row and last space
            }

            takenLevels = takenLevels + MAX_PER_PAGE;

            pagedInventory.put(z, inventory);
        }
    }

    public boolean isInGui(Player player) {
        return page.containsKey(player.getUniqueId());
    }

    public void shutdown() {
        // Iterates a copy because closing an inventory fires onClose, which can remove entries
        // from page while the loop runs.
        for (UUID uuid : new HashSet<>(this.page.keySet())) {
            Player player = Bukkit.getPlayer(uuid);

            if (player != null && player.isOnline()) {
                player.closeInventory();
            }
        }

        // After this the instance gets no more events, so a closed GUI has to be replaced by a new
        // instance.
        HandlerList.unregisterAll(this);
    }

    public void openInventory(Player player) {
        // Stored as 0 because getNextPage always advances by one, so this shows page 1.
        page.put(player.getUniqueId(), 0);
        immunityIdol.add(player.getUniqueId());

        Wait.waitAsync(() -> this.getNextPage(player));
    }

    /**
     * Shows page+1, since getNextPage advances from the stored value; callers pass the wanted page
     * minus one.
     */
    public void openInventory(Player player, int page) {
        this.page.put(player.getUniqueId(), page);
        immunityIdol.add(player.getUniqueId());

        Wait.waitAsync(() -> this.getNextPage(player));
    }

    public void closeInventory(Player player) {
        // A page switch closes the old inventory first; that close only consumes the marker and
        // keeps the session.
        if (immunityIdol.contains(player.getUniqueId())) {
            immunityIdol.remove(player.getUniqueId());
            return;
        }
        // A real close by any tracked viewer calls shutdown, which closes the GUI for every viewer
        // and unregisters the listener.
        if (page.containsKey(player.getUniqueId())) {
            page.remove(player.getUniqueId());
            shutdown();
        }
    }


    public void getNextPage(Player player) {
        Integer integer = page.get(player.getUniqueId());
        // Unboxes the stored page; on the last page nothing happens, and with an empty roster (0
        // pages) the session is ended instead.
        if (integer == pages) {
            if (pages == 0) {
                immunityIdol.remove(player.getUniqueId());
                Wait.wait(() -> this.closeInventory(player));
            }
            return;
        }
        // Looks up the template for the next page and moves the viewer's page number forward
        // before building their copy.
        Inventory inventory = pagedInventory.get(integer + 1);
        this.page.replace(player.getUniqueId(), integer + 1);

        Inventory toGive = personalizeInventory(inventory, integer + 1);

        // The marker is dropped only after the new inventory is open, so the close event of the
        // old page is still ignored.
        Wait.wait(() -> {
            player.openInventory(toGive);
            immunityIdol.remove(player.getUniqueId());
        });
    }

    public void getPreviousPage(Player player) {
        Integer integer = page.get(player.getUniqueId());
        // Page 1 has no earlier page, so the call does nothing there.
        if (integer == 1) return;
        Inventory inventory = pagedInventory.get(integer - 1);
        this.page.replace(player.getUniqueId(), integer - 1);

        Inventory toGive = personalizeInventory(inventory, integer - 1);

        Wait.wait(() -> {
            player.openInventory(toGive);
            immunityIdol.remove(player.getUniqueId());
        });
    }

    private Inventory personalizeInventory(Inventory inventory, int page) {
        // Builds a fresh inventory per view so skulls are never written into the shared templates;
        // the template contents bring the footer and buttons.
        Inventory toReturn = Bukkit.createInventory(new AntiClickHolder(), inventory.getSize(), FactionsKore.c(rosterFeature.getConfig().getString("feature.gui-footer.full-gui-name")));
        toReturn.setContents(inventory.getContents());
        // Spots taken up by every earlier page
        int previousFreeSpots = 0;
        for (int previousPage = 1; previousPage < page; previousPage++) {
            previousFreeSpots += pagedInventory.get(previousPage).getSize() - 9;
        }
        // Example: pages of 54 and 18 slots; for page 2, previousFreeSpots is 45 and freeSpots is
        // 18-9+45 = 54, so entries 46 to 54 are shown.
        int freeSpots = inventory.getSize() - 9 + previousFreeSpots;
        int z = 0;
        int invSlot = 0;

        for (RosterPlayer rosterPlayer : items) {
            // z is the 1-based position in items, while invSlot fills the new page from slot 0.
            z = z + 1;
            if (z <= previousFreeSpots)
                continue; // fast-forward to new page
            if (z > freeSpots) break;


            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(rosterPlayer.getPlayerUUID());

            ItemStack itemStack = parseSkull(XMaterial.PLAYER_HEAD.parseItem(), offlinePlayer.getName());

            SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();

            // getName can be null for a player the server has never seen, hence the fallback text.
            String playerName = (offlinePlayer.getName() == null ? "Unknown Name" : offlinePlayer.getName());

            // The config name and lore take {PLAYER_NAME} and {RANK} placeholders, with the rank
            // enum name run through CapitalUtil.capitalize.
            skullMeta.setDisplayName(FactionsKore.c(rosterFeature.getConfig().getString("feature.skull-format.name")).replace("{PLAYER_NAME}", playerName).replace("{RANK}", CapitalUtil.capitalize(rosterPlayer.getRank().name())));

            List<String> strings = rosterFeature.getConfig().getStringList("feature.skull-format.lore").stream().map(c -> FactionsKore.c(c).replace("{PLAYER_NAME}", playerName).replace("{RANK}", CapitalUtil.capitalize(rosterPlayer.getRank().name()))).collect(Collectors.toList());

            skullMeta.setLore(strings);
            itemStack.setItemMeta(skullMeta);
            NBTItem nbtItem = new NBTItem(itemStack);
            // The UUID stored here is what onClick reads to find which roster member was clicked.
            nbtItem.setString("roster-uuid", rosterPlayer.getPlayerUUID().toString());

            toReturn.setItem(invSlot++, nbtItem.getItem());
        }

        return toReturn;
    }

    private ItemStack parseSkull(ItemStack item, String name) {
        SkullMeta itemMeta = (SkullMeta) item.getItemMeta();
        // Sets the skull owner by name, which decides which head is shown.
        itemMeta.setOwner(name);
        item.setItemMeta(itemMeta);
        return item;
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Receives every close event on the server; closeInventory ignores players this GUI does
        // not track.
        this.closeInventory((Player) e.getPlayer());
    }

    /**
     * @return Gets the faction being modified.
     */
    public String getFaction() {
        return faction;
    }

    /**
     * Looked up once when the class is initialised and shared by all instances.
     */
    private static final GracePeriodFeature gracePeriod = FactionsKore.get().getFeature(GracePeriodFeature.class);
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if ((!(e.getWhoClicked() instanceof Player)))
            return;
        Player player = (Player) e.getWhoClicked();
        ItemStack current = e.getCurrentItem();

        // Each instance has its own listener, so it only handles players in its own page map.
        if (!page.containsKey(player.getUniqueId()))
            return;

        // Cancelled before any other check, so no item can be taken out of a tracked view, footer
        // filler included.
        e.setCancelled(true);

        if (ItemUtils.isAirOrNull(current)) return;

        NBTItem nbtItem = new NBTItem(current);
        if (nbtItem.getBoolean("kore.mpgui.prev")) {
            // The marker keeps the close caused by the page switch from ending the session.
            this.immunityIdol.add(player.getUniqueId());
            this.getPreviousPage(player);
            return;
        } else if (nbtItem.getBoolean("kore.mpgui.next")) {
            this.immunityIdol.add(player.getUniqueId());
            this.getNextPage(player);
            return;
        }


        if (!nbtItem.hasKey("roster-uuid")) return;


        UUID uuid = UUID.fromString(nbtItem.getString("roster-uuid"));
        // Players may not change their own entry unless the integration reports them as bypassing.
        if (uuid.equals(player.getUniqueId()) && !FactionsKore.getIntegration().isBypassing(player)) {
            rosterFeature.msg(player, rosterFeature.getCantSetSelfMessage());
            return;
        }


        // The clicked member has left the roster since the page was built, so the view is rebuilt
        // from current data instead of acting on them.
        if (!rosterFeature.isOnRoster(faction, uuid)) {
            int playerPage = page.get(player.getUniqueId());
            immunityIdol.add(player.getUniqueId());
            player.closeInventory();
            // The immunity set just above is consumed by the close event from
            // player.closeInventory(), so a later closeInventory here really ends the session.
            RosterFaction rosterFaction = rosterFeature.getRosterFaction(faction);

            if (rosterFaction == null) {
                this.closeInventory(player);
                player.sendMessage(FactionsKore.c("&cSomething went wrong, try re-opening the GUI!"));
                return;
            }

            this.items = new ArrayList<>(FactionsKore.sortByValues(rosterFaction.getRosterPlayers()).values());
            this.formGUI();

            // Reopens the same page, passing playerPage - 1 because getNextPage advances by one;
            // if the list shrank, e.g. page 3 when only 2 pages remain, it falls back to page 1.
            if (playerPage > pages) {
                this.openInventory(player);
            } else {
                this.openInventory(player, playerPage - 1);
            }
            return;
        }


        ClickType clickType = e.getClick();

        if (clickType == ClickType.SHIFT_RIGHT) {
            // Shift right click is to kick them.

            TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
            TranslatedRole theirRole = rosterFeature.getPlayerRole(this.faction, uuid);

            // Only members ranked strictly below the viewer can be changed, unless the viewer's
            // role value is 5; e.g. a viewer of value 3 cannot act on a member of value 3.
            if (theirRole.getValue() >= translatedRole.getValue() && translatedRole.getValue() != 5) {
                rosterFeature.msg(player, rosterFeature.getCantSetHigherMessage(), "RANK", CapitalUtil.capitalize(translatedRole.name()));
                return;
            }

            // Decrement kicks remaining.
            if(gracePeriod.isOn() && !gracePeriod.isGracePeriod()) {
                // Bypassing players still need canFactionKick to pass, but their kicks are not
                // subtracted.
                if (!rosterFeature.canFactionKick(faction, player)) {
                    rosterFeature.msg(player, rosterFeature.getCantKickMessage());
                    return;
                } else if (!FactionsKore.getIntegration().isBypassing(player)) {
                    rosterFeature.decrementKicks(faction);
                }
            }

            rosterFeature.removePlayerFromRoster(faction, uuid);

            // Same refresh as the removal case above: rebuild items, re-form the pages, reopen the
            // viewer's page and play a click.
            int playerPage = page.get(player.getUniqueId());
            immunityIdol.add(player.getUniqueId());
            player.closeInventory();
            RosterFaction rosterFaction = rosterFeature.getRosterFaction(faction);

            if (rosterFaction == null) {
                this.closeInventory(player);
                player.sendMessage(FactionsKore.c("&cSomething went wrong, try re-opening the GUI!"));
                return;
            }

            this.items = new ArrayList<>(FactionsKore.sortByValues(rosterFaction.getRosterPlayers()).values());
            this.formGUI();

            if (playerPage > pages) {
                this.openInventory(player);
            } else {
                this.openInventory(player, playerPage - 1);
            }

            player.playSound(player.getLocation(), XSound.UI_BUTTON_CLICK.parseSound(), 1.0F, 1.0F);
        } else if (clickType.toString().contains("LEFT")) {
            // Left click is to promote.

            TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
            TranslatedRole theirRole = rosterFeature.getPlayerRole(this.faction, uuid);

            if (theirRole.getValue() >= translatedRole.getValue() && translatedRole.getValue() != 5) {
                rosterFeature.msg(player, rosterFeature.getCantSetHigherMessage(), "RANK", CapitalUtil.capitalize(translatedRole.name()));
                return;
            }

            // Max promotion level.
            if (theirRole.getValue() == 5) {
                player.playSound(player.getLocation(), XSound.BLOCK_ANVIL_LAND.parseSound(), 1.0F, 1.0F);
                return;
            }

            // Raises the role by one step, e.g. value 2 becomes 3; the rank check above still lets
            // the viewer promote someone to their own level.
            TranslatedRole relative = TranslatedRole.getByValue(theirRole.getValue() + 1);
            rosterFeature.setPlayerRole(this.faction, uuid, relative);
            player.playSound(player.getLocation(), XSound.ENTITY_HORSE_ARMOR.parseSound(), 1.0F, 2.0F);

            int playerPage = page.get(player.getUniqueId());
            immunityIdol.add(player.getUniqueId());
            player.closeInventory();
            RosterFaction rosterFaction = rosterFeature.getRosterFaction(faction);

            if (rosterFaction == null) {
                this.closeInventory(player);
                player.sendMessage(FactionsKore.c("&cSomething went wrong, try re-opening the GUI!"));
                return;
            }

            this.items = new ArrayList<>(FactionsKore.sortByValues(rosterFaction.getRosterPlayers()).values());
            this.formGUI();

            if (playerPage > pages) {
                this.openInventory(player);
            } else {
                this.openInventory(player, playerPage - 1);
            }

            player.playSound(player.getLocation(), XSound.UI_BUTTON_CLICK.parseSound(), 1.0F, 1.0F);
        } else if (clickType.toString().contains("RIGHT")) {
            // Right click is to demote.

            TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
            TranslatedRole theirRole = rosterFeature.getPlayerRole(this.faction, uuid);

            if (theirRole.getValue() >= translatedRole.getValue() && translatedRole.getValue() != 5) {
                rosterFeature.msg(player, rosterFeature.getCantSetHigherMessage(), "RANK", CapitalUtil.capitalize(translatedRole.name()));
                return;
            }

            // Min demotion level.
            if (theirRole.getValue() <= 1) {
                player.playSound(player.getLocation(), XSound.BLOCK_ANVIL_LAND.parseSound(), 1.0F, 1.0F);
                return;
            }

            // Lowers the role by one step, e.g. value 3 becomes 2, and then reopens the same page.
            TranslatedRole relative = TranslatedRole.getByValue(theirRole.getValue() - 1);
            rosterFeature.setPlayerRole(this.faction, uuid, relative);
            player.playSound(player.getLocation(), XSound.ENTITY_HORSE_ARMOR.parseSound(), 1.0F, 2.0F);

            int playerPage = page.get(player.getUniqueId());
            immunityIdol.add(player.getUniqueId());
            player.closeInventory();
            RosterFaction rosterFaction = rosterFeature.getRosterFaction(faction);

            if (rosterFaction == null) {
                this.closeInventory(player);
                player.sendMessage(FactionsKore.c("&cSomething went wrong, try re-opening the GUI!"));
                return;
            }

            this.items = new ArrayList<>(FactionsKore.sortByValues(rosterFaction.getRosterPlayers()).values());
            this.formGUI();

            if (playerPage > pages) {
                this.openInventory(player);
            } else {
                this.openInventory(player, playerPage - 1);
            }

            player.playSound(player.getLocation(), XSound.UI_BUTTON_CLICK.parseSound(), 1.0F, 1.0F);
        }
    }

}
