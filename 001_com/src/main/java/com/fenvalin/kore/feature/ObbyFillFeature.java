/*
 * Lets a player fill every empty main-inventory slot with a 64-block stack of obsidian, paid per
 * stack from their economy balance. attemptFill first checks the balance. For non-admins it then
 * checks for a running cooldown and, outside exempt regions, for a nearby visible, non-spectator,
 * non-NPC player ranked no higher than NEUTRAL. Slots are filled and recorded so a shortfall can
 * be rolled back before any charge. After a charge, non-admins get a cooldown entry, which a task
 * started in onEnable counts down once a second and onDisable cancels.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ObbyFillFeature extends Feature {
    public ObbyFillFeature(Plugin plugin, String name, String description, String basePermDesc,
                           String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {cancelTask(cooldownTask);}

    @Override
    public void onEnable() {
        // A fresh map on each enable, so any running cooldowns are dropped when the feature is
        // re-enabled.
        this.uuidCooldownMap = new HashMap<>();

        runCooldown();
    }

    @ConfigValue(name = "no-enemy-check-regions", isDefault = true)
    private List<String> noEnemyCheckRegions = Lists.newArrayList("spawn");

    /**
     * True when any region name reported for the player's location is listed in
     * noEnemyCheckRegions (by default only spawn), letting fills there skip the nearby-player
     * scan.
     */
    private boolean playerCanBypassEnemyCheck(Player player) {
        for (String s : NMS.getTheNMS().getWGHook().getRegions(player.getLocation())) {
            if (noEnemyCheckRegions.contains(s)) {
                return true;
            }
        }

        return false;
    }

    @ConfigValue(name = "inventory-is-full", isDefault = true)
    private String inventoryIsFull = "&cYour inventory was full so you couldn't fill!";

    @ConfigValue(name = "enemy-check-range")
    private int enemyCheckRange;

    @ConfigValue(name = "cooldown")
    private int potCooldown;
    @ConfigValue(name = "price-per-obby-stack")
    private double obsidianPrice;

    @ConfigValue(name = "fill-message")
    private String fillMessage;
    @ConfigValue(name = "cooldown-message")
    private String cooldownMessage;
    @ConfigValue(name = "not-enough-money-message")
    private String notEnoughMoney;
    @ConfigValue(name = "enemy-too-close")
    private String enemyTooClose;

    private BukkitTask cooldownTask;
    private Map<UUID, Integer> uuidCooldownMap;

    @SuppressWarnings("deprecation")
    public void attemptFill(Player player) {
        // Number of stacks the balance pays for, truncated: a balance of 1000 at a price of 300
        // gives 3.
        int canFill = (int) (FactionsKore.getEconomy().getBalance(player) / obsidianPrice);
        int filled = 0;
        if (canFill == 0) {
            msg(player, notEnoughMoney);
            return;
        }

        /*
         * Keep track of the slots we edit so if the player doesn't have the
         * amount of money required we can undo changes we make.
         */
        IntArrayList list = new IntArrayList();

        if (!hasAdminPermission(player)) {
            if (uuidCooldownMap.containsKey(player.getUniqueId())) {
                int cooldown = uuidCooldownMap.get(player.getUniqueId());
                msg(player, cooldownMessage, "TIME", StringUtil.timeFormatted(cooldown, true));
                return;
            }

            if (!playerCanBypassEnemyCheck(player)) {
                // The search box reaches enemyCheckRange blocks each way on every axis around the
                // player.
                for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), enemyCheckRange,
                        enemyCheckRange, enemyCheckRange)) {
                    // Skip self.
                    if (entity == player)
                        continue;

                    if (!(entity instanceof Player))
                        continue;

                    Player enemy = (Player) entity;
                    if (!player.canSee(enemy))
                        continue;

                    if (enemy.getGameMode() == GameMode.SPECTATOR)
                        continue;

                    if (enemy.hasMetadata("NPC"))
                        continue;

                    TranslatedRelation relation = FactionsKore.getIntegration().getRelationToPlayer(player, enemy);
                    // Any player at NEUTRAL or below blocks the fill, so neutral players do as
                    // well as enemies.
                    if (!relation.isGreaterThan(TranslatedRelation.NEUTRAL)) {
                        msg(player, enemyTooClose);
                        return;
                    }
                }
            }
        }

        // Slots 0 to 35 are the hotbar and main inventory; armour and offhand slots are left
        // alone. The fill is all-or-nothing: with 5 empty slots and canFill 3, the fourth empty
        // slot pushes filled to 4, every stack placed so far is cleared and nothing is charged.
        for (int i = 0; i < 36; i++) {
            ItemStack itemStack = player.getInventory().getItem(i);
            if (itemStack == null || itemStack.getType() == XMaterial.AIR.parseMaterial()) {
                if (++filled > canFill) {
                    msg(player, notEnoughMoney);

                    // Undo changes we made.
                    list.forEach((IntConsumer) z -> player.getInventory().setItem(z, null));
                    return;
                }
                // Add it to our slots that we edit.
                list.add(i);

                ItemStack obsidian = new ItemStack(XMaterial.OBSIDIAN.parseMaterial(), 64);
                player.getInventory().setItem(i, obsidian);
            }
        }

        if (filled == 0) {
            msg(player, inventoryIsFull);
            return;
        }

        // Charged only after every empty slot has been filled, at filled times the per-stack
        // price.
        msg(player, fillMessage, "COUNT", filled, "PRICE", StringUtil.parseCommas(filled * obsidianPrice));
        FactionsKore.getEconomy().withdrawPlayer(player, filled * obsidianPrice);
        // Admins never get a cooldown entry, matching the checks they skipped above.
        if (!hasAdminPermission(player))
            this.uuidCooldownMap.put(player.getUniqueId(), potCooldown);
    }

    private void runCooldown() {
        this.cooldownTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Tag all the uuids to remove later, because we can't modify the keyset of the
                // map.
                Set<UUID> toRemove = new HashSet<>();
                for (UUID uuid : uuidCooldownMap.keySet()) {
                    int timeLeft = uuidCooldownMap.get(uuid);
                    // An entry of 3 becomes 2, then 1, and is removed on the third run, about
                    // three seconds after it was set.
                    if (--timeLeft > 0) {
                        // Changing a value while iterating the key set is allowed, unlike removing
                        // a key.
                        uuidCooldownMap.replace(uuid, timeLeft);
                        continue;
                    }

                    toRemove.add(uuid);
                }
                // Remove all the ones we marked.
                toRemove.forEach(uuidCooldownMap::remove);
            }
        }.runTaskTimer(getPlugin(), 0L, 20L);
    }
}
