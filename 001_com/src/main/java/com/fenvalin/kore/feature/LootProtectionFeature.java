/*
 * Protects a killer's loot for a configured time after a player kill. On death, each real drop
 * gets a random UUID written into its NBT under "lootprotection_itemid", and each UUID maps to one
 * shared LootCacheObject holding the expiry tick, the killer's UUID and the killer's faction id.
 * Player pickups read that tag and are cancelled unless the picker is the owner or, when
 * allow-same-faction is set, in the owner's faction; allowed pickups and inventory pickups strip
 * the tag. A timer started in onEnable purges expired entries and resets the message throttle, and
 * onEnable must run first because it creates the map and set.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.object.LootCacheObject;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.StringUtil;

import de.tr7zw.kore.nbtapi.NBT;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class LootProtectionFeature extends Feature {
    /**
     * A map of item UUIDs to loot caches.
     */
    private Map<UUID, LootCacheObject> itemToLootMap;
    /**
     * Players already sent a deny message, cleared on every timer run, so a player gets at most
     * one message per 20-tick cycle.
     */
    private Set<Player> noSpam;
    private BukkitTask bukkitTask;

    public LootProtectionFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
        cancelTask(bukkitTask);
    }

    @Override
    public void onEnable() {
        this.itemToLootMap = new HashMap<>();
        this.noSpam = new HashSet<>();
        runLootTick();
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // Only player kills are protected, and the permission checked is the killer's, not the
        // victim's.
        if (e.getEntity().getKiller() == null)
            return;

        Player player = e.getEntity();
        if (!hasPermission(player.getKiller()))
            return;

        // Expiry is the current tick plus the configured seconds times 20: for example, 30 seconds
        // at tick 1000 gives 1600.
        LootCacheObject lootCacheObject = new LootCacheObject(e.getDrops(),
                NMS.getTheNMS().getCurrentTick() + (getConfig().getInt("feature.protected-for-seconds") * 20L),
                player.getKiller().getUniqueId(), FactionsKore.getIntegration().getPlayerFactionId(player.getKiller()));

        for (ItemStack itemStack : e.getDrops()) {
            // Empty or air stacks get no id and are left unprotected.
            if (itemStack.getAmount() <= 0 || itemStack.getType() == Material.AIR)
                continue;

            // Each stack gets its own id, but all of them point to the one cache object, so one
            // death's loot shares a single owner and expiry.
            UUID itemUUID = UUID.randomUUID();

            // Register the loot.
            itemToLootMap.put(itemUUID, lootCacheObject);

            // Add the item UUID to the item.
            NBT.modify(itemStack, nbt -> {
                nbt.setString("lootprotection_itemid", itemUUID.toString());
            });
        }

        msg(player.getKiller(), getConfig().getString("feature.loot-protected-message"), "PLAYER", player.getName());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Item))
            return;

        Item item = (Item) event.getEntity();
        ItemStack stack = item.getItemStack();
        if (ItemUtils.isAirOrNull(stack))
            return;

        String uuid = NBT.get(stack, nbt -> nbt.getString("lootprotection_itemid"));
        if (StringUtil.isEmpty(uuid))
            return;

        // Any stack that still carries the tag is immune to damage, even after its map entry has
        // been purged, until a pickup strips the tag.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryPickup(InventoryPickupItemEvent event) {
        ItemStack itemStack = event.getItem().getItemStack();

        if (ItemUtils.isAirOrNull(itemStack))
            return;

        String uuid = NBT.get(itemStack, nbt -> nbt.getString("lootprotection_itemid"));
        if (StringUtil.isEmpty(uuid))
            return;

        // Inventory pickups are never blocked; removing the tag ends the item's protection.
        event.getItem().setItemStack(cleanItemStack(itemStack));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPickup(PlayerPickupItemEvent e) {
        ItemStack itemStack = e.getItem().getItemStack();
        if (ItemUtils.isAirOrNull(itemStack))
            return;

        Player player = e.getPlayer();

        String uuid = NBT.get(itemStack, nbt -> nbt.getString("lootprotection_itemid"));
        if (StringUtil.isEmpty(uuid))
            return;

        LootCacheObject lootCacheObject = itemToLootMap.get(UUID.fromString(uuid));
        // No entry means the timer already purged an expired cache, so the pickup goes ahead as
        // unprotected loot.
        if (lootCacheObject == null) {
            // Clean up.
            e.getItem().setItemStack(cleanItemStack(itemStack));
            return;
        }

        if (getConfig().getBoolean("feature.allow-same-faction")) {
            // A non-owner passes only if they have a faction whose id equals the faction id the
            // killer had at death.
            if (!player.getUniqueId().equals(lootCacheObject.getOwnerUUID()) &&
                    !(FactionsKore.getIntegration().hasFaction(player) && FactionsKore.getIntegration().getPlayerFactionId(player).equals(lootCacheObject.getFactionID()))) {
                // Cancel the pickup.
                e.setCancelled(true);

                if (!noSpam.contains(player))
                    msg(player, getConfig().getString("feature.loot-pickup-deny-message"), "SECONDS", (lootCacheObject.getExpiryTick() - NMS.getTheNMS().getCurrentTick()) / 20L);
                noSpam.add(player);
                return;
            }
        } else {
            if (!player.getUniqueId().equals(lootCacheObject.getOwnerUUID())) {
                // Cancel the pickup.
                e.setCancelled(true);

                if (!noSpam.contains(player))
                    msg(player, getConfig().getString("feature.loot-pickup-deny-message"), "SECONDS", (lootCacheObject.getExpiryTick() - NMS.getTheNMS().getCurrentTick()) / 20L);
                noSpam.add(player);
                return;
            }
        }

        // We got here so it's okay to remove.
        e.getItem().setItemStack(cleanItemStack(itemStack));
    }

    private static ItemStack cleanItemStack(ItemStack in) {
        NBT.modify(in, nbt -> {
            nbt.removeKey("lootprotection_itemid");
        });
        return in;
    }

    private void runLootTick() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // Only map entries are removed; tagged items keep their tag until picked up, which
                // then takes the missing-entry branch.
                itemToLootMap.entrySet().removeIf(entry -> NMS.getTheNMS().getCurrentTick() >= entry.getValue().getExpiryTick());
                noSpam.clear();
            }
        };

        // Starts with no delay and repeats every 20 ticks, matching the 20-ticks-per-second
        // conversion used for expiry.
        this.bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0L, 20L);
    }
}
