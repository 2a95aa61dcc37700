/*
 * Turns specially tagged items into harvester hoes. Breaking sugar cane or bamboo with one clears
 * the stalk from the broken block upward. When enabled, picking glow berries is handled alike, one
 * berry per pick. The crop is either queued as money or added to the inventory. Each hoe carries
 * its level, multiplier and lifetime harvest count in NBT tags and its mode in whether it is
 * enchanted, and runFinalChecks and updateHoe mirror these into its lore and name after every use
 * or mode toggle. Harvests by non-admins are counted per player, and at a configured count a
 * captcha inventory opens; answering or closing it sets a per-player allowance or lockout, which a
 * repeating task started by onEnable counts down while a second one pays out queued money.
 */
package com.fenvalin.kore.feature;

import com.gmail.nossr50.api.ExperienceAPI;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.HarvesterHoeUseEvent;
import com.fenvalin.kore.object.CaptchaQuestion;
import com.fenvalin.kore.object.HarvesterHoeMode;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Sets;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import org.bukkit.event.entity.EntityChangeBlockEvent;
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
     * Block types treated as harvestable stalk: the break handler checks the broken block, the
     * block below it and every block above it against this set.
     */
    private static final Set<XMaterial> ALLOWED_MATERIALS = Sets.newHashSet(XMaterial.BAMBOO, XMaterial.SUGAR_CANE);

    /**
     * Per-player runs of captcha-free harvesting left, set by a correct answer and counted down by
     * the captcha task; while a player is present here, their harvests are not counted toward the
     * next captcha.
     */
    private Map<Player, Integer> allottedTime;
    /**
     * Per-player lockout left after a failed or abandoned captcha; while present, every cane or
     * berry harvest by that player is cancelled.
     */
    private Map<Player, Integer> deniedTime;
    /**
     * Harvests counted per player since the last captcha result, compared with
     * activateCaptchaAfterUses.
     */
    private Map<Player, Integer> harvestedAmounts;
    /**
     * Level ids in lower case, "default" first and then config order; runFinalChecks walks this
     * list as if requirements rise along it, and levelReqs, levelNames and levelMultis are keyed
     * by the same ids.
     */
    private List<String> levels;
    private Map<String, Integer> levelReqs;
    private Map<String, String> levelNames;
    private Map<String, Double> levelMultis;
    /**
     * Money earned in SELL mode per player, summed across harvests and emptied by each payout run.
     */
    private Map<Player, Double> amounts;
    private List<CaptchaQuestion> captchaQuestions;
    /**
     * Templates whose %MODE%, %HARVESTED%, %LEVEL% and %MULTIPLIER% placeholders are filled in
     * each time a hoe is built or rewritten.
     */
    private List<String> loreFormat;
    private String displayNameFormat;
    private HarvesterHoeMode defaultMode;
    private Material harvMat;
    private String defaultLevelName;
    private String upgradeLevelMessage;
    private String depositMessage;
    private boolean usemcMMO;
    /**
     * When false, every use takes defaultLevelMulti instead of the multiplier stored on the hoe.
     */
    private boolean levelsEnabled;
    private double defaultLevelMulti;
    private boolean captchaEnabled;
    private boolean modesEnabled;
    /**
     * Counted harvests at which a captcha opens; compared with <=, so a value of 3 lets two
     * harvests through and stops the third.
     */
    private int activateCaptchaAfterUses;

    /**
     * Lockout and allowance lengths in captcha-task runs, which the messages present as minutes.
     */
    private int deniedT;
    private int allottedT;

    /**
     * Registering mcMMO as a soft dependency lets onEnable ask whether it is active before turning
     * on XP rewards.
     */
    public HarvesterHoeFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        this.setSoftDependencies("mcMMO");
    }

    /**
     * Returns the list itself, so a caller that changes it changes level lookups here.
     */
    public List<String> getLevels() {
        return levels;
    }

    public Map<String, Integer> getLevelReqs() {
        return levelReqs;
    }

    public String getDefaultLevelName() {
        return defaultLevelName;
    }

    public HarvesterHoeMode getDefaultMode() {
        return defaultMode;
    }

    public boolean isModesEnabled() {
        return modesEnabled;
    }

    @Override
    public void onDisable() {
        if(!cancelTask(this.bukkitTask))
            return;

        cancelTask(this.captchaTask);

        for (CaptchaQuestion captchaQuestion : this.captchaQuestions) {
            // The viewers are copied first because closing an inventory removes its viewer from
            // that list, which would otherwise change while being walked.
            List<HumanEntity> list = new ArrayList<>(captchaQuestion.getFormedInventory().getViewers());
            list.forEach(HumanEntity::closeInventory);
        }
    }

    @Override
    public void onEnable() {
        // All per-player and level state is rebuilt from scratch, so a re-enable starts with no
        // counters, timers or queued money.
        this.captchaQuestions = new ArrayList<>();
        this.harvestedAmounts = new HashMap<>();
        this.deniedTime = new HashMap<>();
        this.levelNames = new HashMap<>();
        this.levelMultis = new HashMap<>();
        this.allottedTime = new HashMap<>();
        this.levels = new ArrayList<>();
        this.levelReqs = new HashMap<>();
        this.amounts = new HashMap<>();
        this.prices = new HashMap<>();

        usemcMMO = false;

        deniedT = getConfig().getInt("feature.captcha.denied-time-after-wrong-answer");
        allottedT = getConfig().getInt("feature.captcha.allowed-time-after-correct-answer");
        depositMessage = getConfig().getString("feature.money-give-task.deposit-message");
        upgradeLevelMessage = getConfig().getString("feature.upgrade-level-message");
        defaultLevelName = getConfig().getString("feature.default-level.name");
        // valueOf needs the exact constant name and throws IllegalArgumentException for anything
        // else.
        defaultMode = HarvesterHoeMode.valueOf(getConfig().getString("feature.default-mode"));
        captchaEnabled = getConfig().getBoolean("feature.captcha.enabled");
        // Optional.get throws when the configured type name matches no material.
        harvMat = XMaterial.matchXMaterial(getConfig().getString("feature.item.type")).get().parseMaterial();
        activateCaptchaAfterUses = getConfig().getInt("feature.captcha.do-captcha-after-x-uses");
        modesEnabled = getConfig().getBoolean("feature.mode-toggling-enabled");
        levelsEnabled = getConfig().getBoolean("feature.levels-enabled");

        defaultLevelMulti = getConfig().getDouble("feature.default-level.multiplier");

        // XP is granted only when config asks for it and mcMMO is active; otherwise
        // warnNoSoftDepend is called and usemcMMO stays false.
        if(getConfig().getBoolean("feature.give-mcmmo-xp")) {
            if(isSoftDependencyActive("mcMMO"))
                usemcMMO = true;
            else
                warnNoSoftDepend("give-mcmmo-xp", "mcMMO");
        }

        this.loreFormat = new ArrayList<>(getConfig().getStringList("feature.item.lore"));
        this.displayNameFormat = getConfig().getString("feature.item.display-name");

        // "default" goes in first with requirement 0 so every hoe has a starting level;
        // getConfigurationSection returns null when feature.levels is missing, so that section has
        // to exist when levels are enabled.
        if(getConfig().getBoolean("feature.levels-enabled")) {
            levels.add("default");
            levelReqs.put("default", 0);
            levelNames.put("default", defaultLevelName);
            levelMultis.put("default", defaultLevelMulti);

            for(String level : getConfig().getConfigurationSection("feature.levels").getKeys(false)) {
                // Ids are lower-cased for the list and all three maps, while config is still read
                // with the key as written.
                levels.add(level.toLowerCase());

                levelReqs.put(level.toLowerCase(), getConfig().getInt("feature.levels." + level + ".required"));
                levelNames.put(level.toLowerCase(), getConfig().getString("feature.levels." + level + ".name"));
                levelMultis.put(level.toLowerCase(), getConfig().getDouble("feature.levels." + level + ".multiplier"));
            }
        }

        // Tasks start last, once every map they read exists.
        this.runCaptcha();
        this.runMoneyGiver();
    }

    /**
     * Finds the captcha the clicker is viewing and cancels every click in that view, including
     * clicks in the player's own inventory, so nothing can be moved in or out. Only a click with a
     * current item inside the captcha inventory is taken as an answer.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        boolean goThru = false;
        CaptchaQuestion activeCaptcha = null;
        for(CaptchaQuestion captchaQuestion : this.captchaQuestions) {
            if(captchaQuestion.getFormedInventory().getViewers().contains(e.getWhoClicked())) {
                goThru = true;
                activeCaptcha = captchaQuestion;
                break;
            }
        }

        if(!(e.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) e.getWhoClicked();

        if(!goThru)
            return;

        e.setCancelled(true);

        if(e.getCurrentItem() == null)
            return;

        if(e.getClickedInventory() != null && e.getClickedInventory().equals(activeCaptcha.getFormedInventory())) {
            // The question is removed before endCaptcha, so if the inventory is closed afterwards
            // onClose finds no match and records no second, failing result.
            this.captchaQuestions.remove(activeCaptcha);
            endCaptcha(player, activeCaptcha.performAnswer(player, e.getCurrentItem().getType()));
        }
    }

    /**
     * Closing a captcha inventory that is still registered counts as a wrong answer, so leaving
     * the captcha earns the lockout.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClose(InventoryCloseEvent e) {
        if(!(e.getPlayer() instanceof Player))
            return;

        Player player = (Player) e.getPlayer();

        Inventory closed = e.getInventory();

        boolean fail = false;
        CaptchaQuestion failedQuestion = null;
        for(CaptchaQuestion captchaQuestion : this.captchaQuestions) {
            if(captchaQuestion.getFormedInventory().equals(closed)) {
                fail = true;
                failedQuestion = captchaQuestion;
                break;
            }
        }

        if(!fail)
            return;

        this.captchaQuestions.remove(failedQuestion);
        endCaptcha(player, false);
    }

    @ConfigValue(name = "fail-captcha-message", isDefault = true)
    private String failCaptchaMessage =
            "&cUh Oh! You failed a captcha, so you must wait {TIME} minutes you can attempt again!";

    @ConfigValue(name = "succeed-captcha-message", isDefault = true)
    private String succeedCaptchaMessage =
            "&aYou succeeded at a captcha! You may now harvest for {TIME} minutes uninterrupted.";

    /**
     * A failure starts the lockout and drops any allowance; a success starts the allowance and
     * drops any lockout. Both reset the harvest counter, so counting toward the next captcha
     * restarts from zero once an allowance ends.
     */
    private void endCaptcha(Player player, boolean yes) {
        if (!yes) {
            deniedTime.put(player, deniedT);
            harvestedAmounts.remove(player);
            allottedTime.remove(player);

            msg(player, failCaptchaMessage, "TIME", deniedT);
        } else {
            allottedTime.put(player, allottedT);
            harvestedAmounts.remove(player);
            deniedTime.remove(player);

            msg(player, succeedCaptchaMessage, "TIME", allottedT);
        }
    }

    @ConfigValue(name = "captcha-gui-name", isDefault = true)
    private String captchaGuiName = "&aClick the: {MATERIAL}";

    @ConfigValue(name = "captcha-start-message", isDefault = true)
    private String captchaStartMessage = "&aYou must answer this captcha to continue to break cane. So we know you aren't a baddie!";

    /**
     * The early return stops repeated break attempts, which keep calling this while the count is
     * over the threshold, from stacking captcha screens. The question is registered before the
     * inventory opens so the click and close handlers can match it.
     */
    public void startCaptcha(Player player) {
        for(CaptchaQuestion captchaQuestion : this.captchaQuestions) {
            if(captchaQuestion.getFormedInventory().getViewers().contains(player))
                return;
        }

        CaptchaQuestion captchaQuestion = new CaptchaQuestion(captchaGuiName);
        this.captchaQuestions.add(captchaQuestion);
        msg(player, captchaStartMessage);

        player.openInventory(captchaQuestion.getFormedInventory());
    }

    /**
     * Sneaking and left-clicking air with a hoe toggles its mode. translateToMode with invert set
     * yields the opposite of the current mode, and runFinalChecks rewrites the hoe with it, adding
     * or removing the enchantment that marks SELL, while the harvest count passes through
     * unchanged.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSwitchMode(PlayerInteractEvent e) {
        if(!modesEnabled)
            return;

        Player player = e.getPlayer();

        if(!hasPermission(player))
            return;

        if(ItemUtils.isAirOrNull(player.getItemInHand()))
            return;

        NBTItem nbtItem = new NBTItem(player.getItemInHand());

        if(!nbtItem.getBoolean("kore.harvesterhoes.isHoe"))
            return;

        if(e.getAction().equals(Action.LEFT_CLICK_AIR) && player.isSneaking()) {
            HarvesterHoeMode harvesterHoeMode = translateToMode(player.getItemInHand(), true);

            int totalHarvested = nbtItem.getInteger("kore.harvesterhoes.harvested");

            String level = nbtItem.getString("kore.harvesterhoes.level");
            double multiplier = levelsEnabled ? nbtItem.getDouble("kore.harvesterhoes.multiplier") : defaultLevelMulti;

            this.runFinalChecks(level, totalHarvested, player, harvesterHoeMode, multiplier);
        }
    }

    @ConfigValue(name = "break-cane-not-allowed-message", isDefault = true)
    private String breakCaneNotAllowed = "&cYou failed a captcha, so you can't use a harvester hoe for another {TIME} minutes!";

    /*
    Code for running the captcha and harvester hoe nonsense
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUseHarvester(BlockBreakEvent e) {
        // The captcha gate runs before the hoe check, so it counts and can block any permitted
        // player's cane or bamboo breaks, even with a bare hand; admins skip it entirely.
        Player player = e.getPlayer();

        if(!hasPermission(player))
            return;

        XMaterial blockType = XMaterial.matchXMaterial(e.getBlock().getType());

        if(!ALLOWED_MATERIALS.contains(blockType))
            return;

        // Locked-out players are refused with the time left. Players without an allowance have the
        // break counted, and once the count reaches activateCaptchaAfterUses the captcha opens and
        // this break is cancelled; the count is only reset by an answer, so every later attempt is
        // cancelled as well.
        if(captchaEnabled && !hasAdminPermission(player)) {
            if (deniedTime.containsKey(player)) {
                e.setCancelled(true);

                msg(player, breakCaneNotAllowed, "TIME", deniedTime.get(player));
                return;
            } else if (!allottedTime.containsKey(player)) {
                if (harvestedAmounts.containsKey(player)) {
                    harvestedAmounts.replace(player, harvestedAmounts.get(player) + 1);
                } else {
                    harvestedAmounts.put(player, 1);
                }

                if (activateCaptchaAfterUses <= harvestedAmounts.get(player)) {
                    startCaptcha(player);
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // Breaks without a tagged hoe end here and go ahead as ordinary breaks.
        if(ItemUtils.isAirOrNull(player.getItemInHand()))
            return;

        NBTItem nbtItem = new NBTItem(player.getItemInHand());

        if(!nbtItem.getBoolean("kore.harvesterhoes.isHoe"))
            return;

        // The normal break is cancelled because this handler clears the blocks and hands out the
        // crop itself.
        e.setCancelled(true);

        // With this option on, only a block standing on cane or bamboo is harvested, so the bottom
        // block stays; hitting the bottom block does nothing since the event is already cancelled.
        if(disableBreakingBottomCane) {
            XMaterial blockDown = XMaterial.matchXMaterial(e.getBlock().getRelative(BlockFace.DOWN).getType());

            if(!ALLOWED_MATERIALS.contains(blockDown))
                return;
        }

        int totalCane = 0;
        int totalHarvested = nbtItem.getInteger("kore.harvesterhoes.harvested");

        String level = nbtItem.getString("kore.harvesterhoes.level");
        double multiplier = levelsEnabled ? nbtItem.getDouble("kore.harvesterhoes.multiplier") : defaultLevelMulti;
        HarvesterHoeMode harvesterHoeMode = translateToMode(player.getItemInHand());

        ArrayList<Block> toBeRemoved = new ArrayList<>();
        // Walks straight up from the broken block to y 256 and stops at the first block not in the
        // set, counting the broken block itself; breaking the second block of a four-high stalk
        // gives totalCane 3.
        for(int y = e.getBlock().getY(); y <= 256; y++) {
            Block block = player.getWorld().getBlockAt(e.getBlock().getX(), y, e.getBlock().getZ());

            XMaterial foundType = XMaterial.matchXMaterial(block.getType());

            if(!ALLOWED_MATERIALS.contains(foundType))
                break;

            totalCane++;

            toBeRemoved.add(block);
        }

        // Blocks are cleared from the top down, so each one is gone before the block under it is
        // removed.
        for(int i = toBeRemoved.size() - 1; i >= 0; i--)
            toBeRemoved.get(i).setType(XMaterial.AIR.parseMaterial());

        // Listeners may change the harvested count and multiplier, so both are read back; the
        // blocks are already cleared, so a change affects only payment, items, XP and the stored
        // count.
        HarvesterHoeUseEvent harvesterHoeUseEvent = new HarvesterHoeUseEvent(player, e.getBlock(), totalCane, totalHarvested, multiplier, harvesterHoeMode);
        Bukkit.getPluginManager().callEvent(harvesterHoeUseEvent);

        totalCane = harvesterHoeUseEvent.getHarvested();
        multiplier = harvesterHoeUseEvent.getExistingMultiplier();

        int completeHarvested = totalHarvested + totalCane;

        // An override of zero or more replaces the shop price; the default -1 falls back to the
        // shop's sell price for one item of the broken block's type, even if the stalk mixes cane
        // and bamboo.
        double price = canePriceOverride;
        if(price < 0)
            price = FactionsKore.get().getShopProvider().getItemStackSellPrice(blockType.parseItem());

        if(!prices.containsKey(player.getUniqueId()))
            prices.put(player.getUniqueId(), price);
        // Unit price times blocks times multiplier, e.g. 2.5 × 3 × 1.5 = 11.25.
        price = price * totalCane * multiplier;

        // In SELL mode with a positive value the money waits for the next payout; otherwise, SELL
        // with a price of zero or less included, the crop is given as items. When firstEmpty finds
        // no empty slot, only a title is shown and no items are added.
        if(harvesterHoeMode.equals(HarvesterHoeMode.SELL) && price > 0.0) {
            if(amounts.containsKey(player))
                amounts.replace(player, amounts.get(player) + price);
            else
                amounts.put(player, price);
        } else {
            if(player.getInventory().firstEmpty() == -1) {
                PlayerUtil.sendTitleAndSubTitle(player, MS.parseSingle(inventoryFullTitle), "", 2, 60, 5);
            } else {
                // One stack of the broken block's type, sized to the count after the event.
                ItemStack itemStack = blockType.parseItem();
                itemStack.setAmount(totalCane);

                player.getInventory().addItem(itemStack);
            }
        }

        // Writes the new count, any level-up and the mode back into the held hoe.
        this.runFinalChecks(level, completeHarvested, player, harvesterHoeMode, multiplier);

        // Herbalism XP is 20 per harvested block, e.g. 60 for three.
        if(usemcMMO)
            ExperienceAPI.addXP(player, "Herbalism", 20 * totalCane);
    }

    private HarvesterHoeMode translateToMode(ItemStack itemStack) {
        return translateToMode(itemStack,  false);
    }

    /**
     * An item with any enchantment reads as SELL and one without reads as HARVEST; invert returns
     * the opposite, which the mode toggle uses as the mode to switch to.
     */
    private HarvesterHoeMode translateToMode(ItemStack itemStack, boolean invert) {
        if(invert)
            return itemStack.getItemMeta().hasEnchants() ? HarvesterHoeMode.HARVEST : HarvesterHoeMode.SELL;

        return itemStack.getItemMeta().hasEnchants() ? HarvesterHoeMode.SELL : HarvesterHoeMode.HARVEST;
    }

    /**
     * Gives hoes at the default level with 0 harvested; a null mode falls back to the configured
     * default. SELL hoes get a hidden Infinity enchantment, which translateToMode reads as SELL.
     */
    public void giveHarvesterHoe(Player player, int amount, HarvesterHoeMode harvesterHoeMode) {
        if(harvesterHoeMode == null)
            harvesterHoeMode = getDefaultMode();

        ItemStack baseGive = new ItemStack(harvMat);

        ItemMeta itemMeta = baseGive.getItemMeta();

        HarvesterHoeMode finalHarvesterHoeMode = harvesterHoeMode;
        List<String> putInLore = new ArrayList<>(this.loreFormat).stream().map(loreLine -> FactionsKore.c(loreLine.replace("%MODE%", finalHarvesterHoeMode.getName()).replace("%HARVESTED%", "0").replace("%LEVEL%", defaultLevelName).replace("%MULTIPLIER%", defaultLevelMulti + ""))).collect(Collectors.toList());
        String putInDisplayName = FactionsKore.c(this.displayNameFormat.replace("%MODE%", finalHarvesterHoeMode.getName()).replace("%HARVESTED%", "0").replace("%LEVEL%", defaultLevelName).replace("%MULTIPLIER%", defaultLevelMulti + ""));

        itemMeta.setLore(putInLore);
        itemMeta.setDisplayName(putInDisplayName);

        if(harvesterHoeMode.equals(HarvesterHoeMode.SELL)) {
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        NMS.getTheNMS().getMagicItems().setUnbreakable(itemMeta, true);

        baseGive.setItemMeta(itemMeta);

        NBTItem nbtItem = new NBTItem(baseGive);

        nbtItem.setBoolean("kore.harvesterhoes.isHoe", true);
        nbtItem.setInteger("kore.harvesterhoes.harvested", 0);
        nbtItem.setString("kore.harvesterhoes.level", "default");
        // With levels disabled the list is empty and 1 is stored, though uses then read
        // defaultLevelMulti instead.
        nbtItem.setDouble("kore.harvesterhoes.multiplier", levels.isEmpty() ? 1 : defaultLevelMulti);

        // The tags are on the stack NBTItem returns, so baseGive is replaced with it before
        // handing out.
        baseGive = nbtItem.getItem();

        // Each copy goes through givePlayerItemSafe separately; an amount of 0 gives nothing but
        // still sends the message.
        for(int i = 0; i < amount; i++) {
            PlayerUtil.givePlayerItemSafe(player, baseGive);
        }

        msg(player, wereGivenMessage, "AMOUNT", amount);
    }

    @ConfigValue(name = "were-given-message", isDefault = true)
    private String wereGivenMessage = "&aYou were given &e{AMOUNT} &aharvester hoes!";

    @ConfigValue(name = "cane-price-override", isDefault = true)
    private double canePriceOverride = -1;

    private Map<UUID, Double> prices;

    private BukkitTask bukkitTask;
    private BukkitTask captchaTask;

    @ConfigValue(name = "disable-breaking-bottom-cane")
    private boolean disableBreakingBottomCane;

    /**
     * Gives hoes starting at a named level: the lower-cased name must be in levels, or false is
     * returned with nothing given. The count starts at that level's requirement, so progress to
     * the next level is measured from its threshold.
     */
    public boolean giveHarvesterHoe(Player player, int amount, String levelStarting, HarvesterHoeMode harvesterHoeMode) {
        if(harvesterHoeMode == null)
            harvesterHoeMode = defaultMode;

        ItemStack baseGive = new ItemStack(harvMat);

        ItemMeta itemMeta = baseGive.getItemMeta();

        String putInLevel = levelStarting.toLowerCase();

        if(!levels.contains(putInLevel))
            return false;

        HarvesterHoeMode finalHarvesterHoeMode = harvesterHoeMode;
        List<String> putInLore =
                new ArrayList<>(this.loreFormat).stream().map(loreLine -> FactionsKore.c(loreLine.replace("%MODE%",
                        finalHarvesterHoeMode.getName()).replace("%HARVESTED%", levelReqs.get(putInLevel) + "").replace("%LEVEL%", levelNames.get(putInLevel)).replace("%MULTIPLIER%", levelMultis.get(putInLevel) + ""))).collect(Collectors.toList());
        String putInDisplayName =
                FactionsKore.c(this.displayNameFormat.replace("%MODE%", harvesterHoeMode.getName()).replace(
                        "%HARVESTED%", levelReqs.get(putInLevel) + "").replace("%LEVEL%", levelNames.get(putInLevel)).replace("%MULTIPLIER%", levelMultis.get(putInLevel) + ""));

        itemMeta.setLore(putInLore);
        itemMeta.setDisplayName(putInDisplayName);

        if(harvesterHoeMode.equals(HarvesterHoeMode.SELL))
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);

        // HIDE_ENCHANTS is set for every mode here, and updateHoe keeps existing flags, so a hoe
        // switched to SELL later keeps its enchantment hidden.
        itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        baseGive.setItemMeta(itemMeta);

        NBTItem nbtItem = new NBTItem(baseGive);

        nbtItem.setBoolean("kore.harvesterhoes.isHoe", true);
        nbtItem.setInteger("kore.harvesterhoes.harvested", levelReqs.get(putInLevel));
        nbtItem.setString("kore.harvesterhoes.level", levelStarting);
        nbtItem.setDouble("kore.harvesterhoes.multiplier", levelMultis.get(putInLevel));

        baseGive = nbtItem.getItem();

        boolean emnot = false;
        int dropped = 0;
        for(int i = 0; i < amount; i++) {
            PlayerUtil.givePlayerItemSafe(player, baseGive);
        }

        msg(player, wereGivenMessage, "AMOUNT", amount);

        return true;
    }

    /**
     * Rewrites a hoe for its state: lore and name are rebuilt from the templates, the enchantment
     * marker is set so translateToMode reads harvesterHoeMode back, and the tags take the new
     * values. rawLevel is the id stored in NBT; level is only display text.
     */
    private void updateHoe(Player player, ItemStack stack, String rawLevel, String level, double multiplier,
                           HarvesterHoeMode harvesterHoeMode, int totalHarvested) {
        ItemMeta itemMeta = stack.getItemMeta();

        List<String> putInLore =
                new ArrayList<>(this.loreFormat).stream().map(loreLine -> FactionsKore.c(loreLine.replace("%MODE%",
                        harvesterHoeMode.getName()).replace("%HARVESTED%", totalHarvested + "").replace("%LEVEL%", level).replace("%MULTIPLIER%", multiplier + ""))).collect(Collectors.toList());
        String putInDisplayName =
                FactionsKore.c(this.displayNameFormat.replace("%MODE%", harvesterHoeMode.getName()).replace(
                        "%HARVESTED%", totalHarvested + "").replace("%LEVEL%", level).replace("%MULTIPLIER%", multiplier + ""));

        itemMeta.setLore(putInLore);

        // An enchantment is added only when none exists, and for HARVEST only Infinity is removed.
        if(harvesterHoeMode.equals(HarvesterHoeMode.SELL) && !itemMeta.hasEnchants())
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
        else if(harvesterHoeMode.equals(HarvesterHoeMode.HARVEST) && itemMeta.hasEnchants())
            itemMeta.removeEnchant(Enchantment.ARROW_INFINITE);

        itemMeta.setDisplayName(putInDisplayName);

        stack.setItemMeta(itemMeta);

        NBTItem nbtItem = new NBTItem(stack);

        nbtItem.setDouble("kore.harvesterhoes.multiplier", multiplier);
        nbtItem.setString("kore.harvesterhoes.level", rawLevel);
        nbtItem.setInteger("kore.harvesterhoes.harvested", totalHarvested);

        // The rewritten stack replaces whatever is in the main hand, so callers pass the held
        // item.
        player.setItemInHand(nbtItem.getItem());
    }

    private void runFinalChecks(String level, int totalHarvested, Player player, HarvesterHoeMode harvesterHoeMode,
                                double multiplier) {
        // A stored level missing from the list is rebuilt from the count: walking in list order,
        // the last level whose requirement is at most totalHarvested wins. With default 0, fast
        // 100 and faster 500, a count of 250 gives fast; the message is sent even if nothing
        // changed.
        if (!levels.contains(level) && !levels.isEmpty()) {
            String nextUsable = "default";
            double nextMulti = 1D;
            String nextName = defaultLevelName;

            for (String levelName : levels) {
                int nextInt = levelReqs.get(levelName);
                if (nextInt > totalHarvested)
                    break;

                nextUsable = levelName;
                nextMulti = levelMultis.get(levelName);
                nextName = levelNames.get(levelName);
            }

            String putInLoreString = nextUsable.equals("default") ? defaultLevelName : levelNames.get(nextUsable);
            double putInLoreMulti = nextMulti;
            msg(player, upgradeLevelMessage, "LEVEL", nextName, "MULTIPLIER", nextMulti);

            this.updateHoe(player, player.getItemInHand(), nextUsable, putInLoreString, putInLoreMulti,
                    harvesterHoeMode, totalHarvested);
            return;
        }

        // Otherwise only the next level is checked, so one call moves up at most one step. With
        // levels disabled the list is empty, indexOf gives -1, and -1 + 1 equals the size 0, so no
        // promotion is tried.
        int levelAmount = levels.indexOf(level);

        if (levelAmount + 1 != levels.size()) {
            String nextLevel = levels.get(levelAmount + 1);
            String nextName = levelNames.get(nextLevel);
            double nextMulti = levelMultis.get(nextLevel);
            int nextReq = levelReqs.get(nextLevel);

            // Reaching the requirement exactly is enough, and the next level's multiplier replaces
            // the current one.
            if (totalHarvested >= nextReq) {
                msg(player, upgradeLevelMessage, "LEVEL", nextName, "MULTIPLIER", nextMulti);
                this.updateHoe(player, player.getItemInHand(), nextLevel, nextName, nextMulti, harvesterHoeMode,
                        totalHarvested);

                return;
            }
        }

        // Without a promotion the passed multiplier is stored, so a value changed by a
        // HarvesterHoeUseEvent listener stays on the hoe.
        this.updateHoe(player, player.getItemInHand(), level, level.equals("default") ? defaultLevelName :
                levelNames.get(level), multiplier, harvesterHoeMode, totalHarvested);
    }

    /**
     * Formats payouts to at most one decimal with DecimalFormat's default half-even rounding, so
     * 11.25 prints as 11.2.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("##.#");

    @ConfigValue(name = "inventory-full-title", isDefault = true)
    private String inventoryFullTitle = "&c&lINVENTORY FULL";

    @ConfigValue(name = "glow-berry-harvesting", isDefault = true)
    private boolean glowBerryHarvesting = false;

    /**
     * Handles a player-caused change to a cave vine block that bears berries, with the same
     * captcha gate as cane, counting one harvest per pick.
     */
    @EventHandler
    public void onGlowBerryHarvest(EntityChangeBlockEvent event) {
        if(!glowBerryHarvesting)
            return;

        if(!(event.getEntity() instanceof Player))
            return;

        XMaterial material = XMaterial.matchXMaterial(event.getBlock().getType());

        if(material != XMaterial.CAVE_VINES && material != XMaterial.CAVE_VINES_PLANT)
            return;

        boolean hasBerries = NMS.getTheNMS().getMagicBlocks().hasGlowBerries(event.getBlock());

        if(!hasBerries)
            return;

        Player player = (Player) event.getEntity();

        /*
        Code for running the captcha and harvester hoe nonsense
         */
        if(captchaEnabled && !hasAdminPermission(player)) {
            if (deniedTime.containsKey(player)) {
                event.setCancelled(true);

                msg(player, breakCaneNotAllowed, "TIME", deniedTime.get(player));
                return;
            } else if (!allottedTime.containsKey(player)) {
                if (harvestedAmounts.containsKey(player)) {
                    harvestedAmounts.replace(player, harvestedAmounts.get(player) + 1);
                } else {
                    harvestedAmounts.put(player, 1);
                }

                if (activateCaptchaAfterUses <= harvestedAmounts.get(player)) {
                    startCaptcha(player);
                    event.setCancelled(true);
                    return;
                }
            }
        }

        if(ItemUtils.isAirOrNull(player.getItemInHand()))
            return;

        NBTItem nbtItem = new NBTItem(player.getItemInHand());

        if(!nbtItem.getBoolean("kore.harvesterhoes.isHoe"))
            return;

        // The change is cancelled, then through Wait.wait the block is set to a fresh block of the
        // same material, replacing its berry-bearing state.
        event.setCancelled(true);

        Wait.wait(() -> event.getBlock().setType(material.parseMaterial()));

        int totalHarvested = nbtItem.getInteger("kore.harvesterhoes.harvested");

        String level = nbtItem.getString("kore.harvesterhoes.level");
        double multiplier = levelsEnabled ? nbtItem.getDouble("kore.harvesterhoes.multiplier") : defaultLevelMulti;
        HarvesterHoeMode harvesterHoeMode = translateToMode(player.getItemInHand());

        // Each pick starts as one harvested item; listeners may change that count and the
        // multiplier.
        HarvesterHoeUseEvent harvesterHoeUseEvent = new HarvesterHoeUseEvent(player, event.getBlock(), 1, totalHarvested, multiplier, harvesterHoeMode);
        Bukkit.getPluginManager().callEvent(harvesterHoeUseEvent);

        int harvestedNow = harvesterHoeUseEvent.getHarvested();
        multiplier = harvesterHoeUseEvent.getExistingMultiplier();

        int completeHarvested = totalHarvested + harvestedNow;

        double price = canePriceOverride;
        // Without an override the unit price is the shop's glow berry sell price.
        if(price < 0)
            price = FactionsKore.get().getShopProvider().getItemStackSellPrice(XMaterial.GLOW_BERRIES.parseItem());

        if(!prices.containsKey(player.getUniqueId()))
            prices.put(player.getUniqueId(), price);
        price = price * multiplier * harvestedNow;

        if(harvesterHoeMode.equals(HarvesterHoeMode.SELL) && price > 0.0) {
            if(amounts.containsKey(player))
                amounts.replace(player, amounts.get(player) + price);
            else
                amounts.put(player, price);
        } else {
            if(player.getInventory().firstEmpty() == -1) {
                PlayerUtil.sendTitleAndSubTitle(player, MS.parseSingle(inventoryFullTitle), "", 2, 60, 5);
            } else {
                ItemStack itemStack = XMaterial.GLOW_BERRIES.parseItem();

                player.getInventory().addItem(itemStack);
            }
        }

        this.runFinalChecks(level, completeHarvested, player, harvesterHoeMode, multiplier);

        // A flat 20 Herbalism XP per pick.
        if(usemcMMO)
            ExperienceAPI.addXP(player, "Herbalism", 20);
    }

    /**
     * Every configured number of seconds, turned into ticks by × 20, deposits each queued sum
     * through the economy, sends the formatted amount, then clears the map; the first run comes at
     * once, before anything is queued.
     */
    public void runMoneyGiver() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                for(Player player : amounts.keySet()) {
                    double toGive = amounts.get(player);

                    FactionsKore.getEconomy().depositPlayer(player, toGive);

                    msg(player, depositMessage, "MONEY", decimalFormat.format(toGive));
                }

                amounts.clear();
            }
        };

        this.bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, getConfig().getInt("feature.money-give-task.interval") * 20);
    }

    /**
     * Every 1200 ticks, about a minute at 20 ticks per second, each allowance and lockout drops by
     * one. An entry already at 0 is removed on the following run, so a value of 2 reads 1, then 0,
     * and is removed on the third run.
     */
    public void runCaptcha() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // Players to drop are gathered and removed after each loop, since removing keys
                // while walking keySet throws ConcurrentModificationException; replace only
                // changes values, which iteration allows.
                List<Player> toRemove = new ArrayList<>();
                for(Player player : allottedTime.keySet()) {
                    int timeleft = allottedTime.get(player);

                    if(timeleft > 0)
                        allottedTime.replace(player, timeleft - 1);
                    else
                        toRemove.add(player);
                }

                toRemove.forEach(p -> allottedTime.remove(p));
                toRemove.clear();

                for(Player player : deniedTime.keySet()) {
                    int timeleft = deniedTime.get(player);

                    if(timeleft > 0)
                        deniedTime.replace(player, timeleft - 1);
                    else
                        toRemove.add(player);
                }

                toRemove.forEach(p -> deniedTime.remove(p));
            }
        };

        captchaTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 1200);
    }
}
