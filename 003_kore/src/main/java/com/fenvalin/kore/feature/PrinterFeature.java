/*
 * Runs printer mode, keyed by player UUID in the info map: togglePrinter checks canUsePrinter,
 * then printerEnable stores a PlayerPrinterInfo, empties the inventory and sets creative mode.
 * onPlace charges each block through that PlayerPrinterInfo, and a once-a-second task counts
 * printing time and ends the mode when an enemy is near. Event handlers refuse non-hotbar clicks,
 * sign edits, drops and attacks, and the last two also end the mode. Every way out goes through
 * exit, which fires PlayerPrinterExitEvent and restores the stored inventory and game mode.
 * onEnable creates the maps, so it must run before any other method.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.PlayerPrinterExitEvent;
import com.fenvalin.kore.object.PlayerPrinterInfo;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.MaterialInfo;
import com.fenvalin.kore.util.XMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Printer mode: players build in creative mode in their own land and pay the shop's buy price for every block they place.
 * Printer mode ends when an enemy comes near or the player does something not allowed while printing.
 */
public class PrinterFeature extends Feature {
    @ConfigValue(name = "exit-printer-messages")
    public List<String> exitPrinterMessages;
    @ConfigValue(name = "exit-printer-format")
    public String exitPrinterFormat;

    @ConfigValue(name = "money-pre-allocation")
    private double moneyPreAllocation;
    /**
     * Handed to each PlayerPrinterInfo when its session starts, so a session keeps the value in
     * force at that time.
     */
    @ConfigValue(name = "exit-threshold")
    private double exitThreshold;
    /**
     * Half the box size on each axis for getNearbyEntities; 16 checks a 32 by 32 by 32 box centred
     * on the player.
     */
    @ConfigValue(name = "enemy-check-range")
    private int enemyCheckRange;
    /**
     * Checked only when printing starts, in canUsePrinter; leaving the land later doesn't end the
     * mode here.
     */
    @ConfigValue(name = "only-in-own-territory")
    private boolean onlyInOwnTerritory;

    @ConfigValue(name = "enabled-message", isDefault = true)
    private String enabledMessage = "&aPrinter mode &2ON&a: every block you place costs its shop price.";
    @ConfigValue(name = "disabled-message", isDefault = true)
    private String disabledMessage = "&cPrinter mode &4OFF&c.";
    @ConfigValue(name = "no-faction-message", isDefault = true)
    private String noFactionMessage = "&cYou need a faction to use printer mode!";
    @ConfigValue(name = "not-in-own-territory-message", isDefault = true)
    private String notInOwnTerritoryMessage = "&cYou can only use printer mode in your own land!";
    @ConfigValue(name = "enemy-near-message", isDefault = true)
    private String enemyNearMessage = "&cThere is an enemy nearby!";
    @ConfigValue(name = "illegal-action-message", isDefault = true)
    private String illegalActionMessage = "&cYou can't do that while in printer mode!";
    @ConfigValue(name = "illegal-item-message", isDefault = true)
    private String illegalItemMessage = "&cYou can't use that item while in printer mode!";
    @ConfigValue(name = "hotbar-only-message", isDefault = true)
    private String hotbarOnlyMessage = "&cYou can only use your hotbar while in printer mode!";
    @ConfigValue(name = "block-isnt-placeable-message", isDefault = true)
    private String blockIsntPlaceable = "&cThat block can't be placed in printer mode!";
    @ConfigValue(name = "not-enough-money-to-place-message", isDefault = true)
    private String notEnoughMoneyToPlace = "&cYou don't have enough money to place that block!";
    @ConfigValue(name = "not-enough-money-to-continue-message", isDefault = true)
    private String notEnoughMoneyToContinue = "&cYou don't have enough money to continue printing!";
    @ConfigValue(name = "not-enough-money-message", isDefault = true)
    private String notEnoughMoney = "&cYour balance dipped below ${THRESHOLD}, so printer mode ended!";

    /**
     * A player is in printer mode exactly when their UUID is a key here.
     */
    private Map<UUID, PlayerPrinterInfo> info;
    /**
     * Keys are made with data value 0; a placed block gets the override only when
     * MaterialInfo.fromStack of the placed item equals such a key.
     */
    private Map<MaterialInfo, Double> override;
    private List<Material> blacklist;
    private BukkitTask checkTask;

    public PrinterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
        // The task is cancelled first so it can't act on players while they are being taken out.
        cancelTask(checkTask);
        // A copy is iterated because exit removes entries from info; forced exits mean no listener
        // keeps anyone in printer mode across a disable.
        for (PlayerPrinterInfo printerInfo : new ArrayList<>(info.values()))
            exit(printerInfo.getPlayer(), PlayerPrinterExitEvent.ExitReason.DEFAULT, true);
    }

    @Override
    public void onEnable() {
        // Fresh collections each time, so a re-enable drops overrides and blacklist entries
        // removed from the config.
        info = new HashMap<>();
        override = new HashMap<>();
        blacklist = new ArrayList<>();

        for (String name : getConfig().getStringList("feature.blacklisted-materials")) {
            Optional<XMaterial> material = XMaterial.matchXMaterial(name);
            // Names XMaterial can't match are skipped without notice.
            if (material.isPresent())
                blacklist.add(material.get().parseMaterial());
        }

        if (getConfig().contains("feature.price-overrides")) {
            for (String name : getConfig().getConfigurationSection("feature.price-overrides").getKeys(false)) {
                Optional<XMaterial> material = XMaterial.matchXMaterial(name);
                if (material.isPresent())
                    override.put(new MaterialInfo((byte) 0, material.get().parseMaterial()), getConfig().getDouble("feature.price-overrides." + name));
            }
        }

        checkTask = new BukkitRunnable() {
            @Override
            public void run() {
                // A copy again, as exit may remove the entry being looked at.
                for (PlayerPrinterInfo printerInfo : new ArrayList<>(info.values())) {
                    printerInfo.setSecondsPrinting(printerInfo.getSecondsPrinting() + 1);
                    if (isEnemyNear(printerInfo.getPlayer())) {
                        msg(printerInfo.getPlayer(), enemyNearMessage);
                        // Not forced, so if a listener cancels the exit, the player stays in and
                        // gets the same message and check a second later.
                        exit(printerInfo.getPlayer(), PlayerPrinterExitEvent.ExitReason.ENEMY_NEAR, false);
                    }
                }
            }
        }.runTaskTimer(getPlugin(), 20L, 20L);
    }

    /**
     * Turns printer mode on or off.
     *
     * @return true if the player is now in printer mode
     */
    public boolean togglePrinter(Player player) {
        if (isInPrinter(player)) {
            exit(player, PlayerPrinterExitEvent.ExitReason.COMMAND, false);
            // Returns the state after exit rather than false, since a cancelled exit leaves the
            // player in printer mode.
            return isInPrinter(player);
        }

        // canUsePrinter has already told the player why when it returns false.
        if (canUsePrinter(player))
            printerEnable(player);
        return isInPrinter(player);
    }

    /**
     * Checks whether the player may start printing here, telling them why not.
     */
    public boolean canUsePrinter(Player player) {
        if (onlyInOwnTerritory) {
            if (!FactionsKore.getIntegration().hasFaction(player)) {
                msg(player, noFactionMessage);
                return false;
            }

            String factionId = FactionsKore.getIntegration().getPlayerFactionId(player);
            // The player's own faction id must equal the faction id of the land they stand on.
            if (!factionId.equals(FactionsKore.getIntegration().getFactionsIdAt(player.getLocation()))) {
                msg(player, notInOwnTerritoryMessage);
                return false;
            }
        }

        // The enemy check applies whether or not the territory rule is on.
        if (isEnemyNear(player)) {
            msg(player, enemyNearMessage);
            return false;
        }
        return true;
    }

    public void printerEnable(Player player) {
        if (isInPrinter(player))
            return;

        // The PlayerPrinterInfo is made from the player, recording whether they were in creative,
        // before the inventory is cleared and the mode changed below; exit later restores from it.
        info.put(player.getUniqueId(), new PlayerPrinterInfo(player, player.getGameMode() == GameMode.CREATIVE, exitThreshold, this));
        player.getInventory().clear();
        // Four null items empty all armour slots.
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.setGameMode(GameMode.CREATIVE);
        msg(player, enabledMessage);
    }

    public void printerDisable(Player player) {
        exit(player, PlayerPrinterExitEvent.ExitReason.DEFAULT, false);
    }

    /**
     * Takes the player out of printer mode unless a listener keeps them in (a forced exit can't be kept from happening),
     * giving back their inventory and game mode.
     */
    private void exit(Player player, PlayerPrinterExitEvent.ExitReason reason, boolean forced) {
        PlayerPrinterInfo printerInfo = info.get(player.getUniqueId());
        if (printerInfo == null)
            return;

        PlayerPrinterExitEvent event = new PlayerPrinterExitEvent(player, printerInfo, reason);
        Bukkit.getPluginManager().callEvent(event);
        // A forced exit ignores cancellation, e.g. on quit or disable.
        if (event.isCancelled() && !forced)
            return;

        info.remove(player.getUniqueId());
        player.getInventory().setContents(printerInfo.getInventory());
        player.getInventory().setArmorContents(printerInfo.getArmor());
        // Anyone not in creative before goes back to survival, whatever mode they had.
        player.setGameMode(printerInfo.isWasCreative() ? GameMode.CREATIVE : GameMode.SURVIVAL);
        msg(player, disabledMessage);
        printerInfo.finalExit();
    }

    public boolean isInPrinter(Player player) {
        return info.containsKey(player.getUniqueId());
    }

    /**
     * @return true if the material may not be used in printer mode
     */
    public boolean checkBlacklist(Material material) {
        return blacklist.contains(material);
    }

    private boolean isEnemyNear(Player player) {
        for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), enemyCheckRange, enemyCheckRange, enemyCheckRange)) {
            if (entity == player || !(entity instanceof Player))
                continue;

            Player other = (Player) entity;
            // Players this player can't see, spectators and entities with NPC metadata are never
            // enemies.
            if (!player.canSee(other) || other.getGameMode() == GameMode.SPECTATOR || other.hasMetadata("NPC"))
                continue;

            TranslatedRelation relation = FactionsKore.getIntegration().getRelationToPlayer(player, other);
            // Only relations greater than NEUTRAL are skipped, so a neutral player counts as an
            // enemy too.
            if (!relation.isGreaterThan(TranslatedRelation.NEUTRAL))
                return true;
        }
        return false;
    }

    /**
     * HIGHEST with ignoreCancelled means this runs after lower-priority handlers and only for
     * placements still allowed, so blocked placements are never charged.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        PlayerPrinterInfo printerInfo = info.get(event.getPlayer().getUniqueId());
        if (printerInfo == null)
            return;

        // Cloned so setting the amount below doesn't change the stack in the player's hand.
        ItemStack placed = event.getItemInHand().clone();
        // Items with any meta, such as renamed or enchanted ones, are refused like blacklisted
        // materials.
        if (placed.hasItemMeta() || checkBlacklist(placed.getType())) {
            event.setCancelled(true);
            msg(event.getPlayer(), illegalItemMessage);
            return;
        }

        // Amount 1 makes the price lookup and charge per single block, e.g. a stack of 64 still
        // costs one block's price per placement.
        placed.setAmount(1);
        Double price = override.get(MaterialInfo.fromStack(placed));
        // With no override the price is passed as -1; a false result from placeBlock cancels the
        // placement.
        if (!printerInfo.placeBlock(event.getBlockPlaced(), placed, price == null ? -1 : price))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player) || !isInPrinter((Player) event.getWhoClicked()))
            return;

        // Only hotbar slots may be clicked; any other slot type is cancelled without ending the
        // mode.
        if (event.getSlotType() != InventoryType.SlotType.QUICKBAR) {
            event.setCancelled(true);
            msg(event.getWhoClicked(), hotbarOnlyMessage);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        if (!isInPrinter(event.getPlayer()))
            return;

        event.setCancelled(true);
        msg(event.getPlayer(), illegalActionMessage);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (!isInPrinter(event.getPlayer()))
            return;

        event.setCancelled(true);
        msg(event.getPlayer(), illegalActionMessage);
        Player player = event.getPlayer();
        // The exit runs on the next tick, after this drop event has finished.
        Bukkit.getScheduler().runTask(getPlugin(), () -> exit(player, PlayerPrinterExitEvent.ExitReason.ILLEGAL_ACTION, false));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player) || !isInPrinter((Player) event.getDamager()))
            return;

        event.setCancelled(true);
        msg(event.getDamager(), illegalActionMessage);
        // An attack ends the mode at once, not on the next tick, and a listener may still keep the
        // player in.
        exit((Player) event.getDamager(), PlayerPrinterExitEvent.ExitReason.ILLEGAL_ACTION, false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Forced so the player's inventory and game mode are put back before they leave.
        exit(event.getPlayer(), PlayerPrinterExitEvent.ExitReason.DEFAULT, true);
    }

    /**
     * Getters for values the code outside this class reads; this class doesn't use the
     * pre-allocation itself.
     */
    public double getMoneyPreAllocation() {
        return moneyPreAllocation;
    }

    public String getBlockIsntPlaceable() {
        return blockIsntPlaceable;
    }

    public String getNotEnoughMoneyToPlace() {
        return notEnoughMoneyToPlace;
    }

    public String getNotEnoughMoneyToContinue() {
        return notEnoughMoneyToContinue;
    }

    public String getNotEnoughMoney() {
        return notEnoughMoney;
    }
}
