/*
 * Runs faction sand bots: placing a tagged item in your own territory creates a SandBot keyed by
 * its block location. Bots are tracked in several maps: by location, by owning faction id, which
 * are active, which the save task handles, and which support blocks feed which bots. A repeating
 * main-thread task calls doSpawn on each active bot and deactivates any that return false. An
 * asynchronous task every minute saves the tracked bots and removes those whose land no longer
 * belongs to their owner. Block, explosion, chunk-buster, disband and outpost-reset events keep
 * the maps in step, and two GUIs let players add paid sand, toggle bots, switch mode or pick a bot
 * up.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.ChunkBusterStartEvent;
import com.fenvalin.kore.event.RaidingOutpostResetEvent;
import com.fenvalin.kore.event.sandbot.SandBotBreakEvent;
import com.fenvalin.kore.event.sandbot.SandBotPlaceEvent;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.object.AntiClickHolder;
import com.fenvalin.kore.object.SandBot;
import com.fenvalin.kore.object.SandBotMode;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.LongHash;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Sets;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTItem;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Fields marked with ConfigValue hold settings and messages for this feature. The runtime maps and
 * sets are created in onEnable and stay null until it runs, so every handler and removeSandBot
 * depends on onEnable having run first.
 */
public class SandBotFeature extends Feature  {

    /**
     * Fills the bottom row of the faction list GUI, slots 45 to 53, before the two toggle buttons
     * replace slots 48 and 50.
     */
    @ConfigValue(name = "filler-item", path = "feature.sand-bot-gui")
    private ItemBuilder guiFiller;
    /**
     * Placed in slot 50 and tagged toggle-all-sandbots=true plus the faction id, which
     * onOtherClick reads back.
     */
    @ConfigValue(name = "toggle-all-on-button", path = "feature.sand-bot-gui")
    private ItemBuilder toggleAllOnButton;
    /**
     * Placed in slot 48 and tagged toggle-all-sandbots=false plus the faction id.
     */
    @ConfigValue(name = "toggle-all-off-button", path = "feature.sand-bot-gui")
    private ItemBuilder toggleAllOffButton;
    /**
     * Title of the 54-slot faction list inventory, colour-translated through FactionsKore.c when
     * the inventory is built.
     */
    @ConfigValue(name = "display-name", path = "feature.sand-bot-gui")
    private String guiName = "&e&lSandBots";
    
    ////////////////////////////////////
    //
    // sand-bot-control-gui
    //
    ////////////////////////////////////
    
    @ConfigValue(name = "display-name", path = "feature.sand-bot-control-gui")
    public String sandBotControlGUI;
    @ConfigValue(name = "filler-item", path = "feature.sand-bot-control-gui")
    public ItemBuilder controlFiller;
    @ConfigValue(name = "add-sand-item", path = "feature.sand-bot-control-gui")
    public ItemBuilder addButton;
    @ConfigValue(name = "bot-info-item", path = "feature.sand-bot-control-gui")
    public ItemBuilder infoButton;
    
    ////////////////////////////////////
    //
    // sand-bot-item
    //
    ////////////////////////////////////
    @ConfigValue(name = "sand-bot-placed-type", isDefault = true)
    public String sandBotPlacedType = "ENCHANTMENT_TABLE";
    /**
     * Capacity cap on a bot's balance. An add-sand click is refused before any charge when balance
     * plus sandAddedPerClick would pass it; for example, 999,500 plus 1,000 gives 1,000,500, which
     * is over 1,000,000.
     */
    @ConfigValue(name = "max-sand-in-bot", isDefault = true)
    private int maxSandInBot = 1000000;
    /**
     * Only read through isOnlyActiveInLoadedChunks.
     */
    @ConfigValue(name = "only-active-in-loaded-chunks", isDefault = true)
    private boolean onlyActiveInLoadedChunks = true;

    /**
     * Shared template for each bot's entry in the faction list. getItems sets its placeholder map
     * for one bot, builds a stack, then clears the placeholders before the next bot.
     */
    @ConfigValue(name = "item-format", path = "feature.sand-bot-gui")
    private ItemBuilder itemFormat;

    /**
     * Hologram lines with FACTION, MODE and STATUS placeholders, handed out unchanged by
     * getSandBotHologram.
     */
    @ConfigValue(isDefault = true, name = "sand-bot-hologram")
    private List<String> sandBotHologram = Arrays.asList("&cSandBot &7owned by &a{FACTION}", "", "&7Mode: &e{MODE}", "&7Status: &e{STATUS}");
    /**
     * TOGGLE is replaced with "&aON" or "&cOFF" by both GUIs.
     */
    @ConfigValue(name = "toggled-bot", isDefault = true)
    private String toggledBot = "&aToggled this bot: {TOGGLE}";
    /**
     * Sent when a list entry points at a location no longer in bots; the list is then rebuilt.
     */
    @ConfigValue(name = "bot-no-longer-exists-message", isDefault = true)
    private String botNoLongerExists = "&cThat bot doesn't exist anymore!";
    /**
     * STATUS shows the value the toggle-all button requested, not how many bots actually changed.
     */
    @ConfigValue(name = "toggled-all-bots-message", isDefault = true)
    private String toggledAllSandbotsMessage = "&aToggled all sandbots: {STATUS}";
    
    /**
     * Sent by both GUIs when adding sand would exceed maxSandInBot.
     */
    @ConfigValue(name = "cant-add-more-sand", isDefault = true)
    private String cantAddMoreSand = "&cYou can't add any more sand to this sand bot!";
    /**
     * MONEY is the full click price, sandPrice times sandAddedPerClick, formatted with commas.
     */
    @ConfigValue(name = "not-enough-money", isDefault = true)
    private String notEnoughMoney = "&cYou need ${MONEY} to add more sand to this sand bot!";
    /**
     * SAND_ADDED is sandAddedPerClick and PRICE is the amount withdrawn.
     */
    @ConfigValue(name = "successfully-added-sand", isDefault = true)
    private String successfullyAddedSand = "&aSuccessfully added &6{SAND_ADDED} &asand to the sand bot for ${PRICE}";
    
    ////////////////////////////////////
    //
    //  LOADED DATA
    //
    ////////////////////////////////////
    private Map<Location, SandBot> bots;
    /**
     * Main-block locations of bots the spawn task drives. Toggles add and remove entries here
     * alongside the SandBot's own on flag, so both must be kept in step.
     */
    private Set<Location> activeBots;
    // Bots that the save task checks and saves.
    private Set<Location> sync;
    /**
     * Support-block location mapped to the bot locations it feeds. Breaking or exploding that
     * block uses this to detach it from each bot.
     */
    private Map<Location, Set<Location>> blockListMap;
    /**
     * The bot whose hopper GUI a player has open. While a player has an entry, every inventory
     * click they make is cancelled by onClick(InventoryClickEvent); the entry is dropped on close.
     */
    private Map<Player, SandBot> currentlyInteracting;
    /**
     * Faction id mapped to its bots. The list size drives the maxSandbots limit, and an entry may
     * remain with an empty list after its bots are removed.
     */
    private Map<String, List<SandBot>> factionBots;
    /**
     * Passed to every SandBot created or loaded.
     */
    @ConfigValue(name = "autoAddFromFactionBank")
    private boolean autoAdd;
    /**
     * Period, in ticks, of the spawn timer started in runSpawn.
     */
    @ConfigValue
    private int spawnSpeed;
    /**
     * Handed to each SandBot and used in onPlace as the half-width of the square searched for
     * bots. For example, radius 2 scans a 5 by 5 area, which is 25 columns.
     */
    @ConfigValue
    private int radius;
    /**
     * Support-block materials from feature.checkMaterial and feature.check-materials. Placing one
     * links it to nearby bots; breaking or exploding one unlinks it.
     */
    private Set<Material> placeableMaterials;
    /**
     * Only placed blocks of this material are checked for the sand-bot NBT tag in onPlace.
     */
    private Material type;
    /**
     * Only read through isAllowFactionGUI.
     */
    @ConfigValue(name = "allow-faction-gui")
    private boolean allowFactionGUI;
    /**
     * Sand added by one add click. Multiplied by sandPrice to get the charge; for example, 1,000
     * times 5 is 5,000.
     */
    @ConfigValue
    private int sandAddedPerClick;
    @ConfigValue
    private int sandPrice;
    /**
     * Read in seconds and turned into milliseconds by onEnable when positive, so 30 becomes 30,000
     * before it is passed to each SandBot. Zero or negative values pass through unchanged.
     */
    @ConfigValue
    private long disableAfterXSecondsOfInactivity;
    
    /**
     * The spawn timer. onDisable uses the result of cancelling it to decide whether to go on.
     */
    private BukkitTask bukkitTask;
    private BukkitTask saveTask;
    
    /**
     * Placement is refused when the faction's list size plus one exceeds this; with 40 bots
     * already placed, 41 is over 40.
     */
    @ConfigValue(name = "max-sandbots", isDefault = true)
    private int maxSandbots = 40;
    @ConfigValue(name = "no-permission-message", isDefault = true)
    private String noPermission = "&cYou don't have permission to use sand bots!";
    @ConfigValue(name = "requires-faction-message", isDefault = true)
    private String requiresFaction = "&cYou must have a faction to use a sand bot!";
    @ConfigValue(name = "must-place-in-territory-message", isDefault = true)
    private String mustPlaceInTerritory = "&cYou must place this in your own territory!";
    @ConfigValue(name = "max-sandbots-reached-message", isDefault = true)
    private String maxSandbotsReachedMessage = "&cYou cannot have more than {MAX_AMOUNT} sand bots placed at one time!";
    @ConfigValue(name = "successfully-placed-message", isDefault = true)
    private String successfullyPlaced = "&aSuccessfully placed a sand-bot!";
    @ConfigValue(name = "faction-gui-disabled-message", isDefault = true)
    private String factionGUIDisabled = "&cThe faction GUI is disabled!";
    @ConfigValue(name = "must-be-in-faction-message", isDefault = true)
    private String mustBeInFaction = "&cYou must be Officer+ to use this!";
    @ConfigValue(name = "must-be-officer-message", isDefault = true)
    private String mustBeOfficerMessage = "&cYou must be Officer+ to use this!";
    /**
     * PLAYER and AMOUNT placeholders; only exposed through a getter.
     */
    @ConfigValue(name = "successfully-given-message", isDefault = true)
    private String successfullyGivenMessage = "&aSuccessfully gave &e{PLAYER} {AMOUNT} &asand bots!";
    @ConfigValue(name = "successfully-received-message", isDefault = true)
    private String successfullyReceivedMessage = "&aYou have been given &e{AMOUNT} &asand bots!";
    @ConfigValue(name = "cant-use-bot-message", isDefault = true)
    private String cantUseBot = "&cYou can't use that sand bot!";
    @ConfigValue(name = "open-gui-message", isDefault = true)
    private String openGUIMessage = "&aOpening sand bot GUI...";
    @ConfigValue(name = "removed-bot-message", isDefault = true)
    private String removedBotMessage = "&aRemoved sand bot.";
    @ConfigValue(name = "switch-mode", isDefault = true)
    private String switchMode = "&aSwitched this sand bot's mode to: {MODE}&a!";
    /**
     * The hopper GUI sends this whenever the status slot is right-clicked while the balance is 0.
     */
    @ConfigValue(name = "cant-switch-on-message", isDefault = true)
    private String cantSwitchOnMessage = "&cYou can't switch this bot on! Its balance is 0!";
    /**
     * Only exposed through getSandbotRanOut.
     */
    @ConfigValue(name = "sandbot-ran-out-message", isDefault = true)
    private String sandbotRanOut = "&cOne of your faction's sandbots just ran out of sand!";
    /**
     * MONEY placeholder; only exposed through getSandbotRefilled.
     */
    @ConfigValue(name = "sandbot-refilled-message", isDefault = true)
    private String sandbotRefilled = "&eOne of your sandbots auto-refilled. This cost your faction &a${MONEY}";
    /**
     * Only sets up the base feature and calls setDataFolder. No maps exist until onEnable runs.
     */
    public SandBotFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();
    }

    /////////////////////
    //
    // Terminate an existing sandbot
    //
    /////////////////////
    public void removeSandBot(Location location) {
        // Locations with no bot return at once, so a second removal of the same bot does nothing.
        if(!bots.containsKey(location))
            return;
        // The saved data config is removed on the calling thread right away. The in-memory and
        // world cleanup below may run a tick later.
        removeDataConfig(LocationUtil.parseToFilename(location));
        // Block changes and inventory closing have to happen on the main server thread. The
        // asynchronous save task calls this method, so off-thread calls schedule the same steps
        // with runTask.
        if(!Bukkit.isPrimaryThread()) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    location.getBlock().setType(XMaterial.AIR.parseMaterial());
                    SandBot sandBot = bots.get(location);
                    // The viewer list is copied before closing, because closing an inventory
                    // changes its viewer list while it is being iterated.
                    List<HumanEntity> list = new ArrayList<>(sandBot.getGui().getViewers());
                    list.forEach(HumanEntity::closeInventory);
                    sandBot.delete();
                    bots.remove(location);
                    sync.remove(location);
                    activeBots.remove(location);
                    // The faction's list is kept even when this was its last bot.
                    if(factionBots.containsKey(sandBot.getOwner())) {
                        factionBots.get(sandBot.getOwner()).remove(sandBot);
                    }
                    // For each spawn location this bot used: if the support block's set holds one
                    // entry, the whole key is dropped; otherwise only this bot's main-block
                    // location is removed from the set.
                    for(Location spawn : sandBot.getSpawnLocations()) {
                        if(blockListMap.containsKey(spawn)) {
                            if(blockListMap.get(spawn).size() == 1) {
                                blockListMap.remove(spawn);
                            } else {
                                blockListMap.get(spawn).remove(sandBot.getMainBlock().getLocation());
                            }
                        }
                    }
                }
            }.runTask(getPlugin());
        } else {
            // Same steps as the scheduled branch, run directly because the caller is already on
            // the main thread.
            location.getBlock().setType(XMaterial.AIR.parseMaterial());
            SandBot sandBot = bots.get(location);
            List<HumanEntity> list = new ArrayList<>(sandBot.getGui().getViewers());
            list.forEach(HumanEntity::closeInventory);
            sandBot.delete();
            bots.remove(location);
            sync.remove(location);
            activeBots.remove(location);
            if(factionBots.containsKey(sandBot.getOwner())) {
                factionBots.get(sandBot.getOwner()).remove(sandBot);
            }
            for(Location spawn : sandBot.getSpawnLocations()) {
                if(blockListMap.containsKey(spawn)) {
                    if(blockListMap.get(spawn).size() == 1) {
                        blockListMap.remove(spawn);
                    } else {
                        blockListMap.get(spawn).remove(sandBot.getMainBlock().getLocation());
                    }
                }
            }
        }
    }

    ////////////////////
    //
    // This is the gui for sandbots
    //
    ////////////////////
    public Inventory getSandbotsGUI(Player player) {
        // Returns null for players without a faction, so callers must check before opening.
        if (!FactionsKore.getIntegration().hasFaction(player)) {
            return null;
        }
        String id = FactionsKore.getIntegration().getPlayerFactionId(player);
        // An empty list is created so getItems can iterate for factions with no bots yet.
        if(!factionBots.containsKey(id))
            factionBots.put(id, new ArrayList<>());
        // The AntiClickHolder marks this inventory, which is how onOtherClick recognises it and
        // cancels clicks in it.
        Inventory toReturn = Bukkit.createInventory(new AntiClickHolder(), 6*9,
                FactionsKore.c(guiName));
        ItemStack[] items = getItems(id);
        for(int i = 0; i < items.length; i++) {
            toReturn.setItem(i, items[i]);
        }
        return toReturn;
    }

    /**
     * Builds 54 slots: one tagged entry per bot in list order from slot 0, then the filler row and
     * the two toggle buttons. The id must already be a factionBots key, since its list is iterated
     * directly.
     */
    public ItemStack[] getItems(String id) {
        ItemStack[] toReturn = new ItemStack[6*9];
        int z = 0;
        Map<String, String> placeholders = new HashMap<>();
        for(SandBot sandBot : factionBots.get(id)) {
            placeholders.put("LOCATION_X", sandBot.getLocation().getBlockX() + "");
            placeholders.put("LOCATION_Y", sandBot.getLocation().getBlockY() + "");
            placeholders.put("LOCATION_Z", sandBot.getLocation().getBlockZ() + "");
            placeholders.put("LOCATION_WORLD", sandBot.getLocation().getWorld().getName() + "");
            placeholders.put("LOCATION", LocationUtil.parseToString(sandBot.getLocation()));
            placeholders.put("SANDBOT_BALANCE", StringUtil.parseCommas(sandBot.getBalance() + ""));
            placeholders.put("SANDBOT_STATUS", sandBot.isOn() ? "&aON" : "&cOFF");
            // itemFormat is shared, so placeholders are set right before getStack and cleared
            // after each bot to keep values from leaking into the next entry.
            itemFormat.placeholderMap(placeholders);
            NBTItem nbtItem = new NBTItem(itemFormat.getStack());
            // These tags let onOtherClick map a clicked entry back to a bot location and its
            // faction.
            nbtItem.setString("location", LocationUtil.parseToString(sandBot.getLocation()));
            nbtItem.setString("factionid", sandBot.getOwner());

            ItemStack placeIn = nbtItem.getItem();
            toReturn[z] = placeIn;

            z++;
            placeholders.clear();
        }
        // Slots 45 to 53 form the bottom row; slots 48 and 50 are then replaced by the buttons.
        for(int i = 45; i < 54; i++) {
            toReturn[i] = guiFiller.getStack();
        }
        NBTItem onNBTItem = new NBTItem(toggleAllOnButton.getStack());
        onNBTItem.setBoolean("toggle-all-sandbots", true);
        onNBTItem.setString("factionid", id);
        toReturn[50] = onNBTItem.getItem();
        NBTItem offNBTItem = new NBTItem(toggleAllOffButton.getStack());
        offNBTItem.setBoolean("toggle-all-sandbots", false);
        offNBTItem.setString("factionid", id);
        toReturn[48] = offNBTItem.getItem();
        return toReturn;
    }

    @EventHandler
    public void onRaidingOutpostReset(RaidingOutpostResetEvent event) {
        // Values are copied first because removeSandBot removes from bots. Every bot in the reset
        // world is removed, whoever owns it.
        List<SandBot> sandBots = new ArrayList<>(bots.values());
        for(SandBot sandBot : sandBots) {
            if(sandBot.getLocation().getWorld() == event.getWorld()) {
                removeSandBot(sandBot.getLocation());
            }
        }
    }
    /////////////////////////////////////////////
    //
    // SandBot GUI listener
    //
    /////////////////////////////////////////////
    @EventHandler(priority = EventPriority.HIGH)
    public void onOtherClick(InventoryClickEvent e) {
        // Handles the faction list GUI. Any click is cancelled while the top inventory has an
        // AntiClickHolder, including clicks in the player's own inventory, but actions only follow
        // for items in the top inventory.
        if(!(e.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) e.getWhoClicked();
        if(player.getOpenInventory() == null) {
            return;
        }
        if(player.getOpenInventory().getTopInventory() == null) {
            return;
        }
        if(!(player.getOpenInventory().getTopInventory().getHolder() instanceof AntiClickHolder)) {
            return;
        }
        // Cancelling before the clicked-inventory checks keeps shift-clicks from the bottom
        // inventory from moving items into the GUI.
        e.setCancelled(true);
        if(e.getClickedInventory() == null) {
            return;
        }
        if(!(e.getClickedInventory().getHolder() instanceof AntiClickHolder)) {
            return;
        }
        if(ItemUtils.isAirOrNull(e.getCurrentItem())) {
            return;
        }
        NBTItem nbtItem = new NBTItem(e.getCurrentItem());

        // The faction comes from the clicked item's tag, not from the clicking player, and must
        // still have a factionBots entry.
        String id = nbtItem.getString("factionid");
        if(!factionBots.containsKey(id)) {
            return;
        }
        // Toggle-all scans every bot and matches on owner. Turning on skips bots with a zero
        // balance, while turning off applies to all of them. activeBots is updated to match so the
        // spawn task follows the new state.
        if(nbtItem.hasTag("toggle-all-sandbots")) {
            boolean value = nbtItem.getBoolean("toggle-all-sandbots");
            for(SandBot sandBot : bots.values()) {
                if(sandBot.getOwner().equals(id)) {
                    if((value && sandBot.getBalance() != 0) || !value) {
                        sandBot.setOn(value);
                        if(value) {
                            activeBots.add(sandBot.getMainBlock().getLocation());
                        } else {
                            activeBots.remove(sandBot.getMainBlock().getLocation());
                        }
                    }
                }
            }
            msg(e.getWhoClicked(), this.toggledAllSandbotsMessage, "STATUS", value ? "&aON" : "&cOFF");
            return;
        }
        // Only bot entries carry a location tag, so the filler stops here.
        if(!nbtItem.hasKey("location")) {
            return;
        }
        // A stale entry is possible when the bot was removed after the list was built; the top
        // inventory is rebuilt from getItems to drop it.
        Location location = LocationUtil.parseToLocation(nbtItem.getString("location"));
        if(!bots.containsKey(location)) {
            msg(player, botNoLongerExists);
            int z = 0;
            for(ItemStack itemStack : getItems(id)) {
                player.getOpenInventory().getTopInventory().setItem(z, itemStack);
                z++;
            }
            player.updateInventory();
            return;
        }
        // Shift-right picks the bot up. SandBotBreakEvent is fired with true as its last argument
        // and can cancel the pickup; otherwise an item holding the current balance is given and
        // the bot is removed.
        if(e.getClick() == ClickType.SHIFT_RIGHT) {
            SandBot sandBot = bots.get(location);
            SandBotBreakEvent breakEvent = new SandBotBreakEvent(player, sandBot, true);
            Bukkit.getPluginManager().callEvent( breakEvent );
            if (breakEvent.isCancelled())
                return;

            // The balance goes into the item's NBT, so placing it again restores the same amount.
            ItemStack toGive = getSandBotStack(1, sandBot.getBalance());
            PlayerUtil.givePlayerItemSafe(player, toGive);
            removeSandBot(location);
            int z = 0;
            for(ItemStack itemStack : getItems(id)) {
                player.getOpenInventory().getTopInventory().setItem(z, itemStack);
                z++;
            }
            player.updateInventory();
        } else if(e.getClick() == ClickType.RIGHT){
            SandBot sandBot = bots.get(location);
            sandBot.setOn(!sandBot.isOn());
            sandBot.updateInventory();
            if(sandBot.isOn()) {
                activeBots.add(sandBot.getMainBlock().getLocation());
            } else {
                activeBots.remove(sandBot.getMainBlock().getLocation());
            }
            msg(player, toggledBot, "TOGGLE", sandBot.isOn() ? "&aON" : "&cOFF");
            int z = 0;
            for(ItemStack itemStack : getItems(id)) {
                player.getOpenInventory().getTopInventory().setItem(z, itemStack);
                z++;
            }
            player.updateInventory();
        } else if(e.getClick() == ClickType.LEFT) {
            // Add sand
            SandBot sandBot = bots.get(location);
            // For example, a sandPrice of 5 and 1,000 sand per click gives a price of 5,000.
            int price = sandPrice * sandAddedPerClick;
            // Capacity is checked before money, so a full bot never charges the player.
            if(sandBot.getBalance() + sandAddedPerClick > this.maxSandInBot) {
                msg(player, cantAddMoreSand);
                return;
            }
            if(!FactionsKore.getEconomy().has(player, price)) {
                msg(player, notEnoughMoney, "MONEY", StringUtil.parseCommas(price));
                return;
            }
            // Add sand can withdraw
            FactionsKore.getEconomy().withdrawPlayer(player, price);
            msg(player,
                    successfullyAddedSand,
                    "SAND_ADDED", StringUtil.parseCommas(sandAddedPerClick),
                    "PRICE", StringUtil.parseCommas(price));
            sandBot.addBalance(sandAddedPerClick);
            sandBot.updateInventory();
            int z = 0;
            for(ItemStack itemStack : getItems(id)) {
                player.getOpenInventory().getTopInventory().setItem(z, itemStack);
                z++;
            }
            player.updateInventory();
        }
    }
    


    /////////////////////
    //
    // Create a sand bot and put it into the set of sandbots, set it as inactive.
    //
    /////////////////////
    public void createSandBot(Location location, String idOwner, int spawnAmount) {
        // Duplicate locations are ignored. Creation itself is scheduled with runTask, so the bot
        // appears in bots on a later tick, even when this is called from the main thread.
        if(bots.containsKey(location))
            return;
        new BukkitRunnable() {
            @Override
            public void run() {
                // New bots start in SAND mode and switched off. spawnAmount takes the argument
                // position that loadAllData fills with the saved balance; onPlace passes the
                // balance from the item.
                SandBot sandBot = new SandBot(autoAdd, sandPrice, sandAddedPerClick, location, radius, spawnAmount, placeableMaterials, idOwner,
                        SandBotMode.SAND, false, SandBotFeature.this.getPlugin(), disableAfterXSecondsOfInactivity, createDataConfig(LocationUtil.parseToFilename(location)));
                bots.put(location, sandBot);
                if(factionBots.containsKey(idOwner)) {
                    factionBots.get(idOwner).add(sandBot);
                } else {
                    factionBots.put(idOwner, new ArrayList<>(Collections.singletonList(sandBot)));
                }
                // Adding it to sync makes the next save-task run check and save it. It is not
                // added to activeBots, so it stays idle until toggled on.
                sync.add(location);
            }
        }.runTask(getPlugin());
    }

    public boolean isAllowFactionGUI() {
        return allowFactionGUI;
    }

    @Override
    public void onDisable() {
        // If cancelTask reports false for the spawn timer, the save task and the bots are left as
        // they are.
        if(!cancelTask(bukkitTask))
            return;
        cancelTask(saveTask);
        for(SandBot sandBot : bots.values()) {
            sandBot.shutDown();
        }
    }

    @Override
    public void onEnable() {
        // bots and sync are read by the asynchronous save task, so they use concurrent
        // collections. blockListMap and currentlyInteracting are only touched from main-thread
        // paths in this class.
        activeBots = Sets.newConcurrentHashSet();
        this.bots = new ConcurrentHashMap<>();
        sync = Sets.newConcurrentHashSet();
        this.factionBots = new ConcurrentHashMap<>();
        currentlyInteracting = new HashMap<>();
        blockListMap = new HashMap<>();
        // Optional.get throws when the configured item type does not match a material, which
        // aborts enabling.
        type = XMaterial.matchXMaterial(getConfig().getString("feature.sand-bot-item.type")).get().parseMaterial();
        placeableMaterials = new HashSet<>();
        // The single checkMaterial key and the check-materials list are both accepted and merged
        // into one set.
        if(getConfig().contains("feature.checkMaterial")) {
            placeableMaterials.add(XMaterial.matchXMaterial(getConfig().getString("feature.checkMaterial")).get().parseMaterial());
        }
        if(getConfig().contains("feature.check-materials")) {
            for(String material : getConfig().getStringList("feature.check-materials")) {
                placeableMaterials.add(XMaterial.matchXMaterial(material).get().parseMaterial());
            }
        }
        // Converts seconds to milliseconds; for example, 30 becomes 30,000.
        if(disableAfterXSecondsOfInactivity > 0) {
            disableAfterXSecondsOfInactivity *= 1000;
        }
        //Load all the data for this feature.
        loadAllData();
        runSpawn();
        runSave();
    }

    /////////////////////
    //
    // Load all the data that had been saved.
    //
    /////////////////////
    private void loadAllData() {
        // Each data config is named after its bot location. Entries whose world is missing, or
        // whose territory now belongs to another faction id, are not loaded but are collected and
        // passed to removeSandBot after the loop.
        new BukkitRunnable() {
            @Override
            public void run() {
                Set<Location> toRemove = new HashSet<>();
                for(String string : getDataConfigs().keySet()) {
                    Config dataConfig = getDataConfigs().get(string);
                    Location location = LocationUtil.parseToLocationFromFileName(string);
                    if(location.getWorld() == null) {
                        toRemove.add(location);
                        continue;
                    }
                    // The owner's list is created before the territory check, so a faction id gets
                    // an entry even when its bot is then skipped.
                    String ownerId = (dataConfig.getString("id"));
                    if(!factionBots.containsKey(ownerId))
                        factionBots.put(ownerId, new ArrayList<>());
                    String ownerAt = FactionsKore.getIntegration().getFactionsIdAt(location);
                    // If the owner changed in this location, or changed territory, just pop
                    if(!ownerAt.equals(ownerId)) {
                        toRemove.add(location);
                        continue;
                    }
                    // SandBotMode.valueOf throws on a mode name with no matching constant, which
                    // ends this load run.
                    int sandLeft = dataConfig.getInt("balance");
                    boolean isOn = dataConfig.getBoolean("status");
                    SandBotMode sandBotMode = SandBotMode.valueOf(dataConfig.getString("mode"));
                    SandBot sandBot = new SandBot(autoAdd, sandPrice, sandAddedPerClick,
                            location, radius, sandLeft, placeableMaterials, ownerId, sandBotMode, isOn, SandBotFeature.this.getPlugin(), disableAfterXSecondsOfInactivity, dataConfig);
                    bots.put(location, sandBot);
                    factionBots.get(ownerId).add(sandBot);
                    // Only bots saved as on are put back into the spawn set.
                    if(isOn) {
                        activeBots.add(location);
                    }
                    // Add all the placements of this sand bot.
                    addPlacements(sandBot);
                }
                for(Location location : toRemove) {
                    removeSandBot(location);
                }
            }
        }.runTask(getPlugin());
    }

    /**
     * Runs one tick later and registers the bot against each of its spawn locations in
     * blockListMap. A new set starts with the main-block location, while an existing set receives
     * getLocation.
     */
    private void addPlacements(SandBot sandBot) {
        new BukkitRunnable() {
            @Override
            public void run() {
                for(Location spawnLoc : sandBot.getSpawnLocations()) {
                    if(blockListMap.containsKey(spawnLoc)) {
                        blockListMap.get(spawnLoc).add(sandBot.getLocation());
                    } else {
                        Set<Location> toPutIn = new HashSet<>();
                        toPutIn.add(sandBot.getMainBlock().getLocation());
                        blockListMap.put(spawnLoc, toPutIn);
                    }
                }
            }
        }.runTaskLater(getPlugin(), 1);
    }
    
    /////////////////////
    //
    // This will run the sand spawning for the active sandbots.
    //
    /////////////////////
    private void runSpawn() {
        // This set is shared across timer runs and cleared at the start of each one. It collects
        // bots to deactivate, because removing from activeBots inside its own forEach is avoided.
        Set<Location> toRemove = new HashSet<>();
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                toRemove.clear();
                activeBots.forEach(l -> {
                    // Every entry in activeBots is expected to have a bot in bots.
                    SandBot z = bots.get(l);
                    // A bot with no spawn locations is skipped this run but stays active.
                    if(z.getSpawnLocations() == null)
                        return;
                    // Each spawn run marks the bot for the save task.
                    sync.add(l);
                    // A false result from doSpawn takes the bot out of the active set.
                    if(!z.doSpawn()) {
                        toRemove.add(l);
                    }
                });
                activeBots.removeAll(toRemove);
            }
        };
        // No start delay; repeats every spawnSpeed ticks.
        bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0L, spawnSpeed);
    }
    
    private void runSave() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                Set<Location> toRemove = new HashSet<>();
                // The set is snapshotted and never cleared here, so each bot stays in sync and is
                // checked every run until removeSandBot drops it.
                Set<Location> toIterate = new HashSet<>(sync);
                for(Location location : toIterate) {
                    SandBot sandBot = bots.get(location);
                    // While the territory at the bot still belongs to its owner, placement is
                    // checked and data saved on this asynchronous thread. Otherwise the bot is
                    // queued for removal.
                    if(FactionsKore.getIntegration().getFactionsIdAt(sandBot.getMainBlock().getLocation()).equals(sandBot.getOwner())) {
                        sandBot.checkPlacement();
                        sandBot.save();
                    } else {
                        toRemove.add(sandBot.getMainBlock().getLocation());
                    }
                }
                // removeSandBot defers its world changes to the main thread when called from here.
                toRemove.forEach(SandBotFeature.this::removeSandBot);
            }
        };
        // 60 times 20 is 1,200 ticks, which is one minute at 20 ticks per second.
        saveTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0L, 60 * 20);
    }

    /////////////////////
    //
    // When a block is placed, we have to check a lot of things in here.
    //
    /////////////////////
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        // Handles two cases: a support block placed near bots, and the placement of a sand-bot
        // item.
        Player player = e.getPlayer();
        int placeAmount;
        Location location = e.getBlockPlaced().getLocation();
        if(e.getItemInHand() == null) {
            return;
        }
        // Placements where the player cannot build are ignored in both cases.
        if(!PlayerUtil.canPlayerBuildThere(e.getPlayer(), e.getBlockPlaced().getLocation())) {
            return;
        }
        // If the type of block doesn't match the type of material be placed
        if(e.getBlock().getType() != type) {
            // Blocks of another material matter only as support blocks.
            if(!placeableMaterials.contains(e.getBlock().getType())) {
                return;
            }
            // Scans the layer one block above the placed block, in a square of side 2*radius+1.
            // For example, radius 3 at x=10 checks x from 7 to 13, and each bot found gains this
            // block as a spawn location.
            Location checkAt = e.getBlockPlaced().getRelative(BlockFace.UP).getLocation();
            Set<Location> set = new HashSet<>();
            for(int x = checkAt.getBlockX() - radius; x <= checkAt.getBlockX() + radius; x++) {
                for(int z = checkAt.getBlockZ() - radius; z <= checkAt.getBlockZ() + radius; z++) {
                    Location check = new Location(checkAt.getWorld(), x, checkAt.getBlockY(), z);
                    if(bots.containsKey(check)) {
                        set.add(check);
                        bots.get(check).addSpawnLocation(e.getBlock().getLocation());
                    }
                }
            }
            // put replaces any set already stored for this location.
            blockListMap.put(e.getBlock().getLocation(), set);
            return;
        }
        if(ItemUtils.isAirOrNull(e.getItemInHand()))
            return;

        ReadableNBT nbt = NBT.readNbt(e.getItemInHand());

        // Only items carrying the tag written by getSandBotStack count as bots.
        if(!nbt.getBoolean("kore.sandbot.is-bot")) {
            return;
        }
        placeAmount = nbt.getInteger("kore.sandbot.balance");
        // The vanilla placement is cancelled once the item is known to be a bot, so every check
        // that fails below leaves no block behind.
        e.setCancelled(true);
        // Checks run in a fixed order: permission, faction, own territory, bot limit, then the API
        // event.
        if(!hasPermission(player)) {
            msg(player, noPermission);
            return;
        }
        if(!FactionsKore.getIntegration().hasFaction(player)) {
            msg(player, requiresFaction);
            return;
        }
        String playerId = FactionsKore.getIntegration().getPlayerFactionId(player);
        String thereId = FactionsKore.getIntegration().getFactionsIdAt(location);
        if(!thereId.equals(playerId)) {
            msg(player, mustPlaceInTerritory);
            return;
        }
        // Factions with no entry yet skip the limit check.
        if(factionBots.containsKey(playerId)) {
            if(factionBots.get(playerId).size() + 1 > maxSandbots) {
                msg(player, maxSandbotsReachedMessage, "MAX_AMOUNT", maxSandbots);
                return;
            }
        }
        // Other plugins can cancel the placement through SandBotPlaceEvent.
        SandBotPlaceEvent placeEvent = new SandBotPlaceEvent(e);
        Bukkit.getPluginManager().callEvent(placeEvent);
        if(placeEvent.isCancelled()) {
            return;
        }
        createSandBot(location, playerId, placeAmount);
        msg(player, successfullyPlaced);
        // One item is consumed by hand. The last item is cleared through NMS from the hand named
        // by the event; otherwise the stack shrinks by one.
        if (e.getItemInHand().getAmount() == 1)
            NMS.getTheNMS().getMagicItems().setItemInHand(player, NMS.getTheNMS().getMagicEvents().getHand(e), null);
        else
            e.getItemInHand().setAmount(e.getItemInHand().getAmount() - 1);
    }

    /////////////////////
    //
    // When a player clicks a sandbot, open its gui
    //
    /////////////////////
    @EventHandler
    public void onClick(PlayerInteractEvent e) {
        // Only right-clicks on a block can open a bot GUI.
        if(e.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Player player = e.getPlayer();
        Location interactedAt = e.getClickedBlock().getLocation();
        if(!bots.containsKey(interactedAt)) {
            return;
        }
        // Cancelled as soon as a bot is hit, before the access checks, so the block's own
        // interaction never runs.
        e.setCancelled(true);
        if(!hasPermission(player)) {
            msg(player, noPermission);
            return;
        }
        if(!FactionsKore.getIntegration().hasFaction(player)) {
            msg(player, requiresFaction);
            return;
        }
        // Build permission at the bot decides who may use it.
        if(!PlayerUtil.canPlayerBuildThere(player, interactedAt)) {
            msg(player, cantUseBot);
            return;
        }
        SandBot sandBot = bots.get(interactedAt);

        // The bot's GUI is refreshed before opening so it shows the current balance and state.
        sandBot.updateInventory();
        player.openInventory(sandBot.getGui());
        // This entry is what routes this player's inventory clicks to the hopper handler below.
        currentlyInteracting.put(player, sandBot);
        msg(player, openGUIMessage);
    }

    /////////////////////
    //
    // If the faction uses a chunkBuster, remove every bot inside of the chunk
    //
    /////////////////////
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChunkBusterUse(ChunkBusterStartEvent event) {
        // Chunk coordinates are packed into long keys. A bot's block coordinates shifted right by
        // 4 give its chunk, so x=37 maps to chunk 2 and x=-1 maps to chunk -1.
        LongSet set = new LongOpenHashSet();
        for (Chunk chunk : event.getChunkBust().getToIterateOver()) {
            set.add(LongHash.toLong(chunk.getX(), chunk.getZ()));
        }
        // Entries are copied because removeSandBot changes bots.
        for(Map.Entry<Location, SandBot> entry : new HashSet<>(bots.entrySet())) {
            long location = LongHash.toLong(entry.getValue().getLocation().getBlockX() >> 4, entry.getValue().getLocation().getBlockZ() >> 4);
            if (set.contains(location))
                removeSandBot(entry.getKey());
        }
    }

    /////////////////////
    //
    // On break
    //
    /////////////////////
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Runs at HIGHEST and skips cancelled breaks, so it only acts on breaks other listeners
        // let through.
        Player player = e.getPlayer();
        // Breaking a support block detaches it from every bot it fed, then stops.
        if(placeableMaterials.contains(e.getBlock().getType())) {
            Location checkAt = e.getBlock().getLocation();
            
            if(blockListMap.containsKey(checkAt)) {
                for(Location location : blockListMap.get(checkAt)) {
                    bots.get(location).removeSpawnLocation(checkAt);
                }
                blockListMap.remove(checkAt);
            }
            return;
        }
        // Blocks that are neither support blocks nor bots are left alone.
        if(!bots.containsKey(e.getBlock().getLocation())) {
            return;
        }
        // Failing access checks cancel the break, so the bot block stays.
        if(!hasPermission(player)) {
            msg(player, noPermission);
            e.setCancelled(true);
            return;
        }
        if(!FactionsKore.getIntegration().hasFaction(player)) {
            msg(player, requiresFaction);
            e.setCancelled(true);
            return;
        }
        SandBot sandBot = bots.get(e.getBlock().getLocation());

        // The last argument is false here and true for a GUI pickup.
        SandBotBreakEvent breakEvent = new SandBotBreakEvent(player, sandBot, false);
        Bukkit.getPluginManager().callEvent(breakEvent);
        if(breakEvent.isCancelled()) {
            e.setCancelled(true);
            return;
        }

        // The dropped item carries the bot's balance in NBT for placing again.
        ItemStack toGive = getSandBotStack(1, sandBot.getBalance());

        e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), toGive);
        e.getBlock().setType(XMaterial.AIR.parseMaterial());
        msg(player, removedBotMessage);
        removeSandBot(e.getBlock().getLocation());
    }

    /////////////////////
    //
    // When a faction disbands, remove every one of its sand bots.
    //
    /////////////////////
    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        // The list is copied because removeSandBot removes bots from it.
        if(!factionBots.containsKey(e.getFaction()))
            return;
        List<SandBot> locations = new ArrayList<>(factionBots.get(e.getFaction()));
        locations.forEach(z -> removeSandBot(z.getLocation()));
    }

    /////////////////////
    //
    // When a player clicks a sand bot
    //
    /////////////////////
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        // Handles the per-bot hopper GUI for players registered in currentlyInteracting.
        if(e.getClickedInventory() == null) {
            return;
        }
        Player player = (Player) e.getWhoClicked();
        if(!currentlyInteracting.containsKey(player)) {
            return;
        }
        // Every click is cancelled while the bot GUI is open, including clicks in the player's own
        // inventory.
        e.setCancelled(true);
        SandBot sandBot = currentlyInteracting.get(player);
        // Only clicks inside the hopper itself trigger an action.
        if(e.getClickedInventory().getType() != InventoryType.HOPPER) {
            return;
        }
        int slotClicked = e.getSlot();
        // The click type's name is matched by substring, so plain and shift clicks of each button
        // behave alike.
        String click = e.getClick().toString();

        // Slot 0 adds sand, with the same capacity and money checks as the list GUI.
        if(slotClicked == 0) {
            // Add sand
            int price = sandPrice * sandAddedPerClick;
            if(sandBot.getBalance() + sandAddedPerClick > this.maxSandInBot) {
                msg(player, cantAddMoreSand);
                return;
            }
            if(!FactionsKore.getEconomy().has(player, price)) {
                msg(player, notEnoughMoney, "MONEY", StringUtil.parseCommas(price));
                return;
            }
            // Add sand can withdraw
            FactionsKore.getEconomy().withdrawPlayer(player, price);
            msg(player, successfullyAddedSand, "SAND_ADDED", sandAddedPerClick, "PRICE", StringUtil.parseCommas(price));
            sandBot.addBalance(sandAddedPerClick);
            sandBot.updateInventory();
            
        } else if(slotClicked == 4) {
            // A left click on slot 4 switches mode and a right click toggles the bot on or off.
            if (click.contains("LEFT")) {
                // switch mode
                SandBotMode sandBotMode = sandBot.getMode();
                int ord = sandBotMode.ordinal();
                // Cycles through the first three constants by ordinal: 0 goes to 1, 1 goes to 2,
                // and 2 wraps to 0.
                SandBotMode newMode = SandBotMode.values()[ord == 2 ? 0 : ord + 1];
                sandBot.setSandBotMode(newMode);
                msg(player, this.switchMode, "MODE", newMode.getModeName());
                sandBot.updateInventory();
            } else if(click.contains("RIGHT")) {
                // Toggle off or on
                boolean status = sandBot.isOn();
                // A zero balance blocks toggling in either direction, including switching a
                // running bot off.
                if(sandBot.getBalance() == 0) {
                    msg(player, cantSwitchOnMessage);
                    return;
                }
                sandBot.setOn(!status);
                msg(player,
                        toggledBot,
                        "TOGGLE", !status ? "&aON" : "&cOFF");
                sandBot.updateInventory();
                // status holds the state before the toggle, so false means the bot was just
                // switched on.
                if(!status) {
                    activeBots.add(sandBot.getMainBlock().getLocation());
                } else {
                    activeBots.remove(sandBot.getMainBlock().getLocation());
                }
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Any inventory close ends the player's bot session.
        currentlyInteracting.remove(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(BlockExplodeEvent e) {
        // Block and entity explosions share one handler.
        handleExplodedBlocks(e.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        handleExplodedBlocks(e.blockList());
    }

    /**
     * A bot caught in the blast drops its item with the current balance and is removed. A support
     * block is instead detached from each bot it fed.
     */
    private void handleExplodedBlocks(List<Block> blocks) {
        for (Block block : blocks) {
            Location blockLocation = block.getLocation();
            if (bots.containsKey(blockLocation)) {
                SandBot sandBot = bots.get(blockLocation);
                // dropItem places the item at the block location rather than scattering it like
                // dropItemNaturally.
                block.getWorld().dropItem(blockLocation, getSandBotStack(1, sandBot.getBalance()));
                removeSandBot(blockLocation);
            } else if (blockListMap.containsKey(blockLocation)) {
                for (Location location : blockListMap.get(blockLocation)) {
                    bots.get(location).removeSpawnLocation(blockLocation);
                }
                blockListMap.remove(blockLocation);
            }
        }
    }
    /////////////////////
    //
    // Returns the itemstack for sand bots
    //
    /////////////////////
    public ItemStack getSandBotStack(int amount, int balance) {
        // The item is built from the feature.sand-bot-item config section with BALANCE filled in.
        // The two NBT tags added below are what onPlace checks and reads.
        ItemStack toReturn = new ItemBuilder("feature.sand-bot-item", getConfig())
                .placeholderAll("BALANCE", balance + "").setAmount(amount).getStack();
        // Start with a sand bot item  
        NBTItem nbtItem = new NBTItem(toReturn);
        nbtItem.setBoolean("kore.sandbot.is-bot", true);
        nbtItem.setInteger("kore.sandbot.balance", balance);
        toReturn = nbtItem.getItem();
        return toReturn;
    }

    public boolean isOnlyActiveInLoadedChunks() {
        return onlyActiveInLoadedChunks;
    }

    /**
     * Returns the held list with its placeholders still unreplaced.
     */
    public List<String> getSandBotHologram() {
        return sandBotHologram;
    }

    public String getFactionGUIDisabled() {
        return factionGUIDisabled;
    }

    public String getMustBeInFaction() {
        return mustBeInFaction;
    }

    public String getMustBeOfficerMessage() {
        return mustBeOfficerMessage;
    }

    public String getSuccessfullyGivenMessage() {
        return successfullyGivenMessage;
    }

    public String getSuccessfullyReceivedMessage() {
        return successfullyReceivedMessage;
    }

    public String getSandbotRanOut() {
        return sandbotRanOut;
    }

    public String getSandbotRefilled() {
        return sandbotRefilled;
    }
}
