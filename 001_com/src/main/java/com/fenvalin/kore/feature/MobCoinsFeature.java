package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.MobCoinGainEvent;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.StringUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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

/**
 * Feature for mob coins object
 */
public class MobCoinsFeature extends Feature {

    public boolean itemsOn() {
        return getConfig().getBoolean("feature.mob-coin-item-and-withdraw-enabled");
    }

    /**
     * Constructor
     *
     * @param instance        instance
     * @param featureName     name
     * @param featureDesc     desc
     * @param basePermDesc    base perm desc
     * @param adminPermDesc   admin perm desc
     */
    public MobCoinsFeature(Plugin instance, String featureName, String featureDesc, String basePermDesc, String adminPermDesc) {
        super(instance, featureName, featureDesc, basePermDesc, adminPermDesc);
        setDataFolder();

        this.addPlaceholder(new Placeholder(this, "balance", "Returns the player's balance"));
        this.addPlaceholder(new Placeholder(this, "balanceraw", "Gets the amount of mobcoins a player has without commas"));
    }

    @Override
    public void onDisable() {
        if(!cancelTask(bukkitTask)) return;
        cancelTask(this.informTask);
        // Writes out every loaded balance, so changes since the last periodic save are kept.
        for (UUID s : mobCoinMap.keySet()) {
            saveData(s);
        }
    }

    /**
     * Chance map
     */
    private Map<EntityType, Integer> chanceMap;

    @Override
    public void onEnable() {
        chanceMap = new HashMap<>();
        mobCoinMap = new HashMap<>();
        informMap = new HashMap<>();

        for (String entityType : getConfig().getConfigurationSection("feature.types").getKeys(false)) {
            // Each key must be an EntityType constant name exactly as written, such as ZOMBIE. Any
            // other key makes valueOf throw and stops enabling.
            chanceMap.put(EntityType.valueOf(entityType), getConfig().getInt("feature.types." + entityType + ".chance"));
        }

        //Loading players that are already online
        for (Player player : Bukkit.getOnlinePlayers())
            loadData(player.getUniqueId());
        runSync();

        if (this.informEnabled) {
            informTask();
        }
    }

    /**
     * How long to wait between messages
     */
    @ConfigValue(isDefault = true, name = "interval-seconds", path = "feature.interval-task")
    private int seconds = 10;

    /**
     * Whether or not the inform task will tell the player how many mob coins they have gained
     */
    @ConfigValue(isDefault = true, name = "enabled", path = "feature.interval-task")
    private boolean informEnabled = true;

    /**
     * Message if the player tries to pay themselves
     */
    @ConfigValue(isDefault = true, name = "cant-pay-self", path = "messages")
    private String cantPaySelf = "&cYou can't pay yourself!";

    public String getCantPaySelf() {
        return this.cantPaySelf;
    }

    /**
     * Message to send
     */
    @ConfigValue(isDefault = true, name = "message", path = "feature.interval-task")
    private String informMessage = "&a+{GAINED} Mob Coins in the past &e{INTERVAL} seconds&a!";

    /**
     * Message if the player tries to withdraw while mob coin items are off
     */
    @ConfigValue(isDefault = true, name = "cant-withdraw", path = "messages")
    public String cantWithdraw = "&cYou can't withdraw mobcoins! Mob coin items are off!";


    /**
     * Message if there is not enough to withdraw
     */
    @ConfigValue(isDefault = true, name = "not-enough-to-withdraw", path = "messages")
    public String notEnough = "&cYou can't withdraw {TO_WITHDRAW} mobcoins, you only have {BALANCE}!";

    /**
     * Message if there is not enough to pay
     */
    @ConfigValue(isDefault = true, name = "not-enough-to-pay", path = "messages")
    public String notEnoughPay = "&cYou can't pay {TO_PAY} mobcoins, you only have {BALANCE}!";

    /**
     * Message if the player would go over the max balance
     */
    @ConfigValue(isDefault = true, name = "over-max", path = "messages")
    public String overMax = "&cYou can't pay that many mobcoins, they would be over the maximum!";

    /**
     * Message if the mob coins would go negative
     */
    @ConfigValue(isDefault = true, name = "would-be-negative", path = "messages")
    public String wouldBeNegative = "&cYou can't take that many mobcoins, they would be negative!";

    /**
     * The message for successfully paying someone
     */
    @ConfigValue(isDefault = true, name = "successfully-paid", path = "messages")
    public String successfullyPaid = "&aSuccessfully paid &e{PAID} &amobcoins to &e{PLAYER}&a!";


    /**
     * Message sent to a player when they receive coins
     */
    @ConfigValue(isDefault = true, name = "successfully-received", path = "messages")
    public String receivedCoins = "&aYou have received &e{RECEIVED} &amobcoins from &e{PLAYER}&a!";

    /**
     * The message to look at another player's balance
     */
    @ConfigValue(name = "balance-other-message", path = "messages", isDefault = true)
    public String balanceOtherMessage = "&e{PLAYER} &ahas &e{BALANCE} &amobcoins!";

    /**
     * The balance message to look at your own balance
     */
    @ConfigValue(isDefault = true, name = "balance", path = "messages")
    public String balanceMessage = "&aYou have &e{BALANCE} &amobcoins!";

    /**
     * The message for successfully giving someone coins
     */
    @ConfigValue(isDefault = true, name = "successfully-given", path = "messages")
    public String successfullyGave = "&aSuccessfully gave &e{GIVEN} &amobcoins to &e{PLAYER}&a!";


    /**
     * The result message for giving a player coins
     */
    @ConfigValue(isDefault = true, name = "successfully-received-from-give", path = "messages")
    public String successfullyReceivedFromGive = "&aYou have received &e{RECEIVED} &amobcoins.";

    /**
     * The message after coins are successfully removed from a player
     */
    @ConfigValue(isDefault = true, name = "successfully-removed", path = "messages")
    public String successfullyRemoved = "&aSuccessfully removed &e{REMOVED} &amobcoins from &e{PLAYER}&a!";

    /**
     * Taken from player message
     */
    @ConfigValue(isDefault = true, name = "taken-from-player", path = "messages")
    public String takenFromPlayer = "&e{REMOVED} &amobcoins has just been taken from you.";

    /**
     * Hashmap to store # of coins till next inform task
     */
    private Map<UUID, Integer> informMap;

    /**
     * Task to inform a player about how many coins they have gained
     */
    private BukkitTask informTask;

    /**
     * Task to inform the player of how many coins they have gained
     */
    private void informTask() {
        informTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Only online players are messaged. The clear below drops every entry either way,
                // so each message covers only the time since the previous run.
                for (UUID uuid : informMap.keySet()) {
                    int tokensGained = informMap.get(uuid);

                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null && player.isOnline())
                        msg(player, informMessage, "GAINED", StringUtil.parseCommas(tokensGained), "INTERVAL", seconds);
                }
                informMap.clear();
            }
        }.runTaskTimer(getPlugin(), 0L, seconds * 20);
    }

    /**
     * Map for mob coins
     */
    private Map<UUID, Integer> mobCoinMap;

    /**
     * Helper method to load data
     *
     * @param p the player
     */
    private void loadData(Player p) {
        loadData(p.getUniqueId());
    }

    /**
     * Helper method for loading a data file
     *
     * @param p player uuid
     */
    private void loadData(UUID p) {
        // A player with no file gets one at once, holding 0 coins.
        if (hasDataOn(p.toString())) {
            int coins = getDataConfig(p.toString()).getInt("coins");
            mobCoinMap.put(p, coins);
        } else {
            Config dataFile = createDataConfig(p.toString());  //// Specific Data File Made
            dataFile.set("coins", 0);                          //// Create path with 0 Coins
            dataFile.saveConfig();                             //// Save Data File
            mobCoinMap.put(p, 0);                         //// Put 0 into the map
        }
    }

    /**
     * Unload data
     */
    private void unloadData(Player player) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Save comes first because saveData skips uuids no longer in the map. The whole
                // step runs one tick later through runTask.
                saveData(player.getUniqueId());
                mobCoinMap.remove(player.getUniqueId());
            }
        }.runTask(getPlugin());
    }

    /**
     * Saves data for a player
     *
     * @param p the player
     */
    private void saveData(Player p) {
        saveData(p.getUniqueId());
    }

    /**
     * Saves data for a uuid
     *
     * @param uuid the uuid
     */
    private void saveData(UUID uuid) {
        Config dataFile;

        Integer data;

        if (hasDataOn(uuid.toString())) {//// If Data File Exists
            // Returns without writing when the uuid is not loaded. This is why unloadData saves
            // before it removes the entry.
            if (!mobCoinMap.containsKey(uuid))
                return;
            data = mobCoinMap.get(uuid);

            // A null entry is written as 0, and the map is corrected to match.
            if (data == null) {
                data = 0;
                mobCoinMap.replace(uuid, 0);
            }
            dataFile = getDataConfig(uuid.toString()); //// Define Data File
            dataFile.set("coins", data);                  //// Set new info
        } else {                                               //// If File Does Not Exist D:
            // With no file yet, both the new file and the map entry start at 0.
            dataFile = createDataConfig(uuid.toString());  //// Create File
            dataFile.set("coins", 0);                          //// Start them with 0
            mobCoinMap.put(uuid, 0);                          //// Put 0 into the map
        }
        dataFile.saveConfig();
    }

    /**
     * Opens the mobcoins shop for a player
     * @param player the player to open the shop of
     */
    public void openPlayerMobCoinShop(Player player) {
        if (!isOn()) return;

        GuiBuilder builder = new GuiBuilder("feature.shop", getConfig());
        for (ItemBuilder itemBuilder : builder.getItemBuilders()) {
            // The balance shown is filled in once, when the shop opens, and does not change while
            // it stays open.
            ItemStack baseStack = itemBuilder.placeholderAll("BALANCE", getPlayerBalance(player) + "").getStack();
            NBTItem nbtItem = new NBTItem(baseStack);
            // These tags are read back in onClick. The price is fixed on the item when the shop
            // opens.
            nbtItem.setBoolean("kore.mobcoins.is-shop-item", true);
            nbtItem.setBoolean("kore.mobcoins.is-display", getConfig().getBoolean("feature.shop.items." + itemBuilder.getId() + ".display-item"));
            nbtItem.setInteger("kore.mobcoins.shop-price", getConfig().getInt("feature.shop.items." + itemBuilder.getId() + ".price"));
            nbtItem.setString("kore.mobcoins.shop-item", itemBuilder.getId());
            itemBuilder.setNBTItem(nbtItem);
        }
        builder.updateInventory();
        player.openInventory(builder.getBuiltInventory());
    }

    /**
     * Gives coins without sending the player a message
     *
     * @param player player to give the coins to
     * @param coins  coins to give
     * @return the coins the player was given
     */
    public int silentGivePlayerMobCoin(Player player, int coins) {
        if (!isOn()) return 0;

        if (coins == 0) return 0;
        if (!mobCoinMap.containsKey(player.getUniqueId())) loadData(player.getUniqueId());

        int maxCoins = getConfig().getInt("feature.max-mob-coins");
        int toBeGiven = coins;
        int totalCoins = mobCoinMap.get(player.getUniqueId());

        //If the coins will go over the max allowed
        if (maxCoins != -1 && toBeGiven + totalCoins > maxCoins) {
            //If the total coins = max coins
            if (maxCoins == totalCoins) {
                // Already at the cap, so nothing is given and no message is sent.
                return 0;
            }
            toBeGiven = maxCoins - totalCoins;
            mobCoinMap.replace(player.getUniqueId(), toBeGiven + totalCoins);
        } else {
            mobCoinMap.replace(player.getUniqueId(), toBeGiven + mobCoinMap.get(player.getUniqueId()));
            saveData(player);
        }
        return toBeGiven;
    }

    /**
     * Adds any amount of mobcoins
     *
     * @param player being given coins
     * @param coins  given to the person
     * @return the # of mobcoins given
     */
    public int givePlayerMobCoin(Player player, int coins) {
        if (!isOn()) return 0;

        if (coins == 0) return 0;
        if (!mobCoinMap.containsKey(player.getUniqueId())) loadData(player.getUniqueId());

        int maxCoins = getConfig().getInt("feature.max-mob-coins");
        int toBeGiven = coins;
        int totalCoins = mobCoinMap.get(player.getUniqueId());

        //If the coins will go over the max allowed
        if (maxCoins != -1 && toBeGiven + totalCoins > maxCoins) {
            //If the total coins = max coins
            if (maxCoins == totalCoins) {
                return 0;
            }
            toBeGiven = maxCoins - totalCoins;
            mobCoinMap.replace(player.getUniqueId(), toBeGiven + totalCoins);
            msg(player, getConfig().getString("feature.redeem-coin-item-message"), "GAINED", toBeGiven, "BALANCE", mobCoinMap.get(player.getUniqueId()));
            saveData(player);
            return toBeGiven;
        }
        mobCoinMap.replace(player.getUniqueId(), toBeGiven + mobCoinMap.get(player.getUniqueId()));
        msg(player, getConfig().getString("feature.redeem-coin-item-message"), "GAINED", toBeGiven, "BALANCE", mobCoinMap.get(player.getUniqueId()));
        saveData(player);
        return toBeGiven;
    }

    /**
     * Adds any amount of mobcoins
     *
     * @param player being given coins
     * @param coins  given to the person
     * @return the # of mobcoins given
     */
    public int givePlayerMobCoin(Player player, int coins, EntityType fromEntity) {
        if (!isOn()) return 0;

        if (coins == 0) return 0;
        if (!mobCoinMap.containsKey(player.getUniqueId())) loadData(player.getUniqueId());

        // Listeners may change the amount before the max-balance cap is applied, and the amount
        // they return replaces coins from here on.
        MobCoinGainEvent mobCoinGainEvent = new MobCoinGainEvent(player, coins, MobCoinGainEvent.Reason.NATURAL);
        Bukkit.getPluginManager().callEvent(mobCoinGainEvent);

        coins = mobCoinGainEvent.getGained();

        int maxCoins = getConfig().getInt("feature.max-mob-coins");
        int toBeGiven = coins;
        int totalCoins = mobCoinMap.get(player.getUniqueId());

        //If the coins will go over the max allowed
        if (maxCoins != -1 && toBeGiven + totalCoins > maxCoins) {
            //If the total coins = max coins
            if (maxCoins == totalCoins) {
                return 0;
            }
            toBeGiven = maxCoins - totalCoins;
            mobCoinMap.replace(player.getUniqueId(), toBeGiven + totalCoins);
            if (informEnabled) {
                if (informMap.containsKey(player.getUniqueId())) {
                    informMap.replace(player.getUniqueId(), informMap.get(player.getUniqueId()) + coins);
                } else {
                    informMap.put(player.getUniqueId(), coins);
                }
            } else {
                msg(player, getConfig().getString("feature.gain-coin-message"), "MOB_TYPE", fromEntity.toString().toLowerCase(), "GAINED", toBeGiven, "BALANCE", mobCoinMap.get(player.getUniqueId()));
            }
            saveData(player);
            return toBeGiven;
        }
        mobCoinMap.replace(player.getUniqueId(), toBeGiven + mobCoinMap.get(player.getUniqueId()));
        if (informEnabled) {
            if (informMap.containsKey(player.getUniqueId())) {
                informMap.replace(player.getUniqueId(), informMap.get(player.getUniqueId()) + coins);
            } else {
                informMap.put(player.getUniqueId(), coins);
            }
        } else {
            msg(player, getConfig().getString("feature.gain-coin-message"), "MOB_TYPE", fromEntity.toString().toLowerCase(Locale.ROOT), "GAINED", toBeGiven, "BALANCE", mobCoinMap.get(player.getUniqueId()));
        }
        saveData(player);
        return toBeGiven;
    }

    /**
     * Messages
     */
    @ConfigValue(name = "attempting-to-withdraw-message", isDefault = true)
    private String attemptingToWithdraw = "&aAttempting to withdraw &e{COINS} &amobcoins!";

    @ConfigValue(name = "inventory-was-full-message", isDefault = true)
    private String inventoryWasFull = "&cYour inventory was full, so you only withdrew {COINS} coins!";

    @ConfigValue(name = "withdrew-message", isDefault = true)
    private String withdrewMessage = "&aSuccessfully withdrew &e{COINS} &amobcoins!";

    /**
     * Driver method for giving a player the item
     *
     * @param player the player
     * @param coins  the coins to give
     * @return the amount that the player withdrew
     */
    public int givePlayerMobCoinItem(Player player, int coins) {
        if (coins == 0) {
            return 0;
        }

        //Amount of times to give the coins
        int timesToGive = (coins % 64 == 0) ? coins / 64 : (coins / 64) + 1;

        int totalGiven = 0;
        int nextGiven;
        msg(player, this.attemptingToWithdraw, "COINS", StringUtil.parseCommas(coins));

        ItemBuilder built = new ItemBuilder("feature.mob-coin-item", getConfig());
        // The loop allows one pass more than timesToGive, but the nextGiven == 0 check ends it
        // once every coin is handed out.
        for (int z = 0; z <= timesToGive; z++) {
            nextGiven = Math.min(coins - totalGiven, 64);
            if (nextGiven == 0) break;

            // Each stack is cloned, so the stacks handed out do not share one ItemStack.
            ItemStack toGive = built.setAmount(nextGiven).getStack().clone();
            NBTItem nbtItem = new NBTItem(toGive);
            // This tag is what onCoinRedeem checks before redeeming.
            nbtItem.setBoolean("kore.mobcoins.is-coin", true);
            toGive = nbtItem.getItem();
            // Stops at the first stack that finds no empty slot. Only stacks actually added count
            // toward the returned total.
            if (player.getInventory().firstEmpty() == -1) {
                msg(player, this.inventoryWasFull, "COINS", StringUtil.parseCommas(totalGiven));
                break;
            }
            player.getInventory().addItem(toGive);
            totalGiven += nextGiven;
        }
        msg(player, this.withdrewMessage, "COINS", StringUtil.parseCommas(totalGiven));
        return totalGiven;
    }

    /**
     * Takes the #of coins from the player, never leaving a negative balance
     *
     * @param player the player to take coins from
     * @param coins  the coins to take
     * @return the previous balance minus the coins taken
     */
    public int takeMobCoin(Player player, int coins) {
        if (!isOn()) return 0;

        if (coins == 0) return 0;

        int playerCoins = getPlayerBalance(player);

        // The stored balance is clamped at 0, but the return value is not: a balance of 30 minus
        // 50 stores 0 and returns -20.
        mobCoinMap.replace(player.getUniqueId(), Math.max(playerCoins - coins, 0));
        saveData(player);
        return playerCoins - coins;
    }

    /**
     * Returns total coin amount of player
     *
     * @param player contains the coins
     * @return total coin amount
     */
    public Integer getPlayerBalance(Player player) {
        if (!isOn()) return 0;

        // This checks whether the data file exists, not whether the map holds the player. Loading
        // here creates the file with 0.
        if (!hasDataOn(player.getUniqueId().toString())) {
            loadData(player.getUniqueId());
        }

        return mobCoinMap.get(player.getUniqueId());
    }

    /**
     * Join event listener
     *
     * @param e join event
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        loadData(e.getPlayer());
    }

    /**
     * Quit event listener
     *
     * @param e quit event
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        unloadData(e.getPlayer());
    }

    /**
     * On interact item
     *
     * @param e interact event
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onCoinRedeem(PlayerInteractEvent e) {
        // Separate from isOn: coin items can be turned off while balances stay active.
        if (!this.itemsOn()) return;
        Player player = e.getPlayer();

        if (player.getItemInHand() == null) return;
        if (player.getItemInHand().getItemMeta() == null) return;

        NBTItem nbtItem = new NBTItem(player.getItemInHand());
        if (!nbtItem.getBoolean("kore.mobcoins.is-coin")) return;

        // Cancelled for every coin item, so using it never also does the item's normal action.
        e.setCancelled(true);

        //Amount to give
        int totalToGive = player.getItemInHand().getAmount();

        // The ITEM reason lets listeners change the redeemed amount before the cap; the reduction
        // of the held stack uses the changed amount.
        MobCoinGainEvent mobCoinGainEvent = new MobCoinGainEvent(player, totalToGive, MobCoinGainEvent.Reason.ITEM);
        Bukkit.getPluginManager().callEvent(mobCoinGainEvent);

        totalToGive = mobCoinGainEvent.getGained();

        int totalTaken = givePlayerMobCoin(player, totalToGive);

        if (totalTaken == totalToGive) {
            player.setItemInHand(null);
        } else {
            // When the cap accepts only part of the stack, the rest stays in hand. For example, 64
            // coins redeemed with 20 accepted leaves 44.
            player.getItemInHand().setAmount(totalToGive - totalTaken);
        }
    }

    /**
     * Feature used for mob stacking
     */
    private Feature mobStackingFeature;

    /**
     * Listener for dying entities
     *
     * @param e death event
     */
    @EventHandler
    public void onEntityDeathEvent(EntityDeathEvent e) {
        // Once mob stacking is on, kills are rewarded through onStackedEntityDeath instead, so
        // returning here keeps one kill from paying twice. The field stays null until the first
        // StackedEntityDeathEvent looks it up, so until then this handler always runs.
        if (mobStackingFeature != null && mobStackingFeature.isOn()) return;

        if (e.getEntity().getKiller() == null) return; //Returns if killer is null
        if (e.getEntity() instanceof Player) return; //No players please

        if (!chanceMap.containsKey(e.getEntityType())) return;

        int chance = chanceMap.get(e.getEntityType());
        Player player = e.getEntity().getKiller();

        Random random = new Random();

        // nextInt(100) + 1 gives 1 to 100, so a chance of 25 wins on 25 of the 100 outcomes. A
        // chance of 100 or more always pays, and 0 or less never does.
        if (chance >= random.nextInt(100) + 1) { //gives the player a mob coin
            givePlayerMobCoin(player, 1, e.getEntityType());
        }
    }

    @EventHandler
    public void onStackedEntityDeath(StackedEntityDeathEvent event) {
        if (this.mobStackingFeature == null) {
            this.mobStackingFeature = FactionsKore.get().getFeature("mob-stacking");
        }
        if (this.mobStackingFeature == null || !(mobStackingFeature.isOn())) {
            return;
        }

        if (event.getKiller() == null) return; //Returns if killer is null
        // The killer check and the entity-type chance roll work as in onEntityDeathEvent.
        if (event.getStackedEntity().getBaseEntity() instanceof Player) return; //No players please

        EntityType entityType = event.getStackedEntity().getEntityType();

        if (!chanceMap.containsKey(entityType)) return;

        int chance = chanceMap.get(entityType);
        Player player = event.getKiller();

        Random random = new Random();

        if (chance >= random.nextInt(100) + 1) { //gives the player a mob coin
            givePlayerMobCoin(player, 1, entityType);
        }
    }

    /**
     * The message when a player can't afford to buy an item
     */
    @ConfigValue(name = "cant-afford-message", isDefault = true)
    private String cantAffordMessage = "&cYou can't afford to purchase that!";

    /**
     * When a player clicks in a mob coin shop
     * @param e the event
     */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;

        Player player = (Player) e.getWhoClicked();

        if (player.getOpenInventory() == null) return;
        if (player.getOpenInventory().getTopInventory() == null) return;

        // Shop inventories are recognised by title alone. Once a title matches, every click in
        // that view is cancelled, including clicks in the player's own inventory.
        if (!player.getOpenInventory().getTitle().equalsIgnoreCase(FactionsKore.c(getConfig().getString("feature.shop.name"))))
            return;

        e.setCancelled(true);

        if (e.getCurrentItem() == null) return;
        if (e.getCurrentItem().getItemMeta() == null) return;

        NBTItem nbtItem = new NBTItem(e.getCurrentItem());
        // Display items are decoration only and cannot be bought.
        if (nbtItem.getBoolean("kore.mobcoins.is-display")) return;
        if (!nbtItem.getBoolean("kore.mobcoins.is-shop-item")) return;
        int balance;
        int price;
        String shopItem;
        shopItem = nbtItem.getString("kore.mobcoins.shop-item");
        price = nbtItem.getInteger("kore.mobcoins.shop-price");
        balance = getPlayerBalance(player);

        // The id comes from the item, so it is checked again against the current config before any
        // coins are taken.
        if (!getConfig().contains("feature.shop.items." + shopItem)) {
            player.sendMessage(FactionsKore.c("&cCan't find a shop .item linked to \"" + shopItem + "\". If this persists, try re-opening the inventory!"));
            return;
        }

        if (balance < price) {
            msg(player, cantAffordMessage);
            return;
        }

        // Coins are taken before the commands run. Each command runs as the console with {PLAYER}
        // replaced by the buyer's name.
        takeMobCoin(player, price);
        List<String> commands = getConfig().getStringList("feature.shop.items." + shopItem + ".purchase-commands")
                .stream().map(z -> z.replace("{PLAYER}", player.getName())).collect(Collectors.toList());
        commands.forEach(z -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), z));

        String namePurchased = e.getCurrentItem().hasItemMeta() ? e.getCurrentItem().getItemMeta().getDisplayName() : e.getCurrentItem().getType().toString().toLowerCase().replace("_", " ");
        this.msg(player, this.mobCoinPurchaseItemMessage, "NAME", namePurchased, "PRICE", StringUtil.parseCommas(price));
    }

    /**
     * The message sent when a player purchases an item
     */
    @ConfigValue(name = "purchase-item-message", isDefault = true)
    private String mobCoinPurchaseItemMessage = "&aSuccessfully purchased {NAME} &aitem for &e{PRICE} &amobcoins!";

    /**
     * Task used for saving
     */
    private BukkitTask bukkitTask;

    /**
     * Saves coins map every 5 minutes
     */
    private void runSync() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // The keys are copied first, so any change saveData makes to the map cannot
                // disturb the loop. 6000 ticks at 20 ticks per second is 5 minutes.
                for (UUID uuid : new HashSet<>(mobCoinMap.keySet())) {
                    saveData(uuid);
                }
            }
        };
        this.bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0L, 6000L);
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (params.equals("balance")) {
            return StringUtil.parseCommas(getPlayerBalance(player) + "");
        } else if (params.equals("balanceraw")) {
            return getPlayerBalance(player) + "";
        }
        // Unknown placeholder names resolve to an empty string.
        return "";
    }
}
