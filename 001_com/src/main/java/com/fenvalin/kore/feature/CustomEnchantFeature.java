/*
 * Loads custom enchants from config, records them in item NBT, and runs their effects when players
 * fight, kill, interact, equip armour or switch held items. onEnable must run first: it fills
 * enchantMap and builds the book template and the buy menu that every other method reads. An
 * enchant's level lives in the item's "kore_customenchants_enchants" compound, keyed by enchant
 * id. Each event handler loads an EnchantContext for the player involved and hands the event to
 * it. Books carry a "kore_customenchants_book" compound, and clicking one onto an item goes
 * through applyEnchantToItem. That method checks the level rules, writes the NBT and rebuilds the
 * enchant lines in the item's lore.
 */
package com.fenvalin.kore.feature;

import com.earth2me.essentials.MetaItemStack;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.featureobjs.customenchants.Enchant;
import com.fenvalin.kore.featureobjs.customenchants.EnchantApplicationType;
import com.fenvalin.kore.featureobjs.customenchants.EnchantBook;
import com.fenvalin.kore.featureobjs.customenchants.EnchantContext;
import com.fenvalin.kore.featureobjs.customenchants.ess.KoreCEApplier;
import com.fenvalin.kore.featureobjs.customenchants.exc.EnchantEventEffectNotSupportedException;
import com.fenvalin.kore.util.Currencies;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.ReflectionUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.kore.util.XSound;
import com.fenvalin.nms.event.ArmorEquipEvent;
import com.fenvalin.nms.event.KorePotionEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTCompound;
import de.tr7zw.kore.nbtapi.NBTItem;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Represents an implementation of the custom enchant feature.
 */
@SuppressWarnings("unused")
public class CustomEnchantFeature extends Feature {
    /**
     * Message templates read from the feature.messages config path; getGivenMessage exposes
     * givenMessage to callers.
     */
    @ConfigValue(name = "given-message", path = "feature.messages")
    private String givenMessage;
    @ConfigValue(name = "apply-message", path = "feature.messages")
    private String applyMessage;
    @ConfigValue(name = "purchase-not-enough-xp", path = "feature.messages")
    private String purchaseNotEnoughXP;
    @ConfigValue(name = "purchase-success", path = "feature.messages")
    private String purchaseSuccess;

    /**
     * Template for one lore line per enchant, filled through the {ENCHANT_NAME} and {LEVEL}
     * placeholders, with the level written as a Roman numeral.
     */
    @ConfigValue(name = "on-item-format")
    private String onItemFormat;
    /**
     * Controls both book-on-book combining and the level check in applyEnchantToItem, where an
     * equal level bumps the enchant up one level instead of being refused.
     */
    @ConfigValue(name = "allow-same-level-combining")
    private boolean allowSameLevelCombining;
    /**
     * Registered enchants keyed by their config key, which is also the id looked up from item and
     * book NBT; it is null until onEnable completes.
     */
    private Map<String, Enchant> enchantMap;
    private ItemBuilder bookFormat;
    private GuiBuilder enchantMenu;
    
    public CustomEnchantFeature(Plugin plugin, 
            String name,
            String description,
            String basePermDesc, 
            String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    /**
     * @return the collection of all registered enchants in this server
     */
    public Set<Enchant> getEnchants() {
        // Returns a new HashSet, so callers can change the result without touching the registry.
        return Sets.newHashSet(enchantMap.values());
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
        //If this key exists, it'll be from the old config format, so the config is regenerated.
        if (getConfig().contains("feature.messages.prefix")) {
            // The method returns straight after regenerating, so in this call enchantMap,
            // bookFormat and enchantMenu are not built.
            regenerateConfig();
            return;
        }

        enchantMap = Maps.newHashMap();
        this.bookFormat = new ItemBuilder("feature.enchant-book", getConfig());

        // The feature.enchants section must exist, or getKeys is called on null; when one enchant
        // fails to load it is logged and skipped while the rest still register.
        for (String enchKey : getConfig().getConfigurationSection("feature.enchants").getKeys(false)) {
            try {
                enchantMap.put(enchKey, Enchant.load(getConfig(), enchKey));
            } catch (EnchantEventEffectNotSupportedException exc) {
                exc.printStackTrace();
                Bukkit.getLogger().info(String.format("[%s] - Couldn't register \"" + enchKey + "\" enchant! Reason: \"" + exc.getMessage() + "\"",
                        getPlugin().getName()));
            }
        }
        
        // Buy buttons are found by their "enchant" custom key; each gets its purchase data written
        // into NBT so onClick can read it back from the clicked stack.
        this.enchantMenu = new GuiBuilder("feature.enchant-menu", getConfig(), true);

        for (ItemBuilder builder : this.enchantMenu.getItemBuilders()) {
            if (builder.getCustomKey("enchant") != null) {
                String id = (String) builder.getCustomKey("enchant.id");
                // Concatenating with "" turns the level into a string, so a numeric level and the
                // word "random" are stored the same way and parsed in onClick.
                String level = builder.getCustomKey("enchant.level") + "";
                // The cost config value must be an Integer object for this cast, otherwise a
                // ClassCastException ends onEnable.
                int cost = (int) builder.getCustomKey("enchant.cost");

                NBTItem nbtItem = new NBTItem(builder.getStack());
                NBTCompound buyButtonInfo = nbtItem.addCompound("kore_customenchants_buy");
                buyButtonInfo.setString("id", id);
                buyButtonInfo.setString("level", level);
                buyButtonInfo.setInteger("cost", cost);
                // When no currency is configured the button charges "XP", which
                // Currencies.CurrencyType.fromString resolves at click time.
                buyButtonInfo.setString("currency", builder.getCustomKey("enchant.currency") != null ? builder.getCustomKey("enchant.currency").toString() : "XP");

                builder.setNBTItem(nbtItem);
            }

            // Runs once for every builder, not only for the buy buttons.
            enchantMenu.updateInventory();
        }

        //attempt to override essentials item database to support custom enchants
        attemptOverrideEssentialsItemDB();
    }

    /**
     * Attempts to register an item transformer with Essentials to add support for Kore custom enchants.
     */
    private void attemptOverrideEssentialsItemDB() {
        //essentials isn't on, abort
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled("Essentials"))
            return;
        
        // Every Throwable is caught, including linkage errors from missing Essentials classes, so
        // a failed hook only logs and does not stop the feature from enabling.
        try {
            //the new transformer classes don't exist, abort.
            if (!ReflectionUtil.classPresent("com.earth2me.essentials.items.transform.PluginItemTransformer"))
                return;

            KoreCEApplier applier = new KoreCEApplier(this);
            // Registers the transformer under the key "kore_ce" in Essentials' item metadata
            // parser.
            MetaItemStack.registerItemTransformer("kore_ce", applier.getTransformer());
        } catch (Throwable thr) {
            Bukkit.getLogger().severe(String.format("[%s] - Couldn't override essentials .item database!", getPlugin().getName()));
            thr.printStackTrace();
        }
    }

    /**
     * Opens the enchant buying menu for custom enchantments to the given player.
     *
     * @param player the player to open for.
     */
    public void openEnchantBuyMenu(Player player) {
        player.openInventory(enchantMenu.getBuiltInventory());
    }

    /**
     * Wraps an enchant from the enchant string id.
     *
     * @param enchant the enchant string id.
     * @return the enchant from the enchant key.
     */
    public Enchant getEnchant(String enchant) {
        // Returns null for an unknown id; callers such as the click handlers check for that before
        // going on.
        return enchantMap.get(enchant);
    }

    /**
     * Wraps an enchant book from the enchant string id.
     *
     * @param enchant the enchant string id.
     * @return the enchant book from an enchant key.
     */
    public EnchantBook getBookForEnchant(String enchant) {
        // The id must be registered, since a null lookup result is dereferenced here.
        return enchantMap.get(enchant).getEnchantBook();
    }

    /**
     * Gets a map of all possible enchants from a player. This is basically the sum of all
     * enchantment maps in every single item slot for a player.
     *
     * @param player the player to get the enchants from
     * @return a map of all enchants and their levels.
     */
    public Map<Enchant, Integer> getAllEnchantsFromPlayer(Player player) {
        Map<Enchant, Integer> toReturn = Maps.newHashMap();
        // Lists.newArrayList keeps null entries, and getEnchantsOnItem returns an empty map for
        // them.
        List<ItemStack> equipment = Lists.newArrayList(
                player.getInventory().getHelmet(),
                player.getInventory().getChestplate(),
                player.getInventory().getLeggings(),
                player.getInventory().getBoots(),
                player.getInventory().getItemInHand());

        // putAll overwrites, so when several slots carry the same enchant the level kept is from
        // the last slot in the helmet-to-hand order.
        equipment.forEach(is -> {
            toReturn.putAll(getEnchantsOnItem(is));
        });
        return toReturn;
    }

    /**
     * @param itemStack the item stack to check
     * @return a map of enchants and their levels on the item stack.
     */
    public Map<Enchant, Integer> getEnchantsOnItem(ItemStack itemStack) {
        // Null, air, stacks without meta and stacks with an amount below one give an immutable
        // empty map.
        if (hasNoItemMeta(itemStack))
            return Collections.emptyMap();

        NBTItem nbtItem = new NBTItem(itemStack);
        Map<Enchant, Integer> toReturn = Maps.newHashMap();

        // Asks every registered enchant for its level on the item, so the cost grows with the
        // registry size; only levels above zero are kept.
        for (Enchant enchant : this.enchantMap.values()) {
            int level = enchant.getLevel(nbtItem);
            if (level > 0)
                toReturn.put(enchant, level);
        }
        return toReturn;
    }

    /**
     * Gets a faster map of all possible enchants from a player. This is basically the sum of all
     * enchantment maps in every single item slot for a player.
     *
     * @param player the player to get the enchants from
     * @return a map of all enchants and their levels.
     */
    public Map<Enchant, Integer> getAllEnchantsFromPlayerFast(Player player) {
        Map<Enchant, Integer> toReturn = Maps.newHashMap();
        // Unlike getAllEnchantsFromPlayer, this reads only the enchant compound keys, skipping the
        // check of every registered enchant; a later slot again overwrites an earlier level for
        // the same enchant.
        for (ItemStack nmsStack : player.getEquipment().getArmorContents())
            gatherEnchantsFromItemFast(nmsStack, toReturn);

        gatherEnchantsFromItemFast(player.getItemInHand(), toReturn);

        return toReturn;
    }

    /**
     * @param itemStack the item stack to check
     * @return a map of enchants and their levels on the item stack.
     */
    public Map<Enchant, Integer> getEnchantsFromItemFast(ItemStack itemStack) {
        Map<Enchant, Integer> map = Maps.newHashMap();
        gatherEnchantsFromItemFast(itemStack, map);
        return map;
    }

    /**
     * Adds enchantments from an item into a map
     */
    private void gatherEnchantsFromItemFast(ItemStack itemStack, Map<Enchant, Integer> map) {
        // Empty slots from getArmorContents arrive here as null or air and add nothing.
        if (itemStack == null || itemStack.getType() == Material.AIR || itemStack.getAmount() < 1) return;
        NBTItem nbtItem = new NBTItem(itemStack);

        // Items that never had an enchant applied have no compound and contribute nothing.
        NBTCompound subCompound = nbtItem.getCompound("kore_customenchants_enchants");
        if (subCompound == null) {
            return;
        }

        for (String enchantKey : subCompound.getKeys()) {
            Enchant enchant = getEnchant(enchantKey);
            // Ids left in NBT for enchants that are no longer in config are skipped rather than
            // failing.
            if (enchant == null)
                continue;

            int level = subCompound.getInteger(enchantKey);
            map.put(enchant, level);
        }
    }

    /**
     * EventPriority.MONITOR event for actually grabbing data.
     *
     * @param event the event to use
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // The damager, a player who fired the projectile, and the victim are checked on their own,
        // so one hit can run several contexts in this order: attacker, shooter, then victim.
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();
            EnchantContext context = EnchantContext.load(this, player);

            context.runEvents(event);
        }

        if (event.getDamager() instanceof Projectile && ((Projectile) event.getDamager()).getShooter() instanceof Player) {
            Player player = (Player) ((Projectile) event.getDamager()).getShooter();
            EnchantContext context = EnchantContext.load(this, player);

            context.runEvents(event);
        }

        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            EnchantContext context = EnchantContext.load(this, player);

            context.runEvents(event);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onEntityDamage(EntityDamageEvent event) {
        // Only players are handled here; their enchant effects run for every damage cause.
        if (!(event.getEntity() instanceof Player))
            return;

        Player player = (Player) event.getEntity();
        EnchantContext context = EnchantContext.load(this, player);

        context.runEvents(event);
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        // The killer and the dead player each get their own context, killer first, so kill effects
        // and death effects both see the same event.
        if (event.getEntity().getKiller() != null) {
            Player player = event.getEntity().getKiller();
            EnchantContext context = EnchantContext.load(this, player);

            context.runEvents(event);
        }

        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            EnchantContext context = EnchantContext.load(this, player);

            context.runEvents(event);
        }
    }

    @EventHandler
    public void onPotionEvent(KorePotionEvent event) {
        // Re-apply item effects after a potion effect is removed.
        if (event.getAction() == KorePotionEvent.Action.REMOVED && event.getEntity() instanceof Player) {
            // The re-apply is not done inline but handed to Wait.until with a zero argument, and
            // it replays equip for each armour piece and hold for the current slot, so effects
            // lost with the removed potion come back.
            Wait.until(0, () -> {
                Player player = (Player) event.getEntity();
                EnchantContext context = EnchantContext.load(this, player);

                // all held and worn items
                for (ItemStack stack : player.getInventory().getArmorContents()) {
                    context.runArmorEquip(player, null, stack);
                }
                context.runHold(player, -1, player.getInventory().getHeldItemSlot());
            });
        }
    }

    @EventHandler
    public void onStackedEntityDeath(StackedEntityDeathEvent event) {
        if (event.getEntityDeathEvent().getEntity().getKiller() == null) return;
        Player player = event.getEntityDeathEvent().getEntity().getKiller();
        EnchantContext context = EnchantContext.load(this, player);
        // Stacked deaths get a synthetic EntityDeathEvent built from the stack's drops, so enchant
        // effects written for normal deaths can change the combined loot.
        EntityDeathEvent deathEvent = NMS.getTheNMS().getMagicEvents()
                .constructDeathEvent(player, event.getEntityDeathEvent().getEntity(), event.getStackedDrops().getDrops());
        // The "stacked-event" flag lets enchant effects tell this synthetic event apart from a
        // real death.
        context.addContext("stacked-event", true);
        deathEvent.setDroppedExp(event.getStackedDrops().getXp());
        context.runEvents(deathEvent);
        // Drops and xp are copied back after the effects run; without this any change made by an
        // enchant would be lost.
        event.getStackedDrops().setDrops(deathEvent.getDrops());
        event.getStackedDrops().setXp(deathEvent.getDroppedExp());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // The interaction item is passed so the context can work from the item actually used.
        EnchantContext context = EnchantContext.load(this, player, event.getItem());

        context.runEvents(event);
    }

    @EventHandler
    public void onArmorEquip(ArmorEquipEvent event) {
        // Skips when neither the old nor the new piece has meta, since a plain item cannot carry
        // enchant NBT.
        if (hasNoItemMeta(event.getOldArmorPiece())
                && hasNoItemMeta(event.getNewArmorPiece()))
            return;

        Player player = event.getPlayer();
        EnchantContext context = EnchantContext.load(this, player);

        context.runArmorEquip(event);
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();

        // Both slots are read from the inventory because the event carries only slot indexes.
        ItemStack newStack = player.getInventory().getItem(event.getNewSlot());
        ItemStack previousStack = player.getInventory().getItem(event.getPreviousSlot());
        if (hasNoItemMeta(newStack) && hasNoItemMeta(previousStack))
            return;

        EnchantContext context = EnchantContext.load(this, player);

        context.runHold(event);
    }

    @EventHandler
    public void onItemDamage(PlayerItemDamageEvent event) {
        Player player = event.getPlayer();

        // An item without meta cannot hold enchant NBT, so no context is loaded.
        if (hasNoItemMeta(event.getItem()))
            return;

        EnchantContext context = EnchantContext.load(this, player, event.getItem());

        context.runEvents(event);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        // Purchases apply only to players currently viewing the enchant menu and only to stacks
        // carrying the buy compound written in onEnable.
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();

        if (!enchantMenu.isPlayerViewing(player))
            return;

        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == XMaterial.AIR.parseMaterial()) {
            return;
        }

        NBTItem nbtItem = new NBTItem(event.getCurrentItem());
        if (nbtItem.getCompound("kore_customenchants_buy") == null) return;

        NBTCompound compound = nbtItem.addCompound("kore_customenchants_buy");
        String id = compound.getString("id");
        Enchant enchant = getEnchant(id);
        if (enchant == null) return;
        String sLevel = compound.getString("level");
        int cost = compound.getInteger("cost");
        // A "random" level is drawn with nextInt(max) + 1, giving 1 to max inclusive; with a max
        // level of 5 the book is level 1 to 5.
        int level;
        if (sLevel.equalsIgnoreCase("random"))
            level = ThreadLocalRandom.current().nextInt(enchant.getMaxLevel()) + 1;
        else
            level = Integer.parseInt(sLevel);

        // The same balance fills both the AMOUNT and PLAYER_XP placeholders of the refusal
        // message.
        Currencies.CurrencyType type = Currencies.CurrencyType.fromString(compound.getString("currency"));
        int playerBalance = Currencies.getAmount(player, type);

        // The purchase needs balance >= cost; with 30 held and a cost of 30 it goes through and
        // leaves 0.
        if (playerBalance < cost) {
            msg(player, purchaseNotEnoughXP, "AMOUNT", StringUtil.parseCommas(playerBalance) , "REQUIRED", StringUtil.parseCommas(cost),
                    "CURRENCY", StringUtil.capitalize(type.name()), "PLAYER_XP", StringUtil.parseCommas(playerBalance));
            return;
        }

        // Payment is taken before the book is built and given, so the book always follows a
        // withdrawal.
        Currencies.withdrawPlayer(player, cost, type);

        ItemStack newBook = enchant.getEnchantBook().getBookStack(level);
        PlayerUtil.givePlayerItemSafe(player, newBook);
        msg(player, purchaseSuccess, "ENCHANT_NAME", enchant.getDisplayName(), "LEVEL", level);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCustomEnchantCombine(InventoryClickEvent e){
        // Runs only with same-level combining on and only when both the cursor and the clicked
        // item are enchant books.
        if (!allowSameLevelCombining) return;
        if (!(e.getWhoClicked() instanceof Player)) return;
        if (isAirOrNull(e.getCurrentItem()) || isAirOrNull(e.getCursor())) return;
        if (e.getCursor().getItemMeta() == null) {
            return;
        }

        // The cursor book gives the level and enchant id; the clicked book must hold the same
        // registered enchant, compared by Enchant reference.
        NBTItem cursorIM = new NBTItem(e.getCursor());
        NBTCompound compound = cursorIM.getCompound("kore_customenchants_book");
        if (compound == null){
            return;
        }
        int level = compound.getInteger("level");

        ItemStack itemStack = e.getCurrentItem();
        Enchant id = getEnchant(compound.getString("id"));
        if(id == null) return;

        NBTItem nbtItem = new NBTItem(itemStack);

        NBTCompound nbtCompound = nbtItem.getCompound("kore_customenchants_book");
        if (nbtCompound == null) return;

        if(getEnchant(nbtCompound.getString("id")) != id) return;

        int onLevel = nbtCompound.getInteger("level");
        int toApply = level;
        // Two books of equal level below the max become one book a level higher, for example two
        // level 2 books with a max of 3 give a level 3 book; unequal levels or books already at
        // max are left untouched.
        if (onLevel == level && level != id.getMaxLevel())
            toApply++;
        else if (onLevel != level || onLevel == id.getMaxLevel())
            return;

        nbtCompound.setInteger(id.getId(), toApply);
        ItemStack bookStack = id.getEnchantBook().getBookStack(toApply);

        // The event is cancelled and the cursor cleared, so both source books are used up and the
        // clicked slot is replaced with the new book.
        e.setCancelled(true);
        e.setCursor(null);
        e.setCurrentItem(bookStack);

        ((Player) e.getWhoClicked()).playSound(e.getWhoClicked().getLocation(),
                XSound.BLOCK_ANVIL_USE.parseSound(), 50, 50);
    }


    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCustomEnchantApply(InventoryClickEvent e) {
        // A click already cancelled before this handler runs is skipped, since ignoreCancelled is
        // set.
        if (!(e.getWhoClicked() instanceof Player)) return;

        if (isAirOrNull(e.getCurrentItem()) || isAirOrNull(e.getCursor())) return;
        if (e.getCursor().getItemMeta() == null) {
            return;
        }

        if (e.getCurrentItem() == null) return;

        // The book's NBT is only read; the item receiving the enchant is changed later in
        // applyEnchantToItem.
        ReadableNBT cursorNBT = NBT.readNbt(e.getCursor());

        ReadableNBT compound = cursorNBT.getCompound("kore_customenchants_book");
        if (compound == null){
            return;
        }

        int level = compound.getInteger("level");

        Enchant id = getEnchant(compound.getString("id"));
        if(id == null) return;

        ItemStack itemStack = e.getCurrentItem();

        // When the application is refused the click goes on as a normal inventory click and the
        // book stays on the cursor.
        if (!applyEnchantToItem(itemStack, id, level)) return;

        // Clearing the cursor uses up the book; this only runs after the enchant was written to
        // the item.
        e.setCursor(null);
        e.setCancelled(true);
        msg(e.getWhoClicked(), applyMessage, "NAME", id.getDisplayName());

        ((Player) e.getWhoClicked()).playSound(e.getWhoClicked().getLocation(),
                XSound.BLOCK_ANVIL_USE.parseSound(), 50, 50);
    }

    /**
     * Applies an enchant to an item if the application is valid.
     *
     * @param itemStack the item stack to apply to
     * @param enchant the enchant to apply
     * @param level the level to apply
     * @return true if enchantment application was successful, false otherwise.
     */
    public boolean applyEnchantToItem(@NotNull ItemStack itemStack, @NotNull Enchant enchant, int level) {
        // Delegates with force set to false, so both the item-type check and the level rules
        // apply.
        return applyEnchantToItem(itemStack, enchant, level, false);
    }

    /**
     * Applies an enchant to an item.
     *
     * @param itemStack the item stack to apply to
     * @param enchant the enchant to apply
     * @param level the level to apply
     * @param force forces the enchant application to succeed, regardless of whether or not it is a valid application.
     * @return true if enchantment application was successful, false otherwise.
     */
    public boolean applyEnchantToItem(@NotNull ItemStack itemStack, @NotNull Enchant enchant,
            int level, boolean force) {
        // isApplicable returns null when the item cannot take this enchant; force skips that
        // refusal.
        EnchantApplicationType applicationType = enchant.isApplicable(itemStack);

        if (!force && applicationType == null) {
            return false;
        }

        ReadableNBT nbt = NBT.readNbt(itemStack);
        ReadableNBT enchantCompound = nbt.getCompound("kore_customenchants_enchants");
        // An item with no enchant compound counts as level 0 for this enchant, which skips every
        // level rule below.
        int currentLevel = enchantCompound == null ? 0 : enchantCompound.getInteger(enchant.getId());
        int applicationLevel = level;

        if (currentLevel > 0) {
            // With combining on, an equal level below max goes up one (current 2, book 2, max 5
            // gives 3), and a higher book level is applied as given (current 2, book 4 gives 4). A
            // current level above the book level, or at max, is refused unless forced.
            if (allowSameLevelCombining) {
                if (currentLevel == level && level != enchant.getMaxLevel()) {
                    applicationLevel++;
                } else if (!force && (currentLevel > level || currentLevel == enchant.getMaxLevel())) {
                    return false;
                }
            } else {
                // With combining off an existing enchant is replaced only by a strictly higher
                // book level that is below max (current 2, book 3 gives 3; current 3, book 3 is
                // refused); force overrides all of these checks.
                if (!force && currentLevel == level) {
                    return false;
                }

                if (!force && (currentLevel > level || currentLevel == enchant.getMaxLevel())) {
                    return false;
                }
            }
        }

        // The lambda below needs an effectively final copy of the possibly bumped level.
        final int finalApplicationLevel = applicationLevel;
        // Writes into the stack itself through NBT.modify, creating the compound on first
        // application.
        NBT.modify(itemStack, (writable) -> {
            writable.getOrCreateCompound("kore_customenchants_enchants").setInteger(enchant.getId(), finalApplicationLevel);
        });

        //Must re-read because compound is not instantiated above.
        enchantCompound = NBT.readNbt(itemStack).getCompound("kore_customenchants_enchants");

        // Items with no lore start from an empty list; otherwise old enchant lines are stripped so
        // each enchant ends up with exactly one line.
        List<String> finishedLore = itemStack.getItemMeta().getLore() != null
                ? resetLore(itemStack.getItemMeta().getLore(), enchantCompound, enchant, currentLevel)
                : Lists.newArrayList();

        // One line is added for each registered enchant stored on the item, so its enchant lines
        // are rebuilt in full after every application.
        for (String key : enchantCompound.getKeys()) {
            Enchant otherEnchant = getEnchant(key);
            if (otherEnchant == null)
                continue;

            int otherLevel = enchantCompound.getInteger(key);

            finishedLore.add(MS.parseSingle(onItemFormat, "ENCHANT_NAME", otherEnchant.getDisplayName(), "LEVEL", EnchantUtils.toRomanNumerals(otherLevel)));
        }
        // The meta is fetched again after the NBT write so setting the lore keeps the new enchant
        // data.
        ItemMeta im = itemStack.getItemMeta();
        im.setLore(finishedLore);
        itemStack.setItemMeta(im);

        return true;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        EnchantContext context = EnchantContext.load(this, player);
        // Paired with onJoin, so effects added by equipAll on join are taken off by unEquipAll on
        // quit.
        context.unEquipAll();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        EnchantContext context = EnchantContext.load(this, player);
        context.equipAll();
    }

    /**
     * Removes every lore line that matches the formatted line of any registered enchant at its
     * stored level. For justApplied the level before this application is used instead, because the
     * NBT already holds the new level; for example the old "Venom II" line is removed before
     * "Venom III" is added. A line is matched only when this formatting yields exactly the text
     * produced by the MS.parseSingle call that adds lines.
     */
    private List<String> resetLore(List<String> lore, ReadableNBT levels, Enchant justApplied, int level) {
        List<String> toReturn = Lists.newArrayList();

        for (String string : lore) {
            boolean shouldAdd = true;

            for (Enchant enchant : getEnchants()) {
                // Enchants not on the item read as level 0 here, so they match only a line
                // formatted with that level.
                int myLevel = enchant == justApplied ? level : levels.getInteger(enchant.getId());

                String c = FactionsKore.c(onItemFormat.replace("{ENCHANT_NAME}", enchant.getDisplayName())
                        .replace("{LEVEL}", EnchantUtils.toRomanNumerals(myLevel)));
                // Only exact, case-sensitive equality removes a line; other lore such as custom
                // descriptions is kept.
                if (string.equals(c)) {
                    shouldAdd = false;
                    break;
                }
            }

            if (shouldAdd) {
                toReturn.add(string);
            }
        }

        return toReturn;
    }


    //-------------------------------------------
    //           CONVENIENCE METHODS
    //-------------------------------------------

    private boolean hasNoItemMeta(ItemStack itemStack) {
        // True for null, air, stacks without meta and stacks with an amount below one; handlers
        // use it to skip items that cannot carry enchant NBT.
        return isAirOrNull(itemStack)  || !itemStack.hasItemMeta() || itemStack.getAmount() < 1;
    }

    private boolean isAirOrNull(ItemStack itemStack) {
        return itemStack == null || itemStack.getType() == Material.AIR;
    }

    /**
     * Easy way to get the *indirect* damager of an attack.
     *
     * @return the indirect damager if it exists. If not, null.
     */
    public static LivingEntity getIndirectDamager(Entity entity) {
        // A living entity is its own damager, and a projectile gives its shooter only if that
        // shooter is living; an arrow shot by a skeleton gives the skeleton, while a dispenser
        // shot gives null.
        if (entity instanceof LivingEntity) {
            return (LivingEntity) entity;
        } else if (entity instanceof Projectile) {
            if (((Projectile) entity).getShooter() instanceof LivingEntity)
                return (LivingEntity) ((Projectile) entity).getShooter();
        }

        return null;
    }

    /**
     * Exposes the configured given-message template, which this class does not send itself.
     */
    public String getGivenMessage() {
        return this.givenMessage;
    }

    /**
     * Exposes the lore-line template so other code can format enchant lines the same way.
     */
    public String getOnItemFormat() {
        return onItemFormat;
    }
}
