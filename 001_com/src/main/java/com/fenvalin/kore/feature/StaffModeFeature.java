/*
 * Runs a staff mode for a Bukkit server. Turning it on saves a player's inventory and armor in
 * memory and in a per-player data config, then fills the hotbar with tool items tagged with the
 * NBT string "kore.staff.module". Clicks with those tools are routed by that tag to vanish, random
 * teleport, gamemode cycling, inventory inspection or freezing. Frozen players are held in a UUID
 * list that many event handlers check in order to cancel damage, movement, building, chat and
 * commands, while a one-second repeating task plays effects and re-sends the frozen message.
 * onEnable creates the shared collections the handlers read, and onDisable restores online staff
 * players.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.featureobjs.staff.FreezeCommand;
import com.fenvalin.kore.object.AntiClickHolder;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.kore.util.ItemBase64;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.kore.util.XSound;
import com.google.common.collect.Lists;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Fields marked with ConfigValue carry a config name and an optional path; those with isDefault
 * also set a value in code. The remaining fields hold runtime state that onEnable builds.
 */
public class StaffModeFeature extends Feature {
    /**
     * UUIDs currently in staff mode. contains() is a linear scan, and enableStaffMode checks it
     * first so a UUID is never added twice.
     */
    private List<UUID> inStaffMode;
    /**
     * Time in milliseconds of each staff member's last accepted random-teleport click, used for
     * the one-second cooldown in onClick.
     */
    private Map<UUID, Long> rtpcd;

    /**
     * When true, vanish is toggled by running "/vanish" as the player, and getVanishStatus always
     * reports false. It also lets onEnable go ahead without a vanish plugin.
     */
    @ConfigValue(name = "use-vanish-command-instead-of-api")
    private boolean useCommand;

    /* Permissions configurations */
    @ConfigValue(name = "permission", path = "feature.vanish-module")
    private String vanishPermission;
    @ConfigValue(name = "permission", path = "feature.inv-checker-module")
    private String invPermission;
    @ConfigValue(name = "permission", path = "feature.gamemode-module")
    private String gamemodePermission;
    @ConfigValue(name = "permission", path = "feature.randomtp-module")
    private String rtpPermission;
    /**
     * Region names; any player standing in one of them is never chosen as a random-teleport
     * target.
     */
    @ConfigValue(name = "dont-tp-to-in-region", path = "feature.randomtp-module")
    private List<String> rtpNoRegions;
    @ConfigValue(name = "permission", path = "feature.freeze-module")
    private String freezePermission;

    /* Freeze Command Configuration */
    @ConfigValue(name = "enabled", path = "feature.freeze-module.command")
    private boolean freezeCommandEnabled;
    /**
     * Also matched as "/"-prefixes by isFreezeMessage. Copies of this list with "freeze" removed
     * are passed as extra aliases when the command is registered or deregistered.
     */
    @ConfigValue(name = "aliases", path = "feature.freeze-module.command")
    private List<String> freezeCommandAliases;

    /**
     * When true, a joining player with admin permission who is not already in staff mode is put
     * into it.
     */
    @ConfigValue(name = "auto-enable")
    private boolean autoEnable;
    /**
     * {PLAYER} and {FREEZER} are filled by msg with the frozen player's name and the freezer's
     * name.
     */
    @ConfigValue(name = "freeze-log-msg", path = "feature.freeze-module", isDefault = true)
    private String freezeLogMsg = "&aPlayer &e{PLAYER} has just been &bfrozen &aby &e{FREEZER}&a!";
    @ConfigValue(name = "unfreeze-log-msg", path = "feature.freeze-module", isDefault = true)
    private String unfreezeLogMsg = "&aPlayer &e{PLAYER} has just been &6unfrozen &aby &e{UNFREEZER}&a!";
    /**
     * When true, freeze and unfreeze log lines go to every online player; when false, only to
     * those holding freezePermission.
     */
    @ConfigValue(name = "broadcast-freeze-status", path = "feature.freeze-module", isDefault = true)
    private boolean broadcastFreezeStatusMessages = false;

    /* ItemBuilders for various modules */
    @ConfigValue(path = "feature.vanish-module", name = "item")
    private ItemBuilder vanishBuilder;
    @ConfigValue(path = "feature.inv-checker-module", name = "item")
    private ItemBuilder invCheckerBuilder;
    @ConfigValue(path = "feature.gamemode-module", name = "item")
    private ItemBuilder gamemodeBuilder;
    @ConfigValue(path = "feature.randomtp-module", name = "item")
    private ItemBuilder randomtpBuilder;
    @ConfigValue(path = "feature.freeze-module", name = "item")
    private ItemBuilder freezeBuilder;

    /**
     * Per UUID: index 0 holds the saved main contents and index 1 the saved armor. Both stay null
     * when decoding in loadAllData threw a NullPointerException.
     */
    private Map<UUID, ItemStack[][]> playerInventories;
    /**
     * UUIDs of frozen players. Nearly every freeze handler below checks membership here, and the
     * freeze task drops entries whose player is offline.
     */
    private List<UUID> frozenPlayers;

    @ConfigValue(name = "enabled-message", isDefault = true)
    private String enabledMessage = "&aEnabled staff mode.";
    @ConfigValue(name = "disabled-message", isDefault = true)
    private String disabledMessage = "&cDisabled staff mode.";

    /**
     * Filled by the kick handler when a kick reason matches validQuitReasons. The next quit event
     * for that UUID removes the entry and returns early, so quit commands and staff restore are
     * skipped once.
     */
    private Set<UUID> justKicked;
    /**
     * Console commands run when a frozen player quits. {PLAYER_NAME} and {PLAYER_UUID} are
     * replaced before dispatch.
     */
    @ConfigValue(name = "execute-commands-on-quit-while-frozen", path = "feature.freeze-module")
    private List<String> executeOnQuit;
    /**
     * Case-insensitive substrings; a kick whose reason contains any of them counts as a valid kick
     * of a frozen player.
     */
    @ConfigValue(name = "dont-execute-commands-if-kick-message-contains", path = "feature.freeze-module")
    private List<String> validQuitReasons;

    @ConfigValue(name = "enable-vanish", path = "feature.vanish-module", isDefault = true)
    private String enableVanishMessage = "&aEnabled vanish.";
    @ConfigValue(name = "disabled-vanish", path = "feature.vanish-module", isDefault = true)
    private String disableVanishMessage = "&cDisabled vanish.";

    @ConfigValue(name = "no-targets", path = "feature.randomtp-module", isDefault = true)
    private String noTargets = "&cThere was no one to teleport to!";
    @ConfigValue(name = "teleported-to", path = "feature.randomtp-module", isDefault = true)
    private String teleportedTo = "&aTeleported to &e{TARGET}&a!";
    @ConfigValue(name = "switched", path = "feature.gamemode-module", isDefault = true)
    private String switchedToGamemode = "&eSwitched to {MODE} mode.";
    @ConfigValue(name = "opened-inv", path = "feature.inv-checker-module", isDefault = true)
    private String openedInventoryMessage = "&aOpening {PLAYER}'s inventory...";

    @ConfigValue(name = "cant-freeze", path = "feature.freeze-module", isDefault = true)
    private String cantFreezeMessage = "&cYou may not freeze that player!";
    @ConfigValue(name = "froze-player", path = "feature.freeze-module", isDefault = true)
    private String frozePlayerMessage = "&aFroze {PLAYER}.";
    @ConfigValue(name = "unfroze-player", path = "feature.freeze-module", isDefault = true)
    private String unfrozePlayerMessage = "&aUnfroze &e{PLAYER}&a.";
    @ConfigValue(name = "cannot-be-harmed", path = "feature.freeze-module", isDefault = true)
    private String cannotBeHarmed = "&cThey are currently frozen and cannot be harmed!";
    @ConfigValue(name = "may-not-chat", path = "feature.freeze-module", isDefault = true)
    private String mayNotChat = "&cYou may not talk in chat while frozen.";
    @ConfigValue(name = "chat-enabled", path = "feature.freeze-module", isDefault = true)
    private boolean allowChatInFreeze = false;
    @ConfigValue(name = "dont-allow-freezing-of-ops", path = "feature.freeze-module")
    private boolean dontAllowFrozenOps;

    /**
     * Each entry is parsed with EnchantUtils.deserializePotion, both when effects are applied on
     * freeze and when their types are removed on unfreeze.
     */
    @ConfigValue(name = "frozen-player-potion-effects", path = "feature.freeze-module", isDefault = true)
    private List<String> frozenPlayerPotionEffects = Lists.newArrayList("SLOW:9", "BLINDNESS:9",
            "JUMP:9", "SLOW_DIGGING:9");
    /**
     * When true, unfreezing makes the console run "spawn <name>" for the player.
     */
    @ConfigValue(name = "send-to-spawn-on-unfreeze", path = "feature.freeze-module", isDefault = true)
    private boolean sendToSpawnOnUnfreeze = true;

    @ConfigValue(name = "unfrozen-message", path = "feature.frozen-module", isDefault = true)
    private String unfrozenMessage = "&aYou have been UNFROZEN.";
    /**
     * Handle to the repeating freeze task so onDisable can cancel it.
     */
    private BukkitTask freezeTask;
    /**
     * Run counter for the freeze task. It cycles back to 1 after reaching 10, and reminders are
     * sent on the runs where it hits 10.
     */
    private int message = 0;

    /**
     * When true, frozen players may only run commands that start with /msg, /tell, /message or
     * /whisper.
     */
    @ConfigValue(name = "block-all-cmds-except-msg-while-frozen", path = "feature.freeze-module")
    private boolean blockAllCmdsWhileFrozen;


    /**
     * Sent line by line when a player is frozen and again on each reminder run of the freeze task.
     */
    @ConfigValue(name = "on-frozen", path = "feature.freeze-module.messages", isDefault = true)
    private List<String> onFrozenMessage = Arrays.asList("&8&m--------------------------------------------------",
            "&7   You have been &b&lFROZEN&r&7.",
            "&7   You must join a support room in &b5 minutes &7or you will be &c&lBANNED&r&7.",
            "&7   Our discord: &c&ndiscord.gg/your-server",
            "&8&m--------------------------------------------------");

    /**
     * Title of the inspection inventory; {PLAYER} is replaced with the inspected player's name.
     */
    @ConfigValue(name = "inv-name", path = "feature.inv-checker-module", isDefault = true)
    private String invName = "&b{PLAYER}'s Inventory";
    @ConfigValue(path = "feature.inv-checker-module", name = "no-potion-effects-tl", isDefault = true)
    private String noPotionEffectsTL = "&eNo Potion Effect";
    /**
     * Display name of the brewing-stand summary item in slot 44 of the inspection view.
     */
    @ConfigValue(path = "feature.inv-checker-module", name = "npotion-effects-header-tl", isDefault = true)
    private String potionEffectHeader = "&d&lPotion Effects";

    /**
     * Prepares the feature's data folder, where per-player inventory configs live, and registers
     * the "is_enabled" placeholder answered by onPlaceholderRequest.
     */
    public StaffModeFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();
        this.addPlaceholder(new Placeholder(this, "is_enabled", "If the staff mode feature is enabled for the player"));
    }

    @Override
    public void onDisable() {
        // A null map means onEnable returned early or the feature is already disabled, so there is
        // nothing to restore.
        if (this.playerInventories == null)
            return;
        this.cancelTask(freezeTask);
        // Must run before the maps are cleared, because disableStaffMode reads playerInventories
        // and inStaffMode to give items back.
        saveAllData();
        this.playerInventories = null;
        this.rtpcd = null;
        this.inStaffMode = null;
        // Only the four effect types named here are removed, whatever frozenPlayerPotionEffects
        // contains.
        for (UUID uuid : frozenPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.removePotionEffect(PotionEffectType.BLINDNESS);
                player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
                player.removePotionEffect(PotionEffectType.SLOW);
                player.removePotionEffect(PotionEffectType.JUMP);
            }
        }
        // Works on a copy so the configured alias list itself keeps "freeze" for isFreezeMessage.
        List<String> exclusiveAliases = Lists.newArrayList(this.freezeCommandAliases);
        exclusiveAliases.remove("freeze");
        FactionsKore.getCommandManager().deregisterCommand("freeze", exclusiveAliases);
    }

    @Override
    public void onEnable() {
        // Without a vanish plugin the vanish tool could only work through the command, so the
        // feature turns itself off unless useCommand is set.
        if (!FactionsKore.vanishSetup() && !this.useCommand) {
            Bukkit.getLogger().info("[FactionsKore] - Disabled staff feature as it is missing a vanish plugin!");
            disable();
            return;
        }
        // Every hotbar is built from this section in loadHotbarItems, so a config without it
        // cannot work.
        if (!this.getConfig().contains("feature.hotbar-layout")) {
            Bukkit.getLogger().info("[FactionsKore] - Disabled staff feature due to old version of config! Reset config before re-enabling.");
            disable();
            return;
        }

        // Tags each module's stack with its name under "kore.staff.module". The click, drop, place
        // and entity handlers use that tag to recognise staff tools and route them.
        NBTItem itemNBT = new NBTItem(this.vanishBuilder.getStack());
        itemNBT.setString("kore.staff.module", "vanish");
        this.vanishBuilder.setNBTItem(itemNBT);

        itemNBT = new NBTItem(this.invCheckerBuilder.getStack());
        itemNBT.setString("kore.staff.module", "inv-checker");
        this.invCheckerBuilder.setNBTItem(itemNBT);

        itemNBT = new NBTItem(this.gamemodeBuilder.getStack());
        itemNBT.setString("kore.staff.module", "gamemode");
        this.gamemodeBuilder.setNBTItem(itemNBT);

        itemNBT = new NBTItem(this.freezeBuilder.getStack());
        itemNBT.setString("kore.staff.module", "freeze");
        this.freezeBuilder.setNBTItem(itemNBT);

        itemNBT = new NBTItem(this.randomtpBuilder.getStack());
        itemNBT.setString("kore.staff.module", "randomtp");
        this.randomtpBuilder.setNBTItem(itemNBT);

        // The collections must exist before loadAllData fills them and before the task or handlers
        // read them.
        justKicked = new HashSet<>();
        rtpcd = new HashMap<>();
        inStaffMode = new ArrayList<>();
        playerInventories = new HashMap<>();
        frozenPlayers = new ArrayList<>();

        // Starts at once and then repeats every 20 ticks.
        runFreezeTask();

        loadAllData();

        List<String> exclusiveAliases = Lists.newArrayList(this.freezeCommandAliases);
        exclusiveAliases.remove("freeze");
        FactionsKore.getCommandManager().registerRawBukkitCommand("freeze", exclusiveAliases, new FreezeCommand(this));
    }

    /**
     * Reports false in command mode, because the vanish state of an outside command is not
     * tracked.
     */
    private boolean getVanishStatus(Player player) {
        if (this.useCommand)
            return false;

        return FactionsKore.isPlayerVanished(player);
    }

    /**
     * Each key under "feature.hotbar-layout" is a slot number read with Integer.parseInt. An entry
     * with a ".type" subkey is built as a custom item; otherwise its string names a module. For
     * example, "4: freeze" puts the freeze tool in slot 4 only if the player has freezePermission.
     * Unknown names leave the slot empty.
     */
    private void loadHotbarItems(Player player) {
        for (String hotbarKey : this.getConfig().getConfigurationSection("feature.hotbar-layout").getKeys(false)) {
            int slot = Integer.parseInt(hotbarKey);
            String itemKey = "feature.hotbar-layout." + hotbarKey;
            if (this.getConfig().contains(itemKey + ".type")) {
                player.getInventory().setItem(slot, new ItemBuilder(this.getConfig().getConfigurationSection(itemKey)).getStack());
                continue;
            }

            String value = this.getConfig().getString(itemKey);
            switch (value) {
                case "vanish":
                    if (!player.hasPermission(this.vanishPermission))
                        continue;

                    // If the player is already vanished and a vanish-enabled item is configured,
                    // that item is shown instead of the default vanish tool.
                    boolean status = getVanishStatus(player);
                    if (status && this.getConfig().contains("feature.vanish-module.vanish-enabled-item")) {
                        ItemBuilder builder = new ItemBuilder(this.getConfig().getConfigurationSection("feature.vanish-module.vanish-enabled-item"));
                        player.getInventory().setItem(slot, builder.getStack());
                    } else {
                        player.getInventory().setItem(slot, this.vanishBuilder.getStack());
                    }
                    continue;
                // "inv" and "inv-checker" are both accepted for the inspection tool.
                case "inv":
                case "inv-checker":
                    if (!player.hasPermission(this.invPermission))
                        continue;

                    player.getInventory().setItem(slot, this.invCheckerBuilder.getStack());
                    continue;
                case "freeze":
                    if (!player.hasPermission(this.freezePermission))
                        continue;

                    player.getInventory().setItem(slot, this.freezeBuilder.getStack());
                    continue;
                case "gamemode":
                    if (!player.hasPermission(this.gamemodePermission))
                        continue;

                    player.getInventory().setItem(slot, this.gamemodeBuilder.getStack());
                    continue;
                case "randomtp":
                    if (!player.hasPermission(this.rtpPermission))
                        continue;

                    player.getInventory().setItem(slot, this.randomtpBuilder.getStack());
            }
        }
    }

    /**
     * Gives every online staff player their saved items back through disableStaffMode, which also
     * deletes their data file. Offline players keep their file so loadAllData restores their state
     * on the next enable. Iterates a copy because disableStaffMode removes from inStaffMode.
     */
    private void saveAllData() {
        for (UUID uuid : new ArrayList<>(inStaffMode)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline())
                continue;

            disableStaffMode(player);
        }
    }

    /**
     * Each data config's file name is read as a UUID, and every UUID found is put back into staff
     * mode. Both decoded arrays are stored only after both decode calls succeed, so a
     * NullPointerException during decoding leaves both slots null. Online players get their
     * inventory cleared and the tool hotbar reloaded; armor is not cleared here.
     */
    private void loadAllData() {
        for (Config config : this.getDataConfigs().values()) {
            UUID uuid = UUID.fromString(config.getFileName());
            try {
                ItemStack[][] masterStacks = new ItemStack[2][];

                try {
                    ItemStack[] invStacks = ItemBase64.itemStackArrayFromBase64(config.getString("items-inv"));
                    ItemStack[] armorStacks = ItemBase64.itemStackArrayFromBase64(config.getString("items-armor"));
                    masterStacks[0] = invStacks;
                    masterStacks[1] = armorStacks;
                } catch (NullPointerException exc) {
                }

                playerInventories.put(uuid, masterStacks);
                inStaffMode.add(uuid);

                Player player = Bukkit.getPlayer(uuid);
                if (player == null || !player.isOnline())
                    continue;

                player.getInventory().clear();
                loadHotbarItems(player);
            } catch (IOException exc) {
                Bukkit.getLogger().severe("[FactionsKore] - Failed to load data for " + uuid + " as there was an exception thrown!");
            }
        }
    }

    /**
     * Does nothing if the player is already in staff mode, so the saved inventory is never
     * overwritten by the tool hotbar. The items are written to the data file before the inventory
     * is cleared, which lets loadAllData recover them after a restart.
     */
    public void enableStaffMode(Player player) {
        if (this.inStaffMode.contains(player.getUniqueId()))
            return;
        ItemStack[] stacks = player.getInventory().getContents().clone();

        //This is cloned as otherwise items will mess up when modifying.
        ItemStack[] armorStacks = player.getInventory().getArmorContents().clone();
        ItemStack[][] masterStacks = new ItemStack[2][];
        masterStacks[0] = stacks;
        masterStacks[1] = armorStacks;

        playerInventories.put(player.getUniqueId(), masterStacks);
        inStaffMode.add(player.getUniqueId());
        Config conf = createDataConfig(player.getUniqueId().toString());
        conf.set("items-inv", ItemBase64.itemStackArrayToBase64(stacks));
        conf.set("items-armor", ItemBase64.itemStackArrayToBase64(armorStacks));
        conf.saveConfig();

        player.getInventory().clear();
        // Four nulls empty the helmet, chestplate, leggings and boots slots.
        player.getInventory().setArmorContents(new ItemStack[]{null, null, null, null});
        loadHotbarItems(player);
        msg(player, this.enabledMessage);
    }

    /**
     * Restores from the in-memory copy, not from the file, then drops the player's state and
     * deletes the data file. Closing the inventory also shuts any inspection view the staff member
     * had open.
     */
    public void disableStaffMode(Player player) {
        if (!this.inStaffMode.contains(player.getUniqueId())) return;

        ItemStack[][] masterStacks = playerInventories.get(player.getUniqueId());
        player.getInventory().setContents(masterStacks[0]);
        player.getInventory().setArmorContents(masterStacks[1]);
        player.updateInventory();
        msg(player, this.disabledMessage);
        inStaffMode.remove(player.getUniqueId());
        playerInventories.remove(player.getUniqueId());
        player.closeInventory();
        removeDataConfig(player.getUniqueId().toString());
    }

    /**
     * Answers from the field of the same name; the placeholder handler uses this.
     */
    public boolean inStaffMode(Player player) {
        return inStaffMode.contains(player.getUniqueId());
    }

    /**
     * Staff players drop nothing on death and keep their tool hotbar and level.
     */
    @EventHandler
    public void onDie(PlayerDeathEvent e) {
        if (!inStaffMode.contains(e.getEntity().getUniqueId()))
            return;

        e.getDrops().clear();
        e.setKeepInventory(true);
        e.setKeepLevel(true);
    }

    /**
     * Only tagged tool items are kept from being dropped; other items fall out as normal.
     */
    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        Player player = e.getPlayer();
        if (!inStaffMode.contains(player.getUniqueId()))
            return;
        if (e.getItemDrop().getItemStack() == null || e.getItemDrop().getItemStack().getType() == Material.AIR)
            return;

        NBTItem nbtItem = new NBTItem(e.getItemDrop().getItemStack());
        if (!nbtItem.hasTag("kore.staff.module"))
            return;

        e.setCancelled(true);
    }

    /**
     * Stops tagged tools from being placed as blocks, whether or not the player is in staff mode.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventStaffItemPlace(BlockPlaceEvent event) {
        ItemStack itemStack = event.getItemInHand();
        if (ItemUtils.isAirOrNull(itemStack))
            return;

        NBTItem nbtItem = new NBTItem(itemStack);
        if (nbtItem.hasTag("kore.staff.module"))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventStaffItemClick(InventoryClickEvent event) {
        //Only need to check events for when players are in staff mode.
        if (!(inStaffMode.contains(event.getWhoClicked().getUniqueId())))
            return;

        // Checks the clicked slot and then the cursor. An empty clicked slot ends the check early,
        // and the later onClick handler checks the cursor on its own.
        for (ItemStack itemStack : Lists.newArrayList(event.getCurrentItem(), event.getCursor())) {
            if (ItemUtils.isAirOrNull(itemStack))
                return;

            NBTItem nbtItem = new NBTItem(itemStack);
            if (nbtItem.hasTag("kore.staff.module")) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * A saved staff state for this UUID is restored on join. If the player no longer has admin
     * permission, their items are given back and staff mode ends. Otherwise the inventory is
     * emptied again and the tools are handed out.
     */
    @EventHandler(ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        if (inStaffMode.contains(player.getUniqueId())) {
            if (!hasAdminPermission(e.getPlayer())) {
                disableStaffMode(e.getPlayer());
                return;
            }
            player.getInventory().clear();
            player.getInventory().setArmorContents(new ItemStack[]{null, null, null, null});
            loadHotbarItems(player);
            msg(player, this.enabledMessage);
        } else if (autoEnable) {
            if (!hasAdminPermission(e.getPlayer())) return;
            enableStaffMode(e.getPlayer());
        }
    }

    /**
     * Cancels clicks on tagged tools, and any click while the top inventory's holder is an
     * AntiClickHolder. That holder marks the inspection view from generatePlayerInventory, so
     * items cannot be taken from the copy.
     */
    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) e.getWhoClicked();
        // Clicks outside any inventory window have no clicked inventory and are ignored.
        if (e.getClickedInventory() == null)
            return;

        if (!inStaffMode.contains(player.getUniqueId())) {
            return;
        }

        NBTItem nbtItem;
        if (e.getCurrentItem() != null && e.getCurrentItem().getType() != Material.AIR) {
            nbtItem = new NBTItem(e.getCurrentItem());
            if (nbtItem.hasKey("kore.staff.module")) {
                e.setCancelled(true);
                return;
            }
        }

        if (e.getCursor() != null && e.getCursor().getType() != Material.AIR) {
            nbtItem = new NBTItem(e.getCursor());
            if (nbtItem.hasKey("kore.staff.module")) {
                e.setCancelled(true);
                return;
            }
        }

        if (player.getOpenInventory() == null)
            return;
        if (player.getOpenInventory().getTopInventory() == null)
            return;

        if (player.getOpenInventory().getTopInventory().getHolder() instanceof AntiClickHolder)
            e.setCancelled(true);
    }

    /**
     * Set.remove returns true only once, so a valid kick skips exactly one quit. A frozen player
     * who quits has the quit commands run, then is unfrozen without a log line. Admin staff then
     * get their items back; non-admin staff keep their saved state, and onJoin ends it when they
     * return.
     */
    @EventHandler(ignoreCancelled = true)
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        if (justKicked.remove(e.getPlayer().getUniqueId())) {
            return;
        }

        if (frozenPlayers.remove(e.getPlayer().getUniqueId())) {
            // The UUID string replaces {PLAYER_UUID}; the name replaces {PLAYER_NAME}.
            String replacement = e.getPlayer().getUniqueId().toString();
            for (String toExecute : executeOnQuit) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), toExecute.replace("{PLAYER_NAME}", e.getPlayer().getName()).replace("{PLAYER_UUID}", replacement));
            }
            unfreezePlayer(player, null);
        }

        if (!hasAdminPermission(e.getPlayer())) return;

        if (!inStaffMode.contains(player.getUniqueId()))
            return;
        disableStaffMode(player);
    }

    /**
     * When a frozen player is kicked for a reason containing any configured substring, they are
     * unfrozen and marked in justKicked, so the quit handler runs no commands. Example: with
     * "banned" listed, the reason "You are BANNED" matches. Other kicks only strip four effects
     * and leave the player frozen, so onQuit still runs executeOnQuit.
     */
    @EventHandler(ignoreCancelled = true)
    public void onQuit(PlayerKickEvent e) {
        if (frozenPlayers.contains(e.getPlayer().getUniqueId())) {
            boolean isValid = false;
            for (String string : this.validQuitReasons) {
                if (e.getReason().toLowerCase().contains(string.toLowerCase()))
                    isValid = true;
            }
            if (isValid) {
                unfreezePlayer(e.getPlayer(), null);
                justKicked.add(e.getPlayer().getUniqueId());
            } else {
                e.getPlayer().removePotionEffect(PotionEffectType.SLOW);
                e.getPlayer().removePotionEffect(PotionEffectType.SLOW_DIGGING);
                e.getPlayer().removePotionEffect(PotionEffectType.JUMP);
                e.getPlayer().removePotionEffect(PotionEffectType.BLINDNESS);
            }
        }
    }

    /**
     * Pressure-plate and similar physical actions are ignored. Any configured "click-commands" for
     * the tool's module run before the permission check in each case below. The event is cancelled
     * for every tagged tool, including modules with no case here.
     */
    @EventHandler
    public void onClick(PlayerInteractEvent e) {
        if (e.getAction() == Action.PHYSICAL)
            return;

        Player player = e.getPlayer();
        if (ItemUtils.isAirOrNull(e.getItem()))
            return;

        if (!inStaffMode.contains(player.getUniqueId()))
            return;

        NBTItem nbtItem = new NBTItem(e.getItem());
        String key = nbtItem.getString("kore.staff.module");
        if (key == null || key.equals(""))
            return;

        if (this.getConfig().contains(String.format("feature.%s-module.click-commands", key))) {
            for (String string : this.getConfig().getStringList(String.format("feature.%s-module.click-commands", key)))
                player.performCommand(string);
        }

        e.setCancelled(true);
        switch (key) {
            case "vanish":
                if (!player.hasPermission(this.vanishPermission))
                    return;

                // Command mode hands the toggle to the outside command; API mode flips the state
                // and sends the matching message.
                if (useCommand)
                    player.performCommand("vanish");
                else {
                    boolean vanished = FactionsKore.isPlayerVanished(player);
                    if (vanished) {
                        FactionsKore.showPlayer(player);
                        msg(player, this.disableVanishMessage);
                    } else {
                        FactionsKore.hidePlayer(player);
                        msg(player, this.enableVanishMessage);
                    }
                }

                // Swaps the held tool so its look matches the new vanish state. In command mode
                // the status is always false, so the default item is used.
                boolean status = getVanishStatus(player);
                if (status && this.getConfig().contains("feature.vanish-module.vanish-enabled-item")) {
                    ItemBuilder builder = new ItemBuilder(this.getConfig().getConfigurationSection("feature.vanish-module.vanish-enabled-item"));
                    player.getInventory().setItemInHand(builder.getStack());
                } else {
                    player.getInventory().setItemInHand(this.vanishBuilder.getStack());
                }
                break;
            case "randomtp":
                if (!player.hasPermission(this.rtpPermission))
                    return;

                // Cooldown of one second. Example: last click at 10000 ms and now 10900 gives
                // 11000 >= 10900, so it is ignored; at 11001 it goes through. The timestamp only
                // moves on accepted clicks.
                long l = System.currentTimeMillis();
                if (rtpcd.getOrDefault(player.getUniqueId(), 0L) + 1000L >= l) return;
                rtpcd.put(player.getUniqueId(), l);

                // Targets are online players other than the clicker, without admin permission, and
                // not inside any region listed in rtpNoRegions.
                List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers()).stream().filter(z -> {
                    if (z.getUniqueId().equals(player.getUniqueId()))
                        return false;
                    if (hasAdminPermission(z)) return false;
                    for (String region : NMS.getTheNMS().getWGHook().getRegions(z.getLocation())) {
                        if (this.rtpNoRegions.contains(region)) return false;
                    }
                    return true;
                }).collect(Collectors.toList());
                if (players.size() == 0) {
                    msg(player, this.noTargets);
                    return;
                }
                // nextInt(size) picks each target with equal chance.
                Player toSelect = players.get(ThreadLocalRandom.current().nextInt(players.size()));
                player.teleport(toSelect);
                msg(player, this.teleportedTo, "TARGET", toSelect.getName());
                break;
            case "gamemode":
                if (!player.hasPermission(this.gamemodePermission))
                    return;

                // Cycles creative to spectator, spectator to survival, and any other mode to
                // creative.
                GameMode currentGameMode = player.getGameMode();
                if (currentGameMode == GameMode.CREATIVE) {
                    player.setGameMode(GameMode.SPECTATOR);
                } else if (currentGameMode == GameMode.SPECTATOR) {
                    player.setGameMode(GameMode.SURVIVAL);
                } else {
                    player.setGameMode(GameMode.CREATIVE);
                }

                // For example, spectator gives "feature.gamemode-module.spectator-item". The held
                // item is replaced only when that section exists.
                String format = String.format("feature.gamemode-module.%s-item", player.getGameMode().name().toLowerCase());
                if (this.getConfig().contains(format)) {
                    ItemBuilder itemBuilder = new ItemBuilder(this.getConfig().getConfigurationSection(format));
                    player.setItemInHand(itemBuilder.getStack());
                }

                msg(player, this.switchedToGamemode, "MODE", CapitalUtil.capitalize(player.getGameMode().name()));
                break;
        }
    }

    /**
     * Right-clicking a real player, not one marked with "NPC" metadata, with a tagged tool either
     * opens an inspection copy of their inventory or toggles their freeze.
     */
    @EventHandler
    public void onEntityClick(PlayerInteractAtEntityEvent e) {
        Player player = e.getPlayer();
        if (ItemUtils.isAirOrNull(e.getPlayer().getItemInHand()))
            return;

        if (!inStaffMode.contains(player.getUniqueId()))
            return;

        if (!(e.getRightClicked() instanceof Player))
            return;

        Player clicked = (Player) e.getRightClicked();
        if (clicked.hasMetadata("NPC"))
            return;

        NBTItem nbtItem = new NBTItem(e.getPlayer().getItemInHand());
        String key = nbtItem.getString("kore.staff.module");
        if (key == null || key.equals(""))
            return;
        e.setCancelled(true);


        if ("inv-checker".equals(key)) {
            if (!player.hasPermission(this.invPermission))
                return;

            Inventory inventory = generatePlayerInventory(clicked);
            player.openInventory(inventory);
            msg(player, this.openedInventoryMessage, "PLAYER", clicked.getName());
        } else if ("freeze".equals(key)) {
            if (!player.hasPermission(this.freezePermission))
                return;

            // When enabled, operators cannot be frozen with the tool.
            if (this.dontAllowFrozenOps) {
                if (clicked.isOp()) {
                    msg(player, this.cantFreezeMessage);
                    return;
                }
            }

            // Toggles: a frozen target is unfrozen, any other target is frozen, and both are
            // logged with the clicker as the actor.
            if (frozenPlayers.contains(clicked.getUniqueId())) {
                unfreezePlayer(clicked, e.getPlayer());
                msg(player, this.unfrozePlayerMessage, "PLAYER", clicked.getName());
            } else {
                freezePlayer(clicked, e.getPlayer());
                msg(player, this.frozePlayerMessage, "PLAYER", clicked.getName());
            }
        }
    }

    /**
     * Players in staff mode or frozen take no damage of any kind.
     */
    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player))
            return;
        if (inStaffMode.contains(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        if (frozenPlayers.contains(event.getEntity().getUniqueId()))
            event.setCancelled(true);
    }

    /**
     * Frozen players cannot hit anything, and hits on frozen players are cancelled with a notice
     * sent to the damaging entity.
     */
    @EventHandler
    public void onDamage2(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player))
            return;
        if (frozenPlayers.contains(event.getDamager().getUniqueId()))
            event.setCancelled(true);
        if (frozenPlayers.contains(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
            msg(event.getDamager(), this.cannotBeHarmed);
        }
    }

    /**
     * Cancels every interaction by frozen players, including use of items in hand.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (frozenPlayers.contains(event.getPlayer().getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (frozenPlayers.contains(event.getPlayer().getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onThrow(ProjectileLaunchEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player))
            return;
        Player shooter = (Player) event.getEntity().getShooter();
        if (frozenPlayers.contains(shooter.getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (frozenPlayers.contains(event.getPlayer().getUniqueId()))
            event.setCancelled(true);
    }

    /**
     * Only changes of block X or Z count, so turning the head or moving up and down passes. A
     * frozen player is sent back to the centre of the block they left, keeping Y, yaw and pitch
     * from the cloned location.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() && event.getFrom().getBlockZ() == event.getTo().getBlockZ())
            return;

        if (frozenPlayers.contains(event.getPlayer().getUniqueId())) {
            Location from = event.getFrom().clone();
            from.setX(from.getBlockX() + 0.5);
            from.setZ(from.getBlockZ() + 0.5);
            event.getPlayer().teleport(from);
        }
    }

    @EventHandler
    public void onTeleportEvent(PlayerTeleportEvent event) {
        // Same-world teleports under 6 blocks are let through; these include the snap-back from
        // onMove. Longer or cross-world teleports of frozen players are cancelled.
        if (event.getFrom().getWorld() == event.getTo().getWorld() && event.getFrom().distance(event.getTo()) < 6)
            return;

        if (frozenPlayers.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onAsyncChat(AsyncPlayerChatEvent event) {
        // Unless allowChatInFreeze is set, frozen players' chat is dropped with a notice.
        if (frozenPlayers.contains(event.getPlayer().getUniqueId()) && !this.allowChatInFreeze) {
            msg(event.getPlayer(), this.mayNotChat);
            event.setCancelled(true);
        }
    }

    /**
     * Cancels every inventory click made by a frozen player.
     */
    @EventHandler
    public void onInventoryClose(InventoryClickEvent event) {
        if (frozenPlayers.contains(event.getWhoClicked().getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onFrozenDrop(PlayerDropItemEvent event) {
        if (frozenPlayers.contains(event.getPlayer().getUniqueId()))
            event.setCancelled(true);
    }

    /**
     * The message is lowercased before the prefix test. With the option on, "/msg bob hi" goes
     * through and "/spawn" is blocked.
     */
    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (frozenPlayers.contains(event.getPlayer().getUniqueId()) &&
                this.blockAllCmdsWhileFrozen && isntMessageCommand(event.getMessage().toLowerCase())) {
            event.getPlayer().sendMessage(FactionsKore.c("&cYou may only use messaging commands while frozen!"));
            event.setCancelled(true);
        }
    }

    /**
     * Adds the UUID, sends the frozen message, applies each configured effect and plays a sound.
     * The log line goes out only when a freezer is given, so calls with null stay silent.
     */
    public void freezePlayer(Player player, CommandSender freezer) {
        frozenPlayers.add(player.getUniqueId());
        for (String string : this.onFrozenMessage)
            msg(player, string);
        for (String potionEffect : this.frozenPlayerPotionEffects)
            player.addPotionEffect(EnchantUtils.deserializePotion(potionEffect));
        player.playSound(player.getLocation(), XSound.ENTITY_ENDERMAN_STARE.parseSound(), 1, 1.5f);

        if (freezer != null) {
            // The filter decides which online players get the log line; see
            // broadcastFreezeStatusMessages.
            msg(sender -> this.broadcastFreezeStatusMessages || sender.hasPermission(this.freezePermission), Bukkit.getOnlinePlayers(),
                    this.freezeLogMsg, "PLAYER", player.getName(), "FREEZER", freezer.getName());
        }
    }

    /**
     * Removes the UUID, tells the player, and strips effects by the types in
     * frozenPlayerPotionEffects. The quit and kick handlers pass null as the unfreezer, so no log
     * line is sent.
     */
    public void unfreezePlayer(Player player, CommandSender unfreezer) {
        frozenPlayers.remove(player.getUniqueId());
        msg(player, this.unfrozenMessage);
        for (String potEffect : this.frozenPlayerPotionEffects) {
            PotionEffect effect = EnchantUtils.deserializePotion(potEffect);
            player.removePotionEffect(effect.getType());
        }
        player.playSound(player.getLocation(), XSound.BLOCK_NOTE_BLOCK_PLING.parseSound(), 1, 2);
        if (this.sendToSpawnOnUnfreeze)
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "spawn " + player.getName());

        if (unfreezer != null) {
            msg(sender -> this.broadcastFreezeStatusMessages || sender.hasPermission(this.freezePermission), Bukkit.getOnlinePlayers(),
                    this.unfreezeLogMsg, "PLAYER", player.getName(), "UNFREEZER", unfreezer.getName());
        }
    }

    /**
     * Runs every 20 ticks, about once a second. Offline frozen UUIDs are collected and removed
     * after the loop, because removing during iteration would break it. Counter trace: it rises 1
     * through 10, reminders go out at 10, then it resets to 1. So the first reminder comes on the
     * 10th run and later ones every 9 runs.
     */
    private void runFreezeTask() {
        this.freezeTask = new BukkitRunnable() {
            @Override
            public void run() {
                Set<UUID> toRemove = new HashSet<>();
                StaffModeFeature.this.message++;
                for (UUID uuid : StaffModeFeature.this.frozenPlayers) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player == null || !player.isOnline()) {
                        toRemove.add(uuid);
                        continue;
                    }

                    // Every run marks each frozen player with flames at eye height.
                    player.getWorld().playEffect(player.getEyeLocation(), Effect.MOBSPAWNER_FLAMES, 32);
                    if (StaffModeFeature.this.message >= 10) {
                        for (String string : StaffModeFeature.this.onFrozenMessage)
                            msg(player, string);
                        player.playSound(player.getLocation(), XSound.ENTITY_ARROW_HIT_PLAYER.parseSound(), 1f, 2f);
                    }
                }
                if (StaffModeFeature.this.message >= 10)
                    StaffModeFeature.this.message = 1;
                toRemove.forEach(StaffModeFeature.this.frozenPlayers::remove);
            }
        }.runTaskTimer(this.getPlugin(), 0L, 20L);
    }

    /**
     * Returns the first alias that prefixes the input after "/", ignoring case, or null if none
     * does. Example: with aliases ["freeze","ss"], "/SS bob" gives "ss".
     */
    private String isFreezeMessage(String in) {
        String myAlias = null;
        for (String string : this.freezeCommandAliases) {
            if (in.toLowerCase().startsWith("/" + string.toLowerCase())) {
                myAlias = string;
                break;
            }
        }
        return myAlias;
    }

    /**
     * Expects lowercased input and tests plain prefixes, so "/msgall" also counts as a messaging
     * command.
     */
    private boolean isntMessageCommand(String in) {
        return !in.startsWith("/msg") && !in.startsWith("/tell") && !in.startsWith("/message") && !in.startsWith("/whisper");
    }

    /**
     * Builds a 45-slot copy of the player's inventory. Slots 0-26 hold main storage items[9..35],
     * 27-35 the hotbar items[0..8], 36-39 armor in getArmorContents order, 40 the held item, 41-43
     * filler panes and 44 a potion summary. The AntiClickHolder makes onClick cancel every click
     * in it.
     */
    private Inventory generatePlayerInventory(Player player) {
        Inventory created = Bukkit.createInventory(new AntiClickHolder(), 45, MS.parseSingle(this.invName, "PLAYER", player.getName()));
        ItemStack[] items = player.getInventory().getContents();
        for (int z = 0; z < 9; z++) {
            created.setItem(z + 27, items[z]);
        }

        for (int z = 0; z < 27; z++) {
            created.setItem(z, items[z + 9]);
        }

        for (int z = 0; z < 4; z++) {
            created.setItem(z + 36, player.getInventory().getArmorContents()[z]);
        }
        created.setItem(40, player.getItemInHand());
        ItemStack potions = XMaterial.BREWING_STAND.parseItem();
        ItemMeta itemMeta = potions.getItemMeta();
        List<String> lore = new ArrayList<>();
        for (PotionEffect potionEffect : player.getActivePotionEffects()) {
            // Durations of 72000 ticks (one hour) or more show "**:**". Shorter ones are converted
            // to seconds, so 600 ticks becomes 30. The amplifier is shown one higher in Roman
            // numerals, so 0 gives I.
            String time = (potionEffect.getDuration() < 72000 ? StringUtil.timeFormattedPotion(potionEffect.getDuration() / 20, true) : "**:**");
            lore.add(FactionsKore.c("&e" + CapitalUtil.capitalize(potionEffect.getType().getName().toLowerCase()) + " " + EnchantUtils.toRomanNumerals(potionEffect.getAmplifier() + 1) + " &7(" + time + ")"));
        }
        if (player.getActivePotionEffects().size() == 0)
            lore.add(FactionsKore.c(this.noPotionEffectsTL));
        itemMeta.setLore(lore);
        itemMeta.setDisplayName(FactionsKore.c(this.potionEffectHeader));
        potions.setItemMeta(itemMeta);
        created.setItem(44, potions);

        // "&7" with no text makes the pane names look blank.
        ItemStack filler = XMaterial.LIGHT_GRAY_STAINED_GLASS.parseItem();
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(FactionsKore.c("&7"));
        filler.setItemMeta(fillerMeta);
        created.setItem(41, filler);
        created.setItem(42, filler);
        created.setItem(43, filler);
        return created;
    }

    /**
     * Only "is_enabled" (any case) is answered, with "True" or "False"; every other parameter
     * gives an empty string.
     */
    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (params.equalsIgnoreCase("is_enabled"))
            return inStaffMode(player) ? "True" : "False";
        return "";
    }

    public String getFreezePermission() {
        return freezePermission;
    }

    public boolean isFreezeCommandEnabled() {
        return freezeCommandEnabled;
    }

    /**
     * Returns the live list, so callers that change it change who is frozen.
     */
    public List<UUID> getFrozenPlayers() {
        return frozenPlayers;
    }

    public String getFrozePlayerMessage() {
        return frozePlayerMessage;
    }

    public String getUnfrozePlayerMessage() {
        return unfrozePlayerMessage;
    }

    public boolean isDontAllowFrozenOps() {
        return dontAllowFrozenOps;
    }
}
