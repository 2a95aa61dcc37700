/*
 * Keeps a per-player mob coin balance in memory, loads it from a per-UUID data file on join or
 * enable, and writes it back on quit, after each change, every 6000 ticks and on disable. Killing
 * a configured mob type can award one coin by a percentage roll, which goes through a
 * MobCoinGainEvent and a configurable cap before being added. Gains are either messaged at once or
 * summed in informMap and reported by a repeating timer. Coins can be withdrawn as tagged items
 * and redeemed by interacting with them. A config-built shop GUI sells items for coins by running
 * console commands.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.MobCoinGainEvent;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.StringUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MobCoinsFeature extends Feature {
    /**
     * Used both as the inform timer period, converted to ticks, and as the {INTERVAL} value in the
     * inform message.
     */
    @ConfigValue(isDefault = true, name = "interval-seconds", path = "feature.interval-task")
    private int seconds = 10;

    /**
     * When true, mob-kill gains are summed and reported by the timer; when false, each gain is
     * messaged at once.
     */
    @ConfigValue(isDefault = true, name = "enabled", path = "feature.interval-task")
    private boolean informEnabled = true;

    @ConfigValue(isDefault = true, name = "message", path = "feature.interval-task")
    private String informMessage = "&a+{GAINED} Mob Coins in the past &e{INTERVAL} seconds&a!";

    @ConfigValue(isDefault = true, name = "cant-withdraw", path = "messages")
    public String cantWithdraw = "&cYou can't withdraw mobcoins! Mob coin items are off!";

    @ConfigValue(isDefault = true, name = "not-enough-to-withdraw", path = "messages")
    public String notEnough = "&cYou can't withdraw {TO_WITHDRAW} mobcoins, you only have {BALANCE}!";

    @ConfigValue(isDefault = true, name = "not-enough-to-pay", path = "messages")
    public String notEnoughPay = "&cYou can't pay {TO_PAY} mobcoins, you only have {BALANCE}!";

    @ConfigValue(isDefault = true, name = "over-max", path = "messages")
    public String overMax = "&cYou can't pay that many mobcoins, they would be over the maximum!";

    @ConfigValue(isDefault = true, name = "would-be-negative", path = "messages")
    public String wouldBeNegative = "&cYou can't take that many mobcoins, they would be negative!";

    @ConfigValue(isDefault = true, name = "successfully-paid", path = "messages")
    public String successfullyPaid = "&aSuccessfully paid &e{PAID} &amobcoins to &e{PLAYER}&a!";

    @ConfigValue(isDefault = true, name = "successfully-received", path = "messages")
    public String receivedCoins = "&aYou have received &e{RECEIVED} &amobcoins from &e{PLAYER}&a!";

    @ConfigValue(isDefault = true, name = "balance", path = "messages")
    public String balanceMessage = "&aYou have &e{BALANCE} &amobcoins!";

    @ConfigValue(isDefault = true, name = "successfully-given",  path = "messages")
    public String successfullyGave = "&aSuccessfully gave &e{GIVEN} &amobcoins to &e{PLAYER}&a!";

    @ConfigValue(isDefault = true, name = "successfully-received-from-give", path = "messages")
    public String successfullyReceivedFromGive = "&aYou have received &e{RECEIVED} &amobcoins.";

    @ConfigValue(isDefault = true, name = "successfully-removed", path = "messages")
    public String successfullyRemoved = "&aSuccessfully removed &e{REMOVED} &amobcoins from &e{PLAYER}&a!";

    @ConfigValue(isDefault = true, name = "taken-from-player", path = "messages")
    public String takenFromPlayer = "&e{REMOVED} &amobcoins has just been taken from you.";

    /**
     * Read from the config on every call, so a changed and reloaded value applies without
     * restarting the feature.
     */
    public boolean itemsOn() {
        return getConfig().getBoolean("feature.mob-coin-item-and-withdraw-enabled");
    }

    /**
     * In-memory balances keyed by player UUID and the source for all reads and writes. Entries are
     * added by loadData and removed on quit.
     */
    private Map<UUID, Integer> mobCoinMap;
    /**
     * Percent chance per entity type to drop a coin, read from feature.types.<TYPE>.chance in
     * onEnable.
     */
    private Map<EntityType, Integer> chanceMap;
    /**
     * Coins gained per player since the inform timer last ran; the timer clears it after each run.
     */
    private Map<UUID, Integer> informMap;
    private BukkitTask informTask;

    public MobCoinsFeature(Plugin plugin, String featureName, String info, String featureDescriptor, String featureAdminDescriptor) {
        super(plugin, featureName, info, featureDescriptor, featureAdminDescriptor);
        setDataFolder();

        addPlaceholder(new Placeholder(this, "balance", "Returns the player's balance"));
    }

    @Override
    public void onDisable() {
        // If cancelTask reports false for the save task, the method returns at once. The inform
        // task is then not cancelled and no balances are saved here.
        if(!cancelTask(bukkitTask))
            return;

        cancelTask(informTask);

        // Writes every loaded balance synchronously so changes since the last periodic save reach
        // disk.
        for (UUID uuid : mobCoinMap.keySet()) {
            saveData(uuid);
        }
    }

    @Override
    public void onEnable() {
        // The maps are rebuilt before players are loaded and before either timer starts, because
        // both timers and loadData read them.
        chanceMap = new HashMap<>();
        mobCoinMap = new HashMap<>();
        informMap = new HashMap<>();

        for (String type : getConfig().getConfigurationSection("feature.types").getKeys(false)) {
            // EntityType.valueOf throws IllegalArgumentException for a key that is not an exact
            // enum constant name, which aborts the rest of onEnable.
            EntityType entityType = EntityType.valueOf(type);
            chanceMap.put(entityType, getConfig().getInt("feature.types." + type + ".chance"));
        }

        // Players already online when the feature is enabled never fire a join event, so they are
        // loaded here.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            loadData(onlinePlayer.getUniqueId());
        }

        runSync();
        if(informEnabled) informTask();
    }


    /**
     * Starts a repeating task with no initial delay and a period of seconds * 20 ticks. For
     * example, 10 seconds gives 200 ticks.
     */
    private void informTask() {
        informTask = new BukkitRunnable() {

            @Override
            public void run() {
                Iterator<UUID> keys = informMap.keySet().iterator();

                while(keys.hasNext()) {
                    UUID uuid = keys.next();
                    // The per-player total accumulated by givePlayerMobCoin(Player, int,
                    // EntityType) since the previous run.
                    int tokensGained = informMap.get(uuid);

                    Player player = Bukkit.getPlayer(uuid);
                    // Offline players get no message. Their tally is still dropped by the clear
                    // below.
                    if(player != null && player.isOnline())
                        player.sendMessage(FactionsKore.c(informMessage
                                .replace("{GAINED}", StringUtil.parseCommas(tokensGained + ""))
                                .replace("{INTERVAL}", seconds + "")));
                    else
                        continue;
                }

                // Resets all tallies so each message covers only one interval.
                informMap.clear();
            }
        }.runTaskTimer(getPlugin(), 0, seconds * 20);
    }

    private void loadData(Player player) {
        loadData(player.getUniqueId());
    }

    /**
     * A player with no data file gets one created with 0 coins, so later saves always find an
     * existing file.
     */
    private void loadData(UUID uuid) {
        if (hasDataOn(uuid.toString())) {
            int coins = getDataConfig(uuid.toString()).getInt("coins");

            mobCoinMap.put(uuid, coins);

        } else {
            Config dataConfig = createDataConfig(uuid.toString());

            dataConfig.set("coins", 0);
            dataConfig.saveConfig();

            mobCoinMap.put(uuid, 0);

        }
    }

    /**
     * Saves before removing the entry. saveData returns without writing for a UUID that is missing
     * from the map, so the order matters.
     */
    private void unloadData(Player player) {
        saveData(player.getUniqueId());
        mobCoinMap.remove(player.getUniqueId());

    }

    /**
     * Runs saveData off the main thread. The player's UUID is read when the task runs, not when it
     * is scheduled.
     */
    private void saveDataAsync(Player player) {
        new BukkitRunnable() {
            public void run() {
                saveData(player.getUniqueId());
            }
        }.runTaskAsynchronously(getPlugin());

    }

    private void saveData(Player player) {
        saveData(player.getUniqueId());
    }

    /**
     * Has three outcomes. A file with no map entry is left untouched. A file with a null entry is
     * written as 0 and the entry is set to 0. A missing file is created with 0 and the map entry
     * is set to 0.
     */
    private void saveData(UUID uuid) {
        Config dataConfig;
        if (hasDataOn(uuid.toString())) {
            if(!mobCoinMap.containsKey(uuid))
                return;
            
            // The key can be present with a null value, so this is checked separately from
            // containsKey.
            Integer integer = mobCoinMap.get(uuid);
            if(integer == null) {
                integer = 0;
                mobCoinMap.replace(uuid, 0);
            }

            dataConfig = getDataConfig(uuid.toString());
            dataConfig.set("coins", integer);

        } else {
            dataConfig = createDataConfig(uuid.toString());
            dataConfig.set("coins", 0);

            mobCoinMap.put(uuid, 0);

        }

        // Both branches reach this single write, so the existing-file and new-file paths are saved
        // the same way.
        dataConfig.saveConfig();
    }

    /**
     * Opens the player's shop inventory
     * @param player the player.
     */
    public void openPlayerMobCoinShop(Player player) {
        // Each open builds a fresh GUI, so the {BALANCE} placeholder shows the balance at the
        // moment the shop is opened.
        if(!isOn())
            return;

        //Build the shop inventory from the config.
        GuiBuilder guiBuilder = new GuiBuilder("feature.shop",
                getConfig());

        //Go through each item.
        for (ItemBuilder itemBuilder : guiBuilder.getItemBuilders()) {
            //Build the item stack.
            ItemStack baseStack = itemBuilder
                    .placeholderAll("BALANCE", getPlayerBalance(player) + "").getStack();
            //Begin adding NBT tags.
            NBTItem mainNBTItem = new NBTItem(baseStack);

            //Add the tag from the feature.
            mainNBTItem.setBoolean("kore.mobcoins.is-shop-item", true);
            // The display flag, price and config id are stored on each stack. onClick reads the id
            // back and takes the display flag and price from the config again.
            mainNBTItem.setBoolean("kore.mobcoins.is-display", getConfig().getBoolean("feature.shop.items." + itemBuilder.getId() + ".display-item"));
            mainNBTItem.setInteger("kore.mobcoins.shop-price", getConfig().getInt("feature.shop.items." + itemBuilder.getId() + ".price"));
            mainNBTItem.setString("kore.mobcoins.shop-item", itemBuilder.getId());
            itemBuilder.setNBTItem(mainNBTItem);
        }

        //Update the inventory.
        guiBuilder.updateInventory();
        // onClick recognises this inventory by comparing its name with the coloured
        // feature.shop.name.
        player.openInventory(guiBuilder.getBuiltInventory());
    }

    /**
     * Gives the player mobcoins, silently.
     * @param player the player.
     * @return the amount of mobcoins given.
     */
    public int silentGivePlayerMobCoin(Player player, int toGive) {
        // Same capping as givePlayerMobCoin but sends no message.
        if(!isOn())
            return 0;

        if(toGive == 0)
            return 0;

        // Loads the balance first so the unboxing get below has an entry to read.
        if(!mobCoinMap.containsKey(player.getUniqueId()))
            loadData(player.getUniqueId());

        // A max of -1 turns off the cap.
        int maxCoins = getConfig().getInt("feature.max-mob-coins");
        int handled = toGive;
        int before = mobCoinMap.get(player.getUniqueId());

        // Adds only the room left under the cap. For example, max 100, balance 95, give 10 gives
        // handled 5 and a balance of 100. A balance already at the max returns 0 and changes
        // nothing.
        if(maxCoins != -1 && handled + before > maxCoins) {
            if(maxCoins == before) {
                return 0;
            }

            handled = (maxCoins - before);

            mobCoinMap.replace(player.getUniqueId(), handled + before);

            return handled;
        }


        //Give the player coins.
        mobCoinMap.replace(player.getUniqueId(), handled + mobCoinMap.get(player.getUniqueId()));

        //Save the data
        saveDataAsync(player);


        return handled;

    }

    /**
     * Gives the player mobcoins.
     * @param player the player.
     * @return the amount of mobcoins given.
     */
    public int givePlayerMobCoin(Player player, int toGive) {
        // Same cap arithmetic as silentGivePlayerMobCoin, plus a message built from
        // feature.redeem-coin-item-message with the amount actually added and the new balance.
        if(!isOn())
            return 0;

        if(toGive == 0)
            return 0;

        if(!mobCoinMap.containsKey(player.getUniqueId()))
            loadData(player.getUniqueId());

        int maxCoins = getConfig().getInt("feature.max-mob-coins");
        int handled = toGive;
        int before = mobCoinMap.get(player.getUniqueId());

        if(maxCoins != -1 && handled + before > maxCoins) {
            if(maxCoins == before) {
                return 0;
            }

            handled = (maxCoins - before);

            mobCoinMap.replace(player.getUniqueId(), handled + before);

            player.sendMessage(FactionsKore.c(getConfig().getString("feature.redeem-coin-item-message")
                    .replace("{GAINED}", handled + "")
                    .replace("{BALANCE}", mobCoinMap.get(player.getUniqueId()) + "")));

            saveDataAsync(player);

            return handled;
        }
        //Give the player coins.
        mobCoinMap.replace(player.getUniqueId(), handled + mobCoinMap.get(player.getUniqueId()));

        player.sendMessage(FactionsKore.c(getConfig().getString("feature.redeem-coin-item-message")
                .replace("{GAINED}", handled + "")
                .replace("{BALANCE}", mobCoinMap.get(player.getUniqueId()) + "")));

        //Save the data
        saveDataAsync(player);


        return handled;
    }

    /**
     * Gives the player mobcoins.
     * @param player the player.
     * @return the amount of mobcoins given.
     */
    public int givePlayerMobCoin(Player player, int toGive, EntityType type) {
        if(!isOn())
            return 0;

        if(toGive == 0)
            return 0;

        if(!mobCoinMap.containsKey(player.getUniqueId()))
            loadData(player.getUniqueId());

        MobCoinGainEvent event = new MobCoinGainEvent(player, toGive, MobCoinGainEvent.Reason.NATURAL);

        Bukkit.getPluginManager().callEvent(event);

        // The cap is applied to the amount returned by the event, not the amount passed in.
        toGive = event.getGained();

        int maxCoins = getConfig().getInt("feature.max-mob-coins");
        int handled = toGive;
        int before = mobCoinMap.get(player.getUniqueId());

        if(maxCoins != -1 && handled + before > maxCoins) {
            if(maxCoins == before) {
                return 0;
            }

            handled = (maxCoins - before);

            mobCoinMap.replace(player.getUniqueId(), handled + before);

            // With the timer on, the event-adjusted toGive is added to the player's interval tally
            // instead of sending a per-kill message.
            if (informEnabled) {
                if (informMap.containsKey(player.getUniqueId())) {
                    informMap.replace(player.getUniqueId(), informMap.get(player.getUniqueId()) + toGive);
                } else {
                    informMap.put(player.getUniqueId(), toGive);
                }
            } else {
                // Built from feature.gain-coin-message with the lower-case entity type, the added
                // amount and the new balance.
                player.sendMessage(FactionsKore.c(getConfig().getString("feature.gain-coin-message")
                        .replace("{MOB_TYPE}", type.toString().toLowerCase())
                        .replace("{GAINED}", handled + "")
                        .replace("{BALANCE}", mobCoinMap.get(player.getUniqueId()) + "")));
            }


            saveDataAsync(player);

            return handled;
        }

        //Give the player coins.
        mobCoinMap.replace(player.getUniqueId(), handled + mobCoinMap.get(player.getUniqueId()));

        if (informEnabled) {
            if (informMap.containsKey(player.getUniqueId())) {
                informMap.replace(player.getUniqueId(), informMap.get(player.getUniqueId()) + toGive);
            } else {
                informMap.put(player.getUniqueId(), toGive);
            }
        } else {
            player.sendMessage(FactionsKore.c(getConfig().getString("feature.gain-coin-message")
                    .replace("{MOB_TYPE}", type.toString().toLowerCase())
                    .replace("{GAINED}", handled + "")
                    .replace("{BALANCE}", mobCoinMap.get(player.getUniqueId()) + "")));
        }

        //Save the data
        saveDataAsync(player);


        return handled;
    }

    /**
     * Splits toGive into stacks of at most 64 coin items. For example, 130 gives times = 3 and
     * stacks of 64, 64 and 2. The loop can run times + 1 passes, but it stops as soon as nothing
     * is left to give.
     */
    public int givePlayerMobCoinItem(Player player, int toGive) {
        if(toGive == 0)
            return 0;

        int times;

        if(toGive % 64 == 0) {
            times = toGive / 64;
        } else {
            times = (toGive/64) + 1;
        }

        int timesToGive = times;
        int totalGiven = 0;

        player.sendMessage(FactionsKore.c("&aAttempting to withdraw &e" + toGive + " mobcoins..."));

        // The item template is built once and reused; each stack is cloned from it so the copies
        // are independent.
        ItemBuilder built = new ItemBuilder("feature.mob-coin-item", getConfig());

        for (int i = 0; i <= timesToGive; i++) {
            //Get the amount to give to the player.
            int nextGiven = Math.min(toGive - totalGiven, 64);

            if(nextGiven == 0)
                break;

            // setAmount on the shared builder sets this stack's size before it is cloned.
            ItemStack toGiveStack = built.setAmount(nextGiven).getStack().clone();

            //Begin adding NBT tags.
            NBTItem mainNBTItem = new NBTItem(toGiveStack);

            //Add the tag from the feature.
            mainNBTItem.setBoolean("kore.mobcoins.is-coin", true);
            // The tagged copy from NBTItem is what gets added to the inventory, because the
            // is-coin tag is what onCoinRedeem looks for.
            toGiveStack = mainNBTItem.getItem();

            // Only a fully empty slot counts as room. When none is left, the loop stops and the
            // returned total covers only the stacks already added.
            if(player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(toGiveStack);

                //Add to how much was given.
                totalGiven += nextGiven;
            } else {
                player.sendMessage(FactionsKore.c("&cYour inventory was full, so you only withdrew " + totalGiven + " coins!"));

                break;
            }
        }

        player.sendMessage(FactionsKore.c("&aSuccessfully withdrew &e" + totalGiven + " &amobcoins!"));

        return totalGiven;
    }

    /**
     * Takes mobcoins from the player.
     * @param player the player.
     * @return the previous balance minus the amount taken.
     */
    public int takeMobCoin(Player player, int toTake) {
        if(!isOn())
            return 0;

        if(toTake == 0)
            return 0;

        int before = getPlayerBalance(player);

        mobCoinMap.replace(player.getUniqueId(), Math.max(before - toTake, 0));

        //Save the data
        saveDataAsync(player);

        return before - toTake;
    }

    /**
     * Returns the balance of the player.
     * @param player the player.
     * @return the balance of the player.
     */
    public Integer getPlayerBalance(Player player) {
        if(!isOn())
            return 0;

        if (!hasDataOn(player.getUniqueId().toString()))
            loadData(player.getUniqueId());

        return mobCoinMap.get(player.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Joining players are loaded immediately so later reads and gains find their map entry.
        loadData(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        unloadData(e.getPlayer());
    }

    /**
     * Runs at LOW priority, so listeners at higher priorities see the event already cancelled when
     * a coin is used.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onCoinRedeem(PlayerInteractEvent e) {
        if(!itemsOn())
            return;

        Player player = e.getPlayer();

        if (player.getItemInHand() == null) return;
        if (player.getItemInHand().getItemMeta() == null) return;

        NBTItem nbtItem = new NBTItem(player.getItemInHand());

        // Only stacks tagged by givePlayerMobCoinItem are redeemed; any other held item is left
        // alone.
        if(!nbtItem.getBoolean("kore.mobcoins.is-coin")) return;

        // Cancelling stops the item's normal use, such as placing it.
        e.setCancelled(true);

        int totalToGive = player.getItemInHand().getAmount();

        // Every item in the held stack counts as one coin. Listeners may change the total before
        // it is credited.
        MobCoinGainEvent event = new MobCoinGainEvent(player, totalToGive, MobCoinGainEvent.Reason.ITEM);

        Bukkit.getPluginManager().callEvent(event);

        totalToGive = event.getGained();

        int totalTaken = givePlayerMobCoin(player, totalToGive);

        // Removes the stack only if every coin was credited. Otherwise the stack keeps the
        // uncredited amount. For example, 10 coins with room for 4 leaves 6.
        if(totalTaken == totalToGive) {
            player.setItemInHand(null);
        } else {
            player.getItemInHand().setAmount(totalToGive - totalTaken);
        }
    }

    @EventHandler
    public void onEntityDeathEvent(EntityDeathEvent e) {
        // Only kills by a player count, and players killed are never rewarded.
        if (e.getEntity().getKiller() == null) return;
        if (e.getEntity() instanceof Player) return;

        if (!chanceMap.containsKey(e.getEntityType()))
            return;

        int chance = chanceMap.get(e.getEntityType());
        Player cause = e.getEntity().getKiller();

        Random r = new Random();

        // The roll is 1 to 100, so a chance of 25 succeeds on 25 of the 100 outcomes. A chance of
        // 0 never succeeds and a chance of 100 always does.
        if (chance >= r.nextInt(100) + 1) { //The chance is a percentage out of 100.
            givePlayerMobCoin(cause, 1, e.getEntityType());
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();

        if (player.getOpenInventory() == null) return;
        if (player.getOpenInventory().getTopInventory() == null) return;

        // The shop is identified only by its title matching feature.shop.name after colour
        // translation.
        if (!player.getOpenInventory().getTopInventory().getName().equalsIgnoreCase(FactionsKore.c(getConfig().getString("feature.shop.name")))) return;

        // All clicks in the shop are cancelled, including clicks in the player's own inventory, so
        // nothing can be moved while it is open.
        e.setCancelled(true);

        //Only items in the shop itself can be purchased.
        if (e.getRawSlot() < 0 || e.getRawSlot() >= player.getOpenInventory().getTopInventory().getSize()) return;

        if (e.getCurrentItem() == null) return;
        if (e.getCurrentItem().getItemMeta() == null) return;

        NBTItem nbtItem = new NBTItem(e.getCurrentItem());

        //If the item is display, don't do anything with it.
        if(nbtItem.getBoolean("kore.mobcoins.is-display")) return;

        if(!nbtItem.getBoolean("kore.mobcoins.is-shop-item")) return;
        // The config id written in openPlayerMobCoinShop links the clicked stack to its config
        // entry.
        String shopItem = nbtItem.getString("kore.mobcoins.shop-item");
        int balance = getPlayerBalance(player);

        // If that id is no longer in the config, for example after the shop section was edited,
        // the click only prints a message.
        if(!getConfig().contains("feature.shop.items." + shopItem)) {
            player.sendMessage(FactionsKore.c("&cCan't find a shop item linked to \""+shopItem+"\". If this persists, try re-opening the inventory!"));
            return;
        }

        //The configured item decides whether it is for display and what it costs.
        if(getConfig().getBoolean("feature.shop.items." + shopItem + ".display-item")) return;

        // A negative configured price makes the item unbuyable without any message.
        int price = getConfig().getInt("feature.shop.items." + shopItem + ".price");
        if(price < 0) return;

        // The balance is checked before taking coins, so takeMobCoin never has to clamp at zero
        // here.
        if(balance < price) {
            player.sendMessage(FactionsKore.c("&cYou can't afford to purchase that!"));
            return;
        }

        //Remove the coins.
        takeMobCoin(player, price);

        //Run the commands for the player.
        List<String> commands = getConfig().getStringList("feature.shop.items." + shopItem + ".purchase-commands")
                .stream().map(z -> z.replace("{PLAYER}", player.getName()))
                .collect(Collectors.toList());

        // Each configured command runs as the console, with {PLAYER} replaced by the buyer's name.
        commands.forEach((z) -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), z));

        String namePurchased;
        if(e.getCurrentItem().hasItemMeta())
            namePurchased = e.getCurrentItem().getItemMeta().getDisplayName();
        else
            namePurchased = e.getCurrentItem().getType().toString().toLowerCase().replace("_", " ");


        //Notify the player.
        player.sendMessage(FactionsKore.c("&aSuccessfully purchased " + namePurchased + " &aitem for &e"+price+" &amobcoins!"));
    }

    /**
     * The task that is used for saving user data every 6000 ticks.
     */
    private BukkitTask bukkitTask;

    /**
     * Saves every loaded balance every 6000 ticks, which is 5 minutes at 20 ticks per second,
     * starting at once and running off the main thread.
     */
    private void runSync() {
        //Save all loaded data asynchronously every 5 mins.
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {

            @Override
            public void run() {

                // The loop iterates over a copy of the key set, so joins and quits on the main
                // thread cannot change the set being walked.
                for (UUID uuid :  new HashSet<>(mobCoinMap.keySet())) {
                    saveData(uuid);
                }

            }
        };
        bukkitTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0, 6000L);

    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (params.equals("balance")) {
            return StringUtil.parseCommas(getPlayerBalance(player) + "");
        } else if (params.equals("balanceraw")) {
            return getPlayerBalance(player) + "";
        }

        return "";
    }

}
