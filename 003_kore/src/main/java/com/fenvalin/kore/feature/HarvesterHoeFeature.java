/*
 * Turns breaking sugar cane with an NBT-tagged tool into a column harvest, and gates that
 * harvesting behind an inventory captcha. The break handler clears the cane column above the
 * broken block. In sell mode it queues money in amounts; otherwise it gives cane items. It then
 * passes the new harvest count to runFinalChecks, which picks the level and rewrites the held tool
 * through updateHoe. Captcha state lives in three player maps: the break handler fills them, the
 * click and close handlers resolve them through endCaptcha, and a once-a-minute task counts them
 * down. onEnable must run first, because it builds every collection and starts both timers,
 * including the async task that drains amounts into economy deposits.
 */
package com.fenvalin.kore.feature;

import com.gmail.nossr50.api.ExperienceAPI;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.HarvesterHoeUseEvent;
import com.fenvalin.kore.object.CaptchaQuestion;
import com.fenvalin.kore.object.HarvesterHoeMode;
import com.fenvalin.kore.util.PlayerUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.brcdev.shopgui.ShopGuiPlusApi;
import net.brcdev.shopgui.exception.player.PlayerDataNotLoadedException;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class HarvesterHoeFeature extends Feature {
    /**
     * Per-player captcha state keyed by the Player object. allottedTime holds minutes left of
     * unchecked harvesting after a correct answer, deniedTime holds minutes left of refusal after
     * a failed answer, and harvestedAmounts counts cane breaks since the last captcha outcome, but
     * only while the player has no allotted window.
     */
    private Map<Player, Integer> allottedTime, deniedTime, harvestedAmounts;
    /**
     * Level keys in promotion order: "default" first, then each configured key lowercased, in the
     * order the config section yields them; runFinalChecks walks this order and uses each key's
     * index to find the next level. The requirement, name and multiplier maps below use the same
     * lowercased keys.
     */
    private List<String> levels;
    private Map<String, Integer> levelReqs;
    private Map<String, String> levelNames;
    private Map<String, Double> levelMultis;
    /**
     * Pending sell money per player, summed with merge on the main thread and drained by the async
     * money task, which is why it is created as a ConcurrentHashMap.
     */
    private volatile Map<Player, Double> amounts;
    /**
     * Captcha questions still open. Each handler finds the player's question by testing which
     * formed inventory they view, and a question is removed from here as soon as it is answered or
     * closed.
     */
    private List<CaptchaQuestion> captchaQuestions;
    private List<String> loreFormat;
    private String displayNameFormat;
    private HarvesterHoeMode defaultMode;
    private Material harvMat;
    private String defaultLevelName, upgradeLevelMessage, depositMessage;
    private boolean usemcMMO, levelsEnabled;
    private double defaultLevelMulti;
    private boolean captchaEnabled, modesEnabled;
    /**
     * activateCaptchaAfterUses is the break count that triggers a captcha; deniedT and allottedT
     * are the minute counts written into deniedTime and allottedTime by endCaptcha.
     */
    private int activateCaptchaAfterUses, deniedT, allottedT;
    /**
     * Cached sell price of one sugar cane per player UUID. It is fetched from the shop API on that
     * player's first harvest and reused until onEnable replaces the map.
     */
    private Map<UUID, Double> prices;

    /**
     * When true, breaking a cane block with no cane directly beneath it is cancelled and harvests
     * nothing, so the bottom stalk stays planted.
     */
    @ConfigValue(name = "disable-breaking-bottom-cane")
    private boolean disableBreakingBottomCane;

    private BukkitTask bukkitTask;
    private BukkitTask captchaTask;
    /**
     * Formats deposit amounts with at most one fractional digit, so 1234.56 is shown as "1234.6".
     */
    private static final DecimalFormat decimalFormat;

    static {
        decimalFormat = new DecimalFormat("##.#");
    }

    /**
     * Constructor for the harvester hoe feature.
     *
     * @param plugin         - the plugin to use
     * @param name           - the name of the feature
     * @param description    - the description of the feature
     * @param basePermDesc   - the description of the permission for this feature.
     * @param adminPermDesc  - the description of the admin permission for this feature.
     */
    public HarvesterHoeFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        
        // Registers mcMMO as a soft dependency so that onEnable can ask isSoftDependencyActive
        // before turning on XP rewards.
        setSoftDependencies(new String[] {"mcMMO"});
    }
    
    /**
     * @return the levels
     */
    public List<String> getLevels() {
        return levels;
    }
    
    /**
     * @return the levelReqs
     */
    public Map<String, Integer> getLevelReqs() {
        return levelReqs;
    }
    
    /**
     * @return the defaultLevelName
     */
    public String getDefaultLevelName() {
        return defaultLevelName;
    }
    
    /**
     * @return the defaultMode
     */
    public HarvesterHoeMode getDefaultMode() {
        return defaultMode;
    }
    
    /**
     * @return the modesEnabled
     */
    public boolean isModesEnabled() {
        return modesEnabled;
    }
    
    /**
     * Called on Disable.
     */
    @Override
    public void onDisable() {
        // Stops here when cancelTask reports false for the money task, leaving the captcha task
        // and any open captcha inventories as they are.
        if (!cancelTask(bukkitTask))
            return;
        
        cancelTask(captchaTask);
        
        for (CaptchaQuestion captchaQuestion : captchaQuestions) {
            // Copies the viewer list first, because closing an inventory removes its viewer from
            // that list while it is being walked.
            List<HumanEntity> list = new ArrayList<>(captchaQuestion.getFormedInventory().getViewers());
            list.forEach(HumanEntity::closeInventory);
        }
    }
    
    @Override
    public void onEnable() {
        // Every collection is rebuilt on each enable, so break counters, captcha windows, cached
        // prices and unpaid sell money from an earlier enable are all discarded.
        captchaQuestions = new ArrayList<>();
        harvestedAmounts = new HashMap<>();
        deniedTime = new HashMap<>();
        levelNames = new HashMap<>();
        levelMultis = new HashMap<>();
        allottedTime = new HashMap<>();
        levels = new ArrayList<>();
        levelReqs = new HashMap<>();
        amounts = new ConcurrentHashMap<>();
        prices = new HashMap<>();
        usemcMMO = false;
        
        deniedT = getConfig().getInt("feature.captcha.denied-time-after-wrong-answer");
        allottedT = getConfig().getInt("feature.captcha.allowed-time-after-correct-answer");
        
        depositMessage = getConfig().getString("feature.money-give-task.deposit-message");
        upgradeLevelMessage = getConfig().getString("feature.upgrade-level-message");
        
        defaultLevelName = getConfig().getString("feature.default-level.name");
        // Enum.valueOf throws IllegalArgumentException when the configured text names no constant,
        // which stops the enable at this point; the item type below behaves the same way.
        defaultMode = HarvesterHoeMode.valueOf(getConfig().getString("feature.default-mode"));
        
        captchaEnabled = getConfig().getBoolean("feature.captcha.enabled");
        harvMat = Material.valueOf(getConfig().getString("feature.item.type"));
        activateCaptchaAfterUses = getConfig().getInt("feature.captcha.do-captcha-after-x-uses");
        modesEnabled = getConfig().getBoolean("feature.mode-toggling-enabled");
        levelsEnabled = getConfig().getBoolean("feature.levels-enabled");
        defaultLevelMulti = getConfig().getDouble("feature.default-level.multiplier");
        
        // XP rewards switch on only when the config asks for them and mcMMO is running; if mcMMO
        // is absent, a warning is logged and usemcMMO stays false.
        if (getConfig().getBoolean("feature.give-mcmmo-xp")) {
            if (isSoftDependencyActive("mcMMO")) {
                usemcMMO = true;
            } else
                warnNoSoftDepend("give-mcmmo-xp", "mcMMO");
        }
        
        loreFormat = new ArrayList<>(getConfig().getStringList("feature.item.lore"));
        displayNameFormat = getConfig().getString("feature.item.display-name");
        
        // Builds the level ladder, with "default" at requirement 0. Because runFinalChecks stops
        // at the first unmet requirement, requirements are expected to rise in config order, for
        // example default 0, gold 500, diamond 2000. When levels are disabled the list stays
        // empty, which changes how both giveHarvesterHoe variants and runFinalChecks behave.
        if (getConfig().getBoolean("feature.levels-enabled")) {
            levels.add("default");
            levelReqs.put("default", 0);
            levelNames.put("default", defaultLevelName);
            levelMultis.put("default", defaultLevelMulti);
            for (String level : getConfig().getConfigurationSection("feature.levels").getKeys(false)) {
                levels.add(level.toLowerCase());
                levelReqs.put(level.toLowerCase(), getConfig().getInt("feature.levels." + level + ".required"));
                levelNames.put(level.toLowerCase(), getConfig().getString("feature.levels." + level + ".name"));
                levelMultis.put(level.toLowerCase(), getConfig().getDouble("feature.levels." + level + ".multiplier"));
            }
        }
        
        runCaptcha();
        runMoneyGiver();
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        // Looks for the captcha whose formed inventory the clicker is viewing; clicks by anyone
        // not viewing a captcha pass through untouched.
        boolean contains = false;
        CaptchaQuestion activeCaptcha = null;
        for (CaptchaQuestion captchaQuestion : captchaQuestions) {
            if (captchaQuestion.getFormedInventory().getViewers().contains(e.getWhoClicked())) {
                contains = true;
                activeCaptcha = captchaQuestion;
                break;
            }
        }
        
        if (!(e.getWhoClicked() instanceof Player))
            return;
        
        Player player = (Player) e.getWhoClicked();
        if (!contains)
            return;
        
        // Cancels every click made while a captcha is open, including clicks in the player's own
        // inventory, so no item can be moved out of the question.
        e.setCancelled(true);
        
        if (e.getCurrentItem() == null)
            return;
        
        // Only a click on an item inside the captcha inventory itself counts as an answer; empty
        // slots and clicks in other inventories are simply cancelled.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(activeCaptcha.getFormedInventory()))
            return;
        
        // The question is unlisted before it is resolved, so a later close event for the same
        // inventory finds no match in onClose and is not counted as a second, failed attempt.
        captchaQuestions.remove(activeCaptcha);
        endCaptcha(player, activeCaptcha.performAnswer(player, e.getCurrentItem().getType()));
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player))
            return;
        
        Player player = (Player) e.getPlayer();
        Inventory closed = e.getInventory();
        
        boolean contains = false;
        CaptchaQuestion failedQuestion = null;
        // Matches the closed inventory against open questions; closing a captcha that has not been
        // answered counts as failing it.
        for (CaptchaQuestion question : captchaQuestions) {
            if (question.getFormedInventory().equals(closed)) {
                contains = true;
                failedQuestion = question;
                break;
            }
        }
        
        if (!contains)
            return;
        
        captchaQuestions.remove(failedQuestion);
        endCaptcha(player, false);
    }
    
    /**
     * Both outcomes reset harvestedAmounts, so a fresh count toward the next captcha starts once
     * the new window ends. Failure starts a deniedT-minute refusal and drops any allotted time;
     * success starts an allottedT-minute free window and lifts any denial.
     */
    private void endCaptcha(Player player, boolean succeeded) {
        if (!succeeded) {
            deniedTime.put(player, deniedT);
            
            harvestedAmounts.remove(player);
            allottedTime.remove(player);
            
            player.sendMessage(FactionsKore
                    .c("&cUh Oh! You failed a captcha, so you must wait " + deniedT + " minutes you can attempt again!"));
        } else {
            allottedTime.put(player, allottedT);
            
            harvestedAmounts.remove(player);
            deniedTime.remove(player);
            
            player.sendMessage(FactionsKore
                    .c("&aYou succeeded at a captcha! You may now harvest for " + allottedT + " minutes uninterrupted."));
        }
    }
    
    public void startCaptcha(Player player) {
        // Does nothing if the player is already viewing a question, so repeated triggers do not
        // stack several captchas; otherwise a new question is listed and its inventory opened.
        for (CaptchaQuestion captchaQuestion : captchaQuestions) {
            if (captchaQuestion.getFormedInventory().getViewers().contains(player))
                return;
        }

        CaptchaQuestion captchaQuestion = new CaptchaQuestion();
        captchaQuestions.add(captchaQuestion);
        
        player.sendMessage(FactionsKore.c("&aYou must answer this captcha to continue to break cane. So we know you aren't a baddie!"));
        player.openInventory(captchaQuestion.getFormedInventory());
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onSwitchMode(PlayerInteractEvent e) {
        // Toggles a tagged tool's mode when the player sneaks and left-clicks the air while mode
        // toggling is enabled.
        if (!modesEnabled)
            return;
        
        Player player = e.getPlayer();
        if (!hasPermission(player))
            return;
        
        if (player.getItemInHand() == null)
            return;
        
        if (!player.getItemInHand().hasItemMeta())
            return;
        
        NBTItem nbtItem = new NBTItem(player.getItemInHand());
        // Only items carrying the boolean tag written by giveHarvesterHoe are treated as harvester
        // tools.
        if (!nbtItem.getBoolean("kore.harvesterhoes.isHoe"))
            return;
        
        if (!e.getAction().equals(Action.LEFT_CLICK_AIR) || !player.isSneaking())
            return;
        
        // invert is true, so this yields the opposite of the tool's current mode; runFinalChecks
        // then rewrites the item with that mode, which adds or removes the enchant that encodes
        // it.
        HarvesterHoeMode harvesterHoeMode = translateToMode(player.getItemInHand(), true);
        
        //Count!
        int totalHarvested = nbtItem.getInteger("kore.harvesterhoes.harvested");
        String level = nbtItem.getString("kore.harvesterhoes.level");
        // With levels disabled, the configured default multiplier is used and the multiplier tag
        // on the item is ignored.
        double multiplier = levelsEnabled ? nbtItem.getDouble("kore.harvesterhoes.multiplier") : defaultLevelMulti;
        
        // The stored harvest count is passed unchanged, but the level check still runs, so a
        // toggle can also apply a pending level-up.
        runFinalChecks(level, totalHarvested, player, harvesterHoeMode, multiplier);
    }
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUseHarvester(BlockBreakEvent e) throws PlayerDataNotLoadedException {
        Player player = e.getPlayer();
        if (!hasPermission(player))
            return;
        
        if (!e.getBlock().getType().equals(Material.SUGAR_CANE_BLOCK))
            return;
        
        // The captcha gate runs before the held-item check, so it counts every cane break by a
        // permitted non-admin player, with or without the tool; a denied player has every cane
        // break cancelled.
        if (captchaEnabled && !hasAdminPermission(player)) {
            if (deniedTime.containsKey(player)) {
                e.setCancelled(true);
                player.sendMessage(FactionsKore
                        .c("&cYou failed a captcha, so you can't use a harvester hoe for another " + deniedTime.get(player) + " minutes!"));
                return;
            } else if (!allottedTime.containsKey(player)) {
                // Counts breaks while no allotted window is active. With a threshold of 100, the
                // 100th counted break opens the captcha and is cancelled.
                if (harvestedAmounts.containsKey(player)) {
                    harvestedAmounts.replace(player, harvestedAmounts.get(player) + 1);
                } else {
                    harvestedAmounts.put(player, 1);
                }
                
                // Uses <=, so every further break keeps being cancelled until endCaptcha clears
                // the counter; startCaptcha ignores the extra calls while a question is already
                // being viewed.
                if (activateCaptchaAfterUses <= harvestedAmounts.get(player)) {
                    startCaptcha(player);
                    e.setCancelled(true);
                    return;
                }
            }
        }
        
        if (player.getItemInHand() == null)
            return;
        
        if (!player.getItemInHand().hasItemMeta())
            return;
        
        NBTItem nbtItem = new NBTItem(player.getItemInHand());
        if (!nbtItem.getBoolean("kore.harvesterhoes.isHoe"))
            return;
        
        // Cancels the normal break, so the code below removes the blocks itself and no vanilla
        // drops appear.
        e.setCancelled(true);
        if (disableBreakingBottomCane && e.getBlock().getRelative(BlockFace.DOWN).getType() != Material.SUGAR_CANE_BLOCK)
            return;
        
        //Initialize the amount removed
        int totalCane = 0;
        
        //Count!
        int totalHarvested = nbtItem.getInteger("kore.harvesterhoes.harvested");
        String level = nbtItem.getString("kore.harvesterhoes.level");
        double multiplier = levelsEnabled ? nbtItem.getDouble("kore.harvesterhoes.multiplier") : defaultLevelMulti;
        HarvesterHoeMode harvesterHoeMode = translateToMode(player.getItemInHand());
        
        ArrayList<Block> toBeRemoved = new ArrayList<>();
        
        // Walks upward from the broken block in the same column until the first non-cane block or
        // y 256. For example, if y 64, 65 and 66 are cane and 67 is air, totalCane is 3.
        for (int i = e.getBlock().getY(); i <= 256; i++) {
            Block block = player.getWorld().getBlockAt(e.getBlock().getX(), i, e.getBlock().getZ());
            if (!block.getType().equals(Material.SUGAR_CANE_BLOCK))
                break;
            
            totalCane++;
            toBeRemoved.add(block);
        }
        
        // Clears the column from the top down, so each block is removed while the block beneath it
        // still stands and no cane is left unsupported.
        for (int i = toBeRemoved.size() - 1; i >= 0; i--) {
            toBeRemoved.get(i).setType(Material.AIR);
        }

        int completeHarvested = totalHarvested + totalCane;

        // The unit price comes from the per-UUID cache, or on the first harvest from the shop
        // API's sell price for one sugar cane, which is then cached.
        double price = prices.containsKey(player.getUniqueId()) ? prices.get(player.getUniqueId()) : ShopGuiPlusApi.getItemStackPriceSell(player, new ItemStack(Material.SUGAR_CANE));
        if (!prices.containsKey(player.getUniqueId()))
            prices.put(player.getUniqueId(), price);
        
         // Total payout is unit price × blocks × multiplier; for example, 2.5 × 3 × 1.5 = 11.25 is
         // merged into the player's pending sum.
         price = price * totalCane * multiplier;
        // Money is queued only in sell mode with a positive payout; harvest mode, or a
        // non-positive payout, adds cane items instead, and shows a title when firstEmpty reports
        // no free slot.
        if (harvesterHoeMode.equals(HarvesterHoeMode.SELL) && price > 0) {
            amounts.merge(player, price, Double::sum);
        } else {
            if (player.getInventory().firstEmpty() == -1) {
                PlayerUtil.sendTitleAndSubTitle(player, "&c&lINVENTORY FULL", "", 2, 60, 5);
            } else {
                player.getInventory().addItem(new ItemStack(Material.SUGAR_CANE, totalCane));
            }
        }
        
        //Call event
        HarvesterHoeUseEvent harvesterHoeUseEvent = new HarvesterHoeUseEvent(player, e.getBlock(), totalCane,
                totalHarvested, multiplier, harvesterHoeMode);
        // The event receives the count from before this break, together with the blocks taken now,
        // so listeners can derive the new total themselves.
        Bukkit.getPluginManager().callEvent(harvesterHoeUseEvent);
        
        //Check for a level upgrade and update the hoe.
        runFinalChecks(level, completeHarvested, player, harvesterHoeMode, multiplier);

        // Grants 20 Herbalism XP per block removed; for example, 3 blocks give 60.
        if (usemcMMO)
            ExperienceAPI.addXP(player, "Herbalism", totalCane * 20);
    }
    
    private HarvesterHoeMode translateToMode(ItemStack itemStack) {
        return translateToMode(itemStack, false);
    }
    
    /**
     * Mode is encoded only by whether the item has any enchantment: enchanted means SELL. invert
     * returns the opposite mode for toggling.
     */
    private HarvesterHoeMode translateToMode(ItemStack itemStack, boolean invert) {
        if (invert) {
            return itemStack.getItemMeta().hasEnchants() ? HarvesterHoeMode.HARVEST : HarvesterHoeMode.SELL;
        } else
            return itemStack.getItemMeta().hasEnchants() ? HarvesterHoeMode.SELL : HarvesterHoeMode.HARVEST;
    }
    
    /**
     * Builds a level-zero tool by filling the %MODE%, %HARVESTED%, %LEVEL% and %MULTIPLIER%
     * placeholders in the lore and name formats. Sell mode adds a hidden Infinity enchant as its
     * marker, and the item is made unbreakable. A null mode falls back to the configured default.
     */
    public void giveHarvesterHoe(Player player, int amount, HarvesterHoeMode harvesterHoeMode) {
        if (harvesterHoeMode == null)
            harvesterHoeMode = getDefaultMode();
        
        ItemStack baseGive = new ItemStack(harvMat);
        ItemMeta itemMeta = baseGive.getItemMeta();
        
        HarvesterHoeMode finalHarvesterHoeMode = harvesterHoeMode;
        List<String> putInLore = new ArrayList<>(loreFormat).stream()
                .map(z -> FactionsKore.c(z.replace("%MODE%", finalHarvesterHoeMode.getName()).replace("%HARVESTED%", "0").replace("%LEVEL%", defaultLevelName)
                        .replace("%MULTIPLIER%", (defaultLevelMulti + ""))))
                .collect(Collectors.toList());
        String putInDisplayName = FactionsKore.c(displayNameFormat.replace("%MODE%", finalHarvesterHoeMode.getName()).replace("%HARVESTED%", "0")
                .replace("%LEVEL%", defaultLevelName).replace("%MULTIPLIER%", (defaultLevelMulti + "")));
        
        itemMeta.setLore(putInLore);
        itemMeta.setDisplayName(putInDisplayName);
        
        if (harvesterHoeMode.equals(HarvesterHoeMode.SELL)) {
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        itemMeta.spigot().setUnbreakable(true);
        baseGive.setItemMeta(itemMeta);
        
        NBTItem nbtItem = new NBTItem(baseGive);
        nbtItem.setBoolean("kore.harvesterhoes.isHoe", true);
        nbtItem.setInteger("kore.harvesterhoes.harvested", 0);
        nbtItem.setString("kore.harvesterhoes.level", "default");
        // When levels are disabled the list is empty and the stored multiplier is 1, though the
        // lore shows the configured default multiplier; harvesting with levels off reads
        // defaultLevelMulti and never this tag.
        nbtItem.setDouble("kore.harvesterhoes.multiplier", levels.isEmpty() ? 1 : defaultLevelMulti);
        baseGive = nbtItem.getItem();
        
        //Track whether any hoes had to be dropped
        boolean hasFullInventory = false;
        int dropped = 0;
        
        //Now let's start giving.
        for (int i = 1; i <= amount; i++) {
            // Hands out one tool per iteration, dropping each tool that finds no empty slot at the
            // player's location with no pickup delay, and counting the drops for the message
            // below.
            if (player.getInventory().firstEmpty() == -1) {
                hasFullInventory = true;
                dropped++;
                player.getWorld().dropItem(player.getLocation(), baseGive).setPickupDelay(0);
            } else {
                player.getInventory().addItem(baseGive);
            }
        }
        
        player.sendMessage(FactionsKore.c("&aYou were given &e" + amount + " &aharvester hoes!"));
        if (hasFullInventory) {
            player.sendMessage(FactionsKore.c("&cYour inventory got filled up, so &e" + dropped + " &cwere dropped at your feet!"));
        }
    }
    
    /**
     * Starts a tool at a chosen level, returning false when the lowercased key is not in levels,
     * which includes every call made while levels are disabled. The starting count is set to the
     * level's requirement, so later level checks treat the tool as having earned it.
     */
    public boolean giveHarvesterHoe(Player player, int amount, String levelStarting, HarvesterHoeMode harvesterHoeMode) {
        if (harvesterHoeMode == null)
            harvesterHoeMode = defaultMode;
        
        ItemStack baseGive = new ItemStack(harvMat);
        ItemMeta itemMeta = baseGive.getItemMeta();
        
        String putInLevel = levelStarting.toLowerCase();
        if (!levels.contains(putInLevel))
            return false;
        
        HarvesterHoeMode finalHarvesterHoeMode = harvesterHoeMode;
        List<String> putInLore = new ArrayList<>(loreFormat).stream()
                .map(z -> FactionsKore.c(z.replace("%MODE%", finalHarvesterHoeMode.getName())
                        .replace("%HARVESTED%", (levelReqs.get(putInLevel) + "")).replace("%LEVEL%", levelNames.get(putInLevel))
                        .replace("%MULTIPLIER%", levelMultis.get(putInLevel) + "")))
                .collect(Collectors.toList());
        String putInDisplayName = FactionsKore.c(displayNameFormat.replace("%MODE%", harvesterHoeMode.getName())
                .replace("%HARVESTED%", (levelReqs.get(putInLevel) + "")).replace("%LEVEL%", levelNames.get(putInLevel))
                .replace("%MULTIPLIER%", (levelMultis.get(putInLevel) + "")));
        
        itemMeta.setLore(putInLore);
        itemMeta.setDisplayName(putInDisplayName);
        
        if (harvesterHoeMode.equals(HarvesterHoeMode.SELL)) {
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
        }
        
        // Unlike the other variant, this one hides enchants in both modes and does not mark the
        // item unbreakable.
        itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        baseGive.setItemMeta(itemMeta);
        
        NBTItem nbtItem = new NBTItem(baseGive);
        nbtItem.setBoolean("kore.harvesterhoes.isHoe", true);
        nbtItem.setInteger("kore.harvesterhoes.harvested", levelReqs.get(putInLevel));
        // The level name is stored exactly as passed; if its case differs from the key in levels,
        // runFinalChecks will not find it and will work out the level from the harvest count
        // instead.
        nbtItem.setString("kore.harvesterhoes.level", levelStarting);
        nbtItem.setDouble("kore.harvesterhoes.multiplier", levelMultis.get(putInLevel));
        baseGive = nbtItem.getItem();
        
        //Track whether any hoes had to be dropped
        boolean hasFullInventory = false;
        int dropped = 0;
        
        //Now let's start giving.
        for (int i = 1; i <= amount; i++) {
            if (player.getInventory().firstEmpty() == -1) {
                hasFullInventory = true;
                dropped++;
                // Overflow tools are dropped here with the default pickup delay.
                player.getWorld().dropItem(player.getLocation(), baseGive);
            } else {
                player.getInventory().addItem(baseGive);
            }
        }
        
        player.sendMessage(FactionsKore.c("&aYou were given &e" + amount + " &aharvester hoes!"));
        if (hasFullInventory) {
            player.sendMessage(FactionsKore.c("&cYour inventory got filled up, so &e" + dropped + " &cwere dropped at your feet!"));
        }
        
        return true;
    }
    
    /**
     * rawLevel is the key stored in the tag, while level is the display name put into %LEVEL%. The
     * finished item replaces whatever is in the player's hand, so callers pass the held item as
     * stack.
     */
    private void updateHoe(Player player, ItemStack stack, String rawLevel, String level, double multiplier, HarvesterHoeMode harvesterHoeMode, int totalHarvested) {
        ItemMeta itemMeta = stack.getItemMeta();
        
        List<String> putInLore = new ArrayList<>(loreFormat).stream()
                .map(z -> FactionsKore.c(z.replace("%MODE%", harvesterHoeMode.getName()).replace("%HARVESTED%", totalHarvested + "")
                        .replace("%LEVEL%", level).replace("%MULTIPLIER%", multiplier + "")))
                .collect(Collectors.toList());
        String putInDisplayName = FactionsKore.c(displayNameFormat.replace("%MODE%", harvesterHoeMode.getName())
                .replace("%HARVESTED%", totalHarvested + "").replace("%LEVEL%", level).replace("%MULTIPLIER%", multiplier + ""));
        
        itemMeta.setLore(putInLore);

        // Adds or removes the Infinity enchant so that translateToMode reads back the mode passed
        // in here.
        if (harvesterHoeMode.equals(HarvesterHoeMode.SELL) && !itemMeta.hasEnchants()) {
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
        } else if (harvesterHoeMode.equals(HarvesterHoeMode.HARVEST) && itemMeta.hasEnchants()) {
            itemMeta.removeEnchant(Enchantment.ARROW_INFINITE);
        }
        
        itemMeta.setDisplayName(putInDisplayName);
        stack.setItemMeta(itemMeta);
        
        // Tags are written after the new meta is applied, then the tagged copy is put into the
        // hand.
        NBTItem nbtItem = new NBTItem(stack);
        nbtItem.setDouble("kore.harvesterhoes.multiplier", multiplier);
        nbtItem.setString("kore.harvesterhoes.level", rawLevel);
        nbtItem.setInteger("kore.harvesterhoes.harvested", totalHarvested);
        
        player.setItemInHand(nbtItem.getItem());
    }
    
    /**
     * Decides the tool's level from its count, then always rewrites the held item. If the stored
     * level is unknown and levels exist, it takes the last level whose requirement is at most the
     * count. Otherwise it promotes by at most one step per call, to the next level when the count
     * reaches that level's requirement.
     */
    private void runFinalChecks(String level, int totalHarvested, Player player, HarvesterHoeMode harvesterHoeMode, double multiplier) {
        // Example of the scan: with default 0, gold 500 and diamond 2000, a count of 800 stops at
        // diamond and settles on gold, with gold's name and multiplier. An upgrade message is sent
        // whenever this branch runs.
        if (!levels.contains(level) && !levels.isEmpty()) {
            String nextUsable = "default";
            double nextMulti = 1;
            String nextName = defaultLevelName;
            
            for (String string : levels) {
                int nextInt = levelReqs.get(string);
                if (!(nextInt > totalHarvested)) {
                    nextUsable = string;
                    nextMulti = levelMultis.get(string);
                    nextName = levelNames.get(string);
                } else
                    break;
            }
            
            String putInLoreString = nextUsable.equals("default") ? defaultLevelName : levelNames.get(nextUsable);
            double putInLoreMulti = nextMulti;
            
            player.sendMessage(FactionsKore
                    .c(upgradeLevelMessage.replace("%LEVEL%", nextName).replace("%MULTIPLIER%", nextMulti + "")));
            updateHoe(player, player.getItemInHand(), nextUsable, putInLoreString, putInLoreMulti, harvesterHoeMode, totalHarvested);
            return;
        } else {
            //Check whether the next level has been reached
            int levelAmount = levels.indexOf(level);
            if (levelAmount + 1 != levels.size()) {
                String nextLevel = levels.get(levelAmount + 1);
                String nextName = levelNames.get(nextLevel);
                
                double nextMulti = levelMultis.get(nextLevel);
                int nextReq = levelReqs.get(nextLevel);
                
                // Example: a default tool at count 510, with gold next at 500, is promoted to gold
                // and takes gold's multiplier; at 499 it stays at default.
                if (totalHarvested >= nextReq) {
                    //Upgrade!!
                    player.sendMessage(FactionsKore
                            .c(upgradeLevelMessage.replace("%LEVEL%", nextName).replace("%MULTIPLIER%", nextMulti + "")));
                    updateHoe(player, player.getItemInHand(), nextLevel, nextName, nextMulti, harvesterHoeMode, totalHarvested);
                    return;
                }
            }
        }
        ItemStack itemInHand = player.getItemInHand();
        // No level change: the tool keeps its level key and passed multiplier, with only the
        // count, mode and lore refreshed.
        String putInLevel = level.equals("default") ? defaultLevelName : levelNames.get(level);
        double putInMulti = multiplier;
        
        updateHoe(player, itemInHand, level, putInLevel, putInMulti, harvesterHoeMode, totalHarvested);
    }
    
    public void runMoneyGiver() {
        // Runs asynchronously, first immediately and then every interval seconds (interval × 20
        // ticks). Each pass deposits and announces whatever has accumulated for each player.
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : amounts.keySet()) {
                    // remove takes the whole pending sum at once, so money merged after this point
                    // starts a new entry that the next pass pays; a null means the entry is
                    // already gone and the player is skipped.
                    Double toGive = amounts.remove(player);
                    if (toGive == null)
                        continue;
                    FactionsKore.getEconomy().depositPlayer(player, toGive);
                    player.sendMessage(FactionsKore.c(depositMessage.replace("%MONEY%", decimalFormat.format(toGive))));
                }
            }
        };
        
        bukkitTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0, getConfig().getInt("feature.money-give-task.interval") * 20);
    }
    
    public void runCaptcha() {
        // Runs on the main thread every 1200 ticks, which is one minute at the normal 20 ticks per
        // second, and counts down both windows by one minute.
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                List<Player> toRemove = new ArrayList<>();
                for (Player player : allottedTime.keySet()) {
                    int timeleft = allottedTime.get(player);
                    
                    // An entry is decremented until it reaches 0 and removed on the pass after
                    // that. A 5-minute window therefore goes 5, 4, 3, 2, 1, 0 and is removed on
                    // the sixth pass, depending on when it started relative to the timer.
                    if (timeleft > 0) {
                        allottedTime.replace(player, timeleft - 1);
                    } else {
                        toRemove.add(player);
                    }
                }
                
                // Removals are collected first and applied after the loop, because removing keys
                // from a HashMap while iterating its keySet would break the iteration; replace
                // changes only a value, so it is allowed inside the loop.
                toRemove.forEach(z -> {
                    allottedTime.remove(z);
                });
                // The list is cleared so the same list can collect the expired denials next.
                toRemove.clear();
                
                for (Player player : deniedTime.keySet()) {
                    int timeleft = deniedTime.get(player);
                    
                    if (timeleft > 0) {
                        deniedTime.replace(player, timeleft - 1);
                    } else {
                        toRemove.add(player);
                    }
                }
                
                toRemove.forEach(z -> {
                    deniedTime.remove(z);
                });
            }
        };
        
        captchaTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 1200);
    }
}
