/*
 * Keeps the item counts for one faction collector block, shows them in a five-slot hopper menu and
 * a floating hologram, and turns them into money or TNT-bank deposits. Other code feeds items in
 * through addItem, and each constructor ends by calling place, which writes the block, the saved
 * data and the hologram and starts the auto-sell timer. Selling runs through sell(Player,
 * boolean). A null player means an automatic sale credited to the faction balance, and doNotSell
 * only prices the stock. After a real sale the menu and hologram are rebuilt from the same amounts
 * map, and player sales are written to the data config's recent-sells log.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.event.collectors.AutoCollectorSellEvent;
import com.fenvalin.kore.event.collectors.PlayerCollectorSellEvent;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.integration.hologram.Hologram;
import com.fenvalin.kore.integration.outposts.OutpostHook;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class CollectionBeacon {
    /**
     * Not final because updateInventory, addItem and updateHologram replace it with a new hologram
     * at the same spot when the current one reports itself deleted.
     */
    private Hologram hologram;
    private final Block block;
    private final String id;
    private final Config parentConfig;
    private final Config dataConfig;
    private final Inventory inventory;
    private final Plugin plugin;
    /**
     * Count per collectable material. Only keys present here are accepted by addItem, and sell
     * resets counts in place rather than removing keys.
     */
    private final Map<Material, Integer> amounts;
    /**
     * Outpost name to sell multiplier, filled from the feature.outpost-boost.types section each
     * time place runs.
     */
    private Map<String, Double> outpostBoosts;
    /**
     * When true, a real sale pushes TNT into the faction's TNT bank instead of pricing it.
     */
    private boolean deposit;
    private boolean useKiernan;
    /**
     * Maximum number of entries kept in recent-sells. The oldest entry is dropped before a new one
     * is added at the front.
     */
    private int logs;
    private double kiernanBoost;
    private boolean autoSelling;
    /**
     * Only set through its setter; while false, TNT the bank refuses stays in the collector.
     */
    private boolean sellTNTWhenBankIsFull;
    private Feature collectionBeaconFeature;
    /**
     * Resolved reflectively on the collectors feature. It stays null when that class declares no
     * such method, and sell then stamps log entries with the system default zone.
     */
    private Method getTimeZoneID;
    private String sellMessage;
    private String depositMessage;
    private String outpostAddonMessage;
    private XMaterial blockMaterial;

    /**
     * Handle of the repeating auto-sell timer that runTask stores, so that cancelTask can stop it.
     */
    private BukkitTask bukkitTask;
    /**
     * Time of the last hologram refresh done by addItem. It starts at construction time, so the
     * first refresh happens no sooner than ten seconds after creation.
     */
    private long lastAdded;

    /**
     * Builds a collector whose tracked materials come from the feature.types list, each starting
     * at zero. A type that appears twice collapses into one key.
     */
    public CollectionBeacon(Hologram hologram, Block block, String id, Config dataConfig, Config parentConfig, Plugin plugin, XMaterial blockMaterial) {
        this.lastAdded = System.currentTimeMillis();
        this.block = block;
        this.hologram = hologram;
        this.id = id;
        this.collectionBeaconFeature = FactionsKore.get().getFeature("collectors");
        try {
            // The lookup failing is not an error; the field simply stays null.
            this.getTimeZoneID = collectionBeaconFeature.getClass().getDeclaredMethod("getTimeZoneID");
        } catch (NoSuchMethodException ignored) {}

        amounts = new HashMap<>();
        for (String string : parentConfig.getStringList("feature.types")) {
            amounts.put(XMaterial.matchXMaterial(string).get().parseMaterial(), 0);
        }
        autoSelling = false;
        this.dataConfig = dataConfig;
        this.parentConfig = parentConfig;
        this.plugin = plugin;
        // The menu is built only after block and id are set, because its NBT tags use the block
        // location and its title uses the faction tag.
        this.inventory = createInventory();
        this.blockMaterial = blockMaterial;
        // blockMaterial must be assigned before this call, since place sets the block to that
        // material.
        this.place();

        this.sellMessage = collectionBeaconFeature.getConfig().getString("feature.sell-messages.sell", "&eSold &a${MONEY} &eworth of items and deposited it into your balance!");
        this.depositMessage = collectionBeaconFeature.getConfig().getString("feature.sell-messages.deposit", "&eDeposited &c{TNT} &etnt into your faction's tnt bank!");
        this.outpostAddonMessage = collectionBeaconFeature.getConfig().getString("feature.sell-messages.outpost-boost-addon", "&7&o({BOOST}x Outpost Boost)");
    }

    public CollectionBeacon(Hologram hologram, Block block, String id, Config dataConfig, Config parentConfig, Plugin plugin) {
        this(hologram, block, id, dataConfig, parentConfig, plugin, XMaterial.BEACON);
    }

    /**
     * Restores a collector from saved counts; the given map is kept as the live amounts map, not
     * copied.
     */
    public CollectionBeacon(Hologram hologram, Block block, String id, Map<Material, Integer> override, Config dataConfig, Config parentConfig, Plugin plugin, boolean autoSelling, XMaterial blockMaterial) {
        this.lastAdded = System.currentTimeMillis();
        this.collectionBeaconFeature = FactionsKore.get().getFeature("collectors");
        this.block = block;
        this.hologram = hologram;
        this.id = id;
        this.autoSelling = autoSelling;
        this.amounts = override;
        this.dataConfig = dataConfig;
        this.parentConfig = parentConfig;
        this.plugin = plugin;
        this.inventory = createInventory();
        this.blockMaterial = blockMaterial;
        this.place();

        this.sellMessage = collectionBeaconFeature.getConfig().getString("feature.sell-messages.sell", "&eSold &a${MONEY} &eworth of items and deposited it into your balance!");
        this.depositMessage = collectionBeaconFeature.getConfig().getString("feature.sell-messages.deposit", "&eDeposited &c{TNT} &etnt into your faction's tnt bank!");
        this.outpostAddonMessage = collectionBeaconFeature.getConfig().getString("feature.sell-messages.outpost-boost-addon", "&7&o({BOOST}x Outpost Boost)");
    }

    public CollectionBeacon(Hologram hologram, Block block, String id, Map<Material, Integer> override, Config dataConfig, Config parentConfig, Plugin plugin, boolean autoSelling) {
        this(hologram, block, id, override, dataConfig, parentConfig, plugin, autoSelling, XMaterial.BEACON);
    }

    private void runTask() {
        // Starts immediately and repeats every 1200 ticks (20 × 60, about one minute at the normal
        // tick rate). Each run sells only while auto-selling is on, passing a null player.
        this.bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (isAutoSelling()) {
                    sell(null);
                }
            }
        }.runTaskTimer(plugin, 0L, 20 * 60);
    }

    /**
     * Builds the menu once for the constructor; later refreshes write into the same inventory
     * through updateInventory.
     */
    private Inventory createInventory() {
        // The holder is a fresh Holder, and the title replaces {FACTION} with the owning faction's
        // tag.
        Inventory toReturn = Bukkit.createInventory(new Holder(), InventoryType.HOPPER, FactionsKore.c(parentConfig.getString("feature.gui.display-name").replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id))));
        ItemBuilder sellItemBuilder = new ItemBuilder("feature.gui.sell-button", parentConfig);
        Map<String, String> mappings = new HashMap<>();
        // Each material's name becomes a placeholder holding its count, next to TOTAL_ITEMS.
        // Potential money is fixed at 0.0 here and priced by later refreshes.
        amounts.keySet().forEach(z -> mappings.put(z.toString(), amounts.get(z) + ""));
        int totalItems = amounts.values().stream().mapToInt(i -> i).sum();
        mappings.put("TOTAL_ITEMS", String.valueOf(totalItems));
        mappings.put("POTENTIAL_MONEY", "0.0");
        sellItemBuilder.placeholderMap(mappings);

        ItemStack sellItem = sellItemBuilder.getStack();
        ItemMeta itemMeta = sellItem.getItemMeta();
        itemMeta.setDisplayName(FactionsKore.c(parentConfig.getString("feature.gui.sell-button.name")));
        if (parentConfig.getBoolean("feature.gui.sell-button.is-glowing")) {
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        sellItem.setItemMeta(itemMeta);
        // The boolean flag marks the stack as the sell button, and the serialized block location
        // ties it to this collector.
        NBTItem nbtItem = new NBTItem(sellItem);
        nbtItem.setBoolean("kore.collectors.is-sell-item", true);
        nbtItem.setString("kore.collectors.id", LocationUtil.parseToString(getLocation()));
        sellItem = nbtItem.getItem();

        List<String> loggedLore = new ArrayList<>();
        // Entries have the form name:money:tnt:flag - timestamp, newest first as sell writes them.
        // An empty list gives a single "No recent sells!" line.
        List<String> list = dataConfig.getStringList("recent-sells");
        Iterator<String> iterator = list.iterator();
        if (!iterator.hasNext()) {
            loggedLore.add("&aNo recent sells!");
        }
        while (iterator.hasNext()) {
            String string = iterator.next();
            // The ISO timestamp contains colons of its own, so after this split, index 3 holds
            // only the flag, the " - " separator and the start of the timestamp. Splitting again
            // on " - " below isolates the flag.
            String[] split = string.split(":");
            String name = split[0];
            BigDecimal totalAmount = BigDecimal.valueOf(Double.parseDouble(split[1]));
            int totalTnt = Integer.parseInt(split[2]);
            // The boosted flag is followed by " - " and the sell timestamp
            boolean wasBoosted = Boolean.parseBoolean(split[3].split(" - ")[0].trim());

            loggedLore.add(FactionsKore.c("&a" + name));

            // Each entry produces a name line and a detail line. The money part appears only when
            // it is above zero and the TNT part only when it is non-zero, so an entry with 0 money
            // and 64 TNT shows just the TNT count. Entries are separated by a blank line, with
            // none after the last.
            String insertMoney = totalAmount.compareTo(BigDecimal.ZERO) > 0 ? " &a$" + StringUtil.parseCommas(totalAmount.toString()) : "";
            String insertTnt = totalTnt != 0 ? " &c" + StringUtil.parseCommas(String.valueOf(totalTnt)) : "";
            String insertBoosted = wasBoosted ? " &f&lBOOSTED" : "";
            loggedLore.add(FactionsKore.c("&7-" + insertMoney + insertTnt + insertBoosted));

            if (iterator.hasNext()) {
                loggedLore.add(" ");
            }
        }
        ItemStack filler;
        filler = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
        ItemMeta itemMeta1 = filler.getItemMeta();
        itemMeta1.setDisplayName(FactionsKore.c("&7"));
        filler.setItemMeta(itemMeta1);

        // With the toggle enabled, slot 2 holds the toggle item showing the current state, tagged
        // as the auto-sell button for this collector.
        if (parentConfig.getBoolean("feature.gui.sell-toggle.is-enabled")) {
            ItemBuilder itemBuilder = new ItemBuilder("feature.gui.sell-toggle", parentConfig);
            itemBuilder.placeholderAll("AUTO_SELL_STATUS", autoSelling ? "&a&lENABLED" : "&c&lDISABLED");

            NBTItem nbt = new NBTItem(itemBuilder.getStack());
            nbt.setBoolean("kore.collectors.is-auto-sell", true);
            nbt.setString("kore.collectors.id", LocationUtil.parseToString(getLocation()));

            itemBuilder.setNBTItem(nbt);

            toReturn.setItem(2, itemBuilder.getStack());
        } else {
            toReturn.setItem(2, filler);
            // With the toggle disabled in config, auto-selling is forced off, so the timer never
            // sells even if it was on before.
            autoSelling = false;
        }

        ItemStack logged = new ItemBuilder("feature.gui.log-info", parentConfig).setLore(loggedLore).getStack();
        // Hopper layout: 0 is the sell button, 1 and 3 are filler, 2 is the toggle or filler, and
        // 4 is the recent-sells log.
        toReturn.setItem(0, sellItem);
        toReturn.setItem(1, filler);
        toReturn.setItem(3, filler);
        toReturn.setItem(4, logged);

        return toReturn;
    }

    private void updateInventory() {
        updateInventory(false);
    }

    /**
     * Rebuilds every slot of the existing menu with fresh counts and a priced POTENTIAL_MONEY.
     * Unless ignoreHologram is true, it then rewrites all hologram lines.
     */
    public void updateInventory(boolean ignoreHologram) {
        // Writing into the same inventory object means players who already have it open see the
        // new items.
        Inventory toReturn = inventory;
        ItemBuilder sellItemBuilder = new ItemBuilder("feature.gui.sell-button", parentConfig);
        Map<String, String> mappings = new HashMap<>();
        amounts.keySet().forEach(z -> mappings.put(z.toString(), amounts.get(z) + ""));
        int totalItems = amounts.values().stream().mapToInt(i -> i).sum();
        mappings.put("TOTAL_ITEMS", String.valueOf(totalItems));
        mappings.put("POTENTIAL_MONEY", getPotentialSell());
        sellItemBuilder.placeholderMap(mappings);

        ItemStack sellItem = sellItemBuilder.getStack();
        ItemMeta itemMeta = sellItem.getItemMeta();
        itemMeta.setDisplayName(FactionsKore.c(parentConfig.getString("feature.gui.sell-button.name")));
        if (parentConfig.getBoolean("feature.gui.sell-button.is-glowing")) {
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        sellItem.setItemMeta(itemMeta);
        NBTItem nbtItem = new NBTItem(sellItem);
        nbtItem.setBoolean("kore.collectors.is-sell-item", true);
        nbtItem.setString("kore.collectors.id", LocationUtil.parseToString(getLocation()));
        sellItem = nbtItem.getItem();

        List<String> loggedLore = new ArrayList<>();
        List<String> list = dataConfig.getStringList("recent-sells");
        Iterator<String> iterator = list.iterator();
        if (!iterator.hasNext()) {
            loggedLore.add("&aNo recent sells!");
        }
        while (iterator.hasNext()) {
            String string = iterator.next();
            String[] split = string.split(":");
            String name = split[0];
            BigDecimal totalAmount = BigDecimal.valueOf(Double.parseDouble(split[1]));
            int totalTnt = Integer.parseInt(split[2]);
            // The boosted flag is followed by " - " and the sell timestamp
            boolean wasBoosted = Boolean.parseBoolean(split[3].split(" - ")[0].trim());

            loggedLore.add(FactionsKore.c("&a" + name));

            // toPlainString avoids exponent notation. A logged 1.0E10 would print as 1.0E+10 with
            // toString but as 10000000000 here.
            String insertMoney = totalAmount.compareTo(BigDecimal.ZERO) > 0 ? " &a$" + StringUtil.parseCommas(totalAmount.toPlainString()) : "";
            String insertTnt = totalTnt != 0 ? " &c" + StringUtil.parseCommas(String.valueOf(totalTnt)) : "";
            String insertBoosted = wasBoosted ? " &f&lBOOSTED" : "";
            loggedLore.add(FactionsKore.c("&7-" + insertMoney + insertTnt + insertBoosted));

            if (iterator.hasNext()) {
                loggedLore.add(" ");
            }
        }
        ItemStack filler;
        // A configured filler-item section takes precedence over the default gray pane with a
        // blank name.
        if (parentConfig.contains("feature.gui.filler-item")) {
            filler = new ItemBuilder(parentConfig.getConfigurationSection("feature.gui.filler-item")).getStack();
        } else {
            filler = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
            ItemMeta itemMeta1 = filler.getItemMeta();
            itemMeta1.setDisplayName(FactionsKore.c("&7"));
            filler.setItemMeta(itemMeta1);
        }

        if (parentConfig.getBoolean("feature.gui.sell-toggle.is-enabled")) {
            ItemBuilder itemBuilder = new ItemBuilder("feature.gui.sell-toggle", parentConfig);
            itemBuilder.placeholderAll("AUTO_SELL_STATUS", autoSelling ? "&a&lENABLED" : "&c&lDISABLED");

            NBTItem nbt = new NBTItem(itemBuilder.getStack());
            nbt.setBoolean("kore.collectors.is-auto-sell", true);
            nbt.setString("kore.collectors.id", LocationUtil.parseToString(getLocation()));

            itemBuilder.setNBTItem(nbt);

            toReturn.setItem(2, itemBuilder.getStack());
        } else {
            toReturn.setItem(2, filler);
            autoSelling = false;
        }

        ItemStack logged = new ItemBuilder("feature.gui.log-info", parentConfig).setLore(loggedLore).getStack();
        toReturn.setItem(0, sellItem);
        toReturn.setItem(1, filler);
        toReturn.setItem(3, filler);
        toReturn.setItem(4, logged);

        List<String> hologramLines = parentConfig.getStringList("feature.collector-title");
        Location baseSpawnLocation = new Location(block.getWorld(), block.getLocation().getX() + 0.5, block.getLocation().getY() + 1.4, block.getLocation().getZ() + 0.5);
        // openInventory passes true so opening the menu does not rebuild the hologram.
        if (ignoreHologram) {
            return;
        }

        // Centers the hologram on the block and raises it 0.23 per extra line so the bottom line
        // stays above the block. With three title lines the base sits 1.4 + 0.46 = 1.86 above the
        // block's corner.
        baseSpawnLocation.add(0, 0.23 * (hologramLines.size() - 1), 0);
        if (hologram.isDeleted())
            hologram = FactionsKore.get().getHologramProvider().createHologram(baseSpawnLocation);
        hologram.clearLines();

        int totalItems1 = getTotalItems();
        String potentialSell = getPotentialSell();
        for (String string : hologramLines) {
            // Each {MATERIAL_NAME} placeholder is replaced with that material's count. Then
            // {FACTION_OWNER}, {ITEM_COUNT} and {POTENTIAL_MONEY} are filled from the faction tag,
            // the summed count and the priced value.
            for (Map.Entry<Material, Integer> item : amounts.entrySet())
                string = string.replace("{" + item.getKey().name() + "}", StringUtil.parseCommas(item.getValue()));
            hologram.addLine(FactionsKore.c(string.replace("{FACTION_OWNER}", FactionsKore.getIntegration().getTagFromId(id)).replace("{ITEM_COUNT}", StringUtil.parseCommas(totalItems1 + "")).replace("{POTENTIAL_MONEY}", potentialSell)));
        }
    }

    /**
     * Refreshes the menu contents, but not the hologram, before showing it.
     */
    public void openInventory(Player player) {
        updateInventory(true);

        player.openInventory(inventory);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * @param type   The type of block
     * @param amount The amount of blocks added
     * @return If the collector was able to add the item
     */
    public boolean addItem(Material type, Integer amount) {
        // Returns false, leaving counts untouched, for a material this collector does not track.
        if (!amounts.containsKey(type)) {
            return false;
        }

        // Refuses any addition that would push one material past two billion, which keeps the
        // count below the int limit of 2,147,483,647 for the usual small additions.
        if (amounts.get(type) + amount > 2000000000) {
            return false;
        }

        amounts.replace(type, amounts.get(type) + amount);
        // The count always updates, but the hologram is rewritten at most once per ten seconds, so
        // frequent additions don't rebuild it on every call.
        if (System.currentTimeMillis() - lastAdded > 10000) {
            lastAdded = System.currentTimeMillis();
            List<String> hologramLines = parentConfig.getStringList("feature.collector-title");
            Location baseSpawnLocation = new Location(block.getWorld(), block.getLocation().getX() + 0.5, block.getLocation().getY() + 1.4, block.getLocation().getZ() + 0.5);
            baseSpawnLocation.add(0, 0.23 * (hologramLines.size() - 1), 0);
            if (hologram.isDeleted()) hologram = FactionsKore.get().getHologramProvider().createHologram(baseSpawnLocation);
            hologram.clearLines();

            int totalItems = getTotalItems();
            String potentialSell = getPotentialSell();
            for (String string : hologramLines) {
                for (Map.Entry<Material, Integer> item : amounts.entrySet())
                    string = string.replace("{" + item.getKey().name() + "}", StringUtil.parseCommas(item.getValue()));
                hologram.addLine(FactionsKore.c(string.replace("{FACTION_OWNER}", FactionsKore.getIntegration().getTagFromId(id)).replace("{ITEM_COUNT}", StringUtil.parseCommas(totalItems + "")).replace("{POTENTIAL_MONEY}", potentialSell)));
            }
        }

        return true;
    }

    /**
     * Rewrites all hologram lines from the current counts, recreating the hologram first if it was
     * deleted, without touching the menu.
     */
    public void updateHologram() {
        List<String> hologramLines = parentConfig.getStringList("feature.collector-title");
        Location baseSpawnLocation = new Location(block.getWorld(), block.getLocation().getX() + 0.5, block.getLocation().getY() + 1.4, block.getLocation().getZ() + 0.5);
        baseSpawnLocation.add(0, 0.23 * (hologramLines.size() - 1), 0);
        if (hologram.isDeleted())
            hologram = FactionsKore.get().getHologramProvider().createHologram(baseSpawnLocation);
        hologram.clearLines();

        int totalItems = getTotalItems();
        String potentialSell = getPotentialSell();
        for (String string : hologramLines) {
            for (Map.Entry<Material, Integer> item : amounts.entrySet())
                string = string.replace("{" + item.getKey().name() + "}", StringUtil.parseCommas(item.getValue()));
            hologram.addLine(FactionsKore.c(string.replace("{FACTION_OWNER}", FactionsKore.getIntegration().getTagFromId(id)).replace("{ITEM_COUNT}", StringUtil.parseCommas(totalItems + "")).replace("{POTENTIAL_MONEY}", potentialSell)));
        }
    }

    /**
     * Loads the boost and deposit settings, starts the auto-sell timer, sets the block, writes id,
     * items and an empty recent-sells list if it is absent, and creates a new hologram before
     * saving the data file.
     */
    public void place() {
        outpostBoosts = new HashMap<>();
        useKiernan = parentConfig.getBoolean("feature.outpost-boost.use-kiernan-outpost");
        kiernanBoost = parentConfig.getDouble("feature.outpost-boost.kiernan-boost");
        // Requires the feature.outpost-boost.types section to exist, since its keys are read
        // directly.
        for (String string : parentConfig.getConfigurationSection("feature.outpost-boost.types").getKeys(false))
            outpostBoosts.put(string, parentConfig.getDouble("feature.outpost-boost.types." + string));
        this.runTask();
        deposit = parentConfig.getBoolean("feature.deposit-tnt-instead-of-selling");
        logs = parentConfig.getInt("feature.gui.log-info.display-x-logs");
        // The block is set to this collector's material, which defaults to a beacon in the shorter
        // constructors.
        block.setType(blockMaterial.parseMaterial());

        ArrayList<String> putIn = new ArrayList<>();
        // Counts are saved as NAME:count strings, for example DIAMOND:42.
        amounts.forEach((x, y) -> putIn.add(x.name() + ":" + y));

        dataConfig.set("id", getId());
        dataConfig.set("items", putIn);
        if (!dataConfig.contains("recent-sells"))
            dataConfig.set("recent-sells", new ArrayList<>());

        List<String> hologramLines = parentConfig.getStringList("feature.collector-title");
        Location baseSpawnLocation = new Location(block.getWorld(), block.getLocation().getX() + 0.5, block.getLocation().getY() + 1.4, block.getLocation().getZ() + 0.5);
        baseSpawnLocation.add(0, 0.23 * (hologramLines.size() - 1), 0);
        // Always creates a new hologram here instead of reusing the one passed to the constructor.
        hologram = FactionsKore.get().getHologramProvider().createHologram(baseSpawnLocation);

        int totalItems = getTotalItems();
        String potentialSell = getPotentialSell();
        for (String string : hologramLines) {
            for (Map.Entry<Material, Integer> item : amounts.entrySet())
                string = string.replace("{" + item.getKey().name() + "}", StringUtil.parseCommas(item.getValue()));
            hologram.addLine(FactionsKore.c(string.replace("{FACTION_OWNER}", FactionsKore.getIntegration().getTagFromId(id)).replace("{ITEM_COUNT}", StringUtil.parseCommas(totalItems)).replace("{POTENTIAL_MONEY}", potentialSell)));
        }
        this.dataConfig.saveConfig();
    }

    public int getTotalItems() {
        int toReturn = 0;
        for (Map.Entry<Material, Integer> entry : amounts.entrySet()) {
            toReturn += entry.getValue();
        }
        return toReturn;
    }

    /**
     * Prices the stock without selling it, then truncates to a whole number and clamps negatives
     * to zero. For example 1234.9 becomes 1234 before comma formatting.
     */
    public String getPotentialSell() {
        double sell = sell(null, true);
        return StringUtil.parseCommas(Math.max((long) sell, 0L) + "");
    }

    /**
     * Runs on the next server tick and puts the collector block back if something else replaced
     * it.
     */
    public void checkPlacement() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Recorded first because looking up the block can load its chunk, so a chunk that
                // was unloaded is unloaded again afterwards.
                boolean loaded = getLocation().getChunk().isLoaded();
                if (!getLocation().getBlock().getType().equals(blockMaterial.parseMaterial())) {
                    getLocation().getBlock().setType(blockMaterial.parseMaterial());
                }
                if (!loaded) {
                    getLocation().getChunk().unload();
                }
            }
        }.runTask(plugin);
    }

    /**
     * Stops only the task stored by the latest runTask call.
     */
    public void cancelTask() {
        this.bukkitTask.cancel();
    }

    /**
     * On the next tick, deletes the hologram, clears the block to air, restores the chunk's loaded
     * state and closes the menu for everyone viewing it.
     */
    public void remove() {
        new BukkitRunnable() {
            @Override
            public void run() {
                boolean loaded = getLocation().getChunk().isLoaded();
                hologram.delete();
                block.setType(XMaterial.AIR.parseMaterial());
                if (!loaded) {
                    getLocation().getChunk().unload();
                }
                // Viewers are copied first, because closing an inventory changes its viewer list
                // while it is being iterated.
                new ArrayList<>(inventory.getViewers()).forEach(HumanEntity::closeInventory);
            }
        }.runTask(plugin);
    }

    public boolean isAutoSelling() {
        return autoSelling;
    }

    /**
     * Starts at 1 and keeps the highest configured multiplier above 1 among the outposts this
     * faction controls. With boosts of 1.5 and 2.0 where only the first outpost is held, the
     * result is 1.5. Without an outpost hook it is always 1.
     */
    public double getOutpostBoost() {
        double boostAmount = 1D;
        OutpostHook outpostHook = FactionsKore.get().getOutpostHook();
        if (outpostHook == null)
            return 1D;

        for (Map.Entry<String, Double> outpostBoost : outpostBoosts.entrySet()) {
            if (outpostBoost.getValue() > boostAmount && outpostHook.factionControlsOutpost(outpostBoost.getKey(), id)) {
                boostAmount = outpostBoost.getValue();
            }
        }

        return boostAmount;
    }

    public void sell(Player player) {
        sell(player, false);
    }

    /**
     * Returns 0 without changes when the id is not a faction. With doNotSell true, every material
     * including TNT is priced as if sold, nothing is changed, and the pre-event total is returned.
     * Otherwise counts are cleared or reduced, events fire, money is paid, player sales are logged
     * and the menu and hologram are refreshed.
     */
    public double sell(Player player, boolean doNotSell) {
        if (!FactionsKore.getIntegration().isFaction(id)) {
            return 0;
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        int totalTnt = 0;
        double boostAmount = getOutpostBoost();
        boolean boosted = boostAmount > 1D;
        // Iterates over a copy of the keys while the loop replaces values in the map.
        for (Material material : new HashSet<>(amounts.keySet())) {
            int amount = amounts.get(material);
            if (amount == 0) {
                continue;
            }
            // In deposit mode, addTnT's result is taken as the number of TNT accepted. If 500 TNT
            // are held and 300 are accepted, 200 remain. Those 200 are sold only when
            // sellTNTWhenBankIsFull is on and they have a non-negative price; otherwise they stay
            // in the collector.
            if (!doNotSell && deposit && material.equals(XMaterial.TNT.parseMaterial())) {
                totalTnt = (int) FactionsKore.getIntegration().addTnT(id, amount);
                int leftOver = amount - totalTnt;
                if (leftOver > 0 && sellTNTWhenBankIsFull) {
                    double price = FactionsKore.get().getShopProvider().getItemStackSellPrice(new ItemStack(material, leftOver));
                    if (price < 0) {
                        amounts.replace(material, leftOver);
                        continue;
                    }
                    totalAmount = totalAmount.add(BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(boostAmount)));
                    amounts.replace(material, 0);
                } else {
                    amounts.replace(material, amount - totalTnt);
                }
            } else {
                // A negative price marks the material as unsellable, so it is skipped and keeps
                // its count. Sellable stacks add price × boost, so a 100.0 stack with a 2.0 boost
                // adds 200.0.
                double price = FactionsKore.get().getShopProvider().getItemStackSellPrice(new ItemStack(material, amount));
                if (price < 0) {
                    continue;
                }
                totalAmount = totalAmount.add(BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(boostAmount)));
                if (!doNotSell)
                    amounts.replace(material, 0);
            }
        }

        if (doNotSell) {
            return totalAmount.doubleValue();
        }

        if (totalAmount.equals(BigDecimal.ZERO) && totalTnt == 0) {
            return 0;
        }

        // Listeners may change the payout through getMoneyMade. Only the player event is checked
        // for cancellation, which returns 0.
        if (player == null) {
            AutoCollectorSellEvent sellEvent = new AutoCollectorSellEvent(this, totalAmount.doubleValue());
            Bukkit.getPluginManager().callEvent(sellEvent);

            totalAmount = BigDecimal.valueOf(sellEvent.getMoneyMade());
        } else {
            PlayerCollectorSellEvent sellEvent = new PlayerCollectorSellEvent(this, player, totalAmount.doubleValue());
            Bukkit.getPluginManager().callEvent(sellEvent);
            if (sellEvent.isCancelled())
                return 0;

            totalAmount = BigDecimal.valueOf(sellEvent.getMoneyMade());
        }

        if (totalTnt > 0 && player != null) {
            collectionBeaconFeature.msg(player, depositMessage, "TNT", StringUtil.parseCommas(totalTnt));
        }

        // A player sale pays the player and sends the sell message, adding the boost text when the
        // multiplier exceeded 1. An automatic sale credits the faction balance with no message.
        if (!totalAmount.equals(BigDecimal.ZERO)) {
            if (player != null) {
                FactionsKore.getEconomy().depositPlayer(player, totalAmount.doubleValue());
                String fullMessage = sellMessage + (boosted ? " " + collectionBeaconFeature.parseSingleString(outpostAddonMessage, "BOOST", boostAmount) : "");
                collectionBeaconFeature.msg(player, fullMessage, "MONEY", StringUtil.parseCommas(totalAmount.doubleValue()));
            } else {
                FactionsKore.getIntegration().addBalance(id, totalAmount.doubleValue());
            }
        }

        // Only sales made by a player are written to the recent-sells log.
        if ((!totalAmount.equals(BigDecimal.ZERO) || totalTnt != 0) && player != null) {
            ZonedDateTime zonedDateTime;
            // The feature's time zone is used when the reflective call succeeds, and the system
            // zone otherwise.
            if (getTimeZoneID != null) {
                try {
                    zonedDateTime = ZonedDateTime.now(ZoneId.of(getTimeZoneID.invoke(collectionBeaconFeature).toString()));
                } catch (InvocationTargetException | IllegalAccessException ignored) {
                    zonedDateTime = ZonedDateTime.now();
                }
            } else {
                zonedDateTime = ZonedDateTime.now();
            }
            // Written as name:money:tnt:flag - ISO local date-time, the layout the menu builders
            // parse.
            String sellSerialized = player.getName() + ":" + totalAmount + ":" + totalTnt + ":" + boosted + " - " + zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            List<String> recentSells = dataConfig.getStringList("recent-sells");
            // Keeps at most logs entries, newest first: with logs set to 5 and five entries saved,
            // the last one is dropped before the new one goes to the front.
            if (recentSells.size() >= logs)
                recentSells.remove(recentSells.size() - 1);

            recentSells.add(0, sellSerialized);
            dataConfig.set("recent-sells", recentSells);
            dataConfig.saveConfig();
        }

        updateInventory();
        return totalAmount.doubleValue();
    }

    /**
     * Flips the flag and refreshes the menu and hologram; the new value is saved only when log
     * runs.
     */
    public void toggleAutoSell() {
        this.autoSelling = !this.autoSelling;
        this.updateInventory();
    }

    /**
     * Saves the current counts, in the same NAME:count form as place, together with the auto-sell
     * flag.
     */
    public void log() {
        ArrayList<String> putIn = new ArrayList<>();
        amounts.forEach((x, y) -> putIn.add(x.name() + ":" + y));

        dataConfig.set("items", putIn);
        dataConfig.set("autoselling", autoSelling);
        dataConfig.saveConfig();
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public Hologram getHologram() {
        return hologram;
    }

    /**
     * Equality and the hash use hologram, block, id, both configs, inventory, plugin and amounts,
     * so both can change as items are added or the hologram is replaced.
     */
    @SuppressWarnings("all")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CollectionBeacon that = (CollectionBeacon) o;
        return Objects.equals(hologram, that.hologram) && Objects.equals(block, that.block) && Objects.equals(id, that.id) && Objects.equals(parentConfig, that.parentConfig) && Objects.equals(dataConfig, that.dataConfig) && Objects.equals(inventory, that.inventory) && Objects.equals(plugin, that.plugin) && Objects.equals(amounts, that.amounts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hologram, block, id, parentConfig, dataConfig, inventory, plugin, amounts);
    }

    /**
     * Holder used for the collector menu. It returns no inventory, so only its type carries
     * information.
     */
    public static class Holder implements InventoryHolder {

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Returns the live map, so changes made through it alter this collector's counts directly.
     */
    public Map<Material, Integer> getAmounts() {
        return amounts;
    }

    public boolean isSellTNTWhenBankIsFull() {
        return sellTNTWhenBankIsFull;
    }

    public void setSellTNTWhenBankIsFull(boolean sellTNTWhenBankIsFull) {
        this.sellTNTWhenBankIsFull = sellTNTWhenBankIsFull;
    }
}
