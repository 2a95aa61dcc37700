/*
 * Records who moves items into or out of a faction's chest and serves those records back as
 * numbered pages. The click and drag handlers turn each inventory action into a text line. save()
 * stamps that line with the configured zone's time and pushes it onto an in-memory per-faction
 * list, newest first, capped at the configured maximum. A repeating asynchronous task started in
 * onEnable takes that buffer under the instance lock and merges it ahead of each faction's stored
 * "saves" list, trimmed to the same maximum; onDisable performs the same merge. getLogs reads
 * buffered lines before stored ones, and "/f chestlogs" is rewritten to a separate chestlogs
 * command; onEnable must run before any handler because it creates the buffer and reads the zone.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Everything is keyed by the faction id string from the integration, and that one id names both
 * the buffer entry and the data config.
 */
public class FactionChestLogsFeature extends Feature {

    public FactionChestLogsFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        // Runs in the constructor, so it happens before onEnable, the handlers or the flush task
        // read or create any per-faction data config.
        setDataFolder();
    }

    /**
     * Ten lines per page, plus one page added unconditionally: 0 lines give 1 page, 23 give 3, and
     * an exact multiple such as 20 also gives 3.
     */
    public int getMaxPages(List<String> input) {
        return (input.size() / 10) + 1;
    }

    /**
     * Counts buffered and stored lines together because getLogs pages over both; 4 buffered and 16
     * stored make 20, and (20 / 10) + 1 = 3.
     */
    public int getMaxPages(String id) {
        int total = 0;
        if (toSaveMap.containsKey(id))
            total+=toSaveMap.get(id).size();
        if (hasDataOn(id))
            total+=getDataConfig(id).getStringList("saves").size();
        return (total / 10) + 1;
    }

    @ConfigValue(isDefault = true, name = "no-page-exists-message")
    public String noPageExists = "&cThere are no logs to display!";

    @ConfigValue(isDefault = true, name = "that-page-doesnt-exist-message")
    public String thatPageExists = "&cThat page doesn't exist!";

    /**
     * Pages are one-based: page 2 gives floor 10 and ceiling 20, so indices 10 to 19 are returned,
     * clipped to the list size, each prefixed with its number as "&e11. &c" followed by the entry.
     */
    public List<String> getLogs(String id, int page) {
        List<String> toReturn = new ArrayList<>();
        int ceiling = page * 10;
        int floor = ceiling - 10;
        // Copied so that appending stored lines below never touches the live buffer list that
        // save() mutates.
        List<String> appendAtStart = toSaveMap.containsKey(id) ? new ArrayList<>(toSaveMap.get(id)) : new ArrayList<>();
        // With no buffered lines and no data config, an empty list is returned rather than a
        // message.
        if (!hasDataOn(id) && appendAtStart.isEmpty())
            return toReturn;
        if (!hasDataOn(id)) {
            int maxPages = getMaxPages(appendAtStart);
            if (page > maxPages) {
                appendAtStart.add("&cThat page doesn't exist!");
                return appendAtStart;
            }
            // The counter starts at floor and is bumped before each use, so the first line of page
            // 1 is numbered 1. AtomicInteger is used because the lambda may only capture
            // effectively final locals.
            AtomicInteger lineNumber = new AtomicInteger(floor);
            return appendAtStart.subList(floor, Math.min(appendAtStart.size(), ceiling)).stream().map(z -> {
                lineNumber.set(lineNumber.get() + 1);
                return "&e" + lineNumber + ". &c" + z;
            }).collect(Collectors.toList());
        }
        AtomicInteger lineNumber = new AtomicInteger(floor);
        Config config = getDataConfig(id);
        // Both lists are newest first and buffered lines are newer than stored ones, so page 1
        // shows the most recent activity.
        appendAtStart.addAll(config.getStringList("saves"));
        return appendAtStart.subList(floor, Math.min(appendAtStart.size(), ceiling)).stream().map(z -> {lineNumber.set(lineNumber.get() + 1); return "&e" + lineNumber + ". &c" + z;}).collect(Collectors.toList());
    }

    @Override
    public void onDisable() {
        // Nothing is flushed unless cancelTask reports success for the periodic flush task.
        if (!cancelTask(bukkitTask))
            return;
        for (String string : toSaveMap.keySet()) {
            Config config;
            List<String> existing;
            if (hasDataOn(string)) {
                config = getDataConfig(string);
                existing = config.getStringList("saves");
            } else {
                config = createDataConfig(string);
                existing = new ArrayList<>();
            }
            // Pending lines are newer than stored ones, so they go in at the front, and the trim
            // that follows drops the oldest tail beyond maxSaves.
            existing.addAll(0, toSaveMap.get(string));
            existing = existing.subList(0, Math.min(existing.size(), maxSaves));
            config.set("saves", existing);
            config.saveConfig();
        }
    }

    /**
     * Maps a faction id to its pending lines, newest first. save, onDisband and the flush task all
     * hold the instance monitor while changing it.
     */
    private volatile Map<String, List<String>> toSaveMap;
    /**
     * Read from feature.time-zone in onEnable; ZoneId.of throws there if the setting is missing or
     * not a valid zone id.
     */
    private ZoneId zoneId;

    @Override
    public void onEnable() {
        toSaveMap = new HashMap<>();

        maxSaves = getConfig().getInt("feature.max-saves");
        zoneId = ZoneId.of(getConfig().getString("feature.time-zone"));

        runSave();
    }

    /**
     * Upper bound on lines kept per faction, applied both to the buffer and to each stored saves
     * list.
     */
    private int maxSaves;

    private void runSave() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            public void run() {
                Map<String, List<String>> snapshot;
                // Uses the same monitor as save() and onDisband(), so no line can be added between
                // the copy and the clear. The disk writes below then run outside the lock.
                synchronized (FactionChestLogsFeature.this) {
                    snapshot = new HashMap<>(toSaveMap);
                    // Clearing the map empties it for new save() calls, which start fresh lists,
                    // while the snapshot still holds the old lists.
                    toSaveMap.clear();
                }
                for (String string : snapshot.keySet()) {
                    Config config;
                    List<String> existing;
                    if (hasDataOn(string)) {
                        config = getDataConfig(string);
                        existing = config.getStringList("saves");
                    } else {
                        config = createDataConfig(string);
                        existing = new ArrayList<>();
                    }
                    existing.addAll(0, snapshot.get(string));
                    existing = existing.subList(0, Math.min(existing.size(), maxSaves));
                    config.set("saves", existing);
                    config.saveConfig();
                }
            }
        };
        // Runs first at once and then every 6000 ticks, which is five minutes at the standard 20
        // ticks per second. The handle is kept so onDisable can cancel it.
        bukkitTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0L, 6000L);
    }

    private BukkitTask bukkitTask;

    @EventHandler
    public synchronized void onDisband(KFactionDisbandEvent e) {
        toSaveMap.remove(e.getFaction());
        if (hasDataOn(e.getFaction()))
            removeDataConfig(e.getFaction());
    }

    /**
     * Builds "<player> <verb> <count> <MATERIAL>" with an optional "(display name)" appended
     * directly after the type. It returns null for click types it does not handle, and save() then
     * records nothing.
     */
    private String parseClickRemoveFromChestInventory(Player player, ItemStack itemStack, ClickType clickType, InventoryAction inventoryAction, Inventory inventory) {
        String clickString = null;
        switch (clickType) {
            case DROP:
                clickString = "dropped 1";
                break;
            case CONTROL_DROP:
                clickString = "dropped " + itemStack.getAmount();
                break;
            case RIGHT:
                // Right-click picks up half the stack rounded up: 5 gives 3 and 4 gives 2.
                clickString = "removed " + (itemStack.getAmount()%2 != 0 ? (itemStack.getAmount()/2) + 1 : itemStack.getAmount()/2);
                break;
            case LEFT:
            case CREATIVE:
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
            case NUMBER_KEY:
                clickString = "removed " + itemStack.getAmount();
                break;
            // Only a collect-to-cursor double click counts. Similar stacks in the chest are summed
            // and capped at one full stack; for example, stacks of 30 and 40 reach 70 and are cut
            // to 64.
            case DOUBLE_CLICK:{
                if (inventoryAction != InventoryAction.COLLECT_TO_CURSOR)
                    break;
                int totalIn = 0;
                for (ItemStack newStack : inventory.getContents()) {
                    if (newStack == null)
                        continue;
                    if (newStack.isSimilar(itemStack))
                        totalIn+= newStack.getAmount();
                    if (totalIn >= itemStack.getMaxStackSize()) {
                        totalIn = itemStack.getMaxStackSize();
                        break;
                    }
                }
                if (totalIn == 0)
                    return null;
                // The cursor can only take up to its free room: with 10 already held of a 64-stack
                // item, min(64, 54) logs "removed 54".
                clickString = "removed " + Math.min(totalIn, itemStack.getMaxStackSize() - itemStack.getAmount());
            }
        }
        if (clickString == null)
            return null;
        String displayNameIn;
        if (itemStack.hasItemMeta() && itemStack.getItemMeta()
                .getDisplayName() != null)
            displayNameIn = "(" + itemStack.getItemMeta().getDisplayName() + ")";
        else
            displayNameIn = "";
        return player.getName() + " " + clickString + " " + itemStack.getType() + displayNameIn;
    }

    /**
     * Right-click places a single item and the other listed clicks place the whole stack. Here the
     * display name is wrapped in &c colour codes, unlike the other parse methods.
     */
    final String parseClickAddFromChestInventory(Player player, ItemStack itemStack, ClickType clickType) {
        String clickString = null;
        switch (clickType) {
            case RIGHT:
                clickString = "added 1";
                break;
            case LEFT:
            case CREATIVE:
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
            case NUMBER_KEY:
                clickString = "added " + itemStack.getAmount();
        }
        if (clickString == null)
            return null;
        String displayNameIn;
        if (itemStack.hasItemMeta() && itemStack.getItemMeta()
                .getDisplayName() != null)
            displayNameIn = "&c(" + itemStack.getItemMeta().getDisplayName() + "&c)";
        else
            displayNameIn = "";
        return player.getName() + " " + clickString + " " + itemStack.getType() + displayNameIn;
    }

    /**
     * Only number-key presses produce a line, reporting the whole stack.
     */
    private String parseClickRemoveFromInventory(Player player, ItemStack itemStack, ClickType clickType) {
        String clickString = null;
        if (clickType == ClickType.NUMBER_KEY)
            clickString = "removed " + itemStack.getAmount();
        if (clickString == null)
            return null;
        String displayNameIn;
        if (itemStack.hasItemMeta() && itemStack.getItemMeta()
                .getDisplayName() != null)
            displayNameIn = "(" + itemStack.getItemMeta().getDisplayName() + ")";
        else
            displayNameIn = "";
        return player.getName() + " " + clickString + " " + itemStack.getType() + displayNameIn;
    }

    /**
     * Shift and creative clicks report the stack amount; a double click reports "added all" with
     * no count.
     */
    private String parseClickAddFromInventory(Player player, ItemStack itemStack, ClickType clickType) {
        String clickString = null;
        switch (clickType) {
            case CREATIVE:
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                clickString = "added " + itemStack.getAmount();
                break;
            case DOUBLE_CLICK:
                clickString = "added all";
                break;
        }
        if (clickString == null)
            return null;
        String displayNameIn;
        if (itemStack.hasItemMeta() && itemStack.getItemMeta()
                .getDisplayName() != null)
            displayNameIn = "(" + itemStack.getItemMeta().getDisplayName() + ")";
        else
            displayNameIn = "";
        return player.getName() + " " + clickString + " " + itemStack.getType() + displayNameIn;
    }

    /**
     * Ignores drags by players with no faction or no faction chest. The cursor from before the
     * drag is captured here, and the logging runs in ChestDragLogTask, which runTask schedules on
     * a later server tick.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) e.getWhoClicked();

        if (!FactionsKore.getIntegration().hasFaction(player))
            return;
        String id = FactionsKore.getIntegration().getPlayerFactionId(player);

        Inventory chestInventory = FactionsKore.getIntegration().getChestInventory(player, id); //if no chest inventory, then dont count it
        if (chestInventory == null)
            return;
        if (player.getOpenInventory() == null)
            return;
        if (player.getOpenInventory().getTopInventory() == null)
            return;

        // A drag that places nothing has nothing to log.
        if (e.getNewItems().isEmpty())
            return;
        ItemStack before = e.getOldCursor();
        if (e.isCancelled())
            return;

        new ChestDragLogTask(this, e, before, chestInventory, player).runTask(getPlugin());
    }

    /**
     * The timestamp is appended to the line without zero padding, so 9 hours, 5 minutes and 3
     * seconds appear as "9:5:3". A null line, as the parse methods return for unhandled clicks, is
     * ignored.
     */
    private synchronized void save(String id, String next) {
        if (next == null)
            return;
        ZonedDateTime zonedDateTime = ZonedDateTime.now(zoneId);
        next = next +
                zonedDateTime.getHour() + ":" +
                zonedDateTime.getMinute() + ":" +
                zonedDateTime.getSecond() + " - " +
                zonedDateTime.getMonthValue() + "/" +
                zonedDateTime.getDayOfMonth() + "/" +
                zonedDateTime.getYear() + " - " + zoneId.getId();
        if (!toSaveMap.containsKey(id))
            toSaveMap.put(id, new ArrayList<>(Collections.singletonList(next)));
        else {
            List<String> toPutIn = toSaveMap.get(id);
            // Inserted at index 0 so the buffer stays newest first, matching the order the flush
            // and getLogs expect.
            toPutIn.add(0, next);
            // Trimming keeps the newest maxSaves lines; the shortened subList view replaces the
            // stored value.
            if (toPutIn.size() > maxSaves)
                toPutIn = toPutIn.subList(0, maxSaves);
            toSaveMap.replace(id, toPutIn);
        }
    }

    /**
     * MONITOR priority with ignoreCancelled means this runs after other handlers and only on
     * clicks that were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) e.getWhoClicked();
        if (!FactionsKore.getIntegration().hasFaction(player))
            return;
        String id = FactionsKore.getIntegration().getPlayerFactionId(player);
        Inventory chestInventory = FactionsKore.getIntegration().getChestInventory(player, id); //if no chest inventory, then dont count it

        if (chestInventory == null)
            return;

        // Only clicks made while this faction's chest is open are considered.
        if (!FactionsKore.getIntegration().isInFactionChest(player, id))
            return;

        if (e.getCurrentItem() == null && e.getCursor() == null)
            return;

        if (e.getClickedInventory() == null)
            return;

        if (e.getAction() == InventoryAction.NOTHING) //we don't care about cancelled actions.
            return;

        //Top inventory - chest inventory
        //By checking for the chest inventory, we can perfectly evaluate whether or not to disregard certain actions

        if (!e.getClickedInventory().equals(chestInventory)) {
            // This branch covers a click in the player's own inventory while the chest is open.
            if (!isAirOrNull(e.getCurrentItem())) {
                if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                    parseClickRemoveFromInventory(player, e.getCurrentItem(), e.getClick());
                    ItemStack current = e.getCurrentItem();
                    //Special condition for shift-clicking, because it could send it to multiple slots -- and thus
                    //multiple times in the inventory!
                    if (e.getClick().toString().contains("SHIFT")) {
                        // Estimates how many items fit in the chest. An empty slot counts 64, a
                        // similar stack that is not full counts its free room, and other stacks
                        // are skipped. Moving 40 past a similar stack of 50 out of 64 gives 14,
                        // then an empty slot makes 78, which is capped to 40.
                        int needToMove = current.getAmount();
                        int canMove = 0;
                        for (ItemStack z : chestInventory.getContents()) {
                            if (z == null)
                                canMove+=64;
                            else if (!z.isSimilar(current))
                                continue;
                            else if (z.getAmount() == z.getMaxStackSize())
                                continue; //account for stacks too big to be sent to this slot
                            else
                                canMove+=z.getMaxStackSize() - z.getAmount();
                            if (canMove >= needToMove) {
                                canMove = needToMove;
                                break;
                            }
                        }
                        if (canMove == 0)
                            return;
                        // A fresh stack of just the type and the fitted count is logged, so the
                        // moved item's display name is not shown.
                        save(id, parseClickAddFromInventory(player, new ItemStack(current.getType(), canMove), e.getClick()));
                    } else
                        save(id, parseClickAddFromInventory(player, e.getCurrentItem(), e.getClick()));
                    return;
                }
            }
            if (!isAirOrNull(e.getCursor())) {
                // A double click on an empty slot of the player's inventory can still collect
                // matching items out of the chest.
                if (e.getClick() == ClickType.DOUBLE_CLICK && isAirOrNull(e.getCurrentItem()))
                    save(id, parseClickRemoveFromChestInventory(player, e.getCursor(), e.getClick(), e.getAction(), chestInventory));
            }
            if (!isAirOrNull(e.getCursor())) {
                ItemStack current = e.getCurrentItem();
                // Uses the same capacity estimate as above, measured against the chest for a shift
                // click made while holding a cursor item.
                if (e.getClick().toString().contains("SHIFT")) {
                    int needToMove = current.getAmount();
                    int canMove = 0;
                    for (ItemStack z : chestInventory.getContents()) {
                        if (z == null)
                            canMove+=64;
                        else if (!z.isSimilar(current))
                            continue;
                        else if (z.getAmount() == z.getMaxStackSize())
                            continue; //account for stacks too big to be sent to this slot
                        else
                            canMove+=z.getMaxStackSize() - z.getAmount();
                        if (canMove >= needToMove) {
                            canMove = needToMove;
                            break;
                        }
                    }
                    if (canMove == 0)
                        return;
                    save(id, parseClickAddFromInventory(player, new ItemStack(current.getType(), canMove), e.getClick()));
                }
            }
            return;
        }
        // The chest itself was clicked while holding something, excluding double clicks, which are
        // handled just below.
        if (!isAirOrNull(e.getCursor()) && e.getClick() != ClickType.DOUBLE_CLICK) {
            ItemStack cursor = e.getCursor();
            ItemStack current = e.getCurrentItem();
            // Shift-moving out of the chest is bounded by the room in the player's inventory,
            // estimated the same way as for the chest.
            if (e.getClick().toString().contains("SHIFT")) {
                int needToMove = current.getAmount();
                int canMove = 0;
                for (ItemStack z : player.getInventory().getContents()) {
                    if (z == null)
                        canMove+=64;
                    else if (!z.isSimilar(current))
                        continue;
                    else if (z.getAmount() == z.getMaxStackSize())
                        continue; //account for stacks too big to be sent to this slot
                    else
                        canMove+=z.getMaxStackSize() - z.getAmount();
                    if (canMove >= needToMove) {
                        canMove = needToMove;
                        break;
                    }
                }
                if (canMove == 0)
                    return;
                save(id, parseClickRemoveFromChestInventory(player,
                        new ItemStack(current.getType(), canMove),
                        e.getClick(), e.getAction(), chestInventory));
            } else if (!isAirOrNull(current) && current.isSimilar(cursor)) { //does this need to be just with shift or not?
                //they've put all or some of it in the current slot
                int room = current.getMaxStackSize() - current.getAmount();
                // Only the free room is logged: a slot of 60 out of 64 with 10 on the cursor gives
                // room 4 and logs "added 4".
                if (room > 0)
                    save(id, parseClickAddFromChestInventory(player,
                            new ItemStack(cursor.getType(), Math.min(room, cursor.getAmount())), e.getClick()));
            } else {
                //they've placed something from their cursor into this item list
                save(id, parseClickAddFromChestInventory(player, e.getCursor(), e.getClick()));
                // When a different item was in the slot, it is swapped onto the cursor, so it is
                // also logged as removed.
                if (!isAirOrNull(current))
                    save(id, parseClickRemoveFromChestInventory(player, current, e.getClick(), e.getAction(), chestInventory));
            }
        }
        // Requires a double click, so it never overlaps the cursor branch above.
        if (!isAirOrNull(e.getCursor()) && e.getClick() == ClickType.DOUBLE_CLICK && isAirOrNull(e.getCurrentItem()))
            save(id, parseClickRemoveFromChestInventory(player, e.getCursor(), e.getClick(), e.getAction(), chestInventory));
        // Requires an empty cursor, which also keeps it apart from the cursor branch above.
        if (!isAirOrNull(e.getCurrentItem()) && isAirOrNull(e.getCursor())) //user takes item from chest into cursor
            save(id, parseClickRemoveFromChestInventory(player, e.getCurrentItem(), e.getClick(), e.getAction(), chestInventory));
        // A number key on an empty chest slot moves the hotbar item in that numbered slot into the
        // chest.
        if (isAirOrNull(e.getCurrentItem()) && isAirOrNull(e.getCursor()) && e.getClick() == ClickType.NUMBER_KEY) {
            save(id, parseClickAddFromChestInventory(player, player.getInventory().getItem(e.getHotbarButton()), e.getClick()));
        }
    }

    /**
     * Both a missing stack and an air stack count as empty.
     */
    final boolean isAirOrNull(ItemStack itemStack) {
        return itemStack == null || itemStack.getType() == Material.AIR;
    }

    @EventHandler
    public void onCommandProcess(PlayerCommandPreprocessEvent e) {
        // Lowercasing makes "/F ChestLogs" match too; the message is split on single spaces.
        String message = e.getMessage().toLowerCase();
        String[] args = message.split(" ");
        if (args.length < 2)
            return;
        if (!args[0].equals("/f"))
            return;
        if (!args[1].equalsIgnoreCase("chestlogs"))
            return;

        int pageRequest = 1;
        // A bare "/f chestlogs" opens page 1.
        if (args.length < 3) {
            e.getPlayer().performCommand("chestlogs " + pageRequest);
            e.setCancelled(true);
            return;
        }
        try {
             pageRequest = Integer.parseInt(args[2]);
        } catch (NumberFormatException ex) {
            // A non-numeric argument is passed through unchanged, leaving its handling to the
            // chestlogs command.
            e.getPlayer().performCommand("chestlogs " + args[2]);
            e.setCancelled(true);
            return;
        }
        // The parsed number is re-rendered, so "03" becomes "chestlogs 3"; the original command is
        // always cancelled.
        e.getPlayer().performCommand("chestlogs " + pageRequest);
        e.setCancelled(true);
    }
}
