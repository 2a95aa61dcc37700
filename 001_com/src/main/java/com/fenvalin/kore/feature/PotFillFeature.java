/*
 * Sells stacks of splash instant-healing potions, filling each empty main-inventory slot and
 * charging the economy balance a fixed price per slot filled. A per-player cooldown map is created
 * in onEnable, and a repeating task started there counts it down; onDisable cancels that task, so
 * attemptFill must only run while the feature is enabled. Players without the admin permission are
 * held back by the cooldown and by nearby non-allied players, unless they stand in one of the
 * configured regions.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.kore.util.XPotion;
import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.Potion;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class PotFillFeature extends Feature {
    /**
     * Construct a new PotFillFeature.
     *
     * @param plugin          The plugin that the feature is registered under.
     * @param name            The name of the feature.
     * @param description     The description of the feature.
     * @param basePermDesc    The permission description for the feature 'kore.feature.X'
     * @param adminPermDesc   The admin permission description for the feature.
     */
    public PotFillFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
        cancelTask(cooldownTask);
    }

    @Override
    public void onEnable() {
        uuidCooldownMap = new HashMap<>();

        runCooldown();
    }

    @ConfigValue(name = "no-enemy-check-regions", isDefault = true)
    private List<String> noEnemyCheckRegions = Lists.newArrayList("spawn");

    /**
     * Returns true as soon as any region at the player's location appears in the configured list,
     * which lets them fill with enemies nearby.
     */
    private boolean playerCanBypassEnemyCheck(Player player){
        for (String protectedRegion : NMS.getTheNMS().getWGHook().getRegions(player.getLocation())) {
            if(noEnemyCheckRegions.contains(protectedRegion))
                return true;

        }
        return false;
    }

    @ConfigValue(name = "inventory-is-full", isDefault = true)
    private String inventoryIsFull = "&cYour inventory was full so you couldn't fill!";

    @ConfigValue(name = "enemy-check-range")
    private int enemyCheckRange;
    @ConfigValue(name = "cooldown")
    private int potCooldown;

    @ConfigValue(name = "price-per-potion")
    private double potionPrice;

    @ConfigValue(name = "potion-potency")
    private int potionPotency;


    @ConfigValue(name = "fill-message")
    private String fillMessage;
    @ConfigValue(name = "cooldown-message")
    private String cooldownMessage;

    @ConfigValue(name = "not-enough-money-message")
    private String notEnoughMoney;

    @ConfigValue(name = "enemy-too-close")
    private String enemyTooClose;

    private BukkitTask cooldownTask;

    /**
     * Remaining cooldown per player, decremented once per run of the repeating task; the presence
     * of a key alone blocks a fill.
     */
    private Map<UUID, Integer> uuidCooldownMap;

    public void attemptFill(Player player) {
        // The number of potions the player can afford, truncated, so a balance of 95 at a price of
        // 30 gives 3.
        int canFill = (int) (FactionsKore.getEconomy().getBalance(player) / potionPrice);
        int filled = 0;
        if(canFill == 0) {
            msg(player, notEnoughMoney);
            return;
        }
        // Records the slots filled so far, so a failed fill can empty exactly those slots again.
        IntArrayList list = new IntArrayList();
        if(!hasAdminPermission(player)) {
            if (uuidCooldownMap.containsKey(player.getUniqueId())) {
                final int cooldown = uuidCooldownMap.get(player.getUniqueId());
                msg(player, cooldownMessage, "TIME", StringUtil.timeFormatted(cooldown, true));
                return;
            }

            if(!playerCanBypassEnemyCheck(player)) {
                for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), enemyCheckRange, enemyCheckRange, enemyCheckRange)) {
                    if (entity == player || !(entity instanceof Player))
                        continue;

                    Player enemy = (Player) entity;
                    // Visible, non-spectator players without "NPC" metadata count; a relation of
                    // neutral or worse aborts the fill.
                    if (player.canSee(enemy) && enemy.getGameMode() != GameMode.SPECTATOR && !enemy.hasMetadata("NPC")) {
                        TranslatedRelation relation = FactionsKore.getIntegration().getRelationToPlayer(player, enemy);
                        if (!relation.isGreaterThan(TranslatedRelation.NEUTRAL)) {
                            msg(player, enemyTooClose);
                            return;
                        }
                    }
                }
            }
        }

        final ItemStack potionStack;
        // Older servers build the potion through the legacy Potion API using the level directly;
        // newer ones set an effect whose amplifier is potency minus one, because amplifiers start
        // at zero.
        if(FactionsKore.get().getNmsVersion().isAtOrBefore(NMSVersion.v1_12)) {
            Potion potion = new Potion(PotionType.INSTANT_HEAL);
            potion.setLevel(potionPotency);
            potion.setSplash(true);

            potionStack = potion.toItemStack(1);
        } else {
            potionStack = XMaterial.SPLASH_POTION.parseItem();

            PotionMeta potionMeta = (PotionMeta) potionStack.getItemMeta();

			NMS.getTheNMS().getMagicItems().setMainPotionEffect(potionMeta, new PotionEffect(XPotion.INSTANT_HEALTH.getPotionEffectType(), 0, potionPotency - 1));

            potionStack.setItemMeta(potionMeta);

            // Only the newer branch sets a full stack; the legacy branch produces a single potion.
            potionStack.setAmount(XMaterial.SPLASH_POTION.parseItem().getMaxStackSize());
        }

        // Fill every empty main inventory slot; undo everything if the player can't afford them all.
        for (int i = 0; i < 36; i++) {
            final ItemStack itemStack = player.getInventory().getItem(i);
            if(itemStack == null || itemStack.getType() == XMaterial.AIR.parseMaterial()){
                // With canFill 3, the fourth empty slot pushes filled to 4, so the three slots
                // already set are cleared and nothing is charged.
                if(++filled > canFill) {
                    msg(player, notEnoughMoney);
                    // The cast selects fastutil's primitive int overload of forEach.
                    list.forEach((IntConsumer) z -> player.getInventory().setItem(z, null));
                    return;
                }

                list.add(i);
                player.getInventory().setItem(i, potionStack);
            }
        }

        if(filled == 0) {
            msg(player, inventoryIsFull);
            return;
        }

        // Only the number of slots actually filled is charged, which can be fewer than canFill.
        msg(player, fillMessage, "COUNT", filled, "PRICE", StringUtil.parseCommas(filled * potionPrice));
        FactionsKore.getEconomy().withdrawPlayer(player, filled * potionPrice);

        if(!hasAdminPermission(player)) {
            // Admins are never put on cooldown.
            uuidCooldownMap.put(player.getUniqueId(), potCooldown);
        }
    }

    /**
     * Runs every 20 ticks; a cooldown of 5 reads 4, 3, 2 and 1 on the first four runs and is
     * removed on the fifth.
     */
    private void runCooldown() {
        cooldownTask = new BukkitRunnable() {
            @Override
            public void run() {
                Set<UUID> toRemove = new HashSet<>();
                for (UUID uuid : uuidCooldownMap.keySet()) {
                    int timeLeft = uuidCooldownMap.get(uuid);
                    if(--timeLeft > 0) {
                        uuidCooldownMap.replace(uuid, timeLeft);
                    } else {
                        toRemove.add(uuid);
                    }
                }

                // Keys are removed after the loop because removing them while iterating keySet
                // would throw a ConcurrentModificationException; replace does not change the key
                // set, so it is allowed inside the loop.
                toRemove.forEach(uuidCooldownMap::remove);
            }
        }.runTaskTimer(getPlugin(), 0L, 20L);
    }
}
